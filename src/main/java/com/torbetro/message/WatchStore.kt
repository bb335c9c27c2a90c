/*
 * Persists the watch's account, room snapshot, per-room message caches and outbox of unsent
 * replies in Vault. accept stores phone results, and queue and removeQueued manage the outbox. The
 * @Synchronized methods share one lock on this object, and accept calls removeQueued while holding
 * it.
 */
package com.torbetro.message

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object WatchStore {
    fun account(context: Context) = Vault(context).get("account")
    fun snapshot(context: Context) = Vault(context).get("snapshot")?.let(::JSONObject)
    fun messages(context: Context, room: String) = Vault(context).get("room:$room")?.let(::JSONObject)

    @Synchronized
    fun accept(context: Context, packet: JSONObject) {
        // Packets without a result object change nothing.
        val result = packet.optJSONObject("result") ?: return
        val vault = Vault(context)
        if (result.has("rooms")) {
            val signedIn = result.getString("userId")
            // A different signed-in user wipes every cached room and the outbox before the new
            // account is stored.
            if (account(context) != null && account(context) != signedIn) clear(context)
            vault.put("account", signedIn)
            // put also adds cachedAt to the packet's own result, so the callbacks later receive
            // it.
            vault.put("snapshot", result.put("cachedAt", System.currentTimeMillis()).toString())
        }
        if (result.has("messages")) {
            val room = result.getString("roomId")
            vault.put("room:$room", result.put("cachedAt", System.currentTimeMillis()).toString())
            val rooms = JSONArray(vault.get("cachedRooms") ?: "[]")
            // The list keeps first-cached order, so caching an existing room again does not move
            // it.
            if ((0 until rooms.length()).none { rooms.optString(it) == room }) rooms.put(room)
            // Keeps at most 30 rooms; caching a 31st evicts the earliest one at index 0.
            while (rooms.length() > 30) vault.put("room:${rooms.remove(0)}", null)
            vault.put("cachedRooms", rooms.toString())
        }
        if (result.optBoolean("sent")) removeQueued(context, packet.optString("requestId"))
    }

    @Synchronized
    fun queue(context: Context, request: JSONObject) {
        val queue = queued(context)
        // A duplicate requestId, for example from a retry, is already queued, so it is accepted
        // without counting against the limit.
        for (index in 0 until queue.length()) if (queue.getJSONObject(index).getString("requestId") == request.getString("requestId")) return
        // With 20 queued, require throws IllegalArgumentException carrying this message.
        require(queue.length() < 20) { "Your watch outbox is full. Connect your phone or discard a queued reply." }
        queue.put(request)
        Vault(context).put("outbox", queue.toString())
    }

    fun queued(context: Context) = JSONArray(Vault(context).get("outbox") ?: "[]")

    @Synchronized
    fun removeQueued(context: Context, id: String) {
        val queue = queued(context); val kept = JSONArray()
        // Copies every entry except the one with the matching requestId.
        for (index in 0 until queue.length()) queue.getJSONObject(index).takeIf { it.optString("requestId") != id }?.let(kept::put)
        Vault(context).put("outbox", kept.toString())
    }

    fun clear(context: Context) {
        val vault = Vault(context)
        val rooms = JSONArray(vault.get("cachedRooms") ?: "[]")
        for (index in 0 until rooms.length()) vault.put("room:${rooms.optString(index)}", null)
        for (name in listOf("cachedRooms", "snapshot", "account", "outbox")) vault.put(name, null)
    }
}
