package com.altalix.teacher

import android.app.Activity
import android.content.Intent
import com.altalix.teacher.utils.TokenManager
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoCaptureParameter
import java.nio.ByteBuffer
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1440dp-h3120dp")
class ScreenShareTest {
    private val server = startPlatform(session("s1", "live"))
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()
    private val web get() = shadowOf(activity.webView)
    private val bridge get() = web.getJavascriptInterface("DojoNative") as MainActivity.NativeBridge
    private val started = "if(window._onNativeScreenShareStarted) window._onNativeScreenShareStarted()"
    private val stopped = "if(window._onNativeScreenShareStopped) window._onNativeScreenShareStopped()"

    @After
    fun stopServer() = server.stop()

    /** The page asks to share; the capture prompt answers with the result code. */
    private fun share(page: String, resultCode: Int = Activity.RESULT_OK) {
        TokenManager.saveToken(RuntimeEnvironment.getApplication(), issuedToken())
        controller.setup()
        activity.webView.loadUrl(page)
        bridge.startScreenShare()
        val prompt = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(prompt, resultCode, Intent())
    }

    private fun sharedRoom(): Room {
        share("https://teach-platform.example/classroom.html?session=s1")
        waitFor { web.lastEvaluatedJavascript == started }
        return activity.screenShareRoom!!
    }

    private fun silenced(callback: (ByteBuffer) -> Long): Boolean {
        val buffer = ByteBuffer.wrap(ByteArray(64) { 0x11 })
        assertEquals(42L, callback(buffer))
        return buffer.array().all { it == 0.toByte() }
    }

    @Test
    fun shareConnectsPublishesScreenAndAudioAndTellsPage() {
        val room = sharedRoom()
        assertEquals(server.livekitHost, room.url)
        assertEquals("session-s1", server.screenShareTokens[room.token])
        assertEquals(LocalVideoTrackOptions(true, VideoCaptureParameter(1080, 1920, 15)), room.videoTrackCaptureDefaults)
        val publications = room.localParticipant.trackPublications
        assertEquals(listOf(Track.Source.SCREEN_SHARE, Track.Source.SCREEN_SHARE), publications.map { it.source })
        val audio = publications[1].track as LocalAudioTrack
        assertTrue(silenced { audio.bufferCallback!!.onBuffer(it, 2, 1, 48000, 64, 42L) })
    }

    @Test
    fun cancelledPromptTellsPageItStopped() {
        share("https://teach-platform.example/classroom.html?session=s1", Activity.RESULT_CANCELED)
        assertEquals(stopped, web.lastEvaluatedJavascript)
        assertNull(activity.screenShareRoom)
    }

    @Test
    fun failuresToastTheCauseAndTellPageItStopped() {
        share("https://teach-platform.example/classroom.html")
        assertEquals("No active session", ShadowToast.getTextOfLatestToast())
        assertEquals(stopped, web.lastEvaluatedJavascript)
        assertTrue(server.screenShareTokens.isEmpty())

        activity.webView.loadUrl("https://teach-platform.example/classroom.html?session=s9")
        bridge.startScreenShare()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        waitFor { ShadowToast.getTextOfLatestToast() != "No active session" }
        assertEquals("Failed to get screen share token: Not your session", ShadowToast.getTextOfLatestToast())
        assertEquals(stopped, web.lastEvaluatedJavascript)
        assertNull(activity.screenShareRoom)
    }

    @Test
    fun stopReleasesRoomAndTellsPage() {
        val room = sharedRoom()
        bridge.stopScreenShare()
        waitFor { activity.screenShareRoom == null }
        assertTrue(room.isReleased && !room.isConnected && room.localParticipant.trackPublications.isEmpty())
        assertNull(activity.audioCapturer)
        assertEquals(stopped, web.lastEvaluatedJavascript)
    }

    @Test
    fun systemAudioOnlyCallbackSilencesTheMicrophone() {
        sharedRoom()
        val callback = SystemAudioOnlyCallback(activity)
        assertTrue(silenced { callback.onBuffer(it, 2, 1, 48000, 64, 42L) })
        bridge.stopScreenShare()
        waitFor { activity.audioCapturer == null }
        assertTrue(silenced { callback.onBuffer(it, 2, 1, 48000, 64, 42L) })
    }

    @Test
    fun destroyReleasesTheShare() {
        val room = sharedRoom()
        controller.destroy()
        assertTrue(room.isReleased)
        assertFalse(room.isConnected)
    }
}
