/*
 * Models one playable audio entry and converts it to and from React Native maps. toPlayItem reads
 * times in seconds and stores them multiplied by 1000, and toWritableMap sends them back as whole
 * seconds under an "item" key. isValidItem accepts an item only when its media URL is not blank.
 */
@file:JvmName("PlayItemKt")

package com.vallatix.audioplayer

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import kotlin.math.floor

/**
 * progress, playbackState, playCompleted and expiredLicense are mutable, so one instance carries
 * live playback status alongside its fixed metadata.
 */
data class PlayItem(
  val storyId: Int,
  val seasonId: Int,
  val episodeId: Int,
  val title: String,
  val artist: String,
  val mediaUrl: String,
  val coverUrl: String?,
  val duration: Int,
  val startOffset: Int,
  val customData: String?,
  val immediatePlay: Boolean = true,
  var progress: Long = 0L,
  var playbackState: PlaybackState = PlaybackState.Idle,
  val isError: Boolean = false,
  val bufferedTime: Long? = null,
  val speed: Float = 1.0f,
  var playCompleted: Boolean = false,
  var expiredLicense: Boolean = false
)

internal fun PlayItem.isValidItem(): Boolean {
  return this.mediaUrl.isNotBlank()
}

internal fun ReadableMap.toPlayItem(): PlayItem? {
  // Each id falls back to 0 when getInt throws, such as for a missing key.
  var storyId = 0
  try {
      storyId = this.getInt("storyId")
  } catch (e: Exception) { }
  var seasonId = 0
  try {
      seasonId = this.getInt("seasonId")
  } catch (e: Exception) { }
  var episodeId = 0
  try {
      episodeId = this.getInt("episodeId")
  } catch (e: Exception) { }
  // A missing title, artist or media URL yields null instead of an item.
  val title = this.getString("title") ?: return null
  val artist = this.getString("artist") ?: return null
  val mediaUrl = this.getString("mediaUrl") ?: return null
  val coverUrl = this.getString("coverUrl")
  val duration = (this.getDouble("duration") * 1000).toInt()
  val startOffset = floor(this.getDouble("startOffset") * 1000).toInt()
  val customData = this.getString("customData")
  val immediatePlay = this.getBoolean("immediatePlay")

  val durationWithoutStartOffset = duration - startOffset
  var finalStartOffset = startOffset
  // An offset within the last second is dropped: duration 10000 with offset 9500 leaves 500, so
  // playback starts at 0.
  if (durationWithoutStartOffset <= 1000) {
    finalStartOffset = 0
  }

  return PlayItem(storyId, seasonId, episodeId, title, artist, mediaUrl, coverUrl, duration, finalStartOffset, customData, immediatePlay)
}

internal fun PlayItem.toWritableMap(): WritableMap {
  val data = Arguments.createMap()

  data.putInt("storyId", this.storyId)
  data.putInt("seasonId", this.seasonId)
  data.putInt("episodeId", this.episodeId)
  data.putString("title", this.title)
  data.putString("artist", this.artist)
  data.putString("mediaUrl", this.mediaUrl)
  data.putString("coverUrl", this.coverUrl)
  // Integer division truncates, so 2500 becomes 2.
  data.putInt("duration", this.duration / 1000)
  data.putInt("startOffset", this.startOffset  / 1000)
  if (this.customData != null) {
    data.putString("customData", this.customData)
  }
  data.putBoolean("immediatePlay", this.immediatePlay)

  val map = Arguments.createMap()
  map.putMap("item", data)
  return map
}
