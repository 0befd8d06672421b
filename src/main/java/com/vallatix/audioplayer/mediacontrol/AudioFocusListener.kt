/*
 * Requests and releases system audio focus for the player and answers focus changes by pausing or
 * resuming it through IAudioPlayerControl. A transient loss pauses the player only if it is
 * playing, and remembers to resume it on the next gain. A permanent loss pauses the player and
 * clears that memory. On API 26 and above, one AudioFocusRequest is built lazily and reused, so
 * abandonAudioFocus releases focus there only after requestAudioFocus has run once.
 */
package com.vallatix.audioplayer.mediacontrol

import android.content.Context
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.vallatix.audioplayer.IAudioPlayerControl

class AudioFocusListener(
  context: ReactApplicationContext,
  private val playerControl: IAudioPlayerControl,
) : AudioManager.OnAudioFocusChangeListener {

  /**
   * Set only by a transient loss while playing. It is cleared on every gain and on a permanent
   * loss, so a gain after the user paused does not restart playback.
   */
  private var playOnAudioFocus: Boolean = false
  private var focusRequest: AudioFocusRequest? = null
  private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

  override fun onAudioFocusChange(focus: Int) {
    when (focus) {
      AudioManager.AUDIOFOCUS_GAIN -> {
        if (playOnAudioFocus) {
          playerControl.resume()
        }
        playOnAudioFocus = false
      }

      AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
        if (playerControl.isPlaying()) {
          playOnAudioFocus = true
          playerControl.pause()
        }
      }

      // Pauses even when nothing is playing, since focus will not return on its own.
      AudioManager.AUDIOFOCUS_LOSS -> {
        playOnAudioFocus = false
        playerControl.pause()
      }
    }
  }

  @Suppress("DEPRECATION")
  fun requestAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Reusing the same request object lets abandonAudioFocusRequest match the request that was
      // granted.
      if (focusRequest === null) {
        focusRequest = AudioFocusRequest
          .Builder(AudioManager.AUDIOFOCUS_GAIN)
          .setOnAudioFocusChangeListener(this)
          .build()
      }
      focusRequest?.let {
        audioManager.requestAudioFocus(it)
      }
    } else {
      audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
    }
  }

  @Suppress("DEPRECATION")
  fun abandonAudioFocus() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      focusRequest?.let {
        audioManager.abandonAudioFocusRequest(it)
      }
    } else {
      audioManager.abandonAudioFocus(this)
    }
  }
}
