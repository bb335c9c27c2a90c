/*
 * Receives messages from the phone, updates watch state through WatchConnection or WatchStore, and
 * tells the app's own components with a package-scoped CHANGED broadcast.
 */
package com.torbetro.message

import android.content.Intent
import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.WearableListenerService
import org.json.JSONObject

class WatchListener : WearableListenerService() {
    override fun onMessageReceived(event: MessageEvent) {
        // Payloads over 100,000 bytes are dropped unread.
        if (event.data.size > 100_000) return
        when (event.path) {
            "/torbetro/response" -> {
                // Malformed JSON is ignored.
                val packet = try { JSONObject(String(event.data)) } catch (_: Exception) { return }
                WatchConnection.receive(this, packet)
                sendBroadcast(Intent("com.torbetro.message.CHANGED").setPackage(packageName).putExtra("packet", packet.toString()))
            }
            "/torbetro/changed" -> sendBroadcast(Intent("com.torbetro.message.CHANGED").setPackage(packageName).putExtra("refresh", true))
            "/torbetro/clear" -> { WatchStore.clear(this); sendBroadcast(Intent("com.torbetro.message.CHANGED").setPackage(packageName).putExtra("cleared", true)) }
            "/torbetro/connected" -> { WatchConnection.request(this, "snapshot"); WatchConnection.retry(this); sendBroadcast(Intent("com.torbetro.message.CHANGED").setPackage(packageName)) }
        }
    }
}
