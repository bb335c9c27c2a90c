package com.torbetro.message

import android.content.Context
import org.json.JSONObject

/**
 * The page's settings, kept as one JSON object in the Vault entry "preferences".
 */
object Preferences {
    fun get(context: Context) = JSONObject(Vault(context).get("preferences") ?: "{}")

    fun set(context: Context, key: String, value: Boolean): JSONObject {
        val next = get(context).put(key, value)
        Vault(context).put("preferences", next.toString())
        return next
    }
}
