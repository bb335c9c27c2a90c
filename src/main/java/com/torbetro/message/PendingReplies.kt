package com.torbetro.message

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Replies typed into notices, kept in the Vault until the engine reports them sent. Each keeps the
 * requestId it was queued with, so a reply flushed twice is the same request to the page.
 */
object PendingReplies {
    private fun queued(context: Context) = JSONArray(Vault(context).get("pendingReplies") ?: "[]")

    fun add(context: Context, action: JSONObject) {
        Vault(context).put("pendingReplies", queued(context).put(action.put("requestId", "local:${UUID.randomUUID()}")).toString())
    }

    /** A reply leaves the queue only when the engine reports success; on an error it stays. */
    fun flush(context: Context) {
        val engine = ChatEngine.instance?.takeIf { it.ready } ?: return
        val queue = queued(context)
        for (index in 0 until queue.length()) {
            val reply = queue.getJSONObject(index)
            engine.localRequest(JSONObject(reply.toString())) { error -> if (error == null) remove(context, reply.getString("requestId")) }
        }
    }

    private fun remove(context: Context, id: String) {
        val queue = queued(context)
        val kept = JSONArray()
        for (index in 0 until queue.length()) queue.getJSONObject(index).takeIf { it.optString("requestId") != id }?.let(kept::put)
        Vault(context).put("pendingReplies", kept.toString())
    }

    fun show(activity: Activity) {
        val queue = queued(activity)
        val texts = Array(queue.length()) { queue.getJSONObject(it).optString("text") }
        AlertDialog.Builder(activity).setTitle("Replies waiting")
            .apply { if (texts.isEmpty()) setMessage("No replies are waiting.") else setItems(texts, null) }
            .setNegativeButton("Discard all") { _, _ -> Vault(activity).put("pendingReplies", null) }
            .setPositiveButton("Keep", null).show()
    }
}
