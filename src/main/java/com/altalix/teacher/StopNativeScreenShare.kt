/*
 * Tears down native screen sharing by releasing the audio capturer and room, then, on the UI
 * thread, turns the page's mic back on and calls its stop hook.
 */
package com.altalix.teacher

suspend fun MainActivity.stopNativeScreenShare() {
    try {
        audioCapturer?.releaseAudioResources()
        audioCapturer = null
        screenShareRoom?.localParticipant?.setScreenShareEnabled(false)
        screenShareRoom?.disconnect()
        screenShareRoom?.release()
        screenShareRoom = null
    } catch (_: Exception) {}
    runOnUiThread {
        webView.evaluateJavascript(
            "if(!micEnabled) { toggleMic(); }", null
        )
        webView.evaluateJavascript("if(window._onNativeScreenShareStopped) window._onNativeScreenShareStopped()", null)
    }
}
