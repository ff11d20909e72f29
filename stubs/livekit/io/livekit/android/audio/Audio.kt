// Stand-in for the LiveKit Android SDK's audio-buffer callbacks and screen-audio capturer.
package io.livekit.android.audio

import io.livekit.android.room.track.Track
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Sees each captured microphone buffer before it is sent; returns the capture time. */
interface AudioBufferCallback {
    fun onBuffer(
        buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long
    ): Long
}

/** Asks onBufferRequest for audio and mixes it into the buffer as 16-bit little-endian PCM. */
abstract class MixerAudioBufferCallback : AudioBufferCallback {
    class BufferResponse(val byteBuffer: ByteBuffer? = null, val captureTimeNs: Long? = null)

    abstract fun onBufferRequest(
        originalBuffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long
    ): BufferResponse?

    override fun onBuffer(
        buffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long
    ): Long {
        val response = onBufferRequest(buffer, audioFormat, channelCount, sampleRate, bytesRead, captureTimeNs)
        val extra = response?.byteBuffer?.duplicate()?.order(ByteOrder.LITTLE_ENDIAN)
        if (extra != null) {
            val out = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            val at = out.position()
            val from = extra.position()
            var i = 0
            while (i + 1 < bytesRead && at + i + 1 < out.limit() && from + i + 1 < extra.limit()) {
                val mixed = out.getShort(at + i) + extra.getShort(from + i)
                out.putShort(at + i, mixed.coerceIn(-32768, 32767).toShort())
                i += 2
            }
        }
        return response?.captureTimeNs ?: captureTimeNs
    }
}

/**
 * Stands for the device's playback capture of a shared screen. Nothing plays on Robolectric's host,
 * so each request is answered with the silence that the capture would record, until released.
 */
class ScreenAudioCapturer private constructor() : MixerAudioBufferCallback() {
    private var released = false

    /** Silence at any gain stays silence, so nothing reads it. */
    var gain = 1f

    override fun onBufferRequest(
        originalBuffer: ByteBuffer, audioFormat: Int, channelCount: Int, sampleRate: Int, bytesRead: Int, captureTimeNs: Long
    ): BufferResponse? = if (released) null else BufferResponse(ByteBuffer.allocate(bytesRead), captureTimeNs)

    fun releaseAudioResources() {
        released = true
    }

    companion object {
        fun createFromScreenShareTrack(track: Track): ScreenAudioCapturer? = ScreenAudioCapturer()
    }
}
