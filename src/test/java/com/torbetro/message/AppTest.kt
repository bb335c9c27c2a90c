package com.torbetro.message

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.torbetro.message.stubs.PageStandIn
import com.torbetro.message.stubs.WearStandIn
import org.json.JSONObject
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app as its start does (MainActivity from Robolectric) and talks to it as the page,
 * through the WebView stand-in; resets the process-wide state after each test.
 */
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    lateinit var screen: ActivityController<MainActivity>
    private var next = 0

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): MainActivity {
        screen = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return screen.get()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Posts a bridge message as the page and answers its id. */
    fun post(type: String, data: JSONObject = JSONObject()): String {
        val id = "m${next++}"
        PageStandIn.post(ChatEngine.instance!!.web, JSONObject().put("id", id).put("type", type).put("data", data).toString())
        idle()
        return id
    }

    /** The engine's last reply to that id. */
    fun answer(id: String) = PageStandIn.replies.last { it.getString("id") == id }

    fun send(type: String, data: JSONObject = JSONObject()) = answer(post(type, data))

    fun ready(): MainActivity = launch().also { send("engineReady") }

    fun signIn(user: String = "@ana:example.org", baseUrl: String = "https://chat.example.org", token: String = "token") =
        send("session", JSONObject().put("userId", user).put("baseUrl", baseUrl).put("accessToken", token))

    fun events(name: String) = PageStandIn.events(name)

    val notifications: List<Notification> get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun titles() = notifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    @After
    fun resetProcess() {
        ChatEngine.reset()
        PageStandIn.reset()
        WearStandIn.reset()
        WearBridge.pendingNodes.clear()
        // FileProvider caches its roots, which lie under each test's own data folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
}
