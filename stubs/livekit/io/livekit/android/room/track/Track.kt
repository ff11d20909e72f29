// Stand-in for the LiveKit Android SDK's tracks, publications and capture options.
package io.livekit.android.room.track

import io.livekit.android.audio.AudioBufferCallback

open class Track(val name: String) {
    /**
     * Only SCREEN_SHARE exists here; the SDK also defines CAMERA, MICROPHONE and other sources.
     */
    enum class Source { SCREEN_SHARE }
}

class LocalAudioTrack(name: String) : Track(name) {
    var bufferCallback: AudioBufferCallback? = null
        private set

    fun setAudioBufferCallback(callback: AudioBufferCallback?) {
        bufferCallback = callback
    }
}

class TrackPublication(val track: Track?, val source: Track.Source)

data class VideoCaptureParameter(val width: Int, val height: Int, val maxFps: Int)

data class LocalVideoTrackOptions(val isScreencast: Boolean = false, val captureParams: VideoCaptureParameter)
