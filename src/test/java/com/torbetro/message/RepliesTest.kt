/*
 * Covers what happens after a notice's action fires. A reply is trimmed, kept in the
 * pendingReplies list in the Vault and handed to the page as a torbetro:request event once the
 * engine is ready. It stays in the list until a watchResponse for its request id arrives with no
 * error; an error keeps it for the next engineReady. Blank replies and replies from a notice
 * posted for another account are dropped. Mark read, end call, disconnect and the dialog listing
 * waiting replies are checked as well.
 */
package com.torbetro.message

import android.app.Notification
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The actions of the notices: reply, read, end call and disconnect, and the pending replies. */
@RunWith(RobolectricTestRunner::class)
class RepliesTest : AppTest() {
    /**
     * Posts one message notice for room "!a"; it carries the Reply and Mark read actions the tests
     * fire.
     */
    private fun postMessage() = send("notification", JSONObject().put("eventId", "\$e").put("roomId", "!a").put("title", "Ana").put("body", "Hi"))

    /**
     * Simulates typing into the Reply action. By default it takes the first posted notice that has
     * actions, fills a blank intent with the text under the remote input key "text", sends the
     * action with that fill-in and idles so the handler runs.
     */
    private fun reply(text: String, notice: Notification = notifications.first { it.actions != null }) {
        val action = notice.actions[0]
        val fillIn = Intent()
        RemoteInput.addResultsToIntent(action.remoteInputs, fillIn, Bundle().apply { putCharSequence("text", text) })
        action.actionIntent.send(app, 0, fillIn)
        idle()
    }

    /**
     * A missing pendingReplies entry counts as an empty list.
     */
    private fun queue() = JSONArray(Vault(app).get("pendingReplies") ?: "[]")

    @Test
    fun sendsAReplyAndForgetsItOnceThePageSentIt() {
        ready()
        signIn()
        send("engineReady")
        postMessage()
        // Surrounding spaces are trimmed, so " On my way " reaches the page as "On my way".
        reply(" On my way ")
        val request = events("torbetro:request").single()
        assertEquals(listOf("send", "!a", "On my way"), listOf(request.getString("action"), request.getString("roomId"), request.getString("text")))
        assertEquals(1, queue().length())
        // An error reply from the page keeps the entry queued; the next engineReady sends it again
        // under the same request id.
        send("watchResponse", JSONObject().put("requestId", request.getString("requestId")).put("error", "Offline"))
        assertEquals(1, queue().length())
        send("engineReady")
        assertEquals(request.getString("requestId"), events("torbetro:request").last().getString("requestId"))
        // A response with no error removes the entry from the queue, and no "waiting" notice
        // remains.
        send("watchResponse", JSONObject().put("requestId", request.getString("requestId")))
        assertEquals(0, queue().length())
        assertFalse("Reply waiting on your phone" in titles())
    }

    @Test
    fun keepsAReplyUntilTheEngineIsReady() {
        ready()
        signIn()
        postMessage()
        // With no engineReady the reply is held: a "Reply waiting on your phone" notice is shown
        // and no request goes out until the engine reports ready.
        reply("Later")
        assertTrue("Reply waiting on your phone" in titles())
        assertTrue(events("torbetro:request").isEmpty())
        send("engineReady")
        assertEquals("Later", events("torbetro:request").single().getString("text"))
    }

    @Test
    fun dropsABlankReplyAndOneForAnotherAccount() {
        ready()
        signIn()
        send("engineReady")
        postMessage()
        val notice = notifications.single()
        // Three spaces trim to nothing, so nothing is queued and no extra notice appears.
        reply("   ")
        assertEquals(0, queue().length())
        assertEquals(listOf("Ana"), titles())
        // After signing in as another user, replying through the old notice queues nothing and
        // posts an "Account changed" notice instead.
        signIn(user = "@bo:example.org")
        reply("Hi", notice)
        assertEquals(0, queue().length())
        assertTrue("Account changed" in titles())
        assertTrue(events("torbetro:request").isEmpty())
    }

    @Test
    fun marksARoomRead() {
        ready()
        signIn()
        send("engineReady")
        postMessage()
        // Action index 1 is Mark read; it becomes a "read" request for the notice's room.
        notifications.single().actions[1].actionIntent.send()
        idle()
        assertEquals(listOf("read", "!a"), events("torbetro:request").single().let { listOf(it.getString("action"), it.getString("roomId")) })
    }

    @Test
    fun endsTheCallAndDisconnectsFromTheServiceNotice() {
        ready()
        // Notices.action builds the PendingIntent for a named action; endCall reaches the page as
        // a single torbetro:endcall event.
        Notices.action(app, "endCall").send()
        idle()
        assertEquals(1, events("torbetro:endcall").size)
        // Sets connected first so the test can see disconnect clear it and stop ChatService.
        Preferences.set(app, "connected", true)
        Notices.action(app, "disconnect").send()
        idle()
        assertFalse(Preferences.get(app).getBoolean("connected"))
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun showsTheWaitingRepliesAndDiscardsThem() {
        ready()
        signIn()
        postMessage()
        reply("First")
        // Opens a dialog listing the waiting reply texts; its negative button discards them all.
        send("pendingReplies")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("First", dialog.listView.adapter.getItem(0))
        dialog.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(0, queue().length())
    }
}
