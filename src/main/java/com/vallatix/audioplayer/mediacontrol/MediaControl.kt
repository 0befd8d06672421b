/*
 * Connects the player to an Android media session, a media notification and a foreground service,
 * and passes session callbacks on to JavaScript through MediaControlEventEmitter. init builds all
 * of these and registers a broadcast receiver; the init flag makes repeated calls do nothing.
 * setNowPlaying and updatePlayback each call init first, then push metadata or playback state to
 * the session and redraw the notification. Cover art loads on an IO coroutine and is merged into
 * the session's current metadata when it arrives. stopControl tears everything down and resets the
 * flag, so the next update initialises again.
 */
package com.vallatix.audioplayer.mediacontrol

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.media.AudioManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.ReactApplicationContext
import com.vallatix.audioplayer.IAudioPlayerControl
import com.vallatix.audioplayer.PlayItem
import com.vallatix.audioplayer.PlaybackState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MediaControl private constructor(
  private val context: ReactApplicationContext,
  private val playerControl: IAudioPlayerControl?
) : MediaSessionCompat.Callback() {
  companion object {
    @Volatile
    var instance: MediaControl? = null
      private set

    fun createInstance(
      context: ReactApplicationContext,
      playerControl: IAudioPlayerControl?
    ): MediaControl {
      // Double-checked locking: the first call's context and playerControl are kept, and arguments
      // passed to later calls are ignored.
      return instance ?: synchronized(this) {
        instance ?: MediaControl(context, playerControl).also { instance = it }
      }
    }
  }

  var emitter: MediaControlEventEmitter? = null
    private set
  var session: MediaSessionCompat? = null
    private set

  var notification: MediaControlNotification? = null
    private set
  var isPlaying: Boolean = false
    private set
  var notificationBuilder: NotificationCompat.Builder? = null
    private set

  private var receiver: MediaControlReceiver? = null
  private var playStateBuilder: PlaybackStateCompat.Builder? = null
  private var state: PlaybackStateCompat? = null
  private var metaDataBuilder: MediaMetadataCompat.Builder? = null
  private var artworkLoadJob: Job? = null

  private var init: Boolean = false

  /**
   * The skip actions are added only from API 24; below that the 0L term adds no bits.
   */
  private val controls =
    PlaybackStateCompat.ACTION_REWIND or
      PlaybackStateCompat.ACTION_PLAY or
      PlaybackStateCompat.ACTION_FAST_FORWARD or
      PlaybackStateCompat.ACTION_PAUSE or
      PlaybackStateCompat.ACTION_SEEK_TO or
      (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or PlaybackStateCompat.ACTION_SKIP_TO_NEXT
      } else {
        0L
      })

  private val channelId: String = "audiobook_control"
  val notificationId: Int = 1000

  /**
   * Called only on API 26 and above, where notification channels exist; low importance keeps the
   * media notification silent.
   */
  private fun createChannel(context: ReactApplicationContext) {
    val notificationManager =
      context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val mChannel =
      NotificationChannel(
        channelId,
        "Media playback",
        NotificationManager.IMPORTANCE_LOW
      )
    mChannel.description = "Media playback controls"
    mChannel.setShowBadge(false)
    mChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
    notificationManager.createNotificationChannel(mChannel)
  }

  fun init() {
    if (init) {
      return
    }
    emitter = MediaControlEventEmitter(context)

    this.session = MediaSessionCompat(context, "MediaControl")
    this.session!!.setFlags(MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS)
    this.session!!.setCallback(this)
    this.metaDataBuilder = MediaMetadataCompat.Builder()

    this.playStateBuilder = PlaybackStateCompat.Builder()
    this.playStateBuilder!!.setActions(this.controls)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      createChannel(context)
    }

    val style = androidx.media.app.NotificationCompat.MediaStyle()
      .setMediaSession(this.session?.sessionToken)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      // Shows the notification actions at positions 1, 2 and 3 in the collapsed view.
      style.setShowActionsInCompactView(1, 2, 3)
    }
    this.notificationBuilder =
      NotificationCompat.Builder(context, channelId)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setStyle(style)
    // Builds an initial state that has only the actions set. updatePlayback reads
    // state!!.bufferedPosition, so state must be non-null before the first update.
    this.state = this.playStateBuilder!!.build()
    this.notification = MediaControlNotification(this.context, notificationId)
    this.notification!!.updateActions(this.controls)

    // Routes the notification's own buttons, hardware media buttons and the audio-becoming-noisy
    // broadcast to MediaControlReceiver.
    val intentFilter = IntentFilter().apply {
      addAction(MediaControlNotification.MEDIA_BUTTON)
      addAction(Intent.ACTION_MEDIA_BUTTON)
      addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
    }
    this.receiver = MediaControlReceiver(this)
    // On API 34 and above the receiver must declare whether it is exported; NOT_EXPORTED keeps
    // other apps from sending to it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) this.context.registerReceiver(this.receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED) else this.context.registerReceiver(this.receiver, intentFilter)
    startService()
    this.isPlaying = false
    this.init = true
  }

  /**
   * Binds only long enough to make the service call forceForeground, then unbinds itself; a
   * disconnect needs no handling.
   */
  private val connection = object : ServiceConnection {
    override fun onServiceDisconnected(name: ComponentName?) {
    }

    override fun onServiceConnected(name: ComponentName, service: IBinder) {
      val localService = (service as MediaControlService.LocalBinder).getService()
      localService?.forceForeground()
      this@MediaControl.context.unbindService(this)
    }
  }

  private fun startService() {
    val intent =
      Intent(this.context, MediaControlService::class.java)

    // From API 26 the service is bound instead of started; if binding throws, it falls back to
    // startForegroundService. Older versions use a plain startService.
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
      } catch (e: Exception) {
        ContextCompat.startForegroundService(context, intent)
      }
    }
    else {
      context.startService(intent)
    }
  }

  private fun stopService() {
    val intent =
      Intent(this.context, MediaControlService::class.java)
    context.stopService(intent)
  }

  fun stopControl(destroyPlayer: Boolean) {
    // Even without init, cancels any notification still showing under the fixed id.
    if (!this.init) {
      NotificationManagerCompat.from(this.context).cancel(notificationId)
      return
    }
    stopService()

    this.notification?.hide()
    this.session!!.release()
    this.context.unregisterReceiver(receiver)
    // The artwork job is cancelled before the fields are nulled, so a load that finishes late
    // finds no session or builder to write into.
    if(this.artworkLoadJob != null && this.artworkLoadJob!!.isActive) {
      this.artworkLoadJob!!.cancel()
    }
    this.artworkLoadJob = null
    this.session = null
    this.notification = null
    this.receiver = null
    this.state = null
    this.metaDataBuilder = null
    this.playStateBuilder = null
    this.notificationBuilder = null
    this.init = false
    if(destroyPlayer) {
      playerControl?.stop(true)
    }
  }

  fun setNowPlaying(metadata: PlayItem) {
    init()
    if (notification == null) {
      return
    }

    // Cancels the previous track's artwork load so an older cover cannot land on the new track.
    cancelLoadArtwork()
    metaDataBuilder = MediaMetadataCompat.Builder().apply {
      putText(MediaMetadataCompat.METADATA_KEY_TITLE, metadata.title)
      putText(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.artist)
      putLong(MediaMetadataCompat.METADATA_KEY_DURATION, metadata.duration.toLong())
    }

    // Any URL starting with "http" (https included) is loaded as web content, anything else as
    // local. With no cover, the art and large icon are cleared so the previous image does not
    // stay.
    metadata.coverUrl?.let { coverUrl ->
      startLoadArtwork(coverUrl, coverUrl.startsWith("http"))
    } ?: run {
      metaDataBuilder?.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, null)
      notificationBuilder?.setLargeIcon(null)
    }

    // Text metadata is published at once; the artwork coroutine later copies this metadata and
    // adds the bitmap.
    session!!.setMetadata(metaDataBuilder!!.build())
    session!!.isActive = true

    notificationBuilder?.apply {
      setContentTitle(metadata.title)
      setColor(0)
      setColorized(true)
      this@MediaControl.notification?.show(this, isPlaying)
    }
  }

  /**
   * Preparing and Waiting both show as buffering; any other state not listed maps to STATE_NONE.
   */
  private fun toState(state: PlaybackState): Int = when (state) {
    PlaybackState.Preparing -> PlaybackStateCompat.STATE_BUFFERING
    PlaybackState.Waiting -> PlaybackStateCompat.STATE_BUFFERING
    PlaybackState.Playing -> PlaybackStateCompat.STATE_PLAYING
    PlaybackState.Paused -> PlaybackStateCompat.STATE_PAUSED
    else -> PlaybackStateCompat.STATE_NONE
  }

  @Synchronized
  fun updatePlayback(info: PlayItem) {
    init()
    if (notification == null) {
      return
    }

    // A null bufferedTime keeps the buffered position published last.
    val bufferedPosition = info.bufferedTime ?: state!!.bufferedPosition
    val playing = info.playbackState == PlaybackState.Playing
    // The notification is redrawn only when the playing flag flips (for example Paused to
    // Playing), not on every progress tick.
    val stateChanged = this.isPlaying != playing
    this.isPlaying = playing
    // While playing, speed 0 becomes 1 so the session can extrapolate position; when not playing
    // the speed passes through. Example: playing with 0f gives 1f, paused with 0f gives 0f.
    val speed = if (!playing || info.speed != 0f) info.speed else 1f
    val position = info.progress;
    // elapsedRealtime is the reference time for position, so clients can compute position + speed
    // × elapsed time.
    val now = SystemClock.elapsedRealtime()

    playStateBuilder?.apply {
      // An error flag overrides whatever state the item reports.
      val toState = if (info.isError) {
        PlaybackStateCompat.STATE_ERROR
      } else {
        toState(info.playbackState)
      }
      setState(toState, position, speed, now)
      setBufferedPosition(bufferedPosition)
      setActions(controls)
    }

    state = playStateBuilder!!.build()
    session!!.setPlaybackState(state)
    if (session?.isActive == true && stateChanged) {
      notificationBuilder?.let {
        notification?.show(it, this.isPlaying)
      }
    }
  }

  private fun cancelLoadArtwork() {
    artworkLoadJob?.cancel()
    artworkLoadJob = null
  }

  private fun startLoadArtwork(coverUrl: String, isWeb: Boolean) {
    cancelLoadArtwork()
    // Runs on a new IO scope that is tied to no lifecycle. The job field is cleared only on
    // success; an exception is printed, and the job field still points to the finished job.
    artworkLoadJob = CoroutineScope(Dispatchers.IO).launch {
      try {
        val coverBitmap = Utils.loadBitmap(context, coverUrl, isWeb)
        // Copying the session's current metadata keeps the title, artist and duration set by
        // setNowPlaying.
        session?.let { activeSession ->
          val currentMetadata = activeSession.controller.metadata
          val metadataBuilder = if (currentMetadata == null) {
            MediaMetadataCompat.Builder()
          } else {
            MediaMetadataCompat.Builder(currentMetadata)
          }
          metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, coverBitmap)
          activeSession.setMetadata(metadataBuilder.build())
        }
        notificationBuilder?.apply {
          setColorized(true)
          setLargeIcon(coverBitmap)
          this@MediaControl.notification?.show(this, isPlaying)
        }
        artworkLoadJob = null
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

  override fun onPlay() {
    this.emitter?.onPlay()
  }

  override fun onPause() {
    this.emitter?.onPause()
  }

  override fun onStop() {
    this.emitter?.onStop()
  }

  override fun onSkipToNext() {
    this.emitter?.onSkipToNext()
  }

  override fun onSkipToPrevious() {
    this.emitter?.onSkipToPrevious()
  }

  override fun onSeekTo(pos: Long) {
    // Session positions are in milliseconds and JavaScript receives seconds, e.g. 90500 becomes
    // 90.5.
    this.emitter?.onSeekTo(pos / 1000.0)
  }

  override fun onFastForward() {
    this.emitter?.onFastForward()
  }

  override fun onRewind() {
    this.emitter?.onRewind()
  }
}
