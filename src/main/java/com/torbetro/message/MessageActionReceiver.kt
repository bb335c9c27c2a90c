/*
 * Handles notification action broadcasts. Call decline and end go to the running ChatEngine, and
 * disconnect clears the stored connection flag and stops ChatService. Read and reply act only when
 * the intent's account matches the signed-in session's userId.
 */
package com.torbetro.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.RemoteInput
import org.json.JSONObject

class MessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A decline is dropped unless the intent's account equals the stored session userId, so a
        // call notice from another account cannot be declined.
        if (intent.action == "declineCall") { val current = Vault(context).get("session")?.let(::JSONObject)?.optString("userId"); if (current == null || current != intent.getStringExtra("account")) return; ChatEngine.instance?.event("torbetro:callaction", JSONObject().put("action", "decline").put("callId", intent.getStringExtra("callId")).put("account", current)); return }
        if (intent.action == "endCall") { ChatEngine.instance?.event("torbetro:endcall", JSONObject()); return }
        if (intent.action == "disconnect") { Preferences.set(context, "connected", false); context.stopService(Intent(context, ChatService::class.java)); return }
        val account = intent.getStringExtra("account"); val active = Vault(context).get("session")?.let(::JSONObject)?.optString("userId")
        if (account.isNullOrBlank() || account != active) { Notices.status(context, "Account changed", "Open the correct account to reply."); return }
        val roomId = intent.getStringExtra("roomId") ?: return; val engine = ChatEngine.instance
        if (intent.action == "read") { engine?.localRequest(JSONObject().put("action", "read").put("roomId", roomId)) { }; return }
        if (intent.action != "reply") return
        // Missing or blank reply text is ignored.
        val text = RemoteInput.getResultsFromIntent(intent)?.getCharSequence("text")?.toString()?.trim() ?: return; if (text.isBlank()) return
        val action = JSONObject().put("action", "send").put("roomId", roomId).put("text", text)
        // The reply is stored in PendingReplies before flushing, so it stays queued when the
        // engine is absent or not ready.
        try { PendingReplies.add(context, action); PendingReplies.flush(context); if (engine == null || !engine.ready) Notices.status(context, "Reply waiting on your phone", "Open Torbetro to send your encrypted reply.") } catch (error: Exception) { Notices.status(context, "Reply not queued", error.message ?: "Open the app to reply.") }
    }
}
