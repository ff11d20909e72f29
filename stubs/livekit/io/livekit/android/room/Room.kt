// Stand-in for the LiveKit Android SDK's Room: no media server is reached; the room keeps the URL
// and token it connected with and its local participant's publications.
package io.livekit.android.room

import android.content.Context
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.track.LocalVideoTrackOptions

class Room(val context: Context) {
    val localParticipant = LocalParticipant()
    var videoTrackCaptureDefaults: LocalVideoTrackOptions? = null
    var url: String? = null
        private set
    var token: String? = null
        private set
    var isConnected = false
        private set
    var isReleased = false
        private set

    suspend fun connect(url: String, token: String) {
        this.url = url
        this.token = token
        isConnected = true
    }

    fun disconnect() {
        isConnected = false
        localParticipant.trackPublications.clear()
    }

    fun release() {
        disconnect()
        isReleased = true
    }
}
