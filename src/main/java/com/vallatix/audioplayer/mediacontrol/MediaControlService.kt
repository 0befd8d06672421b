/*
 * Runs as a bound and started service that puts MediaControl's current notification in the
 * foreground. onStartCommand and forceForeground both go through startInForeground. That method
 * reads the builder and id from MediaControl.instance each time and does nothing while either the
 * instance or the builder is missing.
 */
package com.vallatix.audioplayer.mediacontrol

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

/**
 * Keeps the process in the foreground with MediaControl's notification while the controls are
 * up. MediaControl binds only to call forceForeground and then unbinds, so forceForeground also
 * starts the service; stopControl stops it.
 */
class MediaControlService : Service() {
  inner class LocalBinder : Binder() {
    fun getService(): MediaControlService? = this@MediaControlService
  }

  private val binder = LocalBinder()

  override fun onBind(intent: Intent): IBinder = binder

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // MediaControl's fallback starts the service with startForegroundService, which must be
    // followed by startForeground at once.
    startInForeground()
    // Not sticky: if the system kills the process, the service is not recreated with a null
    // intent.
    return START_NOT_STICKY
  }

  fun forceForeground() {
    startInForeground()
    startService(Intent(this, MediaControlService::class.java))
  }

  private fun startInForeground() {
    val control = MediaControl.instance ?: return
    control.notificationBuilder?.let { startForeground(control.notificationId, it.build()) }
  }
}
