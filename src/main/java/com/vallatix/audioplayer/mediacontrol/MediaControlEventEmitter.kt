/*
 * Turns media-session callbacks and hardware key events into a single JavaScript event,
 * PlayerActionTriggered, whose "action" field names the command. Only "seek" carries a payload, a
 * "position" in seconds. Key events act only on ACTION_DOWN, so one press emits one event.
 */
package com.vallatix.audioplayer.mediacontrol

import android.view.KeyEvent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.vallatix.audioplayer.Event
import com.vallatix.audioplayer.getEventName

class MediaControlEventEmitter(private val context: ReactApplicationContext) {
  private fun sendEvent(action: String, value: Any?) {
    val event: WritableMap = Arguments.createMap()
    event.putString("action", action)
    if (action == "seek") {
      // Falls back to 0.0 when the value is not a Double.
      event.putDouble("position", value as? Double ?: 0.0)
    }
    context
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(Event.PlayerActionTriggered.getEventName(), event)
  }

  fun sendEvent(event: KeyEvent) {
    // Each press also delivers ACTION_UP; skipping it prevents a second event.
    if (event.action != KeyEvent.ACTION_DOWN) {
      return
    }
    // Any keycode not listed, such as the play/pause toggle or stop, sends nothing.
    when (event.keyCode) {
      KeyEvent.KEYCODE_MEDIA_PAUSE -> this.onPause()
      KeyEvent.KEYCODE_MEDIA_PLAY -> this.onPlay()
      KeyEvent.KEYCODE_MEDIA_PREVIOUS -> this.onSkipToPrevious()
      KeyEvent.KEYCODE_MEDIA_NEXT -> this.onSkipToNext()
      KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> this.onFastForward()
      KeyEvent.KEYCODE_MEDIA_REWIND -> this.onRewind()
    }
  }

  fun onPlay() {
    sendEvent("play", null)
  }

  fun onPause() {
    sendEvent("pause", null)
  }

  fun onStop() {
    sendEvent("stop", null)
  }

  fun onSkipToNext() {
    sendEvent("nextTrack", null)
  }

  fun onSkipToPrevious() {
    sendEvent("previousTrack", null)
  }

  fun onSeekTo(seconds: Double) {
    sendEvent("seek", seconds)
  }

  fun onFastForward() {
    sendEvent("seekForward", null)
  }

  fun onRewind() {
    sendEvent("seekBackward", null)
  }
}
