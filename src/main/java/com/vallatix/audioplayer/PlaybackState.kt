/*
 * Lists the player's playback phases; events report them as lowercase names.
 */
package com.vallatix.audioplayer

import androidx.annotation.Keep

@Keep
enum class PlaybackState {
  Idle,
  Preparing,
  Prepared,
  Playing,
  Waiting,
  Paused
}
