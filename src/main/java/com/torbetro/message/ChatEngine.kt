/*
 * Hosts a single long-lived WebView that runs the bundled chat page and acts as its native bridge.
 * The page sends JSON envelopes through a web message listener, `handle` dispatches them by type,
 * and `answer` posts a reply carrying the same id. Native code talks back by dispatching window
 * CustomEvents through `event`. Requests from the app or a paired watch go through `pending` and
 * are settled by a later watchResponse message or by a 60-second timeout. `shared` maps random ids
 * to content URIs that the page fetches under /native/, and `obtain` must run on the main thread
 * before anything else.
 */
package com.torbetro.message

import android.content.Context
import android.content.Intent
import android.content.MutableContextWrapper
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The private constructor makes `obtain` the only way to create an instance, and it keeps the
 * application context for everything that must outlive an activity.
 */
class ChatEngine private constructor(private val app: Context) {
    companion object {
        /**
         * The page's fixed origin. It is the only origin the message listener accepts and the base
         * of every /native/ URL that `share` returns.
         */
        const val ORIGIN = "https://appassets.androidplatform.net"

        @Volatile
        var instance: ChatEngine? = null
            private set

        /**
         * Throws IllegalStateException off the main thread. Only the first call builds the engine;
         * later calls return the same instance and ignore their context.
         */
        fun obtain(context: Context): ChatEngine {
            check(Looper.myLooper() == Looper.getMainLooper())
            return instance ?: ChatEngine(context.applicationContext).also { instance = it }
        }

        /**
         * Detaches and destroys the WebView and stops the download pool, which lets already queued
         * tasks finish. Clearing `instance` makes the next `obtain` build a new engine and page.
         */
        fun reset() {
            val current = instance
            if (current != null) {
                (current.web.parent as? ViewGroup)?.removeView(current.web)
                current.web.destroy()
                current.executor.shutdown()
            }
            instance = null
        }
    }

    /**
     * The WebView is created on this wrapper so its base context can be switched between the
     * current activity and the application as activities attach and detach.
     */
    val context = MutableContextWrapper(app)
    val web = WebView(context)

