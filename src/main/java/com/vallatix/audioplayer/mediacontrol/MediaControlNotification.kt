/*
 * Turns an action mask and a playing flag into the playback notification's buttons and posts it
 * under a fixed id. updateActions stores the mask, show rebuilds the builder's buttons from it on
 * every call and posts the result, and hide removes the notification. Every button is an explicit
 * broadcast to this package that carries a key-down event.
 */
package com.vallatix.audioplayer.mediacontrol

import android.app.PendingIntent
import android.content.Intent
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Posts the playback notification. Its buttons broadcast MEDIA_BUTTON with a key event, which
 * MediaControlReceiver hands to the emitter.
 */
class MediaControlNotification(
  private val context: ReactApplicationContext,
  private val notificationId: Int
) {
  companion object {
    const val MEDIA_BUTTON = "com.vallatix.audioplayer.mediacontrol.MEDIA_BUTTON"
  }

  /**
   * Starts at 0, so until updateActions is called, show adds no buttons at all.
   */
  private var actions: Long = 0L

  /**
   * The mask is read only by the next show, so a change appears when the notification is shown
   * again.
   */
  fun updateActions(mask: Long) {
    actions = mask
  }

  /**
   * Buttons in the order previous, rewind, play or pause, forward, next, each only if its action is
   * in the mask; MediaStyle's compact view shows positions 1, 2 and 3. Synchronized: the artwork job
   * shows the same builder from another thread.
   */
  @Synchronized
  fun show(builder: NotificationCompat.Builder, isPlaying: Boolean) {
    // The same builder is shown again and again; without clearing, each call would append another
    // full set of buttons.
    builder.clearActions()
    builder.setSmallIcon(android.R.drawable.ic_media_play)
    addAction(builder, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, KeyEvent.KEYCODE_MEDIA_PREVIOUS, android.R.drawable.ic_media_previous, "Previous")
    addAction(builder, PlaybackStateCompat.ACTION_REWIND, KeyEvent.KEYCODE_MEDIA_REWIND, android.R.drawable.ic_media_rew, "Rewind")
    // Example: a mask of PLAY, PAUSE and SKIP_TO_NEXT gives Pause then Next while playing, and
    // Play then Next while paused.
    if (isPlaying) {
      addAction(builder, PlaybackStateCompat.ACTION_PAUSE, KeyEvent.KEYCODE_MEDIA_PAUSE, android.R.drawable.ic_media_pause, "Pause")
    } else {
      addAction(builder, PlaybackStateCompat.ACTION_PLAY, KeyEvent.KEYCODE_MEDIA_PLAY, android.R.drawable.ic_media_play, "Play")
    }
    addAction(builder, PlaybackStateCompat.ACTION_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, android.R.drawable.ic_media_ff, "Fast forward")
    addAction(builder, PlaybackStateCompat.ACTION_SKIP_TO_NEXT, KeyEvent.KEYCODE_MEDIA_NEXT, android.R.drawable.ic_media_next, "Next")
    NotificationManagerCompat.from(context).notify(notificationId, builder.build())
  }

  fun hide() {
    NotificationManagerCompat.from(context).cancel(notificationId)
  }

  private fun addAction(builder: NotificationCompat.Builder, action: Long, keyCode: Int, icon: Int, title: String) {
    if (actions and action == 0L) {
      return
    }
    // setPackage keeps the broadcast inside this app, and only a key-down event is sent, so the
    // receiver sees one event per tap.
    val intent = Intent(MEDIA_BUTTON)
      .setPackage(context.packageName)
      .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    // The key code as request code keeps one pending intent per button.
    val pendingIntent = PendingIntent.getBroadcast(
      context, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    builder.addAction(icon, title, pendingIntent)
  }
}
