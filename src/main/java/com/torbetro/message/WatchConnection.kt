/*
 * Sends JSON requests from the watch to a reachable phone node and routes each reply, send failure
 * or timeout back to the caller's callback by requestId. request builds the request, send
 * dispatches it, receive handles the phone's answer and finish completes it. All of them share
 * callbacks and pending, and retry resends persisted work after reconnecting.
 */
package com.torbetro.message

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.Wearable
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object WatchConnection {
    /**
     * Removed on completion, so each callback runs at most once even if a reply and a failure both
     * arrive.
     */
    private val callbacks = ConcurrentHashMap<String, (JSONObject?, String?) -> Unit>()
    /**
     * Ids in flight: send ignores an id already here, and the timeout acts only if the id is still
     * here.
     */
    private val pending = ConcurrentHashMap.newKeySet<String>()

    fun request(context: Context, action: String, room: String? = null, data: JSONObject = JSONObject(), done: (JSONObject?, String?) -> Unit = { _, _ -> }) {
        val id = UUID.randomUUID().toString()
        // org.json put returns the same object, so the caller's data object itself becomes the
        // request.
        val request = data.put("requestId", id).put("action", action).put("account", WatchStore.account(context) ?: "").apply { if (room != null) put("roomId", room) }
        // Stored so retry can resend it until receive sees a disconnected result.
        if (action == "disconnect") Vault(context).put("pendingDisconnect", request.toString())
        // Replies are persisted before sending; if the outbox is full, queue throws and its
        // message goes to done without registering a callback.
        if (action == "send") try { WatchStore.queue(context, request) } catch (error: Exception) { return done(null, error.message) }
        callbacks[id] = done
        send(context, request)
    }

    private fun send(context: Context, request: JSONObject) {
        val id = request.getString("requestId")
        if (!pending.add(id)) return
        // Sorting by isNearby descending tries a nearby node first.
        Wearable.getCapabilityClient(context).getCapability("torbetro_message_phone", CapabilityClient.FILTER_REACHABLE).addOnSuccessListener { info ->
            info.nodes.sortedByDescending { it.isNearby }.firstOrNull()?.let { node ->
                Wearable.getMessageClient(context).sendMessage(node.id, "/torbetro/request", request.toByteArrayPayload())
                    .addOnFailureListener { finish(id, null, "Could not reach your phone. Reconnect and retry.") }
                // Fires after 65 seconds only if no reply or failure has already cleared the id.
                Handler(Looper.getMainLooper()).postDelayed({ if (pending.remove(id)) callbacks.remove(id)?.invoke(null, "Waiting for your phone. Check the chat before retrying.") }, 65000)
            } ?: finish(id, null, "Phone disconnected. Your reply stays on the watch until you reconnect and retry.")
        }.addOnFailureListener { finish(id, null, "Open Torbetro on your phone and connect your watch in Settings.") }
    }

    private fun JSONObject.toByteArrayPayload() = toString().toByteArray()

    fun retry(context: Context) {
        // Ids still in pending are skipped by send, so a retry never duplicates an in-flight
        // request.
        Vault(context).get("pendingDisconnect")?.let { send(context, JSONObject(it)) }
        val queued = WatchStore.queued(context)
        for (index in 0 until queued.length()) {
            val item = queued.getJSONObject(index)
            if (ReplyPolicy.maySend(item.optString("text"), item.optString("account"), WatchStore.account(context))) send(context, item)
        }
    }

    fun receive(context: Context, packet: JSONObject) {
        // Clears the stored disconnect so retry stops resending it.
        if (packet.optJSONObject("result")?.optBoolean("disconnected") == true) Vault(context).put("pendingDisconnect", null)
        val id = packet.optString("requestId")
        WatchStore.accept(context, packet)
        // A blank error string becomes null, meaning success.
        finish(id, packet.optJSONObject("result"), packet.optString("error").ifBlank { null })
    }

    private fun finish(id: String, result: JSONObject?, error: String?) {
        pending.remove(id)
        // Callbacks always run on the main thread.
        Handler(Looper.getMainLooper()).post { callbacks.remove(id)?.invoke(result, error) }
    }
}
