package com.torbetro.message

import android.content.Context

/**
 * App-private key-value store. A null value removes the entry; a put is visible at once to the
 * next get, so callers may read, change and write back.
 */
class Vault(context: Context) {
    private val store = context.applicationContext.getSharedPreferences("vault", Context.MODE_PRIVATE)

    fun get(name: String): String? = store.getString(name, null)

    fun put(name: String, value: String?) {
        store.edit().apply { if (value == null) remove(name) else putString(name, value) }.apply()
    }
}
