/*
 * Robolectric checks of the notices the app posts and the channels they use. The tests cover the
 * channels made at start, message notices with Reply and Mark read actions plus a note to an
 * approved watch, and no notice for the room open on a visible screen. They also cover call
 * notices whose actions come back to the page as events, and tone channels rebuilt from sound
 * preferences. Each test drives the app through the inherited send helper, then reads the
 * NotificationManager's channels, the posted notifications and the events the page received.
 */
package com.torbetro.message

import android.app.NotificationManager
import com.torbetro.message.stubs.WearStandIn
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Channels, and the message, call and test notices the page asks for. */
@RunWith(RobolectricTestRunner::class)
class NoticesTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read sees channels rebuilt during the test; the
     * !! fails the test at once if the service is absent.
     */
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!

    /**
     * The event id comes from the room: room "!a" gives "$e-!a". The backslash keeps Kotlin from
     * reading $e as a string template.
     */
    private fun message(room: String) = JSONObject().put("eventId", "\$e-$room").put("roomId", room).put("title", "Ana").put("body", "Hi")

    @Test
    fun createsTheChannelsAtProcessStart() {
        // A fresh process holds exactly these five channels. The suffix of the message and call
        // channel ids is the tone name, and mint is the one in use before any sound preference is
        // set.
        assertEquals(setOf("downloads", "connection", "status", "messages-mint", "calls-mint"), manager.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun postsAMessageWithReplyAndReadAndTellsApprovedWatches() {
        ready()
        signIn()
        // Adds a reachable watch node and marks it approved in the Vault, so the posted message
        // should also reach that watch.
        WearStandIn.nodes += WearStandIn.Peer("watch", "Watch")
        Vault(app).put("approvedWatches", "[\"watch\"]")
        send("notification", message("!a"))
        val notice = notifications.single()
        assertEquals("messages-mint", notice.channelId)
        assertEquals(listOf("Reply", "Mark read"), notice.actions.map { it.title.toString() })
        // The Reply action's remote input uses the result key "text", the same key RepliesTest
        // fills when it simulates typing a reply.
        assertEquals("text", notice.actions[0].remoteInputs.single().resultKey)
        // The reply intent carries the account that was signed in when the notice was posted,
        // which lets a later reply be checked against the current account.
        assertEquals("@ana:example.org", shadowOf(notice.actions[0].actionIntent).savedIntent.getStringExtra("account"))
        // The watch is told only which room changed, on the changed path, and not the message
        // body.
        assertEquals("/torbetro/changed" to "{\"roomId\":\"!a\"}", WearStandIn.sent.single().let { it.path to it.text })
        // Tapping the notice hands its content intent to the running activity; idling the main
        // looper for a second lets delayed handling run before the open event is checked.
        screen.newIntent(shadowOf(notice.contentIntent).savedIntent)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("!a", events("torbetro:open").single().getString("roomId"))
    }

    @Test
    fun postsNothingForTheRoomOpenOnAVisibleScreenButAlwaysTheTestNotice() {
        ready()
        // Reporting "!a" as the room on screen suppresses the notice for "!a" only; the message
        // for "!b" and the test notice still post.
        send("screen", JSONObject().put("roomId", "!a"))
        send("notification", message("!a"))
        assertTrue(notifications.isEmpty())
        send("notification", message("!b"))
        send("testNotification")
        assertEquals(setOf("Ana", "You’re all set ✨"), titles().toSet())
    }

    @Test
    fun answersAndDeclinesACallFromItsNotice() {
        ready()
        signIn()
        send("engineReady")
        send("callNotice", JSONObject().put("callId", "c1").put("title", "Ana").put("account", "@ana:example.org").put("video", true))
        val notice = notifications.single()
        assertEquals("calls-mint", notice.channelId)
        // The answer action (index 1) is delivered to the activity as a new intent, while the
        // decline action (index 0) is a PendingIntent sent directly.
        screen.newIntent(shadowOf(notice.actions[1].actionIntent).savedIntent)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("answer", events("torbetro:callaction").single().getString("action"))
        notice.actions[0].actionIntent.send()
        idle()
        assertEquals(JSONObject().put("action", "decline").put("callId", "c1").put("account", "@ana:example.org").toString(), events("torbetro:callaction").last().toString())
        // The second call belongs to a different account from the one signed in; declining it adds
        // no event, so the count stays at 2 (answer and decline for c1).
        send("callNotice", JSONObject().put("callId", "c2").put("account", "@bo:example.org"))
        notifications.last().actions[0].actionIntent.send()
        idle()
        assertEquals(2, events("torbetro:callaction").size)
    }

    @Test
    fun rebuildsTheToneChannelsAndRefusesAnUnknownTone() {
        ready()
        send("soundPreferences", JSONObject().put("messageTone", "aurora").put("callTone", "none"))
        val ids = manager.notificationChannels.map { it.id }
        assertTrue("messages-aurora" in ids && "calls-none" in ids && "messages-mint" !in ids && "calls-mint" !in ids)
        // A tone's channel sound points at the raw resource of the same name; the "none" tone gets
        // a channel with no sound.
        assertTrue(manager.getNotificationChannel("messages-aurora").sound.toString().endsWith("/raw/aurora"))
        assertNull(manager.getNotificationChannel("calls-none").sound)
        // An unknown tone comes back as an error, and the stored message tone keeps its earlier
        // value, "aurora".
        assertTrue(send("soundPreferences", JSONObject().put("messageTone", "bells")).has("error"))
        assertEquals("aurora", Preferences.get(app).getString("messageTone"))
    }
}
