package com.vallatix.audioplayer

/**
 * duration and startOffset hold milliseconds: toPlayItem multiplies seconds by 1000 and
 * toWritableMap divides back.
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
