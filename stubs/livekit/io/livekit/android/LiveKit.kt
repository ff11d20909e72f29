// Stand-in for the LiveKit Android SDK's entry point (io.livekit:livekit-android), whose WebRTC core
// can't run under Robolectric: only the members this app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room

object LiveKit {
    fun create(appContext: Context): Room = Room(appContext)
}
