package com.torbetro.message.stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/*
 * Stand-in for the Android System WebView's message channel and page, which Robolectric's WebView
 * lacks: it reports WEB_MESSAGE_LISTENER supported, keeps the listener that
 * WebViewCompat.addWebMessageListener registers, lets a caller post as the page, collects the
 * replies, keeps every script the app runs in the page, and reads a file picker's result. Listed in robolectric.properties.
 */

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
    companion object {
        @JvmStatic
        @Implementation
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.WEB_MESSAGE_LISTENER
    }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic
        @Implementation
        fun addWebMessageListener(webView: WebView, name: String, origins: Set<String>, listener: WebViewCompat.WebMessageListener) {
            PageStandIn.listeners[webView] = Triple(name, origins, listener)
        }
    }
}

/** The System WebView's reading of a file picker's result. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? {
            if (resultCode != Activity.RESULT_OK || data == null) return null
            val clip = data.clipData
            return if (clip != null) Array(clip.itemCount) { clip.getItemAt(it).uri } else data.data?.let { arrayOf(it) }
        }
    }
}

/** Keeps every script with its callback; the stock shadow keeps only the last. */
@Implements(WebView::class)
class ShadowPageWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        PageStandIn.scripts += script to callback
        super.evaluateJavascript(script, callback)
    }
}

object PageStandIn {
    val listeners = mutableMapOf<WebView, Triple<String, Set<String>, WebViewCompat.WebMessageListener>>()
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()
    val replies = mutableListOf<JSONObject>()

    /** Posts as the page's frame; replies arrive in [replies] once the main looper runs. */
    fun post(web: WebView, envelope: String, origin: String = "https://appassets.androidplatform.net", mainFrame: Boolean = true) {
        val listener = listeners[web]?.third ?: error("No listener registered for this WebView")
        listener.onPostMessage(web, WebMessageCompat(envelope), Uri.parse(origin), mainFrame, object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                replies += JSONObject(message)
            }

            override fun postMessage(message: ByteArray) {
                replies += JSONObject(String(message))
            }
        })
    }

    /** The details of the events dispatched to the page under this name, oldest first. */
    fun events(name: String): List<JSONObject> {
        val prefix = "window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)},{detail:"
        return scripts.map { it.first }.filter { it.startsWith(prefix) }.map { JSONObject(it.removePrefix(prefix).removeSuffix("}));")) }
    }

    fun reset() {
        listeners.clear()
        scripts.clear()
        replies.clear()
    }
}
