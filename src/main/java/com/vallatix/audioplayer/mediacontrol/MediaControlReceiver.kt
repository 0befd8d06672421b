/*
 * Forwards two button broadcasts, the notification's own action and the system media button, as
 * their KeyEvent to MediaControl's emitter, and turns the becoming-noisy broadcast into onPause;
 * other actions are ignored.
 */
package com.vallatix.audioplayer.mediacontrol

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.view.KeyEvent

/**
 * Hands notification and headset buttons to the emitter; unplugging the headset sends a pause.
 */
class MediaControlReceiver(private val control: MediaControl) : BroadcastReceiver() {

  @Suppress("DEPRECATION")
  override fun onReceive(context: Context, intent: Intent) {
    when (intent.action) {
      MediaControlNotification.MEDIA_BUTTON, Intent.ACTION_MEDIA_BUTTON -> {
        val event = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        // While no emitter is set, the event is dropped.
        control.emitter?.sendEvent(event)
      }

      AudioManager.ACTION_AUDIO_BECOMING_NOISY -> control.emitter?.onPause()
    }
  }
}
