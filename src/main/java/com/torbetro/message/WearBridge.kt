/*
 * Connects the phone app to paired watches over Wearable messages. Requests on the request path
 * are size-checked, parsed and matched against the approved watch node ids stored in Vault. They
 * are then checked against an action whitelist and the phone's session user, and handed to
 * ChatEngine on the main thread, with the sender recorded in pendingNodes by request id. Answers
 * go back through respond, which stores results that had side effects so a retried id is not
 * performed again. choose fills the approved list that onMessageReceived and changed read.
 */
package com.torbetro.message

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

class WearBridge : WearableListenerService() {
  override fun onMessageReceived(event: MessageEvent) {
    // Wrong paths and payloads over 20,000 bytes are dropped without any reply, since no request
    // id is known yet to answer to.
    if (event.path != "/torbetro/request" || event.data.size > 20_000) return
    // Malformed JSON is also dropped silently.
    val request = try { JSONObject(String(event.data)) } catch (_: Exception) { return }
    val id = request.optString("requestId")
    // Every reply, including errors, needs a valid id to address it.
    if (!ReplyPolicy.validId(id)) return
    val vault = Vault(this)
    val approved = JSONArray(vault.get("approvedWatches") ?: "[]")

    // Disconnect is handled before the approval check, so any node can remove its own id; the list
    // is rebuilt without the sender, and it is answered even if it was never approved.
    if (request.optString("action") == "disconnect") {
      val next = JSONArray(); for (i in 0 until approved.length()) if (approved.getString(i) != event.sourceNodeId) next.put(approved.getString(i))
      vault.put("approvedWatches", next.toString())
      respond(this, event.sourceNodeId, id, JSONObject().put("disconnected", true), null); return
    }

    // Senders not in the approved list get an error rather than silence, so the watch can tell the
    // user how to connect.
    if ((0 until approved.length()).none { approved.optString(it) == event.sourceNodeId }) {
      respond(this, event.sourceNodeId, id, null, "Connect this watch from Settings → Connect your watch on your phone."); return
    }
    val unsupported = request.optString("action") !in setOf("snapshot", "sounds", "sound", "soundCall", "messages", "send", "read", "mute", "reaction", "open", "disconnect")
    if (unsupported) { respond(this, event.sourceNodeId, id, null, "Unsupported watch action."); return }
    // phoneUser is null when no session is stored; ReplyPolicy decides whether the requested
    // account may still act.
    val phoneUser = vault.get("session")?.let { JSONObject(it).optString("userId") }
    if (!ReplyPolicy.mayAct(request.optString("action"), request.optString("account"), phoneUser)) {
      respond(this, event.sourceNodeId, id, null, "Account changed. Refresh your watch before replying.")
      return
    }
    // A request that already completed gets its stored response again instead of running twice
    vault.get("watch-result:$id")?.let { send(this, event.sourceNodeId, "/torbetro/response", JSONObject(it)); return }
    val engine = ChatEngine.instance
    if (engine == null) { respond(this, event.sourceNodeId, id, null, "Open Torbetro on your phone, or enable Connected mode."); return }
    // A second request with an id that is already pending is ignored with no reply; the map
    // remembers which node the eventual answer goes to.
    if (pendingNodes.putIfAbsent(id, event.sourceNodeId) != null) return
    // ChatEngine is called on the main looper, not on the thread that delivered this callback.
    Handler(Looper.getMainLooper()).post { engine.wearRequest(event.sourceNodeId, request) }
  }

  companion object {
    val pendingNodes = ConcurrentHashMap<String, String>()
    fun send(context: Context, node: String, path: String, data: JSONObject) {
      val bytes = data.toString().toByteArray()
      // Payloads over 95,000 bytes are silently not sent.
      if (bytes.size <= 95_000) Wearable.getMessageClient(context).sendMessage(node, path, bytes)
    }
    fun respond(context: Context, node: String, id: String, result: JSONObject?, error: String?) {
      // result is JSON null when absent, so the watch always sees the key.
      val envelope = JSONObject().put("requestId", id).put("result", result ?: JSONObject.NULL)
      if (error != null) envelope.put("error", error)
      // Successful side effects are cached so a retried request is not performed again; only the last 100 are kept
      if (error == null && result != null && (result.optBoolean("sent") || result.optBoolean("reacted") || result.optBoolean("played"))) {
        val vault = Vault(context)
        vault.put("watch-result:$id", envelope.toString())
        val keys = JSONArray(vault.get("watch-results") ?: "[]").apply { put(id) }
        // Trims the oldest ids first: with 101 ids, index 0 is removed and its stored envelope
        // deleted, leaving 100.
        while (keys.length() > 100) vault.put("watch-result:${keys.remove(0)}", null)
        vault.put("watch-results", keys.toString())
      }
      send(context, node, "/torbetro/response", envelope)
    }

    fun choose(activity: MainActivity) {
      Wearable.getNodeClient(activity).connectedNodes.addOnSuccessListener { nodes ->
        val watches = nodes.filter { it.isNearby }
        if (watches.isEmpty()) {
          AlertDialog.Builder(activity).setTitle("Your watch").setMessage("Install Torbetro Message Watch on your paired watch and connect Bluetooth, then try again.").setPositiveButton("OK", null).show()
          return@addOnSuccessListener
        }
        AlertDialog.Builder(activity).setTitle("Connect your watch").setItems(watches.map { it.displayName }.toTypedArray()) { _, index ->
          val watch = watches[index]
          AlertDialog.Builder(activity)
            .setTitle("Connect ${watch.displayName}?")
            .setMessage("This watch will be able to read recent chats and send encrypted replies through this phone. Your password and message keys stay on the phone.")
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Connect") { _, _ ->
              val vault = Vault(activity)
              val approved = JSONArray(vault.get("approvedWatches") ?: "[]")
              // Skips the id if it is already approved, so reconnecting does not duplicate it.
              if ((0 until approved.length()).none { approved.optString(it) == watch.id }) approved.put(watch.id)
              vault.put("approvedWatches", approved.toString())
              send(activity, watch.id, "/torbetro/connected", JSONObject().put("connected", true))
              Notices.status(activity, "Watch connected", "Open Torbetro Message on your watch to see your chats.")
            }.show()
        }.setNeutralButton("Disconnect all") { _, _ ->
          clear(activity)
          Vault(activity).put("approvedWatches", null)
        }.show()
      }.addOnFailureListener { Notices.status(activity, "Could not reach your watch", "Check Bluetooth and Google Play services, then try again.") }
    }
    fun changed(context: Context, room: String) {
      // Notifies each approved id, whether or not it is currently connected.
      val nodes = JSONArray(Vault(context).get("approvedWatches") ?: "[]")
      for (i in 0 until nodes.length()) send(context, nodes.getString(i), "/torbetro/changed", JSONObject().put("roomId", room))
    }
    fun clear(context: Context) {
      Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes -> for (node in nodes) send(context, node.id, "/torbetro/clear", JSONObject().put("clear", true)) }
    }
  }
}
