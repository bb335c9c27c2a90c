package com.torbetro.message.stubs

import android.app.NotificationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.torbetro.message.ChatEngine
import com.torbetro.message.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start, with Robolectric as the Android host: launches MainActivity from the
 * app's LAUNCHER intent, lets the page say it is ready as assets/index.js does, and prints what the
 * screen holds and the notifications posted. Run: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        ChatEngine.instance?.let { PageStandIn.post(it.web, """{"id":"1","type":"engineReady"}""") }
        shadowOf(Looper.getMainLooper()).idle()
        println("Launched ${activity.componentName.flattenToShortString()} from ${intent.action}")
        show(activity.window.decorView, "  ")
        println("Page replies: ${PageStandIn.replies}; engine ready: ${ChatEngine.instance?.ready}")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.forEach {
            println("Notification: ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
        }
    }

    private fun show(view: View, indent: String) {
        when (view) {
            is WebView -> println("${indent}WebView at ${shadowOf(view).lastLoadedUrl}")
            is TextView -> println("${indent}Text: ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it), indent) }
        }
    }
}
