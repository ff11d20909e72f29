package com.altalix.teacher

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.net.Uri
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import com.altalix.teacher.utils.TokenManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val web get() = shadowOf(activity.webView)
    private val bridge get() = web.getJavascriptInterface("DojoNative") as MainActivity.NativeBridge
    private val audio get() = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private fun finish(url: String) = web.webViewClient.onPageFinished(activity.webView, url)

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private class Request(private val origin: String) : PermissionRequest() {
        var granted: List<String>? = null
        var denied = false
        override fun getOrigin() = Uri.parse(origin)
        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        override fun grant(resources: Array<String>) { granted = resources.toList() }
        override fun deny() { denied = true }
    }

    private fun confirm(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    @Test
    fun startSetsUpAudioWebViewAndAsksOnlyMissingPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        controller.setup()
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.mode)
        assertTrue(audio.isSpeakerphoneOn)
        val s = activity.webView.settings
        assertTrue(s.javaScriptEnabled && s.domStorageEnabled)
        assertTrue(s.userAgentString.endsWith(" DojoTeacher"))
        assertFalse(s.supportZoom())
        assertTrue(web.getJavascriptInterface("DojoNative") is MainActivity.NativeBridge)
        assertEquals(
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        )
        assertEquals("https://teach-platform.example/login.html", web.lastLoadedUrl)
    }

    @Test
    fun cameraAndMicGoOnlyToPlatformHosts() {
        controller.setup()
        for ((origin, allowed) in listOf(
            "https://teach-platform.example" to true, "https://live.teach-platform.example" to true,
            "https://evilteach-platform.example" to false, "https://other.example" to false
        )) {
            val req = Request(origin)
            activity.webView.webChromeClient!!.onPermissionRequest(req)
            assertEquals(origin, allowed, req.granted == req.resources.toList())
            assertEquals(origin, !allowed, req.denied)
        }
    }

    @Test
    fun linksGoToDashboardStayOrOpenOutside() {
        controller.setup()
        val client = web.webViewClient
        shadowOf(activity).clearNextStartedActivities()
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://x.example/admin.html")))
        assertEquals("https://teach-platform.example/dashboard/teacher.html", web.lastLoadedUrl)
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://teach-platform.example/a.html")))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://other.example/")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://other.example/", opened.action to opened.dataString)
    }

    @Test
    fun finishedPagesSaveTokenAndZoomOnlyStudyPages() {
        controller.setup()
        finish("https://teach-platform.example/dashboard/teacher.html")
        web.lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertNull(TokenManager.getToken(activity))
        web.lastEvaluatedJavascriptCallback.onReceiveValue("\"tok-1\"")
        assertEquals("tok-1", TokenManager.getToken(activity))
        assertFalse(activity.webView.settings.supportZoom())

        finish("https://teach-platform.example/study/unit1.html")
        assertTrue(activity.webView.settings.supportZoom() && activity.webView.settings.builtInZoomControls)
        assertTrue(web.lastEvaluatedJavascript.contains("maximum-scale=5.0"))
        finish("https://other.example/material.html")
        assertEquals(web.lastEvaluatedJavascript, web.lastEvaluatedJavascript.substringBefore("dojo_token"))
        finish("https://teach-platform.example/home.html")
        assertFalse(activity.webView.settings.supportZoom())
    }

    @Test
    fun leavingALiveClassAsksFirst() {
        controller.setup()
        val confirmed = mutableListOf<Boolean>()
        fun unload() = JsResult { confirmed.add(it.result) }.also {
            assertTrue(activity.webView.webChromeClient!!.onJsBeforeUnload(activity.webView, "u", "m", it))
        }
        unload()
        assertEquals(listOf(true), confirmed)

        web.pushEntryToHistory("https://teach-platform.example/login.html")
        web.pushEntryToHistory("https://teach-platform.example/classroom.html?session=7")
        finish("https://teach-platform.example/classroom.html?session=7")
        val stay = unload()
        assertEquals(listOf(true), confirmed)
        confirm(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(stay).wasCancelled())

        @Suppress("DEPRECATION") activity.onBackPressed()
        confirm(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://teach-platform.example/login.html", activity.webView.url)
        @Suppress("DEPRECATION") activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pictureInPictureInClassroomAndOnMinimize() {
        controller.setup()
        controller.userLeaving()
        assertFalse(activity.isInPictureInPictureMode)
        finish("https://teach-platform.example/classroom.html?session=7")
        controller.userLeaving()
        assertTrue(activity.isInPictureInPictureMode)

        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        (shadowOf(other.webView).getJavascriptInterface("DojoNative") as MainActivity.NativeBridge).minimize()
        assertTrue(other.isInPictureInPictureMode)

        activity.onPictureInPictureModeChanged(true, Configuration())
        assertEquals("document.body.classList.add('pip-mode')", web.lastEvaluatedJavascript)
        activity.onPictureInPictureModeChanged(false, Configuration())
        assertEquals("document.body.classList.remove('pip-mode')", web.lastEvaluatedJavascript)
    }

    @Test
    fun bridgeTurnsZoomOnAndOff() {
        controller.setup()
        bridge.enableZoom()
        assertTrue(activity.webView.settings.supportZoom() && activity.webView.settings.builtInZoomControls)
        bridge.disableZoom()
        assertFalse(activity.webView.settings.supportZoom() || activity.webView.settings.builtInZoomControls)
    }

    @Test
    fun destroyRestoresAudio() {
        controller.setup().destroy()
        assertEquals(AudioManager.MODE_NORMAL, audio.mode)
        assertFalse(audio.isSpeakerphoneOn)
    }
}
