/*
 * Connects a React Native JavaScript layer to a MediaPlayer and offers play, pause, seek, rate and
 * offline-file calls. preparePlay makes an item current and resets or creates the player on the UI
 * queue thread. It may first wait for AudioDownloadManager, with the Pending state, and then calls
 * prepareAsync. The prepared listener marks the item Prepared, starts a 500 ms observer that
 * pushes progress and now-playing updates, and starts playback if asked to. prepareState gates
 * every player call, while playbackState is copied into the current item and sent to JavaScript
 * only when it changes. Events are dropped unless JavaScript has registered a listener.
 */
package com.vallatix.audioplayer

import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.lantalia.media.MediaPlayer
import com.lantalia.media.download.Downloader
import com.vallatix.audioplayer.mediacontrol.AudioFocusListener
import com.vallatix.audioplayer.mediacontrol.MediaControl
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Passes itself to AudioFocusListener, MediaControl and AudioDownloadManager at construction; the
 * override members make up the IAudioPlayerControl side of the class.
 */
class AudioPlayerModule(context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context),
    IAudioPlayerControl {

    companion object {
        private val TAG = AudioPlayerModule::class.java.simpleName
        /**
         * Gates both the download-callback registration in init and the download branch in
         * preparePlay; with false, preparePlay goes straight to preparing.
         */
        private val useDownloader = true
    }

    /**
     * Stays null until the first initPlayer creates it; after that one instance is reused and
     * reset for each new item.
     */
    private var player: MediaPlayer? = null
    private var hasListener = false
    /**
     * While set, updateProgress reports this target instead of the player's real position; it is
     * cleared by setSeekToPromise(null) and by preparePlay.
     */
    private var seekingTo: Int? = null
    /**
     * Read by the prepared listener, which consumes it once; preparePlay seeds it from the item's
     * immediatePlay, and play sets it when it cannot start at once.
     */
    private var playAfterPrepare: Boolean = false
    private var audioFocusListener = AudioFocusListener(context, this)
    private var mediaObserverJob: Job? = null
    private var currentPlayItem: PlayItem? = null
    /**
     * Holds at most one pending seek; a newer seek resolves the older promise with null before
     * replacing it.
     */
    private var seekToPromise: Promise? = null
    private var mediaControl = MediaControl.createInstance(context, this)
    private val downloadManager = AudioDownloadManager(reactApplicationContext, this)

    init {
        mediaControl.stopControl(false)
        if (useDownloader) {
            downloadManager.setDownloadChangeCallback { uri, status, errCode, exception ->
                onDownloadChanged(uri, status, errCode, exception)
            }
        }
    }

    /**
     * Tracks native readiness separately from the PlaybackState sent to JavaScript: Pending waits
     * on a download, Preparing waits on prepareAsync, Prepared comes from the prepared listener,
     * and Error comes from any failure path.
     */
    enum class PrepareState {
        None,
        Pending,
        Preparing,
        Prepared,
        Error
    }

    private var observerRunning = AtomicBoolean(false)
    private var playbackState = PlaybackState.Idle
    private var prepareState = PrepareState.None
    /**
     * Speed in percent, so 100 is 1.0x and setRate(1.5f) stores 150; the prepared listener
     * re-applies it because reset players start fresh.
     */
    private var playSpeed = 100

    /**
     * Events sent while no listener is registered are discarded, not queued.
     */
    private fun sendEvent(event: Event, body: Any?) {
        if (!hasListener) {
            return
        }
        reactApplicationContext
            ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            ?.emit(event.getEventName(), body)
    }

    private fun isPrepared(): Boolean {
        return prepareState == PrepareState.Prepared
    }

    /**
     * Reports false until the prepared listener has run, even when a player exists.
     */
    override fun isPlaying(): Boolean = isPrepared() && player?.isPlaying ?: false

    override fun getCurrentPlayItem(): PlayItem? = currentPlayItem

    /**
     * Passing null also clears seekingTo, which ends the seek override in updateProgress.
     */
    private fun setSeekToPromise(promise: Promise?) {
        seekToPromise?.resolve(null)
        if (promise == null)
            seekingTo = null
        seekToPromise = promise
    }

    override fun getName() = "AudioPlayerModule"

    @ReactMethod
    fun initLicenseServer(url: String) {
        AudioConfiguration.licenseServer = url
    }

    @ReactMethod
    fun addListener(eventName: String?) {
        if (eventName == null) {
            return
        }
        hasListener = true
    }

    /**
     * Clears the flag only when called with a count of zero; any other count leaves events
     * flowing.
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        if (count == 0) {
            hasListener = false
        }
    }

    /**
     * Runs a coroutine on Dispatchers.Default that posts a progress and now-playing refresh to the
     * UI queue thread every 500 ms; the loop ends when the flag drops or when cancellation reaches
     * delay.
     */
    private fun startStateChangeObserver() {
        mediaObserverJob = CoroutineScope(Dispatchers.Default).launch {
            observerRunning.set(true)
            while (observerRunning.get()) {
                reactApplicationContext.runOnUiQueueThread {
                    updateProgress()
                    setupNowPlaying(true)
                }
                delay(500)
            }
        }
    }

    private fun stopStateChangeObserver() {
        observerRunning.set(false)
        mediaObserverJob?.cancel()
        mediaObserverJob = null
    }

    /**
     * Emits only when the reported value differs from the item's stored progress, then stores it.
     * For example, with the player at 12000 and seekingTo at 30000, it reports 30000. It returns
     * without effect when neither an argument nor a player exists.
     */
    private fun updateProgress(progress: Int? = null) {
        val curProgress = progress ?: player?.currentPosition ?: return
        val uiProgress = seekingTo ?: curProgress
        if (uiProgress.toLong() != currentPlayItem?.progress) {
            val eventData = createProgressData(uiProgress)
            sendEvent(Event.ProgressChanged, eventData)
            currentPlayItem?.progress = uiProgress.toLong()
        }
    }

    /**
     * With no argument, the state is derived: Playing if prepared and playing; Paused if prepared
     * with a position above 0 that is not the duration; otherwise Idle. So a position of 0 after
     * prepare, or a position equal to the duration, gives Idle.
     */
    private fun updatePlaybackState(state: PlaybackState? = null) {
        var newState: PlaybackState

        if (state == null) {
            newState = player?.let {
                if (isPrepared()) {
                    if (it.isPlaying) {
                        PlaybackState.Playing
                    } else if (it.currentPosition > 0 && it.duration != it.currentPosition) {
                        PlaybackState.Paused
                    } else {
                        PlaybackState.Idle
                    }
                } else {
                    PlaybackState.Idle
                }
            } ?: PlaybackState.Idle

        } else {
            newState = state
        }

        var oldState = playbackState
        playbackState = newState
        // The item is always updated, but the event fires only on an actual change.
        currentPlayItem?.playbackState = playbackState
        if (playbackState != oldState)
            sendEvent(Event.PlaybackStateChanged, playbackState.toEventData())
    }

    @ReactMethod
    fun play() {
        if (isPrepared()) {
            reactApplicationContext.runOnUiQueueThread {
                currentPlayItem?.let {
                    // A finished item is not restarted by play; only seekTo clears playCompleted.
                    if (it.playCompleted) {
                        return@runOnUiQueueThread
                    }
                    updatePlaybackState(PlaybackState.Playing)
                    player?.start()
                }
            }
        } else if (prepareState == PrepareState.Preparing) {
            playAfterPrepare = true
        } else {
            // Neither prepared nor preparing: re-prepares the current item, and setting the flag
            // after preparePlay overrides the immediatePlay value it just seeded.
            currentPlayItem?.let {
                preparePlay(it)
                playAfterPrepare = true
            }
        }

        // Audio focus is requested in every branch, including when there is no current item.
        audioFocusListener.requestAudioFocus()
    }

    @ReactMethod
    fun stop() {
        stop(false)
    }

    /**
     * The Idle state is emitted before the player work queued on the UI thread runs. prepareState
     * is left unchanged, so a prepared player stays Prepared at position 0. silent suppresses only
     * the null-item event and stopControl.
     */
    override fun stop(silent: Boolean) {
        audioFocusListener.abandonAudioFocus()
        stopStateChangeObserver()
        updatePlaybackState(PlaybackState.Idle)

        reactApplicationContext.runOnUiQueueThread {
            player?.let {
                // The item is cleared only when a player exists.
                currentPlayItem = null
                if (isPrepared()) {
                    if (it.isPlaying)
                        it.pause()
                    it.seekTo(0)
                } else {
                    it.reset()
                }
            }
        }

        if (!silent) {
            val item = Arguments.createMap()
            item.putNull("item")
            sendEvent(Event.PlayerItemChanged, item)

            mediaControl.stopControl(false)
        }
    }

    @ReactMethod
    override fun resume() {
        reactApplicationContext.runOnUiQueueThread {
            player?.let {
                if (isPrepared()) {
                    updatePlaybackState(PlaybackState.Playing)
                    it.start()
                }
            }
        }
    }

    @ReactMethod
    override fun pause() {
        reactApplicationContext.runOnUiQueueThread {
            player?.let {
                if (isPrepared() && it.isPlaying) {
                    updatePlaybackState(PlaybackState.Paused)
                    it.pause()
                }
            }
        }
    }

    /**
     * Clamps the target to 0..duration, so -5 becomes 0. Before prepare, it resolves any pending
     * promise at once; otherwise the seek-complete listener resolves it.
     */
    fun seekTo(msec: Int) {
        if (!isPrepared()) {
            setSeekToPromise(null)
            return
        }
        reactApplicationContext.runOnUiQueueThread {
            currentPlayItem?.playCompleted = false

            player?.let {
                var pos: Int = msec
                if (msec < 0) {
                    pos = 0
                } else if (msec > it.duration) {
                    pos = it.duration
                }
                seekingTo = pos
                it.seekTo(pos)
            }
        }
    }

    @ReactMethod
    fun seekTo(pos: Double, promise: Promise) {
        setSeekToPromise(promise)
        // The position arrives in seconds, so 12.5 becomes 12500 ms.
        seekTo((pos * 1000).toInt())
    }

    @ReactMethod
    fun getRate(promise: Promise) {
        reactApplicationContext.runOnUiQueueThread {
            // Uses the live player speed once prepared, otherwise the stored value; 150 resolves
            // as 1.5.
            var speed = if (isPrepared()) {
                player?.speed ?: 100
            } else {
                playSpeed
            }
            promise.resolve(speed / 100.0)
        }
    }

    @ReactMethod
    fun setRate(rate: Float) {
        reactApplicationContext.runOnUiQueueThread {
            // Truncates, so 1.333f becomes 133. The value is stored even without a player so the
            // next prepare applies it.
            val speed = (rate * 100).toInt();
            player?.setSpeed(speed)
            playSpeed = speed
        }
    }

    @ReactMethod
    fun getState(promise: Promise) {
        promise.resolve(playbackState.getValue())
    }

    @ReactMethod
    fun getProgress(promise: Promise) {
        reactApplicationContext.runOnUiQueueThread {
            promise.resolve(player?.let {
                if (!isPrepared()) {
                    0
                } else {
                    // Whole seconds rounded down, so 12999 ms gives 12.
                    floor(it.currentPosition / 1000.0f).toInt()
                }
            } ?: 0)
        }
    }

    /**
     * Listeners are attached again on every call. mediaControl.init runs only when a new player is
     * created.
     */
    private fun initPlayer() {
        player?.let {
            if (isPrepared() && it.isPlaying) {
                it.stop()
            }
            player!!.reset()
        } ?: run {
            player = MediaPlayer()
            mediaControl.init()
        }

        player?.let {
            it.setOnPreparedListener { mp ->
                if (player == mp) {
                    it.setSpeed(playSpeed)
                    updatePlaybackState(PlaybackState.Prepared)
                    prepareState = PrepareState.Prepared
                    currentPlayItem?.expiredLicense = false
                    startStateChangeObserver()

                    // play now sees Prepared and starts the player directly.
                    if (playAfterPrepare) {
                        playAfterPrepare = false
                        play()
                    }
                }
            }

            it.setOnInfoListener { mp, what, extra, obj ->
                if (player == mp) {
                    when (what) {
                        // Info code 701 maps to Waiting and 702 to Playing; every code returns
                        // false below.
                        701 -> {
                            updatePlaybackState(PlaybackState.Waiting)
                        }

                        702 -> {
                            updatePlaybackState(PlaybackState.Playing)
                        }

                        else -> {}
                    }
                }

                false
            }

            // updateProgress runs while seekingTo is still set, so it reports the seek target
            // before setSeekToPromise(null) clears it.
            it.setOnSeekCompleteListener {
                updateProgress()
                setupNowPlaying(updateOnly = true)
                setSeekToPromise(null)
            }

            it.setOnErrorListener { mp, what, extra ->
                setSeekToPromise(null)
                if (player == mp) {
                    prepareState = PrepareState.Error
                    playAfterPrepare = false
                    updatePlaybackState(PlaybackState.Idle)
                    stopStateChangeObserver()

                    currentPlayItem?.let {
                        // The error event below is still sent after any renew or removal starts.
                        when (extra) {
                            // license errors: renew, and drop the download if renewal fails
                            -100859,
                            -100904 -> {
                                downloadManager.renewLicense(it) { renewUri, errCode, exception ->
                                    if (errCode != 0) {
                                        downloadManager.removeDownload(renewUri)
                                    }
                                }
                            }

                            -1004 -> {
                                val uri = Uri.parse(it.mediaUrl)
                                downloadManager.removeDownload(uri)
                            }
                        }
                    }

                    val eventData = createErrorData(what, extra)
                    sendEvent(Event.PlayerErrorNotified, eventData)
                }

                // Returns true for every error.
                true
            }

            it.setOnCompletionListener {
                currentPlayItem?.playCompleted = true
                // Snaps progress to the item's duration; if that is null, it falls back to the
                // player position.
                updateProgress(currentPlayItem?.duration)
                updatePlaybackState(PlaybackState.Idle)
                sendEvent(Event.PlayerItemPlayFinished, null)
            }
        }
    }

    /**
     * Does nothing unless prepared; updateOnly refreshes playback info rather than replacing the
     * now-playing item.
     */
    private fun setupNowPlaying(updateOnly: Boolean = false) {
        if (prepareState != PrepareState.Prepared) {
            return
        }
        reactApplicationContext?.runOnUiQueueThread {
            currentPlayItem?.let {
                if (updateOnly) {
                    mediaControl.updatePlayback(it)
                } else {
                    mediaControl.setNowPlaying(it)
                }
            }
        }
    }

    @ReactMethod
    fun preparePlay(item: ReadableMap) {
        // A map that does not convert to a PlayItem is ignored without any event.
        preparePlay(item.toPlayItem() ?: return)
    }

    private fun preparePlay(newItem: PlayItem, doDownload: Boolean = true) {
        stopStateChangeObserver()
        playAfterPrepare = false
        seekingTo = null

        // An equal item keeps the current player and sends no item-changed event; only a different
        // item resets the player.
        if (currentPlayItem != newItem) {
            currentPlayItem = newItem
            prepareState = PrepareState.None
            sendEvent(Event.PlayerItemChanged, newItem.toWritableMap())
            updateProgress(newItem.startOffset)
            reactApplicationContext.runOnUiQueueThread {
                initPlayer()
                mediaControl.setNowPlaying(newItem)
            }

        }

        if (doDownload && useDownloader) {
            // A true result means the item must wait for a download; onDownloadChanged resumes it
            // later. The lambda reports the item as invalid.
            val needDownload = downloadManager.startDownloadIfNeeded(newItem) {
                updateInvalidItemState()
            }
            if (needDownload) {
                prepareState = PrepareState.Pending
                updatePlaybackState(PlaybackState.Preparing)
                return
            }
        }

        updatePlaybackState(PlaybackState.Preparing)
        prepareState = PrepareState.Preparing
        // Overrides the flag cleared at the top with the item's own request.
        playAfterPrepare = newItem.immediatePlay

        // Renewal runs first; prepareAsync follows only if the current item still has the renewed
        // URL, whatever errCode renewal returned.
        if (newItem.expiredLicense) {
            downloadManager.renewLicense(newItem) { uri, errCode, exception ->
                currentPlayItem?.let {
                    if (uri.toString() == it.mediaUrl) {
                        prepareAsync(it)
                    }
                }
            }
        } else {
            prepareAsync(newItem)
        }
    }

    private fun updateInvalidItemState() {
        updatePlaybackState(PlaybackState.Idle)
        // Reported with what 1 and extra -1004, the same extra that the error listener handles by
        // removing the download.
        val eventData = createErrorData(1, -1004)
        sendEvent(Event.PlayerErrorNotified, eventData)
        prepareState = PrepareState.Error
    }

    /**
     * Resets the player before setting the data source, so any earlier source is discarded.
     */
    private fun prepareAsync(item: PlayItem) {
        reactApplicationContext.runOnUiQueueThread {
            player?.let {
                it.reset()
                var uri = Uri.parse(item.mediaUrl)
                it.setDataSource(reactApplicationContext.applicationContext, uri)
                it.setDownloader(downloadManager.downloader)

                // Only the configuration build and prepareAsync are inside the try; a failure
                // there is reported with what Int.MIN_VALUE.
                try {
                    var conf = AudioConfiguration.createConfiguration(
                        AudioConfiguration.ConfigurationType.PlayerUseDownloader, item
                    )
                    // Preparation starts at the item's startOffset.
                    it.prepareAsync(item.startOffset, conf)
                } catch (e: Exception) {
                    val eventData = createErrorData(
                        Int.MIN_VALUE,
                        -100201,
                        e.localizedMessage
                    )
                    sendEvent(Event.PlayerErrorNotified, eventData)
                    prepareState = PrepareState.Error
                    updatePlaybackState(PlaybackState.Idle)
                }

            } ?: run {
                // With no player yet, preparation falls back to None and Idle.
                prepareState = PrepareState.None
                updatePlaybackState(PlaybackState.Idle)
            }
        }
    }

    @ReactMethod
    fun clearOfflineAssets(promise: Promise) {
        reactApplicationContext.runOnUiQueueThread {
            downloadManager.clearFiles(promise)
        }
    }

    @ReactMethod
    fun removeOfflineAssets(urls: ReadableArray, promise: Promise) {
        // Each element is cast to String, so a non-string element throws ClassCastException.
        val urlList = urls.toArrayList().map { it as String }
        downloadManager.removeFiles(promise, urlList)
    }

    @ReactMethod
    fun getSizeOfDownloadedFiles(promise: Promise) {
        // Runs on the native modules queue thread rather than the UI queue.
        reactApplicationContext.runOnNativeModulesQueueThread {
            promise.resolve(downloadManager.getSizeOfDownloadedFiles())
        }
    }

    private fun onDownloadChanged(
        uri: Uri,
        status: Downloader.DownloadStatus?,
        errorCode: Int,
        exception: Exception?
    ) {
        // Events for any URL other than the current item are ignored.
        if (uri.toString() != currentPlayItem?.mediaUrl) {
            return
        }
        when (status?.getState() ?: 4) { // no status: it failed before a download existed
            2, 3 -> {
                if (prepareState == PrepareState.Pending) {
                    // doDownload = false stops a second download check. The item is unchanged, so
                    // preparePlay keeps the player and goes straight to preparing.
                    preparePlay(currentPlayItem!!, doDownload = false)
                }
            }

            4 -> {
                // Each branch acts only while the item is Pending, so events after prepare has
                // moved on are ignored.
                if (prepareState == PrepareState.Pending) {
                    updatePlaybackState(PlaybackState.Idle)
                    prepareState = PrepareState.Error
                    val eventData = createErrorData(Int.MIN_VALUE, errorCode, exception?.localizedMessage)
                    sendEvent(Event.PlayerErrorNotified, eventData)
                }
            }

            else -> {}
        }
    }
}
