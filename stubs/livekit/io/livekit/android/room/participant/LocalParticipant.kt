// Stand-in for the LiveKit Android SDK's local participant: publishing only records the publication.
package io.livekit.android.room.participant

import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import io.livekit.android.room.track.screencapture.ScreenCaptureParams

data class AudioTrackPublishOptions(val source: Track.Source)

class LocalParticipant {
    val trackPublications = mutableListOf<TrackPublication>()
    private var screenSharePublication: TrackPublication? = null

    /**
     * Unlike the LiveKit SDK, which starts MediaProjection capture from screenCaptureParams, this
     * ignores the params and always returns true.
     */
    suspend fun setScreenShareEnabled(enabled: Boolean, screenCaptureParams: ScreenCaptureParams? = null): Boolean {
        screenSharePublication?.let { trackPublications.remove(it) }
        screenSharePublication = null
        if (enabled) {
            val publication = TrackPublication(Track("screen"), Track.Source.SCREEN_SHARE)
            trackPublications.add(publication)
            screenSharePublication = publication
        }
        return true
    }

    fun createAudioTrack(name: String): LocalAudioTrack = LocalAudioTrack(name)

    fun getTrackPublication(source: Track.Source): TrackPublication? =
        trackPublications.firstOrNull { it.source == source }

    suspend fun publishAudioTrack(track: LocalAudioTrack, options: AudioTrackPublishOptions) {
        trackPublications.add(TrackPublication(track, options.source))
    }
}
