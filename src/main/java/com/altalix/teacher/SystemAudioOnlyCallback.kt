package com.altalix.teacher

import io.livekit.android.audio.MixerAudioBufferCallback
import java.nio.ByteBuffer

// ---- Mutes the mic buffer so only captured system audio is sent ----

class SystemAudioOnlyCallback(private val activity: MainActivity) : MixerAudioBufferCallback() {
    override fun onBufferRequest(
        originalBuffer: ByteBuffer,
        audioFormat: Int,
        channelCount: Int,
        sampleRate: Int,
        bytesRead: Int,
        captureTimeNs: Long
    ): BufferResponse {
        val pos = originalBuffer.position()
        // Zeroing uses absolute put, so the buffer position stays unchanged; writes stop at
        // capacity if bytesRead exceeds it.
        for (i in 0 until bytesRead) {
            if (pos + i < originalBuffer.capacity()) {
                originalBuffer.put(pos + i, 0)
            } else break
        }
        // The silenced buffer goes to audioCapturer to mix in system audio; a null result, or a
        // capturer already released and set to null at stop, becomes an empty BufferResponse.
        return activity.audioCapturer?.onBufferRequest(originalBuffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)
            ?: BufferResponse()
    }
}
