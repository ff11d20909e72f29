/*
 * Hosts the teaching web app in a WebView and adds native features that the page calls through a
 * JavaScript bridge: screen sharing published to a LiveKit room, picture-in-picture, and zoom
 * toggling. onCreate sets audio routing, WebView settings, both clients and runtime permissions,
 * then loads a start page limited to the platform host. A bridge call to startScreenShare opens
 * the system capture consent, and its result either drives startNativeScreenShare or tells the
 * page that sharing stopped. The room and audio capturer are held in fields shared by the share
 * flow and onDestroy. isInClassroom is set after each page load and gates the leave dialogs and
 * automatic picture-in-picture.
 */
package com.altalix.teacher

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Bundle
import android.app.PictureInPictureParams
import android.util.Log
import android.util.Rational
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.altalix.teacher.api.ApiClient
import com.altalix.teacher.utils.TokenManager

import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioBufferCallback
import io.livekit.android.audio.ScreenAudioCapturer
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishOptions
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

import java.nio.ByteBuffer

import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    internal lateinit var webView: WebView
    /**
     * The room used for sharing; it is released and replaced at the start of each new share, and
     * cleared on a share error or on destroy.
     */
    internal var screenShareRoom: Room? = null
    /**
     * True only while the last finished page URL contains classroom.html; it decides whether
     * leaving asks for confirmation and whether Home enters picture-in-picture.
     */
    private var isInClassroom = false
    /**
     * Mixes system playback audio into the screen-audio track; it stays null below Android Q or
     * when no screen track was found.
     */
    internal var audioCapturer: ScreenAudioCapturer? = null

    /**
     * Registered as a field initializer, because the result API needs registration before the
     * activity starts; it receives the user's answer to the capture consent.
     */
    private val screenCaptureLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK && result.data != null) {
            // The result intent carries the projection grant that ScreenCaptureParams needs later
            // to start the capture.
            startNativeScreenShare(result.data!!)
        } else {
            // A cancel or a missing intent still reports a stop, so the page's share button leaves
            // its waiting state.
            notifyScreenShareStopped()
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        // Communication mode with the speakerphone on plays call audio through the loudspeaker;
        // onDestroy switches both back.
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true
        // Makes the hardware volume keys adjust the media stream.
        volumeControlStream = AudioManager.STREAM_MUSIC

        webView = findViewById(R.id.webView)
        val s = webView.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.cacheMode = WebSettings.LOAD_NO_CACHE
        // The added suffix lets the page detect that it is running inside this app.
        s.userAgentString += " DojoTeacher"
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        // Page scripts reach NativeBridge under this name; bridge methods are called on a WebView
        // background thread, so each one moves its work to the UI thread or a coroutine.
        webView.addJavascriptInterface(NativeBridge(), "DojoNative")

        webView.webChromeClient = object : WebChromeClient() {
            // Camera and microphone requests are granted in full only for origins on the platform
            // host and denied for all others; grant and deny are run on the UI thread.
            override fun onPermissionRequest(request: PermissionRequest) {
                runOnUiThread {
                    if (isPlatformHost(request.origin)) {
                        request.grant(request.resources)
                    } else {
                        request.deny()
                    }
                }
            }
            // Inside a class this shows a non-cancelable dialog and returns true, so the WebView
            // waits for confirm or cancel; elsewhere it confirms at once and navigation goes on
            // without a prompt.
            override fun onJsBeforeUnload(view: WebView, url: String, message: String, result: JsResult): Boolean {
                if (isInClassroom) {
                    AlertDialog.Builder(this@MainActivity)
                        .setTitle("Leave Class?")
                        .setMessage("You are still in a live class. Are you sure you want to leave?")
                        .setPositiveButton("Leave") { _, _ -> result.confirm() }
                        .setNegativeButton("Stay") { _, _ -> result.cancel() }
                        .setCancelable(false)
                        .show()
                    return true
                }
                result.confirm()
                return true
            }
        }

        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Any URL containing these page names, on any host, is sent to the teacher
                // dashboard instead.
                if (url.contains("admin.html") || url.contains("staff.html")) {
                    view.loadUrl("https://teach-platform.example/dashboard/teacher.html")
                    return true
                }
                // Returning false lets the WebView load platform pages itself; any other host is
                // passed to an outside app through ACTION_VIEW, and the WebView stays on its
                // current page.
                if (isPlatformHost(request.url)) return false
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // For example, a URL ending in classroom.html?session=42 sets the flag, and any
                // later page without that name clears it.
                isInClassroom = url.contains("classroom.html")
                // The page's stored token is copied to native storage so startNativeScreenShare
                // can call the API. evaluateJavascript returns the value JSON-encoded, so a string
                // arrives in quotes and a missing key arrives as the text null, which is why the
                // quotes are trimmed and null is skipped.
                if (isPlatformHost(Uri.parse(url))) view.evaluateJavascript("localStorage.getItem('dojo_token')") { raw ->
                    val token = raw!!.trim('"')
                    if (token.isNotEmpty() && token != "null") {
                        TokenManager.saveToken(this@MainActivity, token)
                    }
                }
                // Plain substring match, so both a study.html page and a URL with material in its
                // query turn zoom on.
                val is2DStudy = url.contains("study") || url.contains("material")
                view.settings.apply {
                    setSupportZoom(is2DStudy)
                    builtInZoomControls = is2DStudy
                    displayZoomControls = false
                }
                if (is2DStudy) {
                    // Rewrites the viewport meta tag so pinch zoom works even when the page turned
                    // it off: user-scalable=no becomes yes, any maximum-scale becomes 5.0, and
                    // either is appended if absent.
                    view.evaluateJavascript("""
                        (function() {
                            var meta = document.querySelector('meta[name="viewport"]');
                            if (meta) {
                                var content = meta.getAttribute('content') || '';
                                content = content.replace(/user-scalable\s*=\s*no/gi, 'user-scalable=yes');
                                content = content.replace(/maximum-scale\s*=\s*[\d.]+/gi, 'maximum-scale=5.0');
                                if (!content.includes('user-scalable')) content += ', user-scalable=yes';
                                if (!content.includes('maximum-scale')) content += ', maximum-scale=5.0';
                                meta.setAttribute('content', content);
                            }
                        })()
                    """.trimIndent(), null)
                }
            }
        }

        // Only permissions not yet granted are collected, and notification permission is asked
        // only on Android 13 and later.
        val perms = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.RECORD_AUDIO)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.CAMERA)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) perms.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (perms.isNotEmpty()) ActivityCompat.requestPermissions(this, perms.toTypedArray(), 1001)

        // A launch URI is loaded only if its host passes isPlatformHost; any other URI, or none,
        // opens the login page.
        webView.loadUrl(intent.data?.takeIf { isPlatformHost(it) }?.toString() ?: "https://teach-platform.example/login.html")
    }

    /**
     * Compares case-insensitively and accepts the exact domain or any subdomain; a null URI or a
     * missing host gives false, and a host that ends with the domain name without a dot before it
     * is rejected.
     */
    private fun isPlatformHost(uri: Uri?): Boolean {
        val host = uri?.host?.lowercase() ?: return false
        return host == "teach-platform.example" || host.endsWith(".teach-platform.example")
    }

    private fun enterPip() {
        // Picture-in-picture needs Android O; on older versions nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val params = PictureInPictureParams.Builder()
                .setAspectRatio(Rational(16, 9))
                .build()
            enterPictureInPictureMode(params)
        }
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        // Pressing Home enters picture-in-picture only during a live class.
        if (!isInClassroom) return
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) enterPip()
    }

    override fun onPictureInPictureModeChanged(isInPiP: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPiP, newConfig)
        // The pip-mode class on the body lets the page's CSS adjust its layout to the small
        // window.
        if (isInPiP) {
            webView.evaluateJavascript("document.body.classList.add('pip-mode')", null)
        } else {
            webView.evaluateJavascript("document.body.classList.remove('pip-mode')", null)
        }
    }

    // ── Native Screen Share via LiveKit Android SDK ──────────────────────────

    private fun startNativeScreenShare(resultData: Intent) {
        // Runs in the activity's lifecycle scope, so the suspending token request and connect
        // happen here. Every early exit reports a stop to the page.
        lifecycleScope.launch {
            try {
                val token = TokenManager.getToken(this@MainActivity)
                if (token == null) { showToast("Not logged in"); Log.e("DojoScreen", "No token found"); notifyScreenShareStopped(); return@launch }

                val currentUrl = webView.url ?: ""
                // Takes the session query parameter of the current page; for example,
                // classroom.html?session=abc gives abc, and a missing parameter gives an empty
                // string, which aborts.
                val sessionId = Uri.parse(currentUrl).getQueryParameter("session") ?: ""
                if (sessionId.isEmpty()) { showToast("No active session"); Log.e("DojoScreen", "No session param in URL: $currentUrl"); notifyScreenShareStopped(); return@launch }

                Log.d("DojoScreen", "Getting screen token for session: $sessionId")
                val tokenResult = ApiClient.getScreenShareToken(token, sessionId)
                // Both the token and the host are needed to connect; if either is null, the share
                // is abandoned with the server's error text.
                if (tokenResult.token == null || tokenResult.livekitHost == null) {
                    showToast("Failed to get screen share token: ${tokenResult.error}")
                    Log.e("DojoScreen", "Screen token failed: ${tokenResult.error}")
                    notifyScreenShareStopped()
                    return@launch
                }

                Log.d("DojoScreen", "Connecting to room: ${tokenResult.roomName} host: ${tokenResult.livekitHost}")

                // A share still running is released first, so its room and capturer are not
                // left connected and unreachable.
                audioCapturer?.releaseAudioResources()
                audioCapturer = null
                screenShareRoom?.disconnect()
                screenShareRoom?.release()

                // A new room is created for every share, after any previous one has been released.
                val room = LiveKit.create(this@MainActivity)
                screenShareRoom = room

                val metrics = resources.displayMetrics
                // Each side is capped separately: a 1440x3120 screen is captured at 1080x1920, and
                // a 720x1600 screen keeps its own size, at 15 frames per second.
                val captureWidth = minOf(metrics.widthPixels, 1080)
                val captureHeight = minOf(metrics.heightPixels, 1920)
                room.videoTrackCaptureDefaults = LocalVideoTrackOptions(
                    isScreencast = true,
                    captureParams = VideoCaptureParameter(captureWidth, captureHeight, 15)
                )

                // Connects before enabling the share, because the screen track is published into
                // the connected room.
                room.connect(tokenResult.livekitHost, tokenResult.token)
                Log.d("DojoScreen", "Connected, capture: ${captureWidth}x${captureHeight}, enabling screen share")

                val localParticipant = room.localParticipant
                val screenCaptureParams = ScreenCaptureParams(resultData)
                // Uses the consent result to start the screen video capture and publish it.
                localParticipant.setScreenShareEnabled(true, screenCaptureParams)
                Log.d("DojoScreen", "Screen share video enabled")

                // Audio has its own try, so an audio failure is only logged and the video share
                // keeps running.
                try {
                    val audioTrack = localParticipant.createAudioTrack("screen-audio")

                    // Capturing other apps' playback needs Android Q.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                        try {
                            // The capturer is built from the published screen track, so this must
                            // run after setScreenShareEnabled.
                            val screenPub = room.localParticipant
                                .getTrackPublication(Track.Source.SCREEN_SHARE)
                            val screenTrack = screenPub?.track
                            if (screenTrack != null) {
                                audioCapturer = ScreenAudioCapturer.createFromScreenShareTrack(screenTrack)
                                audioCapturer?.gain = 1.0f
                                // Replaces the microphone samples with silence and mixes in system audio only
                                val systemAudioOnlyCallback = object : AudioBufferCallback {
                                    override fun onBuffer(
                                        buffer: ByteBuffer,
                                        audioFormat: Int,
                                        channelCount: Int,
                                        sampleRate: Int,
                                        bytesRead: Int,
                                        captureTimeNs: Long
                                    ): Long {
                                        // Zeroes the first bytesRead bytes of the microphone
                                        // buffer, then lets the capturer mix system audio into it.
                                        // If the capturer is null, the buffer stays silent and the
                                        // capture time is returned unchanged.
                                        for (i in 0 until bytesRead) buffer.put(i, 0)
                                        return audioCapturer?.onBuffer(
                                            buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs
                                        ) ?: captureTimeNs
                                    }
                                }
                                audioTrack.setAudioBufferCallback(systemAudioOnlyCallback)
                                Log.d("DojoScreen", "System-audio-only capture enabled (mic silenced in -screen track)")
                            } else {
                                Log.w("DojoScreen", "Screen track not available, falling back to mic-only audio")
                            }
                        } catch (e: Exception) {
                            Log.w("DojoScreen", "System audio capture failed: ${e.message}")
                        }
                    }

                    // Tagged with the SCREEN_SHARE source so that receivers pair this audio with
                    // the shared screen and not with a camera microphone.
                    val opts = AudioTrackPublishOptions(source = Track.Source.SCREEN_SHARE)
                    localParticipant.publishAudioTrack(audioTrack, opts)
                    Log.d("DojoScreen", "Screen share audio published")
                } catch (e: Exception) {
                    Log.w("DojoScreen", "Audio capture failed (non-fatal): ${e.message}")
                }

                // Reached only after the video share is enabled; page scripts are run on the UI
                // thread.
                runOnUiThread {
                    webView.evaluateJavascript(
                        "if(window._onNativeScreenShareStarted) window._onNativeScreenShareStarted()", null
                    )
                }
            } catch (e: Exception) {
                // Failures in the token request, connect or video enable land here; the room is
                // disconnected, released and cleared, and the page is told that sharing stopped.
                Log.e("DojoScreen", "Screen share error", e)
                showToast("Screen share error: ${e.message}")
                notifyScreenShareStopped()
                screenShareRoom?.disconnect()
                screenShareRoom?.release()
                screenShareRoom = null
            }
        }
    }

    /** Tells the page that sharing stopped, so its UI does not stay in a pending state. */
    private fun notifyScreenShareStopped() {
        // The callback is called only if the page defines it, so pages without it ignore the stop.
        runOnUiThread {
            webView.evaluateJavascript(
                "if(window._onNativeScreenShareStopped) window._onNativeScreenShareStopped()", null
            )
        }
    }

    private fun showToast(msg: String) {
        runOnUiThread { Toast.makeText(this@MainActivity, msg, Toast.LENGTH_LONG).show() }
    }

    /**
     * Restores the audio mode set in onCreate and releases the capturer and room before the
     * activity goes away.
     */
    override fun onDestroy() {
        val am = getSystemService(AUDIO_SERVICE) as AudioManager
        am.mode = AudioManager.MODE_NORMAL
        am.isSpeakerphoneOn = false
        audioCapturer?.releaseAudioResources()
        audioCapturer = null
        screenShareRoom?.disconnect()
        screenShareRoom?.release()
        screenShareRoom = null
        super.onDestroy()
    }

    @Deprecated("Use onBackPressedDispatcher")
    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // In a class, Back asks first; Leave clears the flag, then goes back in the WebView
        // history or closes the activity.
        if (isInClassroom) {
            AlertDialog.Builder(this)
                .setTitle("Leave Class?")
                .setMessage("You are still in a live class. Are you sure you want to leave?")
                .setPositiveButton("Leave") { _, _ ->
                    isInClassroom = false
                    if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
                }
                .setNegativeButton("Stay", null)
                .show()
            return
        }
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    inner class NativeBridge {
        @android.webkit.JavascriptInterface
        fun startScreenShare() {
            // The consent intent is launched on the UI thread, and its result arrives in
            // screenCaptureLauncher.
            runOnUiThread {
                val mgr = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
                screenCaptureLauncher.launch(mgr.createScreenCaptureIntent())
            }
        }

        @android.webkit.JavascriptInterface
        fun stopScreenShare() {
            // The stop runs in the lifecycle coroutine scope instead of on the bridge thread.
            lifecycleScope.launch { stopNativeScreenShare() }
        }

        @android.webkit.JavascriptInterface
        fun minimize() {
            runOnUiThread { enterPip() }
        }

        @android.webkit.JavascriptInterface
        fun enableZoom() {
            // Settings changed from the page stay in force only until the next page load, when
            // onPageFinished sets zoom again from the URL.
            runOnUiThread {
                webView.settings.apply {
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false
                }
            }
        }

        @android.webkit.JavascriptInterface
        fun disableZoom() {
            runOnUiThread {
                webView.settings.apply {
                    setSupportZoom(false)
                    builtInZoomControls = false
                }
            }
        }
    }
}
