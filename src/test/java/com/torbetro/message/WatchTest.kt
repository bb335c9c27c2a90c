/*
 * Tests both ends of the wearable link against WearStandIn, whose nodes list sets which peers are
 * reachable and whose sent list records each message's node, path and text. On the phone, pairing
 * approves a watch into the Vault's approvedWatches. Requests arriving at WearBridge are refused,
 * forwarded to the page as torbetro:request events or answered from a stored result for a repeated
 * request id. On the watch, WatchConnection.request queues replies in a bounded outbox in
 * WatchStore. WatchListener drops an entry when its response arrives, resends on connect and
 * caches snapshots and up to thirty rooms until a clear arrives. ReplyPolicy's rules are checked
 * last.
 */
package com.torbetro.message

import android.content.DialogInterface
import com.google.android.gms.wearable.MessageEvent
import com.torbetro.message.stubs.WearStandIn
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The phone's side of the watch (pairing, serving requests) and the watch's own (outbox, cache). */
@RunWith(RobolectricTestRunner::class)
class WatchTest : AppTest() {
    /**
     * A peer with node id "watch", the default source of the events built below.
     */
    private val watch = WearStandIn.Peer("watch", "Ana's Watch")

    /**
     * A Wearable message event from the given node, with the body as bytes and a request id of 0.
     */
    private fun event(path: String, body: String, node: String = "watch") = object : MessageEvent {
        override fun getRequestId() = 0
        override fun getPath() = path
        override fun getSourceNodeId() = node
        override fun getData() = body.toByteArray()
    }

    /** A request from the watch to the phone's WearBridge; answers what was sent back to the node. */
    private fun ask(action: String, id: String = UUID.randomUUID().toString(), account: String = "@ana:example.org", node: String = "watch"): JSONObject? {
        // Counts earlier sent messages so only this request's reply is read. A fresh WearBridge
        // service handles the event, and the last /torbetro/response sent afterwards is returned,
        // or null when none was sent.
        val before = WearStandIn.sent.size
        Robolectric.buildService(WearBridge::class.java).create().get()
            .onMessageReceived(event("/torbetro/request", JSONObject().put("requestId", id).put("action", action).put("account", account).put("roomId", "!a").toString(), node))
        idle()
        return WearStandIn.sent.drop(before).lastOrNull { it.path == "/torbetro/response" }?.let { JSONObject(it.text) }
    }

    /**
     * A missing approvedWatches entry counts as an empty list.
     */
    private fun approved() = JSONArray(Vault(app).get("approvedWatches") ?: "[]")

