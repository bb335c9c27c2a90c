package com.torbetro.message

import android.content.Intent
import android.content.pm.ServiceInfo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Connected mode and call media. */
@RunWith(RobolectricTestRunner::class)
class ChatServiceTest : AppTest() {
    private fun connected(value: Boolean) = send("setPreference", JSONObject().put("key", "connected").put("value", value))

    private fun started(): Intent = shadowOf(app).nextStartedService.also { assertEquals(ChatService::class.java.name, it.component!!.className) }

    private fun run(intent: Intent) = Robolectric.buildService(ChatService::class.java, intent).create().startCommand(0, 1).get()

    @Test
    fun connectedModeKeepsTheEngineWithoutAScreen() {
        ready()
        connected(true)
        val intent = started()
        val engine = ChatEngine.instance
        screen.pause().stop().destroy()
        val service = run(intent)
        assertSame(engine, ChatEngine.instance)
        assertEquals(listOf("Disconnect"), shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() })
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING, service.foregroundServiceType)
        assertEquals("Open Torbetro to enable Connected mode.", connected(true).getString("error"))
        connected(false)
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun resumingWithConnectedModeAndASessionStartsTheService() {
        Preferences.set(app, "connected", true)
        Vault(app).put("session", JSONObject().put("userId", "@ana:example.org").toString())
        launch()
        started()
    }

    @Test
    fun callMediaRunsWithTheCallNoticeAndHoldsConnectedMode() {
        ready()
        connected(true)
        shadowOf(app).clearStartedServices()
        send("callMedia", JSONObject().put("active", true).put("video", true))
        val service = run(started())
        assertEquals(listOf("End call"), shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() })
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA, service.foregroundServiceType)
        assertEquals("Finish your call before disabling Connected mode.", connected(false).getString("error"))
        assertTrue(Preferences.get(app).getBoolean("connected"))
        send("callMedia", JSONObject().put("active", false))
        assertEquals(false, started().getBooleanExtra("media", true))
    }

    @Test
    fun callMediaEndsTheServiceWithoutConnectedModeAndNeedsAScreenToStart() {
        ready()
        send("callMedia", JSONObject().put("active", true))
        assertNotNull(started())
        send("callMedia", JSONObject().put("active", false))
        assertEquals(ChatService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        screen.pause().stop().destroy()
        assertEquals("Open the app to start call audio.", send("callMedia", JSONObject().put("active", true)).getString("error"))
    }
}
