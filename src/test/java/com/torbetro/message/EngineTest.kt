package com.torbetro.message

import android.Manifest
import android.content.Intent
import android.os.Vibrator
import android.provider.Settings
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.widget.FrameLayout
import android.widget.TextView
import com.torbetro.message.stubs.PageStandIn
import com.torbetro.message.stubs.WearStandIn
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadow.api.Shadow

/** The start, the bridge, and the session, settings, drafts, app lock, back and recovery jobs. */
@RunWith(RobolectricTestRunner::class)
class EngineTest : AppTest() {
    @Test
    fun launchesThePageAndAnswersEngineReady() {
        launch()
        val engine = ChatEngine.instance!!
        assertEquals("https://appassets.androidplatform.net/index.html", shadowOf(engine.web).lastLoadedUrl)
        assertEquals("{\"id\":\"m0\",\"data\":{}}", send("engineReady").toString())
        assertTrue(engine.ready)
        assertEquals("This action is not supported.", send("noSuchAction").getString("error"))
    }

    @Test
    fun dropsEnvelopesFromOtherFramesOriginsOrWithoutType() {
        launch()
        val web = ChatEngine.instance!!.web
        PageStandIn.post(web, """{"id":"1","type":"engineReady"}""", origin = "https://evil.example")
        PageStandIn.post(web, """{"id":"2","type":"engineReady"}""", mainFrame = false)
        PageStandIn.post(web, """{"id":"3"}""")
        PageStandIn.post(web, """{"id":"4","type":"engineReady","pad":"${"x".repeat(250_000)}"}""")
        idle()
        assertTrue(PageStandIn.replies.isEmpty())
        assertFalse(ChatEngine.instance!!.ready)
    }

    @Test
    fun signsInOnceAsksForNotificationsAndSignsOut() {
        val activity = ready()
        assertEquals("Choose an HTTPS messaging server.", signIn(baseUrl = "http://chat.example.org").getString("error"))
        assertNull(Vault(app).get("session"))
        assertFalse(signIn().has("error"))
        assertEquals("@ana:example.org", JSONObject(Vault(app).get("session")!!).getString("userId"))
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals("yes", Vault(app).get("askedNotifications"))
        assertFalse(ChatEngine.instance!!.ready)
        send("engineReady")
        send("policy", JSONObject().put("media", false))
        Vault(app).put("approvedWatches", "[\"watch\"]")
        send("logout")
        listOf("session", "policy", "approvedWatches").forEach { assertNull(Vault(app).get(it)) }
        assertFalse(ChatEngine.instance!!.ready)
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun anotherUsersSessionClearsTheFormerUsersData() {
        ready()
        signIn()
        send("policy", JSONObject().put("media", false))
        Vault(app).put("approvedWatches", "[\"watch\"]")
        WearStandIn.nodes += WearStandIn.Peer("watch", "Watch")
        send("notification", JSONObject().put("eventId", "\$e").put("roomId", "!a").put("title", "Ana"))
        signIn(user = "@bo:example.org")
        assertNull(Vault(app).get("policy"))
        assertNull(Vault(app).get("approvedWatches"))
        assertTrue(notifications.isEmpty())
        assertEquals("/torbetro/clear", WearStandIn.sent.last().path)
    }

    @Test
    fun storesPreferencesAndVibratesOnlyWithHaptics() {
        ready()
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        assertEquals("{}", send("preferences").getJSONObject("data").toString())
        send("haptic")
        assertNull(vibrator.vibrationAttributesFromLastVibration)
        assertTrue(send("setPreference", JSONObject().put("key", "haptics").put("value", true)).getJSONObject("data").getBoolean("haptics"))
        send("haptic")
        assertNotNull(vibrator.vibrationAttributesFromLastVibration)
        assertTrue(send("preferences").getJSONObject("data").getBoolean("haptics"))
    }

    @Test
    fun opensSystemScreensAndTheNotificationRequest() {
        val activity = ready()
        send("batterySettings")
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        send("connectionNotificationSettings")
        assertEquals("connection", shadowOf(activity).nextStartedActivity.getStringExtra(Settings.EXTRA_CHANNEL_ID))
        send("checkUpdate")
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        send("notificationPermission")
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    @Test
    fun keepsDraftsPerSignedInUser() {
        ready()
        assertEquals("Sign in first.", send("draftsSave", JSONObject().put("drafts", JSONObject().put("!room", "hi"))).getString("error"))
        assertEquals("{}", send("draftsLoad").getJSONObject("data").toString())
        signIn()
        send("draftsSave", JSONObject().put("drafts", JSONObject().put("!room", "hi")))
        assertEquals("hi", send("draftsLoad").getJSONObject("data").getString("!room"))
        assertTrue(send("draftsSave", JSONObject().put("drafts", JSONObject().put("!room", "x".repeat(200_000)))).has("error"))
        signIn(user = "@bo:example.org")
        assertEquals("{}", send("draftsLoad").getJSONObject("data").toString())
    }

    private fun overlay(activity: MainActivity): TextView? {
        val container = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        return (0 until container.childCount).map { container.getChildAt(it) }.filterIsInstance<TextView>().firstOrNull()
    }

    @Test
    fun locksTheAppAfterThirtySecondsAway() {
        val activity = ready()
        send("setPreference", JSONObject().put("key", "appLock").put("value", true))
        screen.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        screen.resume()
        assertNull(overlay(activity))
        screen.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        screen.resume()
        assertEquals("Torbetro Message\nUnlock to see your people", overlay(activity)!!.text.toString())
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        screen.newIntent(Intent(app, MainActivity::class.java).putExtra("callAction", "answer").putExtra("callId", "c1"))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(events("torbetro:callaction").isEmpty())
    }

    @Test
    fun switchesTheLockOffWithoutAScreenLock() {
        ready()
        send("setPreference", JSONObject().put("key", "appLock").put("value", true))
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(false)
        screen.pause()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(31))
        screen.resume()
        assertFalse(Preferences.get(app).getBoolean("appLock"))
        assertTrue("Set a phone screen lock" in titles())
    }

    @Test
    fun backLeavesTheAppOnlyWhenThePageDidNotHandleIt() {
        val activity = ready()
        activity.onBackPressedDispatcher.onBackPressed()
        PageStandIn.scripts.last().second!!.onReceiveValue("true")
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressedDispatcher.onBackPressed()
        PageStandIn.scripts.last().second!!.onReceiveValue("false")
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun rebuildsTheEngineWhenTheRenderProcessIsGone() {
        ready()
        val engine = ChatEngine.instance!!
        shadowOf(engine.web).webViewClient.onRenderProcessGone(engine.web, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        assertFalse(engine.ready)
        assertTrue("Reconnect Torbetro" in titles())
        assertNotSame(engine, ChatEngine.instance)
        assertTrue(ChatEngine.instance!!.activity != null)
    }
}