    @Test
    fun pairsAWatchOnceAndDisconnectsAll() {
        ready()
        // With no reachable node the pairing dialog still opens, titled "Your watch".
        send("pairWatch")
        assertEquals("Your watch", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        WearStandIn.nodes += watch
        // Picking the first node and confirming twice stores the watch only once, though each
        // confirmation sends a /torbetro/connected message.
        repeat(2) {
            send("pairWatch")
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        assertEquals("[\"watch\"]", approved().toString())
        assertEquals(listOf("/torbetro/connected", "/torbetro/connected"), WearStandIn.sent.map { it.path })
        assertTrue("Watch connected" in titles())
        send("pairWatch")
        // The neutral button disconnects every watch: the approvedWatches entry is removed and a
        // /torbetro/clear message is sent.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        idle()
        assertNull(Vault(app).get("approvedWatches"))
        assertEquals("/torbetro/clear", WearStandIn.sent.last().path)
    }

    @Test
    fun servesAnApprovedWatchThroughThePageAndRepeatsAStoredResult() {
        ready()
        signIn()
        send("engineReady")
        WearStandIn.nodes += watch
        Vault(app).put("approvedWatches", "[\"watch\"]")
        val id = UUID.randomUUID().toString()
        // A new request gets no immediate response; it is forwarded to the page under the same
        // request id, and the page's watchResponse is relayed to the watch.
        assertNull(ask("send", id))
        assertEquals(id, events("torbetro:request").single().getString("requestId"))
        send("watchResponse", JSONObject().put("requestId", id).put("result", JSONObject().put("sent", true)))
        val response = JSONObject(WearStandIn.sent.last().text)
        assertTrue(response.getJSONObject("result").getBoolean("sent"))
        // Repeating the same request id returns the stored response, and no second event reaches
        // the page.
        assertEquals(response.toString(), ask("send", id).toString())
        assertEquals(1, events("torbetro:request").size)
    }

    @Test
    fun refusesWatchRequestsItMustNotServe() {
        // Without ready() there is no engine. The refusals come in order: an unapproved node, an
        // unsupported action, a different account and no engine each get an error. A request id
        // that is not a UUID gets no reply, and disconnect works with an empty account and removes
        // the approval.
        WearStandIn.nodes += watch
        Vault(app).put("session", JSONObject().put("userId", "@ana:example.org").toString())
        assertTrue(ask("messages")!!.getString("error").startsWith("Connect this watch"))
        Vault(app).put("approvedWatches", "[\"watch\"]")
        assertEquals("Unsupported watch action.", ask("wipe")!!.getString("error"))
        assertTrue(ask("messages", account = "@bo:example.org")!!.getString("error").startsWith("Account changed"))
        assertEquals("Open Torbetro on your phone, or enable Connected mode.", ask("messages")!!.getString("error"))
        assertNull(ask("messages", id = "not-a-uuid"))
        assertTrue(ask("disconnect", account = "")!!.getJSONObject("result").getBoolean("disconnected"))
        assertEquals(0, approved().length())
    }

    @Test
    fun tellsConnectedWatchesToClearOnLogout() {
        ready()
        signIn()
        WearStandIn.nodes += watch
        send("logout")
        // Logging out sends /torbetro/clear to the reachable watch.
        assertEquals("/torbetro/clear", WearStandIn.sent.single().path)
    }

    @Test
    fun keepsWatchRepliesInTheOutboxUntilSent() {
        // A phone peer advertising the phone capability; here the app acts as the watch.
        val phone = WearStandIn.Peer("phone", "Phone", capabilities = setOf("torbetro_message_phone"))
        var error: String? = null
        // With no phone reachable the callback gets a "Phone disconnected" error, yet the reply
        // stays in the outbox: the count is 2 after the next request.
        WatchConnection.request(app, "send", "!a", JSONObject().put("text", "Hi")) { _, e -> error = e }
        idle()
        assertTrue(error!!.startsWith("Phone disconnected"))
        WearStandIn.nodes += phone
        Vault(app).put("account", "@ana:example.org")
        WatchConnection.request(app, "send", "!a", JSONObject().put("text", "Hello"))
        idle()
        val sent = JSONObject(WearStandIn.sent.single { it.node == "phone" && it.path == "/torbetro/request" }.text)
        assertEquals(2, WatchStore.queued(app).length())
        val listener = Robolectric.buildService(WatchListener::class.java).create().get()
        listener.onMessageReceived(event("/torbetro/response", JSONObject().put("requestId", sent.getString("requestId")).put("result", JSONObject().put("sent", true)).toString(), "phone"))
        idle()
        // The response for the sent request id removes that entry, leaving 1 queued.
        assertEquals(1, WatchStore.queued(app).length())
        // 1 + 19 fills the outbox to 20; the 21st request fails with "outbox is full" and sends
        // nothing.
        repeat(19) { WatchConnection.request(app, "send", "!a", JSONObject().put("text", "Hi $it")) }
        idle()
        val before = WearStandIn.sent.size
        WatchConnection.request(app, "send", "!a", JSONObject().put("text", "One too many")) { _, e -> error = e }
        assertTrue(error!!.startsWith("Your watch outbox is full"))
        assertEquals(before, WearStandIn.sent.size)
    }

    @Test
    fun asksForASnapshotAndResendsADisconnectAndAllowedRepliesOnConnect() {
        WearStandIn.nodes += WearStandIn.Peer("phone", "Phone", capabilities = setOf("torbetro_message_phone"))
        Vault(app).put("account", "@ana:example.org")
        WatchStore.queue(app, JSONObject().put("requestId", UUID.randomUUID().toString()).put("action", "send").put("text", "Kept").put("account", "@ana:example.org"))
        WatchStore.queue(app, JSONObject().put("requestId", UUID.randomUUID().toString()).put("action", "send").put("text", "Other").put("account", "@bo:example.org"))
        Vault(app).put("pendingDisconnect", JSONObject().put("requestId", UUID.randomUUID().toString()).put("action", "disconnect").toString())
        // On a connected message the watch asks for a snapshot, then resends the stored
        // disconnect, then only queued replies for the stored account, so "Other" stays unsent; a
        // CHANGED broadcast follows.
        Robolectric.buildService(WatchListener::class.java).create().get().onMessageReceived(event("/torbetro/connected", "{}", "phone"))
        idle()
        assertEquals(listOf("snapshot", "disconnect", "Kept"), WearStandIn.sent.map { JSONObject(it.text).let { r -> if (r.has("text")) r.getString("text") else r.getString("action") } })
        assertEquals("com.torbetro.message.CHANGED", shadowOf(app).broadcastIntents.last().action)
    }

    @Test
    fun cachesSnapshotsAndThirtyRoomsAndClears() {
        val listener = Robolectric.buildService(WatchListener::class.java).create().get()
        // Wraps a result in a response from the phone under a fresh request id.
        fun respond(result: JSONObject) = listener.onMessageReceived(event("/torbetro/response", JSONObject().put("requestId", UUID.randomUUID().toString()).put("result", result).toString(), "phone"))
        respond(JSONObject().put("userId", "@ana:example.org").put("rooms", JSONArray().put("!a")))
        assertEquals("@ana:example.org", WatchStore.account(app))
        // Thirty-one room results leave 30 cached; the oldest, "!r0", is dropped.
        repeat(31) { respond(JSONObject().put("roomId", "!r$it").put("messages", JSONArray())) }
        assertNull(WatchStore.messages(app, "!r0"))
        assertEquals(30, JSONArray(Vault(app).get("cachedRooms")).length())
        // A snapshot for another user replaces the account and clears the cached rooms, so "!r30"
        // is gone.
        respond(JSONObject().put("userId", "@bo:example.org").put("rooms", JSONArray()))
        assertNull(WatchStore.messages(app, "!r30"))
        assertEquals("@bo:example.org", WatchStore.account(app))
        // changed broadcasts with refresh set; clear broadcasts with cleared set and removes the
        // snapshot and the account.
        listener.onMessageReceived(event("/torbetro/changed", "{}", "phone"))
        assertTrue(shadowOf(app).broadcastIntents.last().getBooleanExtra("refresh", false))
        listener.onMessageReceived(event("/torbetro/clear", "{}", "phone"))
        assertTrue(shadowOf(app).broadcastIntents.last().getBooleanExtra("cleared", false))
        assertNull(WatchStore.snapshot(app))
        assertNull(WatchStore.account(app))
    }

    @Test
    fun letsOnlyThePhonesUserActAndResendsOnlyTheStoredAccountsReplies() {
        // validId accepts a UUID and rejects "local:1" and an empty string. mayAct allows a
        // snapshot with an empty account only when its third argument is not null, and refuses a
        // send whose account differs from it. maySend refuses blank text and a null third
        // argument.
        assertTrue(ReplyPolicy.validId(UUID.randomUUID().toString()))
        assertFalse(ReplyPolicy.validId("local:1") || ReplyPolicy.validId(""))
        assertTrue(ReplyPolicy.mayAct("snapshot", "", "@ana"))
        assertFalse(ReplyPolicy.mayAct("snapshot", "", null))
        assertFalse(ReplyPolicy.mayAct("send", "@bo", "@ana"))
        assertFalse(ReplyPolicy.maySend(" ", "@ana", "@ana"))
        assertFalse(ReplyPolicy.maySend("Hi", "@ana", null))
    }
}
