/*
 * Checks how the app exchanges files with its WebView page. Share intents are stored and handed to
 * the page by exactly one takeShare call. Shared files are served at local URLs with byte ranges,
 * and bundled assets are served with a content policy while navigation stays on the page. Camera
 * and voice captures answer the id returned by post. Picked files reach the page's chooser
 * callback, and web media requests are granted only to the page's origin when Android permissions
 * are held. The tests call the WebView's clients taken from Robolectric shadows directly and
 * simulate activity results and permission replies.
 */
package com.torbetro.message

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Share intents, files and assets served to the page, capture, the file chooser and web media. */
@RunWith(RobolectricTestRunner::class)
class SharedFilesTest : AppTest() {
    /**
     * Writes the text under the cache's shared folder and returns its content URI from the app's
     * FileProvider authority; the served size is the byte count, 11 for "hello world".
     */
    private fun file(name: String, text: String): Uri {
        val file = File(app.cacheDir, "shared/$name").apply { parentFile!!.mkdirs(); writeText(text) }
        return FileProvider.getUriForFile(app, "com.torbetro.message.files", file)
    }

    /**
     * A minimal main-frame GET request with no headers, enough to call the client's intercept and
     * override hooks directly.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The !! holds because every URL tested here gets a response object, including the 404 for an
     * unknown path.
     */
    private fun serve(url: String) = ChatEngine.instance!!.web.let { shadowOf(it).webViewClient.shouldInterceptRequest(it, request(url))!! }

    /**
     * Returns true when the WebView must not load the URL itself, and false when the page may
     * navigate there.
     */
    private fun navigate(url: String) = ChatEngine.instance!!.web.let { shadowOf(it).webViewClient.shouldOverrideUrlLoading(it, request(url)) }

