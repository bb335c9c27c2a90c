/*
 * Hosts the shared ChatEngine web view in a full-screen container, keeps it behind an optional
 * biometric or device-credential lock, and connects the page to native features: file picking,
 * camera photos, voice notes and WebView camera or microphone access. Lifecycle callbacks attach
 * and detach the engine, switch its visibility and restart ChatService when a connected session is
 * stored. A capture starts in capture(), which stores the reply callback, goes through a
 * permission launcher to launchCamera or beginVoice, and ends in finishCapture. Incoming intents
 * for answering a call, opening a room or sharing content become engine calls and events.
 */
package com.torbetro.message

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : FragmentActivity() {
  private lateinit var container: FrameLayout
  lateinit var engine: ChatEngine
  /**
   * Together with leftAt, lets onResume skip the lock prompt when the app was unlocked and left
   * for at most 30 seconds.
   */
  private var unlocked = false
  private var leftAt = 0L
  private var lockOverlay: TextView? = null
  /**
   * Pending WebView file-chooser callback; it is answered with null when replaced or on destroy so
   * the page is not left waiting.
   */
  private var chooser: ValueCallback<Array<Uri>>? = null
  /**
   * Non-null while a photo or voice capture is running, which makes it the busy flag checked by
   * capture().
   */
  private var captureReply: ((JSONObject?, String?) -> Unit)? = null
  private var cameraFile: File? = null
  private var recorder: MediaRecorder? = null
  private var recordingFile: File? = null
  private var recordingDialog: AlertDialog? = null
  internal val main = Handler(Looper.getMainLooper())
  /**
   * WebView media request held while Android runtime permissions are asked for.
   */
  private var mediaRequest: PermissionRequest? = null

  private val files = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    // parseResult turns the result code and data into the Uri array, or null when the picker was
    // cancelled.
    chooser?.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(it.resultCode, it.data))
    chooser = null
  }
  private val notifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
  private val mediaPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
    val request = mediaRequest
    mediaRequest = null
    if (request == null) return@registerForActivityResult
    // Denies if any permission was refused, or if the app was hidden or locked while the
    // permission dialog was up.
    if (!it.values.all { granted -> granted } || !::engine.isInitialized || !engine.visible || !unlocked) {
      request.deny()
      return@registerForActivityResult
    }
    request.grant(request.resources)
  }
  private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    if (it) beginVoice() else finishCapture(null, "Microphone permission was not granted.")
  }
  private val captureCameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
    if (it) launchCamera() else finishCapture(null, "Camera permission was not granted.")
  }
  /**
   * The target file is cleared before use; on cancel it is deleted and the reply gets null data
   * and a null error, so cancelling is not reported as a failure.
   */
  private val camera = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
    val file = cameraFile
    cameraFile = null
    if (it.resultCode == Activity.RESULT_OK && file != null) {
      val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
      finishCapture(engine.share(uri, "image/jpeg"), null)
    } else {
      file?.delete()
      finishCapture(null, null)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, false)
    container = FrameLayout(this).apply { setBackgroundColor(Color.rgb(40, 46, 51)) }
    setContentView(container)
    // Bottom padding uses the larger of the navigation bar and keyboard insets, so a 48 px bar
    // with an 800 px keyboard gives 800 px and the page ends above the keyboard.
    ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
      val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
      val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
      v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
      insets
    }
    // If obtain throws, only a message is shown and engine stays uninitialized, which is why later
    // methods check ::engine.isInitialized.
    try {
      engine = ChatEngine.obtain(this).also { it.attach(this, container) }
    } catch (_: Exception) {
      container.addView(TextView(this).apply {
        text = "Update Android System WebView, then reopen Torbetro Message."
        setTextColor(Color.WHITE)
        setPadding(32, 64, 32, 32)
      })
      return
    }
    onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
      override fun handleOnBackPressed() {
        // The script closes an open dialog first, then leaves an open chat; only when neither
        // control exists does the result differ from "true" and the task moves to the back instead
        // of finishing.
        engine.web.evaluateJavascript("""(()=>{const close=document.querySelector('[aria-label="Close"]');if(close){close.click();return true;}const back=document.querySelector('.messenger.show-chat [aria-label="Back to conversations"]');if(back){back.click();return true;}return false;})()""") {
          if (it != "true") moveTaskToBack(true)
        }
      }
    })
    acceptIntent(intent)
    // The service starts only with the connected preference set and a session in the Vault; start
    // failures are ignored.
    if (Preferences.get(this).optBoolean("connected") && Vault(this).get("session") != null) {
      try { ChatService.start(this) } catch (_: Exception) {}
    }
    // Removes shared cache files last modified more than 24 hours (86,400,000 ms) ago.
    File(cacheDir, "shared").listFiles()?.filter { System.currentTimeMillis() - it.lastModified() > 86_400_000 }?.forEach { it.delete() }
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Stores the new intent so getIntent returns it rather than the launch intent.
    setIntent(intent)
    if (::engine.isInitialized) acceptIntent(intent)
  }

  override fun onResume() {
    super.onResume()
    if (!::engine.isInitialized) return
    engine.attach(this, container)
    // Within the 30,000 ms grace after onPause the engine is simply shown again; otherwise the
    // lock runs.
    if (unlocked && System.currentTimeMillis() - leftAt <= 30_000) engine.visible = true else authenticate()
    PendingReplies.flush(this)
    if (Preferences.get(this).optBoolean("connected") && Vault(this).get("session") != null) {
      try { ChatService.start(this) } catch (_: Exception) {}
    }
  }

  override fun onPause() {
    super.onPause()
    if (::engine.isInitialized) {
      engine.visible = false
      // Marks the engine hidden and tells the page, so media requests made while paused are
      // denied.
      engine.event("torbetro:visibility", JSONObject().put("visible", false))
    }
    leftAt = System.currentTimeMillis()
  }

  override fun onStop() {
    super.onStop()
    // A recording still running when the activity stops is discarded, not sent.
    if (recorder != null) stopVoice(false)
    if (::engine.isInitialized) engine.detach(this)
  }

  override fun onDestroy() {
    // Answers pending WebView requests before teardown so the page does not wait on a destroyed
    // activity.
    mediaRequest?.deny()
    mediaRequest = null
    chooser?.onReceiveValue(null)
    chooser = null
    if (::engine.isInitialized) engine.detach(this)
    super.onDestroy()
  }

  fun recreateEngine() {
    // Resetting first makes recreate's onCreate get a new engine from obtain.
    ChatEngine.reset()
    recreate()
  }

  fun requestNotifications() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
      notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
  }

  private fun authenticate() {
    // With the lock off, the activity unlocks at once and removes any leftover overlay.
    if (!Preferences.get(this).optBoolean("appLock")) {
      unlocked = true
      lockOverlay?.let(container::removeView)
      return
    }
    unlocked = false
    // FLAG_SECURE keeps the content out of screenshots and the recent-apps preview.
    window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
    val overlay = TextView(this).apply {
      text = "Torbetro Message\nUnlock to see your people"
      gravity = Gravity.CENTER
      textSize = 21f
      setTextColor(Color.rgb(244, 246, 248))
      setBackgroundColor(Color.rgb(40, 46, 51))
      // Tapping the overlay prompts again, since failed or cancelled prompts leave the overlay up.
      setOnClickListener { authenticate() }
    }
    lockOverlay?.let(container::removeView)
    lockOverlay = overlay
    container.addView(overlay, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    val authenticators = BIOMETRIC_STRONG or DEVICE_CREDENTIAL
    // Without strong biometrics or a device credential the lock cannot work, so the preference is
    // turned off and the user is told.
    if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
      Preferences.set(this, "appLock", false)
      container.removeView(overlay)
      unlocked = true
      Notices.status(this, "Set a phone screen lock", "Set a PIN or fingerprint before enabling the app lock.")
      return
    }
    BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
      override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        unlocked = true
        container.removeView(overlay)
        lockOverlay = null
      }
    }).authenticate(BiometricPrompt.PromptInfo.Builder().setTitle("Unlock Torbetro Message").setSubtitle("Your people, kept private").setAllowedAuthenticators(authenticators).build())
  }

  private fun acceptIntent(intent: Intent) {
    // The extra is removed so the same intent does not answer twice; the event is retried every
    // 200 ms after a 500 ms start until the app is unlocked and the engine ready, and dropped
    // after 30 seconds.
    if (intent.getStringExtra("callAction") == "answer") {
      val callId = intent.getStringExtra("callId")
      val account = intent.getStringExtra("account")
      intent.removeExtra("callAction")
      val deadline = System.currentTimeMillis() + 30_000
      main.postDelayed(object : Runnable {
        override fun run() {
          if (System.currentTimeMillis() > deadline) return
          if (unlocked && engine.ready) {
            engine.event("torbetro:callaction", JSONObject().put("action", "answer").put("callId", callId).put("account", account))
          } else main.postDelayed(this, 200)
        }
      }, 500)
    }
    // Waits one second before opening the room.
    intent.getStringExtra("roomId")?.let { roomId -> main.postDelayed({ engine.open(roomId) }, 1000) }
    if (intent.action !in setOf(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) return
    // Subject and text are joined by a newline with duplicates dropped, so subject "Hi" and text
    // "Hi" give just "Hi".
    val text = listOfNotNull(intent.getStringExtra(Intent.EXTRA_SUBJECT), intent.getStringExtra(Intent.EXTRA_TEXT)).distinct().joinToString("\n")
    val uris = arrayListOf<Uri>()
    if (intent.action == Intent.ACTION_SEND) intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::add)
    else intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let(uris::addAll)
    val files = JSONArray()
    // At most 20 streams are taken; each one that fails to share is skipped silently, and the MIME
    // type falls back to the intent type, then to application/octet-stream.
    uris.take(20).forEach { uri ->
      try {
        val mime = contentResolver.getType(uri) ?: intent.type ?: "application/octet-stream"
        files.put(engine.share(uri, mime))
      } catch (_: Exception) {
      }
    }
    // The content stays on the engine; the event only tells the page that something is waiting.
    engine.pendingShare = JSONObject().put("text", text).put("files", files)
    engine.event("torbetro:share", JSONObject())
    Notices.status(this, "Choose a conversation", "Your shared content is ready. Open a chat to add it.")
  }

  fun capture(type: String, done: (JSONObject?, String?) -> Unit) {
    // Only one capture runs at a time; a second caller gets an error and the first one's callback
    // is kept.
    if (captureReply != null) {
      done(null, "Finish the current capture first.")
      return
    }
    captureReply = done
    if (type == "camera") {
      // Photos go in cache/shared, the folder onCreate clears after a day.
      val dir = File(cacheDir, "shared").apply { mkdirs() }
      val file = File(dir, "photo-${UUID.randomUUID()}.jpg")
      cameraFile = file
      FileProvider.getUriForFile(this, "$packageName.files", file)
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) launchCamera()
      else captureCameraPermission.launch(Manifest.permission.CAMERA)
      return
    }
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) beginVoice()
    else microphone.launch(Manifest.permission.RECORD_AUDIO)
  }

  private fun launchCamera() {
    val file = cameraFile ?: return
    val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
    try {
      // The grant flags let the camera app write the photo to the content URI; no matching camera
      // app makes launch throw.
      camera.launch(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
    } catch (_: Exception) {
      finishCapture(null, "No camera app was found.")
    }
  }

  private fun beginVoice() {
    try {
      val dir = File(cacheDir, "shared").apply { mkdirs() }
      val file = File(dir, "voice-${System.currentTimeMillis()}.m4a")
      recordingFile = file
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()).also { recorder = it }.apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        // AAC at 96 kbps and 44.1 kHz in an MP4 container; the 180,000 ms cap is 3 minutes, and
        // hitting it sends the note through the info listener.
        setAudioEncodingBitRate(96_000)
        setAudioSamplingRate(44_100)
        setOutputFile(file.absolutePath)
        setMaxDuration(180_000)
        setOnInfoListener { _, what, _ -> if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stopVoice(true) }
        prepare()
        start()
      }
      val startedAt = System.currentTimeMillis()
      val timer = TextView(this).apply { text = "Recording… 0:00\nUp to 3 minutes"; textSize = 19f; setTextColor(Color.rgb(244, 246, 248)); setPadding(40, 35, 40, 35) }
      // Discard and cancel call stopVoice(false); Send calls stopVoice(true).
      recordingDialog = AlertDialog.Builder(this)
        .setTitle("A little voice note")
        .setView(timer)
        .setNegativeButton("Discard") { _, _ -> stopVoice(false) }
        .setPositiveButton("Send voice note") { _, _ -> stopVoice(true) }
        .setOnCancelListener { stopVoice(false) }
        .show()
      tick(startedAt, timer)
    } catch (_: Exception) {
      // The error reply is sent first, so the following stopVoice finds captureReply cleared and
      // does not reply a second time.
      finishCapture(null, "Could not start recording. Check microphone permission.")
      stopVoice(false)
    }
  }

  private fun tick(startedAt: Long, view: TextView) {
    // The timer stops once stopVoice clears the recorder.
    if (recorder == null) return
    // Refreshed every 500 ms; 75 elapsed seconds show as "1:15".
    val seconds = (System.currentTimeMillis() - startedAt) / 1000
    view.text = "Recording… ${seconds / 60}:${(seconds % 60).toString().padStart(2, '0')}\nUp to 3 minutes"
    main.postDelayed({ tick(startedAt, view) }, 500)
  }

  private fun stopVoice(send: Boolean) {
    // Clearing the recorder first makes repeated calls from a button, cancel or max-duration
    // return early.
    val activeRecorder = recorder ?: return
    recorder = null
    var stopped = false
    try {
      // stop can throw, for example when too little audio was recorded; stopped then stays false
      // and the file is discarded.
      activeRecorder.stop()
      stopped = true
    } catch (_: Exception) {
    }
    activeRecorder.release()
    recordingDialog?.dismiss()
    recordingDialog = null
    val file = recordingFile
    recordingFile = null
    // Sends only after a clean stop with a non-empty file; anything else deletes the file and
    // replies with no data and no error.
    if (send && stopped && file != null && file.length() > 0) {
      val uri = FileProvider.getUriForFile(this, "$packageName.files", file)
      finishCapture(engine.share(uri, "audio/mp4"), null)
    } else {
      file?.delete()
      finishCapture(null, null)
    }
  }

  private fun finishCapture(data: JSONObject?, error: String?) {
    // The reply is cleared before it runs, so the callback may start a new capture.
    val reply = captureReply
    captureReply = null
    reply?.invoke(data, error)
  }

  val chrome = object : WebChromeClient() {
    override fun onShowFileChooser(webView: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams): Boolean {
      // A chooser still open is answered with null before the new one replaces it.
      chooser?.onReceiveValue(null)
      chooser = callback
      try {
        files.launch(params.createIntent().apply { addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION) })
      } catch (_: Exception) {
        chooser?.onReceiveValue(null)
        chooser = null
        Notices.status(this@MainActivity, "Choose a file", "Install a file picker or photo app and try again.")
      }
      // Returning true tells the WebView the app owns the callback, including when no picker could
      // be launched.
      return true
    }

    override fun onPermissionRequest(request: PermissionRequest) {
      runOnUiThread {
        val allowed = setOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val origin = request.origin.toString().trimEnd('/')
        // Allows only audio or video capture from the app's own asset origin, and only while the
        // page is visible and unlocked.
        if (origin != "https://appassets.androidplatform.net" || !request.resources.all { it in allowed } || !engine.visible || !unlocked) {
          request.deny()
          return@runOnUiThread
        }
        // A newer request replaces an older pending one, which is denied.
        mediaRequest?.let(PermissionRequest::deny)
        mediaRequest = request
        // Each resource maps to its Android permission, keeping only ones not yet granted, without
        // duplicates.
        val needed = request.resources.map {
          if (it == PermissionRequest.RESOURCE_VIDEO_CAPTURE) Manifest.permission.CAMERA else Manifest.permission.RECORD_AUDIO
        }.filter { ContextCompat.checkSelfPermission(this@MainActivity, it) != PackageManager.PERMISSION_GRANTED }.distinct()
        if (needed.isEmpty()) {
          mediaRequest = null
          request.grant(request.resources)
          return@runOnUiThread
        }
        mediaPermissions.launch(needed.toTypedArray())
      }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest) {
      // A cancelled request is only forgotten, since the WebView has already dropped it.
      if (mediaRequest === request) mediaRequest = null
    }
  }
}
