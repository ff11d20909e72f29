// Stand-in for the LiveKit Android SDK's screen-capture parameters: the capture prompt's result.
package io.livekit.android.room.track.screencapture

import android.content.Intent

class ScreenCaptureParams(val mediaProjectionPermissionResultData: Intent)