    /**
     * Launches the activity with a SEND intent holding text plus one file, then reports the engine
     * ready so the share can be taken.
     */
    private fun shareText() = launch(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look").putExtra(Intent.EXTRA_STREAM, file("a.txt", "hello world"))).also { send("engineReady") }

    @Test
    fun sharesTextAndFilesWithThePageOnce() {
        shareText()
        // A pending share shows a "Choose a conversation" notice.
        assertTrue("Choose a conversation" in titles())
        val share = send("takeShare").getJSONObject("data")
        assertEquals("Look", share.getString("text"))
        assertEquals(listOf("a.txt", "text/plain", 11L), share.getJSONArray("files").getJSONObject(0).let { listOf(it.getString("name"), it.getString("mime"), it.getLong("size")) })
        // A second takeShare returns null data: a share is handed out only once.
        assertTrue(send("takeShare").isNull("data"))
        // A later SEND_MULTIPLE intent to the running activity gives a new share, with one entry
        // per stream.
        screen.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(file("b.txt", "b"), file("c.txt", "c"))))
        assertEquals(2, send("takeShare").getJSONObject("data").getJSONArray("files").length())
    }

    @Test
    fun servesSharedFilesWholeAndByRange() {
        shareText()
        val url = send("takeShare").getJSONObject("data").getJSONArray("files").getJSONObject(0).getString("url")
        val whole = serve(url)
        assertEquals(200, whole.statusCode)
        assertEquals("hello world", whole.data.readBytes().decodeToString())
        // start and end are inclusive offsets: 6 to 9 gives four bytes, "worl", with status 206
        // and Content-Range "bytes 6-9/11".
        val part = serve("$url?start=6&end=9")
        assertEquals(listOf(206, "bytes 6-9/11", "4"), listOf(part.statusCode, part.responseHeaders["Content-Range"], part.responseHeaders["Content-Length"]))
        assertEquals("worl", part.data.readBytes().decodeToString())
        // Without end the range runs to the last byte, 6 to 10, giving "world".
        assertEquals("world", serve("$url?start=6").data.readBytes().decodeToString())
        // A start of 11 equals the size, past the last index (10), so the answer is 416.
        assertEquals(416, serve("$url?start=11").statusCode)
        assertEquals(404, serve("https://appassets.androidplatform.net/native/unknown").statusCode)
    }

    @Test
    fun servesAssetsWithTheirPolicyAndKeepsNavigationOnThePage() {
        val activity = ready()
        val page = serve("https://appassets.androidplatform.net/index.html")
        // The page is served with a Content-Security-Policy beginning "default-src 'self'".
        assertTrue(page.responseHeaders["Content-Security-Policy"]!!.startsWith("default-src 'self'"))
        assertTrue(page.data.readBytes().decodeToString().contains("index.js"))
        // Only the root and index.html may load in the WebView (false). Another page on the same
        // host is blocked, an external https link is opened through a started activity carrying
        // that URI, and a javascript: URL is blocked.
        assertFalse(navigate("https://appassets.androidplatform.net/"))
        assertFalse(navigate("https://appassets.androidplatform.net/index.html"))
        assertTrue(navigate("https://appassets.androidplatform.net/other.html"))
        assertTrue(navigate("https://example.org/page"))
        assertEquals(Uri.parse("https://example.org/page"), shadowOf(activity.application).nextStartedActivity.data)
        assertTrue(navigate("javascript:alert(1)"))
    }

    /**
     * Answers the activity's last permission request with every permission denied, under the same
     * request code.
     */
    private fun refuse(activity: MainActivity) {
        val asked = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        idle()
    }

    /**
     * Reads the mime type and byte size from the data that answered the capture id.
     */
    private fun captured(id: String) = answer(id).getJSONObject("data").let { listOf(it.getString("mime"), it.getLong("size")) }

    /** A cancelled capture answers neither data nor error. */
    private fun cancelled(id: String) = answer(id).isNull("data") && !answer(id).has("error")

    @Test
    fun capturesAPhotoWithTheCameraApp() {
        val activity = ready()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // post returns an id for the pending capture; a second camera request while it is open
        // fails at once with an error.
        val id = post("camera")
        assertEquals("Finish the current capture first.", send("camera").getString("error"))
        val launched = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, launched.intent.action)
        // The capture writes into a URI under the app's FileProvider authority; the test writes 5
        // bytes there as a camera app would.
        val output = launched.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.torbetro.message.files", output.authority)
        app.contentResolver.openOutputStream(output)!!.use { it.write(ByteArray(5)) }
        // RESULT_OK answers the id with a 5-byte image/jpeg; a later RESULT_CANCELED answers with
        // neither data nor error.
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals(listOf("image/jpeg", 5L), captured(id))
        val again = post("camera")
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(cancelled(again))
    }

    @Test
    fun answersARefusedCameraOrMicrophonePermission() {
        val activity = ready()
        // Camera and voice are each posted and then refused, giving one error per type in that
        // order.
        val errors = listOf("camera", "voice").map { type -> post(type).also { refuse(activity) } }.map { answer(it).getString("error") }
        assertEquals(listOf("Camera permission was not granted.", "Microphone permission was not granted."), errors)
    }

    @Test
    fun recordsAVoiceNote() {
        val activity = ready()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val id = post("voice")
        // What the recorder would write into the file the app gave it.
        (MainActivity::class.java.getDeclaredField("recordingFile").apply { isAccessible = true }.get(activity) as File).writeBytes(ByteArray(7))
        // The positive dialog button keeps the recording, answered as 7 bytes of audio/mp4; the
        // negative button discards it and answers as cancelled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("audio/mp4", 7L), captured(id))
        val discarded = post("voice")
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(cancelled(discarded))
    }

    @Test
    fun handsPickedFilesToThePagesChooser() {
        val activity = ready()
        var picked: Array<Uri>? = null
        // Multiple selection with any type; createIntent supplies the GET_CONTENT intent that the
        // activity starts for a result.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("*/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
        }
        // true means the app took the callback; the result's single data URI is then passed to it
        // as a one-item array.
        assertTrue(shadowOf(ChatEngine.instance!!.web).webChromeClient!!.onShowFileChooser(ChatEngine.instance!!.web, ValueCallback { picked = it }, params))
        val launched = shadowOf(activity).nextStartedActivityForResult
        val uri = file("d.txt", "d")
        shadowOf(activity).receiveResult(launched.intent, Activity.RESULT_OK, Intent().setData(uri))
        idle()
        assertArrayEquals(arrayOf(uri), picked)
    }

    private class Media(private val origin: String, private val resources: Array<String>) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(origin)
        override fun getResources() = resources
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    @Test
    fun grantsWebMediaOnlyToThePageWithAndroidPermissions() {
        val activity = ready()
        val chrome = shadowOf(ChatEngine.instance!!.web).webChromeClient!!
        val both = arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A request from another origin is denied, and so is MIDI sysex even from the page's own
        // origin.
        val other = Media("https://example.org/", both).also { chrome.onPermissionRequest(it); idle() }
        val midi = Media("https://appassets.androidplatform.net/", arrayOf(PermissionRequest.RESOURCE_MIDI_SYSEX)).also { chrome.onPermissionRequest(it); idle() }
        assertTrue(other.denied && midi.denied)
        val asked = Media("https://appassets.androidplatform.net/", both).also { chrome.onPermissionRequest(it); idle() }
        // For audio and video the app asks Android for RECORD_AUDIO and CAMERA, in that order;
        // refusing them denies the web request.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        refuse(activity)
        assertTrue(asked.denied)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // Once both permissions are held, the same request is granted with exactly the resources
        // it asked for.
        val held = Media("https://appassets.androidplatform.net/", both).also { chrome.onPermissionRequest(it); idle() }
        assertEquals(both.toList(), held.granted)
    }
}
