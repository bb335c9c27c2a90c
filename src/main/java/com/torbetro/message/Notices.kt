package com.torbetro.message

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.RemoteInput
import org.json.JSONObject

object Notices {
    /**
     * A channel's sound can't change once made, so the message and call channels carry their tone
     * in their id and are made anew, the old ones deleted, when the stored tone changes.
     */
    fun channels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        val messages = tone(context, "messageTone", "messages")
        val calls = tone(context, "callTone", "calls")
        manager.notificationChannels.map { it.id }.filter { it.startsWith("messages-") && it != messages || it.startsWith("calls-") && it != calls }.forEach(manager::deleteNotificationChannel)
        manager.createNotificationChannels(listOf(
            NotificationChannel("downloads", "Downloads", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("connection", "Connected mode", NotificationManager.IMPORTANCE_LOW),
            NotificationChannel("status", "Status", NotificationManager.IMPORTANCE_DEFAULT),
            sounding(context, messages, "Messages", AudioAttributes.USAGE_NOTIFICATION),
            sounding(context, calls, "Calls", AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
        ))
    }

    private fun tone(context: Context, key: String, prefix: String) = "$prefix-" + Preferences.get(context).optString(key, "mint")

    /** "none" is silent; every other tone plays its sound from res/raw. */
    private fun sounding(context: Context, id: String, name: String, usage: Int) = NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
        val tone = id.substringAfter('-')
        setSound(if (tone == "none") null else Uri.parse("android.resource://${context.packageName}/raw/$tone"), AudioAttributes.Builder().setUsage(usage).build())
    }

    fun status(context: Context, title: String, text: String) {
        post(context, null, title.hashCode(), builder(context, "status", title, text).setContentIntent(home(context)))
    }

    /**
     * No notice is posted for the room open on a visible screen, unless it is a test notice.
     */
    fun message(context: Context, data: JSONObject, test: Boolean = false) {
        val room = data.optString("roomId")
        val engine = ChatEngine.instance
        if (!test && room.isNotBlank() && engine != null && engine.visible && engine.activeRoom == room) return
        val account = data.optString("account").ifBlank { Vault(context).get("session")?.let { JSONObject(it).optString("userId") } ?: "" }
        val open = Intent(context, MainActivity::class.java).apply { if (room.isNotBlank()) putExtra("roomId", room) }
        val notice = builder(context, tone(context, "messageTone", "messages"), data.optString("title", "Torbetro Message"), data.optString("body"))
            .setCategory(NotificationCompat.CATEGORY_MESSAGE).setContentIntent(open(context, open, "room:$room"))
        if (room.isNotBlank()) {
            val extras = mapOf("account" to account, "roomId" to room)
            notice.addAction(NotificationCompat.Action.Builder(0, "Reply", action(context, "reply", extras, true)).addRemoteInput(RemoteInput.Builder("text").setLabel("Reply").build()).build())
            notice.addAction(0, "Mark read", action(context, "read", extras))
        }
        post(context, "message", data.optString("eventId").hashCode(), notice)
    }

    fun call(context: Context, data: JSONObject) {
        val callId = data.optString("callId")
        val account = data.optString("account")
        val answer = Intent(context, MainActivity::class.java).putExtra("callAction", "answer").putExtra("callId", callId).putExtra("account", account)
        val title = data.optString("title").ifBlank { data.optString("caller", "Incoming call") }
        val notice = builder(context, tone(context, "callTone", "calls"), title, if (data.optBoolean("video")) "Incoming video call" else "Incoming call")
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setContentIntent(home(context))
            .addAction(0, "Decline", action(context, "declineCall", mapOf("callId" to callId, "account" to account)))
            .addAction(0, "Answer", open(context, answer, "answer:$callId"))
        post(context, "call", callId.hashCode(), notice)
    }

    fun clearMessages(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        manager.activeNotifications.filter { it.tag == "message" }.forEach { manager.cancel(it.tag, it.id) }
    }

    fun builder(context: Context, channel: String, title: String, text: String): NotificationCompat.Builder =
        NotificationCompat.Builder(context, channel).setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(text).setAutoCancel(true)

    /** A broadcast to MessageActionReceiver; a reply's must be mutable to carry its RemoteInput text. */
    fun action(context: Context, action: String, extras: Map<String, String> = emptyMap(), mutable: Boolean = false): PendingIntent {
        val intent = Intent(context, MessageActionReceiver::class.java).setAction(action)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getBroadcast(context, (action + extras).hashCode(), intent, flags)
    }

    /** Extras don't tell PendingIntents apart, so each distinct target gets its own request code. */
    private fun open(context: Context, intent: Intent, key: String) =
        PendingIntent.getActivity(context, key.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun home(context: Context) = open(context, Intent(context, MainActivity::class.java), "home")

    /** Posting never throws when notifications are not allowed. */
    private fun post(context: Context, tag: String?, id: Int, builder: NotificationCompat.Builder) {
        try {
            NotificationManagerCompat.from(context).notify(tag, id, builder.build())
        } catch (_: SecurityException) {
        }
    }
}