    val main = Handler(Looper.getMainLooper())
    /**
     * Maps request id to completion callback. An entry is removed once, either by a watchResponse
     * message or by its timeout, so a late answer after a timeout finds nothing.
     */
    private val pending = mutableMapOf<String, (String?) -> Unit>()
    /**
     * Maps random ids to content URI and MIME type. It is a concurrent map because request
     * interception reads it off the main thread while `share` writes it.
     */
    private val shared = ConcurrentHashMap<String, Pair<Uri, String>>()
    /**
     * Two worker threads for attachment downloads, so at most two run at once.
     */
    private val executor = Executors.newFixedThreadPool(2)
    private val loader = WebViewAssetLoader.Builder()
        .setDomain("appassets.androidplatform.net")
        .addPathHandler("/native/") { path ->
            val item = shared[path]
            // Returning null lets the loader report the path as unhandled when the id is unknown
            // or the stream cannot be opened.
            if (item == null) null else try {
                WebResourceResponse(item.second, null, app.contentResolver.openInputStream(item.first))
            } catch (_: Exception) {
                null
            }
        }.addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(app)).build()
    /**
     * Set by engineReady and cleared by session, logout and a renderer crash. `localRequest` and
     * `wearRequest` refuse work while it is false.
     */
    @Volatile
    var ready = false
    @Volatile
    var visible = false
    @Volatile
    var callMedia = false
    /**
     * Holds the room the page reports as on screen. A blank value or the literal string "null" is
     * stored as null.
     */
    var activeRoom: String? = null
    /**
     * The attached activity, or null. Handlers that need UI (camera, pairing, enabling Connected
     * mode) fail while it is null.
     */
    var activity: MainActivity? = null
    /**
     * Consumed at most once: takeShare returns it and clears it in the same step.
     */
    var pendingShare: JSONObject? = null

    init {
        web.setBackgroundColor(Color.rgb(40, 46, 51))
        val settings = web.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.databaseEnabled = true
        // File and content access stay off, so local content reaches the page only through
        // /native/ ids that were registered by `share`.
        settings.allowFileAccess = false
        settings.allowContentAccess = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.userAgentString = "${settings.userAgentString} TorbetroMessage/1.2.0"
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false)
        WebView.setWebContentsDebuggingEnabled(false)

        web.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
                val nativeUri = request.url
                // A /native/ URL is looked up by its last path segment. An unknown id gets an
                // empty 404 instead of falling through to the asset loader.
                if (nativeUri.host == "appassets.androidplatform.net" && nativeUri.path?.startsWith("/native/") == true) {
                    val item = shared[nativeUri.lastPathSegment]
                    return if (item == null) WebResourceResponse("text/plain", "UTF-8", 404, "Not found", emptyMap(), ByteArrayInputStream(ByteArray(0))) else SharedFiles.range(app, item.first, item.second, nativeUri)
                }
                // A null response means the URL is not a bundled asset, and the WebView loads it
                // normally under the page's CSP.
                val response = loader.shouldInterceptRequest(request.url)
                if (response != null) {
                    // WebView may not infer this type for .wasm files, and WebAssembly loading
                    // needs the application/wasm MIME type.
                    if (request.url.path?.endsWith(".wasm") == true) response.mimeType = "application/wasm"
                    // This replaces every header on asset responses. The CSP limits scripts to the
                    // page's own origin plus WebAssembly compilation and blocks frames and
                    // plugins.
                    response.responseHeaders = mapOf(
                        "Cache-Control" to "no-store",
                        "X-Content-Type-Options" to "nosniff",
                        "Content-Security-Policy" to "default-src 'self'; script-src 'self' 'wasm-unsafe-eval'; style-src 'self' 'unsafe-inline'; img-src 'self' blob: data: https:; connect-src 'self' https:; media-src 'self' blob: https:; worker-src 'self' blob:; object-src 'none'; base-uri 'self'; frame-src 'none'"
                    )
                }
                return response
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url
                // Within the app origin only / and /index.html may load (false lets the WebView
                // proceed); navigation to any other path is cancelled.
                if (url.scheme == "https" && url.host == "appassets.androidplatform.net") return url.path !in setOf("/", "/index.html")
                // Main-frame https and mailto links are handed to other apps, and a missing
                // handler is ignored. Every other navigation is cancelled by the final true.
                if (request.isForMainFrame && url.scheme in setOf("https", "mailto")) {
                    try {
                        app.startActivity(Intent(Intent.ACTION_VIEW, url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    } catch (_: Exception) {
                    }
                }
                return true
            }

            // Returning true keeps the app process alive, but this WebView cannot be used again.
            // The activity, if attached, rebuilds the engine; otherwise only the status notice is
            // shown.
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                ready = false
                Notices.status(
                    app,
                    "Reconnect Torbetro",
                    "Open the app to restore your encrypted chat engine."
                )
                activity?.recreateEngine()
                return true
            }
        }

        // Throws IllegalArgumentException from the constructor, so `obtain` fails on devices whose
        // WebView lacks message listeners.
        require(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            "Update Android System WebView to use Torbetro Message."
        }
        // Only messages from the bundled page's main frame are handled
        WebViewCompat.addWebMessageListener(
            web,
            "TorbetroNative",
            setOf(ORIGIN)
        ) { _, message, origin, isMainFrame, reply ->
            if (!isMainFrame || origin.toString() != ORIGIN) return@addWebMessageListener
            // Null or oversized payloads (over 250,000 characters) and malformed envelopes are
            // dropped with no reply, since no id can be trusted. A missing data object defaults to
            // empty.
            try {
                val text = message.data ?: return@addWebMessageListener
                require(text.length <= 250_000) { "Request too large" }
                val envelope = JSONObject(text)
                handle(
                    envelope.getString("id"),
                    envelope.getString("type"),
                    envelope.optJSONObject("data") ?: JSONObject(),
                    reply
                )
            } catch (_: Exception) {
            }
        }
        // The listener is registered before this load so the page's first messages are accepted.
        web.loadUrl("$ORIGIN/index.html")
    }

    /**
     * Registers the URI under a fresh UUID and describes it for the page. For example, a 2048-byte
     * photo gives {url: ORIGIN/native/<uuid>, name, mime, size: 2048}. Size falls back to the
     * descriptor's statSize and stays -1 if both lookups fail.
     */
    fun share(uri: Uri, mime: String): JSONObject {
        val id = UUID.randomUUID().toString()
        shared[id] = uri to mime
        var name = "shared-file"
        var size = -1L
        app.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                name = cursor.getString(0) ?: name
                if (!cursor.isNull(1)) size = cursor.getLong(1)
            }
        }
        if (size < 0) try {
            app.contentResolver.openFileDescriptor(uri, "r")?.use { size = it.statSize }
        } catch (_: Exception) {
        }
        return JSONObject().put("url", "$ORIGIN/native/$id").put("name", name).put("mime", mime).put("size", size)
    }

    /**
     * The view is removed from any old parent first, because a view with a parent cannot be added
     * again. The page then receives a visibility event with visible true.
     */
    fun attach(owner: MainActivity, parent: ViewGroup) {
        activity = owner
        context.baseContext = owner
        (web.parent as? ViewGroup)?.removeView(web)
        parent.addView(web, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        web.webChromeClient = owner.chrome
        web.onResume()
        visible = true
        event("torbetro:visibility", JSONObject().put("visible", true))
    }

    /**
     * Does nothing unless `owner` is the activity currently attached, so a late detach from an
     * older activity cannot unhook a newer one. The default chrome client drops the reference to
     * the owner's client.
     */
    fun detach(owner: MainActivity) {
        if (activity == owner) {
            visible = false
            activity = null
            context.baseContext = app
            web.webChromeClient = WebChromeClient()
            (web.parent as? ViewGroup)?.removeView(web)
        }
    }

    /**
     * Runs on the main thread because evaluateJavascript requires it. For example, name "x" and
     * data {"a":1} run window.dispatchEvent(new CustomEvent("x",{detail:{"a":1}})). The name is
     * quoted, and the data is inserted as a JSON literal.
     */
    fun event(name: String, data: JSONObject) {
        main.post { web.evaluateJavascript("window.dispatchEvent(new CustomEvent(${JSONObject.quote(name)},{detail:$data}));", null) }
    }

    fun open(room: String) {
        event("torbetro:open", JSONObject().put("roomId", room))
    }

    /**
     * `done` gets an error string or null. A blank requestId is replaced with "local:" plus a UUID
     * and written back into `request`. The callback fires at most once, from watchResponse or the
     * 60-second timeout.
     */
    fun localRequest(request: JSONObject, done: (String?) -> Unit) {
        main.post {
            if (!ready) return@post done("Open Torbetro and wait for your conversations to connect.")
            val id = request.optString("requestId").ifBlank { "local:${UUID.randomUUID()}" }
            pending[id] = done
            event("torbetro:request", request.put("requestId", id))
            main.postDelayed({
                pending.remove(id)?.invoke("The reply timed out. Check your conversation before trying again.")
            }, 60_000)
        }
    }

    /**
     * `requestId` must be present, and its node is recorded in `pendingNodes` so watchResponse can
     * route the result to the watch. The stored callback forwards only errors, because results go
     * straight from watchResponse to the watch.
     */
    fun wearRequest(node: String, request: JSONObject) {
        main.post {
            if (!ready) {
                WearBridge.pendingNodes.remove(request.optString("requestId"))
                WearBridge.respond(app, node, request.optString("requestId"), null, "Open Torbetro on your phone and wait for it to connect.")
                return@post
            }
            val id = request.getString("requestId")
            pending[id] = { error -> error?.let { WearBridge.respond(app, node, id, null, it) } }
            WearBridge.pendingNodes[id] = node
            event("torbetro:request", request)
            // Sends the timeout error only if no answer removed the entry first, so the watch
            // never gets both.
            main.postDelayed({
                if (pending.remove(id) != null) {
                    WearBridge.pendingNodes.remove(id)
                    WearBridge.respond(app, node, id, null, "The phone took too long. Your reply may not have been sent.")
                }
            }, 60_000)
        }
    }

    /**
     * Posted to the main thread, where the reply proxy is used. Null data becomes JSON null,
     * `error` is added only when present, and delivery failures (for example a page that has gone
     * away) are ignored.
     */
    private fun answer(reply: JavaScriptReplyProxy, id: String, data: Any?, error: String?) {
        main.post {
            try {
                reply.postMessage(JSONObject().put("id", id).put("data", data ?: JSONObject.NULL).apply { if (error != null) put("error", error) }.toString())
            } catch (_: Exception) {
            }
        }
    }

    private fun ok(reply: JavaScriptReplyProxy, id: String, data: Any? = JSONObject()) = answer(reply, id, data, null)
    private fun fail(reply: JavaScriptReplyProxy, id: String, error: String) = answer(reply, id, JSONObject(), error)

    /**
     * Every branch answers through `ok` or `fail`, and any exception becomes a `fail` with its
     * message. camera and voice answer later from their callback, and download answers twice with
     * the same id.
     */
    private fun handle(id: String, type: String, data: JSONObject, reply: JavaScriptReplyProxy) {
        try {
            when (type) {
                "engineReady" -> {
                    // Readiness is set before the visibility event and the flush of queued
                    // replies, so requests made during the flush are accepted.
                    ready = true
                    ok(reply, id)
                    event("torbetro:visibility", JSONObject().put("visible", visible))
                    PendingReplies.flush(app)
                }
                "preferences" -> ok(reply, id, Preferences.get(app))
                "setPreference" -> {
                    val key = data.getString("key")
                    val value = data.getBoolean("value")
                    // Checked before storing, so a refused enable or disable leaves the preference
                    // unchanged.
                    if (key == "connected" && !value && callMedia) throw IllegalStateException("Finish your call before disabling Connected mode.")
                    // Enabling Connected mode starts a service, so it is allowed only while an
                    // activity is attached.
                    if (key == "connected" && value && activity == null) throw IllegalStateException("Open Torbetro to enable Connected mode.")
                    val next = Preferences.set(app, key, value)
                    if (key == "connected") {
                        if (value) {
                            ChatService.start(app)
                        } else {
                            if (callMedia) throw IllegalStateException("Finish your call before disabling Connected mode.")
                            app.stopService(Intent(app, ChatService::class.java))
                        }
                    }
                    ok(reply, id, next)
                }
                "soundPreferences" -> {
                    // A tone missing from the request becomes "mint". Any value outside the five
                    // names fails the whole request before anything is stored. The notification
                    // channels are then rebuilt from the new preferences.
                    val next = Preferences.get(app)
                    listOf("callTone", "messageTone").forEach { key ->
                        val value = data.optString(key, "mint")
                        require(value in setOf("mint", "aurora", "orbit", "soft", "none"))
                        next.put(key, value)
                    }
                    Vault(app).put("preferences", next.toString())
                    Notices.channels(app)
                    ok(reply, id)
                }
                "policy" -> {
                    Vault(app).put("policy", data.toString())
                    ok(reply, id)
                }
                "session" -> {
                    // Only an HTTPS URL with a host is accepted. If the stored session holds a
                    // different userId, user-bound state is cleared first. A stored session with
                    // no userId reads as "", so any non-empty new id also triggers the clear.
                    val uri = Uri.parse(data.getString("baseUrl"))
                    require(uri.scheme == "https" && uri.host != null) { "Choose an HTTPS messaging server." }
                    val previousUser = Vault(app).get("session")?.let { JSONObject(it).optString("userId") }
                    if (previousUser != null && previousUser != data.getString("userId")) {
                        Notices.clearMessages(app)
                        Vault(app).put("approvedWatches", null)
                        Vault(app).put("policy", null)
                        WearBridge.clear(app)
                    }
                    Vault(app).put("session", data.toString())
                    // A new session makes the page announce engineReady again before requests are
                    // accepted.
                    ready = false
                    // The flag is written only after the permission request returns without an
                    // exception, so a failed request is tried again on the next session.
                    if (Vault(app).get("askedNotifications") != "yes") {
                        activity?.let {
                            try {
                                it.requestNotifications()
                                Vault(app).put("askedNotifications", "yes")
                            } catch (_: Exception) {
                            }
                        }
                    }
                    if (Preferences.get(app).optBoolean("connected")) {
                        try {
                            ChatService.start(app)
                        } catch (_: Exception) {
                        }
                    }
                    ok(reply, id)
                }
                "notification" -> {
                    // The watch bridge is told about the room's change before the notification is
                    // posted.
                    WearBridge.changed(app, data.optString("roomId"))
                    Notices.message(app, data)
                    ok(reply, id)
                }
                "callNotice" -> {
                    Notices.call(app, data)
                    ok(reply, id)
                }
                "screen" -> {
                    activeRoom = data.optString("roomId").takeIf { it.isNotBlank() && it != "null" }
                    ok(reply, id)
                }
                "callMedia" -> {
                    // Only the switch from inactive to active needs an attached activity. Ending
                    // call media, or repeating active, is allowed while in the background.
                    val active = data.optBoolean("active")
                    if (active && !callMedia && activity == null) throw IllegalStateException("Open the app to start call audio.")
                    callMedia = active
                    ChatService.media(app, active, data.optBoolean("video"))
                    ok(reply, id)
                }
                "notificationPermission" -> {
                    activity?.requestNotifications()
                    ok(reply, id)
                }
                "batterySettings" -> {
                    // Opens the app-details screen, where battery usage for this package is
                    // managed.
                    activity?.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}")))
                    ok(reply, id)
                }
                "connectionNotificationSettings" -> {
                    // Opens the system settings for the "connection" notification channel.
                    activity?.startActivity(
                        Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, app.packageName)
                            .putExtra(Settings.EXTRA_CHANNEL_ID, "connection")
                    )
                    ok(reply, id)
                }
                "testNotification" -> {
                    // A random eventId keeps each test notification separate from earlier ones.
                    Notices.message(app, JSONObject()
                        .put("eventId", UUID.randomUUID())
                        .put("title", "You’re all set ✨")
                        .put("body", "Torbetro notifications are working."), true)
                    ok(reply, id)
                }
                "checkUpdate" -> {
                    activity?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://vendor.example/message#downloads")))
                    ok(reply, id)
                }
                "logout" -> {
                    // Clears notifications, stored session, policy, watch approvals and queued
                    // replies, then stops the service and the watch bridge. Per-user draft entries
                    // stay in the vault.
                    Notices.clearMessages(app)
                    Vault(app).put("session", null)
                    Vault(app).put("policy", null)
                    Vault(app).put("approvedWatches", null)
                    Vault(app).put("pendingReply", null)
                    Vault(app).put("pendingReplies", null)
                    ready = false
                    app.stopService(Intent(app, ChatService::class.java))
                    WearBridge.clear(app)
                    ok(reply, id)
                }
                "draftsLoad" -> {
                    // Drafts are keyed by the signed-in userId. Without a session the page gets an
                    // empty object.
                    val user = Vault(app).get("session")?.let { JSONObject(it).optString("userId") }
                    if (user == null) {
                        ok(reply, id, JSONObject())
                    } else {
                        ok(reply, id, JSONObject(Vault(app).get("drafts:$user") ?: "{}"))
                    }
                }
                "draftsSave" -> {
                    val user = Vault(app).get("session")?.let { JSONObject(it).optString("userId") } ?: throw IllegalStateException("Sign in first.")
                    val next = data.getJSONObject("drafts")
                    // Drafts of 200,000 characters or more fail with the generic require message.
                    require(next.toString().length < 200_000)
                    Vault(app).put("drafts:$user", next.toString())
                    ok(reply, id)
                }
                "camera", "voice" -> {
                    // No reply is sent here. The capture callback sends the file or error later
                    // under this id.
                    val current = activity ?: throw IllegalStateException("Open Torbetro on your phone first.")
                    current.capture(type) { file, error -> answer(reply, id, file, error) }
                }
                "download" -> {
                    // The session is read before queuing, so a missing sign-in fails at once.
                    // Otherwise the page gets "started" now and a second message with "saved" or
                    // an error when the worker ends.
                    val session = JSONObject(Vault(app).get("session") ?: throw IllegalStateException("Sign in first."))
                    val manifest = data.getJSONObject("manifest")
                    executor.execute {
                        try {
                            Downloads.save(app, session, manifest, data.optString("name", "attachment"), data.optString("mime", "application/octet-stream"))
                            ok(reply, id, JSONObject().put("saved", true))
                        } catch (_: Exception) {
                            fail(reply, id, "Download did not finish. Check your connection and storage, then retry.")
                        }
                    }
                    ok(reply, id, JSONObject().put("started", true))
                }
                "saveDataStart", "saveDataChunk", "saveDataFinish", "saveDataAbort" -> ok(reply, id, BlobDownloads.handle(app, type, data))
                "takeShare" -> ok(reply, id, pendingShare?.also { pendingShare = null })
                "pairWatch" -> {
                    val current = activity ?: throw IllegalStateException("Open Torbetro on your phone first.")
                    WearBridge.choose(current)
                    ok(reply, id)
                }
                "watchResponse" -> {
                    // A requestId with a watch node sends the result or error to that watch and
                    // drops the pending callback without calling it. Otherwise the local callback
                    // receives the error or null. A blank error counts as none.
                    val requestId = data.getString("requestId")
                    val node = WearBridge.pendingNodes.remove(requestId)
                    val error = data.optString("error").takeIf { it.isNotBlank() }
                    if (node != null) {
                        WearBridge.respond(app, node, requestId, data.optJSONObject("result"), error)
                        pending.remove(requestId)
                    } else {
                        pending.remove(requestId)?.invoke(error)
                    }
                    ok(reply, id)
                }
                "pendingReplies" -> {
                    activity?.let { PendingReplies.show(it) }
                    ok(reply, id)
                }
                "haptic" -> {
                    // Vibrates only when the haptics preference is on; otherwise the request still
                    // succeeds silently.
                    if (Preferences.get(app).optBoolean("haptics")) app.getSystemService(Vibrator::class.java)?.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
                    ok(reply, id)
                }
                else -> fail(reply, id, "This action is not supported.")
            }
        } catch (error: Exception) {
            // Exceptions with no message get a generic text so the page always receives a readable
            // error.
            fail(reply, id, error.message ?: "Could not complete this action.")
        }
    }
}
