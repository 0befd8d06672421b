/*
 * Builds the React Native event names and payload maps the audio player emits: playback states go
 * out as lowercase names, errors are nested under an "error" key, and progress is divided by 1000
 * before sending.
 */
package com.vallatix.audioplayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

/**
 * Prefixes the name with "on".
 */
internal fun Event.getEventName(): String = "on$name"
internal fun PlaybackState.getValue() = name.lowercase()

internal fun PlaybackState.toEventData(): WritableMap {
  val map = Arguments.createMap()
  map.putString("state", this.getValue())
  return map
}
internal fun createErrorData(what: Int, code: Int, message: String? = null): WritableMap {
  val map = Arguments.createMap()
  val error = Arguments.createMap()
  error.putInt("what", what)
  error.putInt("code", code)
  if(message != null) {
    error.putString("message", message)
  }
  map.putMap("error", error)
  return map
}

internal fun createProgressData(progress: Int): WritableMap {
  val map = Arguments.createMap()
  // Dividing by 1000.0 keeps the fraction, so 2500 becomes 2.5.
  map.putDouble("progress", progress / 1000.0)
  return map
}
