package com.lantalia.media;

import android.content.Context;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.lantalia.media.download.Downloader;
import com.lantalia.media.filter.AudioFilter;

import app.abr.AudioEventListener;
import app.abr.BandwidthAbrFilter;
import app.abr.BandwidthEstimationFilter;
import app.abr.Util;
import app.abr.DecoderInfo;
import app.abr.DecoderReuseEvaluation;
import app.abr.DiagnosticUtils;
import app.abr.DrmSessionManager;
import app.abr.EventListener;
import app.abr.ExceptionParser;
import app.abr.Format;
import app.abr.FormatInfo;
import app.abr.LoaderOptions;
import app.abr.Logger;
import app.abr.MediaDescriptorLoader;
import app.abr.Assertions;
import app.abr.SeekPoint;
import app.abr.StreamPlayer;
import app.abr.SurfaceCallbacks;
import app.abr.TextCue;
import app.abr.MediaDescription;
import app.abr.UserAgent;
import app.abr.UserAgent2;
import app.abr.VendorConfig;
import app.abr.VendorType;
import app.abr.VideoFrameListener;
import app.abr.VolumeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * MediaPlayer class can be used to configure and control playback of
 * multimedia contents through a data source.
 */
public class MediaPlayer {

    static {
        // Runs once when the class is loaded, before any player exists.
        Log.i("INI-MEDIA", "BUILDPROP : "+getVersion());
        Log.i("INI-MEDIA", String.format(Locale.US, "PRODUCT=%s, MODEL=%s, ABI=%s, BOARD=%s, BRAND=%s, DEVICE=%s, SDK=%d, RELEASE=%s",
                    Build.PRODUCT, Build.MODEL, Util.abi, Build.BOARD,
                    Build.BRAND, Build.DEVICE, Build.VERSION.SDK_INT, Build.VERSION.RELEASE));
        Log.i("INI-MEDIA", "FINGER=" + Build.FINGERPRINT);
    }

    // StreamPlayer
    private final StreamPlayer engine;

    // track counts by type
    private int videoTrackCount;
    private int audioTrackCount;
    private int timedTextTrackCount;
    private int metadataTrackCount;

    // main context associated with
    private Context context;

    // content type reported by the engine
    private String contentType;

    // event listeners
    private OnCompletionListener completionListener;
    private OnErrorListener errorListener;
    private OnPreparedListener preparedListener;
    private OnTimedTextListener timedTextListener;
    private OnVideoSizeChangedListener videoSizeChangedListener;
    private OnBufferingUpdateListener bufferingUpdateListener;
    private OnTimedTextCuesListener timedTextCuesListener;
    private OnInfoListener infoListener;
    private OnTimedMetaDataAvailableListener timedMetaDataListener;
    private OnQoEAlertListener qoeAlertListener;
    private OnLicenseAcquiredListener licenseAcquiredListener;
    private OnSeekCompleteListener seekCompleteListener;

    // converters between internal cue and external cue (TimedTextCue)
    // for subtitle output
    private TimedTextCue.TtmlCueFactory ttmlCueConverter = TimedTextCue.ttmlCueFactory;

    private TimedTextCue.CueFactory vttCueConverter = TimedTextCue.cueFactory;

    private final ExternalTimedTextReader externalTrackManager;

    private PowerManager.WakeLock wakeLock;

    private boolean playbackActive;

    // used for buffering time logging
    private long bufferingStartTime = -9223372036854775807L;
    private long totalBufferingTime = 0;


    // used for initial download.
    private boolean downloadEnabled = false;

    // internal (initial) uri to process the media.
    private Uri pendingUri = null;

    // used for downloading contents.
    private MediaDescriptorLoader uriLoader = null;

    // listeners added to the engine when it is created.
    private final Set<AnalyticsProxy> engineListeners = new HashSet<>();

    // filters passed to the engine.
    private FilteringDataSource dataSourceFilter = new FilteringDataSource();
    private AudioFilter[] audioFilters = new AudioFilter[0];

    /**
     * Video renderer, created when playback starts from a downloaded descriptor.
     */
    private SurfaceCallbacks videoRenderer;

    private boolean keepScreenOn;

    private SurfaceHolder surfaceHolder;

    /**
     * Passes the renderer's surface texture to the engine as a Surface.
     */
    private final SurfaceCallbacks.SurfaceTextureListener surfaceTextureListener = new SurfaceCallbacks.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture) {
            // Each time the texture becomes available, a new Surface wraps it and is handed to the
            // engine; the one handed before is released.
            Surface previous = surface;
            surface = new Surface(surfaceTexture);
            engine.setSurface(surface);
            if (previous != null) {
                previous.release();
            }
        }

        private Surface surface;

    };

    private int maxBitrate;

    /**
     * Construct a MediaPlayer.
     */
    public MediaPlayer() {
        logCall("new");
        MediaLibraryInitializer.initialize();

        final Looper looper = Util.mainLooper();

        // The handler must exist before createEngine(), because the engine is constructed with it.
        // All listener callbacks are delivered on this looper.
        eventHandler = new EventHandler(this, looper);
        maxBitrate = 0;
        externalTrackManager = new ExternalTimedTextReader(this);

        wakeLock = null;

        // Field initializers, including engineListeners, have already run at this point, so
        // createEngine() can iterate the set.
        engine = createEngine();
    }

    /**
     * return TrackInfo filled with vendor specific data.
     *
     * @param trackType
     *      trackType
     * @param rendererIndex
     *      renderer index
     * @param index
     *      index for track collection
     * @param formats
     *      formats array
     * @param videoRect
     *      size of video rect.
     *
     * @return TrackInfo object.
     */
    public static TrackInfo getSingleTrackInfo(final int trackType, final int rendererIndex, final int index, final Format[] formats, RectF videoRect, final String mediaMimeType) {
        // The highest-bitrate format represents the track, and on ties the first one wins. For
        // example, 800000, 2000000, 2000000 picks the second entry. An empty array leaves target
        // null, with language "und" and an empty container MIME type.
        Format target = null;
        for (Format format: formats) {
            if (target == null || format.bitrate > target.bitrate) {
                target = format;
            }
        }

        String language = "und";
        String containerMimeType = "";
        if (target != null) {
            language = target.language;
            containerMimeType = target.containerMimeType;

            if (language == null) {
                language = "und";
            }

            if (containerMimeType == null) {
                containerMimeType = "";
            }
        }

        return TrackInfo.createInternalTrackInfo(rendererIndex, index, trackType, target, containerMimeType, language, formats, videoRect, mediaMimeType);
    }

    /**
     * Get playback position.
     *
     * @return positon of current playback.
     */
    public int getCurrentPosition() {
        // Returns 0 when there is no engine. The position is cast to int with the same range limit
        // as getDuration().
        return engine != null ? (int)engine.getCurrentPosition() : 0;
    }

    /**
     * Get duration of current media.
     *
     * @return duration of media.
     */
    public int getDuration() {
        if (engine != null) {
            long duration = engine.getDuration();
            // The engine reports an unknown duration as -9223372036854775807 (Long.MIN_VALUE + 1),
            // which becomes -1 here. A known duration is cast to int, so only values up to
            // Integer.MAX_VALUE ms (about 24.8 days) come through unchanged.
            return (duration != -9223372036854775807L) ? (int)duration : -1;
        }

        return -1;
    }

    /**
     * Get current speed code of playback.
     *
     * @return Speed code.
     * 
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public int getSpeed() throws IllegalStateException {
        checkState();
        return engine.getSpeedCode();
    }

    /**
     * Returns an array of track information:
     * the internal tracks followed by the external timed text tracks.
     *
     * @return All tracks for the data source.
     * @throws IllegalStateException
     *      If called incorrectly, e.g. before a data source has been set.
     */
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        checkState();

        final TrackInfo[] trackArray = collectInternalTracks();

        // Internal tracks come first and external timed text tracks follow. An external track's
        // position is therefore the internal count plus its own index.
        final List<TrackInfo> tracks = new ArrayList<>(Arrays.asList(trackArray));

        final List<TrackInfo> externalTracks = externalTrackManager.getTrackInfos();

        // merge internal and external tracks
        final List<TrackInfo> intermediate = new ArrayList<>();
        intermediate.addAll(tracks);
        intermediate.addAll(externalTracks);

        return intermediate.toArray(new TrackInfo[0]);
    }

    /**
     * check whether media is live or not.
     *
     * @return true if live/false otherwise.
     *
     * @throws IllegalStateException if state is not valid.
     */
    public boolean isLive() throws IllegalStateException {
        return engine.isLive();
    }

    /**
     * Checks whether the MediaPlayer is playing or not.
     *
     * @return denotes whether the player is playing/false otherwise.
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public boolean isPlaying() {
        checkState();
        return engine.isPlaying();
    }

    /**
     * Pause playback of the current data source.
     *
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public void pause() throws IllegalStateException {
        logCall("pause");
        checkState();
        setPlaybackActive(false);
        engine.pause();
    }

    /**
     * Resets the MediaPlayer.
     *
     * After calling this method, you will have to re-initialize it by
     * setting the data source and calling prepareAsync().
     */
    public void reset() {
        logCall("reset");
        if (engine != null) engine.reset();
        setPlaybackActive(false);

        externalTrackManager.stop();

        maxBitrate = 0;
        contentType = null;

        videoTrackCount = 0;
        audioTrackCount = 0;
        timedTextTrackCount = 0;
        metadataTrackCount = 0;

        bufferingStartTime = -9223372036854775807L;
        totalBufferingTime = 0;

        // re-create data source filter
        dataSourceFilter = new FilteringDataSource();
        audioFilters = new AudioFilter[0];

        downloadEnabled = false;

        // Any descriptor load still in flight is cancelled and dropped.
        if (uriLoader != null) {
            uriLoader.cancelLoad();
            uriLoader = null;
        }

        if (videoRenderer != null) {
            videoRenderer = null;
        }

        // Passing null removes every pending message and callback, so events queued before the
        // reset are never delivered after it.
        eventHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Seek to the specified time position.
     *
     * @param msec the offset in milliseconds from the start to seek to
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public void seekTo(int msec) throws IllegalStateException {
        logCall("seekTo", msec);
        checkState();

        long seekTarget = msec;

        final long durationMs = engine.getDuration();
        if (durationMs != -9223372036854775807L) {
            // When the duration is known, the target is clamped into 0..duration. With a duration
            // of 60000, -500 seeks to 0 and 90000 seeks to 60000. With an unknown duration, the
            // value passes through unchanged, negatives included.
            seekTarget = Math.min(Math.max(0, seekTarget), getDuration());
        }

        engine.seekTo(seekTarget, false);
        // External text cue state is reset after every seek, whether or not the target was
        // clamped.
        externalTrackManager.resetCues();
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param url the Content Uri which has the data source for playback
     * @throws IllegalStateException             if it is called in an invalid state
     * @see #setDataSource(Context, Uri, Map)
     */
    public void setDataSource(Context context, Uri url) throws IOException, IllegalArgumentException, IllegalStateException {
        setDataSource(context, url, null);
    }

    /**
     * Sets downloader.
     *
     * @param downloader
     *      instance to download the media.
     */
    public void setDownloader(final Downloader downloader) {
        engine.setDownloader(downloader);
    }

    /**
     * Register a listener to be invoked when the end of a the current
     * media source has been reached during playback.
     *
     * @param listener the listener to be invoked
     */
    public void setOnCompletionListener(OnCompletionListener listener){
        completionListener = listener;
    }

    /**
     * Register a listener to be invoked when the engine
     * detects an error condition during asynchronous operation.
     *
     * @param listener the error listener
     */
    public void setOnErrorListener(OnErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Register a callback to be invoked when miscellaneous
     * engine informational or warning messages are available.
     *
     * @param listener the informational listener to be called when
     *                 informational messages are available.
     */
    public void setOnInfoListener(OnInfoListener listener){
        infoListener = listener;
    }

    public void setOnPreparedListener(OnPreparedListener listener){
        preparedListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener){
        seekCompleteListener = listener;
    }

    public void setOnTimedTextListener(OnTimedTextListener listener){
        timedTextListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener){
        videoSizeChangedListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener){
        bufferingUpdateListener = listener;
    }

    public void setOnTimedTextCuesListener(OnTimedTextCuesListener listener){
        timedTextCuesListener = listener;
    }

    public void setOnTimedMetaDataAvailableListener(OnTimedMetaDataAvailableListener listener){
        timedMetaDataListener = listener;
    }

    public void setOnQoEAlertListener(OnQoEAlertListener listener){
        qoeAlertListener = listener;
    }

    public void setOnLicenseAcquiredListener(OnLicenseAcquiredListener listener){
        licenseAcquiredListener = listener;
    }

    /**
     * Enables the initial download: setDataSource() keeps the uri and prepareAsync() loads the
     * media description from it. reset() turns it off again.
     */
    public void setDownloadEnabled(boolean enabled){
        downloadEnabled = enabled;
    }

    /**
     * Adds an external SubRip or WebVTT file; its text track is listed by getTrackInfo() once
     * loaded. Call after prepareAsync().
     */
    public void addTimedTextSource(Uri uri, String language, String title, String label) {
        logCall("addTimedTextSource", describeUri(uri), language, title, label);
        checkState();
        externalTrackManager.addTimedTextSource(uri, language, title, label);
    }

    /**
     * Sets speed code of playback.
     *
     * @param speedCode
     *      Speed code to set.
     * @throws IllegalStateException
     *      If called incorrectly, e.g. before a data source has been set.
     */
    public void setSpeed(final int speedCode) throws IllegalStateException {
        logCall("setSpeed", speedCode);
        checkState();
        engine.setPlaybackSpeed(speedCode);
    }

    /**
     * Begin Playback.
     *
     * @throws IllegalStateException if it is called in an invalid state.
     */
    public void start() throws IllegalStateException {
        logCall("start");
        checkState();
        setPlaybackActive(true);
        engine.start();
    }

    /**
     * Stops playback before preparing again.
     *
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public void stop() throws IllegalStateException {
        logCall("stop");
        checkState();
        setPlaybackActive(false);
        engine.stop();
    }

    /**
     * Sets the data source as a content Uri.
     *
     * @param url     the Content Uri which has the data source for playback
     * @param headers optional headers to be associated with the data source. May be null.
     * @throws IllegalStateException             if it is called in an invalid state
     */
    public void setDataSource(final Context context, final Uri url, final Map<String, String> headers)
            throws IOException, IllegalArgumentException, IllegalStateException {
        logCall("setDataSource", context, describeUri(url), describeMap(headers));

        checkState();

        DiagnosticUtils.logBuildProperties(
                "2.14.0",
                "2023-01-04T12:13",
                "ed007576"
        );

        DiagnosticUtils.logSystemProperties();
        UserAgent2.initUserAgent(context);

        // prepareAsync() throws while this is still null, so a data source must be set first.
        this.context = context;

        // when download is enabled, the url is loaded in prepareAsync().
        if (downloadEnabled) {
            pendingUri = url;
        } else {
            engine.setDataSource(context, url.toString(), headers);
        }
    }

    private void checkState() {
        if (engine == null) {
            throw new IllegalStateException("Player is in an invalid state.");
        }
    }

    private void updateKeepScreenOn() {
        SurfaceHolder holder = surfaceHolder;
        if (holder != null) {
            // The screen is kept on only while the keep-screen-on flag is set and playback is
            // active.
            holder.setKeepScreenOn(keepScreenOn && playbackActive);
        }
    }

    private void setPlaybackActive(final boolean active) {
        PowerManager.WakeLock lock = wakeLock;
        if (lock != null) {
            // The isHeld() checks keep acquire and release paired, so repeated start() or pause()
            // calls never stack wake lock references.
            if (active && !lock.isHeld()) {
                wakeLock.acquire();
            } else if (!active && wakeLock.isHeld()) {
                wakeLock.release();
            }
        }
        playbackActive = active;
        updateKeepScreenOn();
    }

    private TrackInfo[] collectInternalTracks() {
        // engine track types: 2 video, 1 audio, 3 text, 5 metadata
        List<TrackInfo> collection = new ArrayList<>();
        // This order fixes the positions returned by getTrackInfo(): video, then audio, text and
        // metadata. The prepared handler relies on video coming first.
        collection.addAll(Arrays.asList(getTracksByType(2)));
        collection.addAll(Arrays.asList(getTracksByType(1)));
        collection.addAll(Arrays.asList(getTracksByType(3)));
        collection.addAll(Arrays.asList(getTracksByType(5)));
        return collection.toArray(new TrackInfo[0]);
    }


    /**
     * Prepares the player for playback, asynchronously.
     * <p>
     * {@link OnPreparedListener#onPrepared(MediaPlayer)} will be called when
     * the preparation finished. {@link OnErrorListener#onError(MediaPlayer, int, int)} will
     * be called if an error is occurred during preparation.
     *
     * @throws IllegalStateException
     *      if Player is in invalid state.
     */
    public void prepareAsync(int startPosition, PlayerConfiguration playerConfiguration) throws IllegalStateException {
        logCall("prepareAsync", startPosition, playerConfiguration.map());
        checkState();

        Assertions.checkNotNull(playerConfiguration);

        if (context == null) {
            throw new IllegalStateException("Context must be set before.");
        }

        if (VendorConfig.vendor == VendorType.TVING) {
            LoaderOptions options = playerConfiguration.getPlayerOptions();
            int initialDeltaTimeInMs = 20000;
            BandwidthEstimationFilter estimator =
                    new BandwidthEstimationFilter(
                            initialDeltaTimeInMs,
                            1.0,
                            -0.25,
                            0.5,
                            false
                    );
            int startupBandwidth =  options.startupBandwidth != -1 ? options.startupBandwidth : -1;
            int minStartupBandwidth = options.minStartupBandwidth != -1 ? options.minStartupBandwidth : -1;
            BandwidthAbrFilter abrFilter = new BandwidthAbrFilter(
                    new BandwidthAbrFilter.Config(true),
                    estimator,
                    true,
                    options.bandwidthEstimationFraction,
                    startupBandwidth,
                    minStartupBandwidth,
                    options.qualityIncreaseBuffer,
                    options.qualityDecreaseBuffer,
                    25000,
                    options.bandwidthFractionAdjustForLowBuffer,
                    !options.abortAndSwitchDownForTimeoutDisabled,
                    3
            );

            // One ABR object serves as fragment, chunk and track filter, so all three decisions
            // share the same bandwidth estimator.
            dataSourceFilter.setDefaultFragmentFilter(abrFilter);
            dataSourceFilter.setDefaultChunkFilter(abrFilter);
            dataSourceFilter.setDefaultTrackFilter(abrFilter);
        }

        LoaderOptions options = playerConfiguration.getPlayerOptions();
        // Engine options are set before externalTrackManager.prepare(), which reads them back
        // through engine.getOptions().
        engine.setOptions(options, playerConfiguration);
        dataSourceFilter.setSessionOptions(options);

        engine.setDataSourceFilter(dataSourceFilter);
        engine.setAudioFilters(audioFilters);

        externalTrackManager.prepare(
                context,
                Util.mainLooper(),
                engine.getOptions(),
                UserAgent.resolveUserAgent(context)
        );

        // Only one descriptor load runs at a time; calling prepareAsync() again cancels the
        // previous one.
        if (uriLoader != null) {
            uriLoader.cancelLoad();
            uriLoader = null;
        }

        if (downloadEnabled && pendingUri != null) {
            // The callback receives either a descriptor or an exception. Without a descriptor, the
            // exception must be present, and it is mapped to what/extra codes for the error
            // listener.
            uriLoader = new MediaDescriptorLoader(context, (descriptor, e) -> {
                if (descriptor != null) {
                    startPlaybackFromDownload(descriptor, startPosition, options);
                } else {
                    Assertions.checkNotNull(e);
                    ExceptionParser.Result result = ExceptionParser.parseException(e);
                    eventHandler.reportError(result.category, result.errorCode);
                }
            });

            uriLoader.start(pendingUri, options);
        } else {
            // Without a pending download, the engine prepares from the source given to
            // setDataSource().
            engine.prepare(startPosition);
        }
    }

    private void startPlaybackFromDownload(final MediaDescription descriptor, int startPosition, final LoaderOptions options) {
        Assertions.checkNotNull(context);
        // The renderer is created before the engine gets the source. Track queries on the prepared
        // event then see its video position and can register video tracks.
        videoRenderer  = new SurfaceCallbacks(context, descriptor, surfaceTextureListener, options);

        // info event for the new renderer
        postEvent(200, 1000013);
        engine.setDataSource(context, descriptor.uri.toString(), descriptor.headers);
        engine.prepare(startPosition);
    }

    // posts an event to the event handler.
    void dispatchEvent(int what, int arg1, int arg2, Object obj) {
        postEventWithArgs(what, arg1, arg2, obj);
    }

    //==============================================================================================
    // Types
    //---------------------------------------------------------------------------------------------

    /**
     * Defines a general info/warning, typically an codec event.
     * <p>
     * <p>Applications should implement this interface in order to be
     * notified of MEDIA related events or errors.
     * <p>
     * <p>The listener is usually one of several listeners to accept
     * MEDIA event.
     */
    public interface OnInfoListener {
        /**
         * Called to indicate an info or a warning.
         *
         * @param mp    MediaPlayer
         * @param what  the type of info or warning.
         * @param extra an extra code, specific to the info.
         * @param obj   additional Object.
         * @return True if the method handled the info, false if it didn't.
         */
        boolean onInfo(MediaPlayer mp, int what, int extra, Object obj);
    }

    /**
     * Interface definition of a callback to be invoked when
     * {@link #prepareAsync} has been
     * completed and the media source is ready for playback.
     */
    public interface OnPreparedListener {
        /**
         * Called when the media source is ready for playback.
         *
         * @param mp the MediaPlayer that is ready for media source playback.
         */
        void onPrepared(MediaPlayer mp);
    }

    /**
     * Interface for TimedMetaData object.
     * <p>
     * <p>Applications should implement this interface in order to be
     * notified of TimedMetaData-related events or errors.
     * <p>
     * <p>The listener is usually one of several listeners to accept other TimedMetaData.
     */
    public interface OnTimedMetaDataAvailableListener {

        /**
         * Called to indicate available TimedMetaData object.
         *
         * @param mp    MediaPlayer
         * @param data  the TimedMetaData object.
         */
        void onTimedMetaDataAvailable(MediaPlayer mp, TimedMetaData data);
    }

    /**
     * Interface for QoE Alerts
     * <p>
     * <p>Applications should implement this interface in order to be
     * notified of QoE based events or errors.
     * <p>
     * <p>The listener is usually one of several listeners to accept other QoE Alerts.
     */
    public interface OnQoEAlertListener {

        /**
         * Called to indicate a QoE Alert situation.
         *
         * @param mp    MediaPlayer
         * @param alert Message describing alert.
         */
        void onQoEAlert(MediaPlayer mp, String alert);
    }

    /**
     * Interface for DRM license acquired callback.
     *
     * <p>The listener is usually one of several listeners to accept other DRM License responses.
     */
    public interface OnLicenseAcquiredListener {

        /**
         * Called to indicate response for license request, either successful or not.
         *
         * @param statusCode result code of the license request
         * @param response   HttpResponse for the license request.
         */
        void onLicenseAcquired(int statusCode, HttpResponse response);

        /**
         * Holds information about server's response received for the requested license.
         */
        final class HttpResponse {
            /**
             * HTTP response status code obtained from the server running the license server
             */
            public final int statusCode;

            /**
             * HTTP response headers obtained in response for the requested license
             */
            public final Map<String, List<String>> headers;

            /**
             * Body as byte array in response for the requested license
             */
            public final byte[] body;


            /**
             * The headers map is copied shallowly, so its value lists are shared, and the body is
             * cloned. Later changes to the caller's byte array do not reach this response. A null
             * headers map or body throws NullPointerException.
             */
            public HttpResponse(int statusCode, Map<String, List<String>> headers, byte[] body) {
                this.statusCode = statusCode;
                this.headers = new HashMap<>(headers);
                this.body = body.clone();
            }
        }
    }

    /**
     * Interface definition for a callback to be invoked when an error occurs
     * during the operation.
     */
    public interface OnErrorListener {
        /**
         * Called to indicate an error.
         *
         * @param mp    MediaPlayer
         * @param what  the type of error that has occurred
         * @param extra an extra code, specific to the error. Typically
         *              implementation dependent.
         * @return True if the method handled the error, false if it didn't.
         */
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * Interface definition for a callback to be invoked when a seek
     * operation has completed.
     */
    public interface OnSeekCompleteListener {
        /**
         * Called to indicate the completion of seekTo() method
         *
         * @param mp the MediaPlayer that issued the seek operation
         */
        void onSeekComplete(MediaPlayer mp);
    }

    /**
     * Interface definition for a callback to be invoked when buffering of
     * the media data is completed.
     */
    public interface OnBufferingUpdateListener {
        /**
         * Called to update status in buffering a data source.
         *
         * @param mp      the MediaPlayer the update pertains to
         * @param percent the approximately percentage (0-100) of the data content
         *                has been buffered.
         */
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * cue list of timed text.
     */
    public interface OnTimedTextCuesListener {
        /**
         * Called to indicate an avaliable timed text
         *
         * @param mp  the MediaPlayer associated with this callback
         * @param cue the timed text NOTE: if the cue is null, it means it is NO text to display
         */
        void onTimedTextCues(MediaPlayer mp, TimedTextCue[] cue);
    }

    /**
     * Interface definition of a callback to be invoked indicating
     * timed text has occurred.
     */
    public interface OnTimedTextListener {
        /**
         * Called to indicate an avaliable timed text
         *
         * @param mp  the MediaPlayer associated with this callback
         * @param cue the timed text NOTE: if the cue is null, it means it is NO text to display
         */
        void onTimedText(MediaPlayer mp, TimedText cue);
    }

    /**
     * Interface definition of a callback to be invoked when the
     * video size is first known or updated
     */
    public interface OnVideoSizeChangedListener {
        /**
         * Called to indicate the video size
         *
         * @param mp     the MediaPlayer associated with this callback
         * @param width  the width of the video
         * @param height the height of the video
         */
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    /**
     * Interface definition for a callback to be invoked when playback of
     * a media source has completed.
     */
    public interface OnCompletionListener {
        /**
         * Called when the end of a media source has been reached
         * during playback.
         *
         * @param mp the MediaPlayer that reached the end of the file
         */
        void onCompletion(MediaPlayer mp);
    }

    /**
     * Gets MediaPlayer version.
     *
     * @return Version.
     */
    public static String getVersion() {
        return "2.14.0.2023-01-04T12:13.ed007576";
    }

    /**
     * Returns one TrackInfo per track of the renderer that handles sdkTrackType, or an empty array
     * when no renderer handles it.
     */
    private TrackInfo[] getTracksByType(final int sdkTrackType) {
        final int rendererIndex = engine.findRendererIndex(sdkTrackType);
        if (rendererIndex == -1) {
            return new TrackInfo[0];
        }

        final int trackCount = engine.getRendererTrackCount(rendererIndex);

        // TrackInfo track types: 1 video, 2 audio, 3 timed text, 5 metadata, 0 none
        int trackType = 0;

        // Engine types 0 and 2 both map to TrackInfo video (1), and engine audio (1) maps to 2.
        // Types 3 and 5 keep their values; any other type stays 0.
        switch (sdkTrackType) {
            case 0: trackType = 1; break;
            case 1: trackType = 2; break;
            case 2: trackType = 1; break;
            case 3: trackType = 3; break;
            case 5: trackType = 5; break;
        }

        TrackInfo[] tracks = new TrackInfo[trackCount];

        // to get appropriate computation, video track should have video position info.
        final RectF videoPosition = (videoRenderer != null) ? videoRenderer.getVideoPosition() : null;

        for (int trackIndex = 0; trackIndex < trackCount; trackIndex += 1) {
            final Format[] formats = engine.getTrackInfos(rendererIndex, trackIndex);

            // Only video tracks receive the renderer's video position. Other tracks pass null,
            // which their representations turn into the unit rectangle.
            tracks[trackIndex] = getSingleTrackInfo(
                    trackType,
                    rendererIndex,
                    trackIndex,
                    formats,
                    (trackType == 1) ? videoPosition : null,
                    contentType
            );
        }

        return tracks;
    }

    /**
     * Builds "mp@<hash in hex>.<method>(<args>)", where the hash tells instances apart in one log.
     * A single argument prints through String.valueOf, so null shows as "null"; several arguments
     * are joined with ", ".
     */
    private void logCall(final String methodname, final Object... args) {
        String params;
        if (args.length == 0) {
            params = "";
        } else if (args.length == 1) {
            params = String.valueOf(args[0]);
        } else {
            final StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (final Object arg: args) {
                if (first) {
                    first = false;
                } else {
                    builder.append(", ");
                }
                builder.append(arg);
            }
            params = builder.toString();
        }
        Logger.log("MediaPlayer", "mp@" + Integer.toHexString(hashCode()) + "." + methodname + "(" + params + ")");
    }

    private static String describeUri(final Uri uri) {
        if (uri == null) {
            return "null";
        }

        final String scheme = uri.getScheme();
        return (scheme != null ? scheme + "://" : "") + "<suppressed>";
    }

    /**
     * Only header names are logged, never values, so a map with the key "Cookie" logs "[Cookie]".
     */
    private static String describeMap(final Map<String, ?> map) {
        return (map != null ? formatList(map.keySet()) : "null");
    }

    /**
     * An empty iterable gives "[]".
     */
    private static String formatList(final Iterable<String> items) {
        final Iterator<String> iterator = items.iterator();
        final StringBuilder builder = new StringBuilder("[");
        boolean first = true;
        while (iterator.hasNext()) {
            final String item = iterator.next();
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(item);
        }
        builder.append("]");
        return builder.toString();
    }

    /**
     * These names appear only in log text, and an unlisted code logs as "undef".
     */
    private static String infoCodeName(final int what) {
        switch (what) {
            case 1: return "UNKNOWN";
            case 3: return "VIDEO_RENDERING_START";
            case 700: return "VIDEO_TRACK_LAGGING";
            case 701: return "BUFFERING_START";
            case 702: return "BUFFERING_END";
            case 704: return "MAX_BUFFER_SIZE";
            case 800: return "BAD_INTERLEAVING";
            case 801: return "NOT_SEEKABLE";
            case 802: return "METADATA_UPDATE";
            case 901: return "UNSUPPORTED_SUBTITLE";
            case 902: return "SUBTITLE_TIMED_OUT";
            case 100000: return "CUSTOM_BASE";
            case 100001: return "TIMEDTEXT_TRACK_CHANGED";
            case 100103: return "CURRENT_STREAMING_BANDWIDTH";
            case 100104: return "CURRENT_PLAYING_BANDWIDTH";
            case 100105: return "TUNNELED_VIDEO_PLAYBACK_ENABLED";
            case 100106: return "VIDEO_TRACK_SWITCHED";
            case 100201: return "MEDIA_INFO_TIMEDTEXT_ERROR";
            case 110000: return "VENDOR_CUSTOM_BASE";
            case 110001: return "SIMPLE_MEDIA_FORMAT";
            case 1000001: return "BUFFER_STATUS";
            case 1000002: return "CURRENT_BANDWIDTH";
            case 1000010: return "ADAPTIVE_CURRENT_STREAM_BANDWIDTH";
            case 1000011: return "ADAPTIVE_CURRENT_PLAYING_BANDWIDTH";
            case 1000051: return "SEGMENT_REWIND";
            case 1000052: return "SEGMENT_JUMP";
            case 1000061: return "AWS_MEDIA_ANALYTICS";
            default: return "undef";
        }
    }

    /**
     * representation of video track's one distinctive stream.
     */
    public static class TrackRepresentation implements Parcelable {

        private final int trackType;

        private final Format format;

        private final RectF videoPosition;

        TrackRepresentation(final int trackType, final Format format, final RectF videoPosition) {
            this.trackType = trackType;
            this.format = format;
            // A null position becomes the full unit rectangle from (0,0) to (1,1).
            this.videoPosition = (videoPosition != null) ? videoPosition : new RectF(0, 0, 1, 1);
        }

        /**
         * Returns representation's bitrate.
         * @return bitrate.
         */
        public int getBitrate() {
            final int bitrate = format.bitrate;
            // An unknown bitrate (-1) reads as 0, so it never wins a maximum.
            return (bitrate != -1) ? bitrate : 0;
        }

        public static final Creator<TrackRepresentation> CREATOR = new Creator<TrackRepresentation>() {
            @Override
            public TrackRepresentation createFromParcel(Parcel src) {
                return new TrackRepresentation(src);
            }

            @Override
            public TrackRepresentation[] newArray(int size) {
                return new TrackRepresentation[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order must match the read order in TrackRepresentation(Parcel).
            dest.writeInt(trackType);
            dest.writeParcelable(format, 0);
            dest.writeParcelable(videoPosition, 0);
        }

        protected TrackRepresentation(Parcel src) {
            trackType = src.readInt();

            // Unparcelling fails on a null format or position. The regular constructor never
            // stores a null position.
            this.format = Assertions.checkNotNull(src.readParcelable(Format.class.getClassLoader()));

            this.videoPosition = Assertions.checkNotNull(src.readParcelable(RectF.class.getClassLoader()));
        }
    }

    /**
     * Class for MediaPlayer to return each type of track information.
     */
    public static class TrackInfo implements Parcelable {
        private static final String[] EMPTY_ROLES = new String[0];

        private final TrackRepresentation[] representations;

        private final int rendererIndex;
        private final int trackIndex;
        private final int trackType;

        private final Format format;
        private final String mime;
        private final String language;
        private final String mediaMimeType;
        private final String externalMediaName;

        /**
         * Each format becomes one representation sharing the track type and video position, in the
         * same order as the formats.
         */
        private TrackInfo(
                final int rendererIndex,
                final int trackIndex,
                final int trackType,
                final Format format,
                final String mime,
                final String language,
                final Format[] formats,
                RectF videoPosition,
                final String mediaMimeType,
                final String externalMediaName) {
            this.rendererIndex = rendererIndex;
            this.trackIndex = trackIndex;
            this.trackType = trackType;

            this.format = format;
            this.mime = mime;
            this.language = language;

            this.representations = new TrackRepresentation[formats.length];

            for (int trackRepresentationIndex = 0; trackRepresentationIndex < formats.length; trackRepresentationIndex += 1) {
                this.representations[trackRepresentationIndex] = new TrackRepresentation(trackType, formats[trackRepresentationIndex], videoPosition);
            }

            this.mediaMimeType = mediaMimeType;
            this.externalMediaName = externalMediaName;
        }

        /**
         * External text tracks use renderer index -1 and type 3, with a single representation
         * wrapping the built format and no media MIME type. The id for language "en" and index 2
         * is "ext:en:2".
         */
        static TrackInfo createExternalTextTrackInfo(final int trackIndex, final String mimeType, final String language, final String externalMediaName) {
            final Format format = new Format.Builder()
                    .setId("ext:" + language + ":" + trackIndex)
                    .setLanguage(language)
                    .setContainerMimeType(mimeType)
                    .setRoleFlags(1)
                    .build();

            return new TrackInfo(
                    -1,
                    trackIndex,
                    3,
                    format,
                    mimeType,
                    language,
                    new Format[] {format},
                    null,
                    null,
                    externalMediaName
            );
        }

        static TrackInfo createInternalTrackInfo(
                final int rendererIndex,
                final int trackIndex,
                final int trackType,
                final Format format,
                final String mime,
                final String language,
                final Format[] formats,
                final RectF videoPosition,
                final String mediaMimeType) {
            return new TrackInfo(
                    rendererIndex,
                    trackIndex,
                    trackType,
                    format,
                    mime,
                    language,
                    formats,
                    videoPosition,
                    mediaMimeType,
                    null
            );
        }

        /**
         * Returns all available representations of this type.
         *
         * @return Array of representation.
         */
        public TrackRepresentation[] getRepresentations() {
            return representations;
        }

        /**
         * Returns trackType of this TrackInfo object.
         *
         * @return trackType.
         */
        public int getTrackType() {
            return trackType;
        }

        /**
         * Returns string presentation of TrackInfo.
         *
         * @return String presentation.
         */
        public String toString() {
            String trackTypeStr = "unknown";
            switch (trackType) {
                case 0: trackTypeStr = "unknown"; break;
                case 1: trackTypeStr = "video"; break;
                case 2: trackTypeStr = "audio"; break;
                case 3: trackTypeStr = "timedtext"; break;
                case 5: trackTypeStr = "metadata"; break;
                // Codes outside the list keep their number in the text, for example "unknown(4)".
                default: trackTypeStr = "unknown(" + trackType + ")"; break;
            }
            return "TrackInfo(type=" + trackTypeStr + ", mime=" + mime + ", lang=" + language + ")";
        }

        public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
            @Override
            public TrackInfo createFromParcel(Parcel src) {
                return new TrackInfo(src);
            }

            @Override
            public TrackInfo[] newArray(int size) {
                return new TrackInfo[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The field order must match TrackInfo(Parcel). mime and language must be non-null or
            // reading back fails, while mediaMimeType and externalMediaName may be null.
            dest.writeInt(rendererIndex);
            dest.writeInt(trackIndex);
            dest.writeInt(trackType);
            dest.writeParcelable(format, 0);
            dest.writeString(mime);
            dest.writeString(language);
            dest.writeTypedArray(representations, flags);
            dest.writeString(mediaMimeType);
            dest.writeString(externalMediaName);
        }

        protected TrackInfo(Parcel src) {
            rendererIndex = src.readInt();
            trackIndex = src.readInt();
            trackType = src.readInt();

            this.format = Assertions.checkNotNull(src.readParcelable(Format.class.getClassLoader()));

            this.mime = Assertions.checkNotNull(src.readString());

            this.language = Assertions.checkNotNull(src.readString());

            this.representations = Assertions.checkNotNull(src.createTypedArray(TrackRepresentation.CREATOR));

            mediaMimeType = src.readString();
            externalMediaName = src.readString();
        }
    }

    //==============================================================================================
    // MediaPlayer Internal
    //---------------------------------------------------------------------------------------------

    private void postEvent(final int what, final int arg1) {
        postEventWithArgs(what, arg1, 0, null);
    }

    /**
     * Handle message.
     */
    private class EventHandler extends Handler {
        private final MediaPlayer owner;

        public EventHandler(final MediaPlayer mp, final Looper looper) {
            super(looper);
            this.owner = mp;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    MediaLog.d(TAG, "MEDIA_PLAYBACK_COMPLETE event");

                    if (completionListener != null) {
                        completionListener.onCompletion(owner);
                    }

                    // Reaching the end marks playback inactive, which releases the wake lock when
                    // one is held.
                    setPlaybackActive(false);
                    return;

                case 400: {
                    MediaLog.d(TAG, "MEDIA_META_DATA event");

                    if (timedMetaDataListener == null) {
                        return;
                    }

                    Object object = msg.obj;

                    // Only byte[] payloads reach the listener; anything else is ignored without a
                    // log.
                    if (object instanceof byte[]) {
                        TimedMetaData timedMetaData = new TimedMetaData((byte[])object);
                        MediaLog.v(TAG, "onTimedMetaDataAvailable([" + Arrays.toString(timedMetaData.getMetaData()) + "])");
                        timedMetaDataListener.onTimedMetaDataAvailable(owner, timedMetaData);
                    }

                    return;
                }

                case 300: {
                    MediaLog.d(TAG, "MEDIA_QOE_ALERT event");

                    // Alerts whose payload is not a String are dropped.
                    if (qoeAlertListener != null && msg.obj instanceof String) {
                        qoeAlertListener.onQoEAlert(owner, (String) msg.obj);
                    }

                    return;
                }

                case 202: {
                    MediaLog.d(TAG, "MEDIA_LICENSE_RESPONSE event");

                    if (licenseAcquiredListener != null) {
                        // Any other payload, including null, is logged and dropped.
                        if (msg.obj instanceof DrmSessionManager.Response) {
                            final DrmSessionManager.Response license = (DrmSessionManager.Response)msg.obj;

                            final OnLicenseAcquiredListener.HttpResponse response
                                    = new OnLicenseAcquiredListener.HttpResponse(
                                            license.statusCode,
                                            license.headers,
                                            license.body
                            );

                            // The first listener argument comes from msg.arg2, while the response
                            // carries the status code taken from the key response.
                            licenseAcquiredListener.onLicenseAcquired(msg.arg2, response);
                        } else {
                            MediaLog.d(TAG, "key response is null or not valid");
                        }
                    }

                    return;
                }

                case 1:
                    MediaLog.d(TAG, "MEDIA_PREPARED event");

                    // The content type must be read before getTrackInfo(), because every internal
                    // TrackInfo built there receives contentType as its media MIME type.
                    contentType = engine.getContentType();

                    final TrackInfo[] tracks = getTrackInfo();
                    // Counters and maxBitrate are rebuilt from zero on every prepared event, so
                    // preparing again does not add to the previous totals.
                    videoTrackCount = audioTrackCount = timedTextTrackCount = metadataTrackCount = 0;
                    maxBitrate = 0;

                    int videoTrackIndex = 0;

                    for (int trackIndex = 0; trackIndex < tracks.length; trackIndex += 1) {
                        final TrackInfo track = tracks[trackIndex];
                        final int trackType = track.trackType;

                        videoTrackCount += (trackType == 1) ? 1 : 0;
                        audioTrackCount += (trackType == 2) ? 1 : 0;
                        timedTextTrackCount += (trackType == 3) ? 1 : 0;
                        metadataTrackCount += (trackType == 5) ? 1 : 0;

                        // maxBitrate ends as the highest representation bitrate over all video
                        // tracks, and stays 0 for live content. For example, representations of
                        // 800000, 2500000 and -1 give 2500000, since -1 reads as 0.
                        if (trackType == 1) {
                            if (!isLive()) {
                                for (TrackRepresentation representation: track.representations) {
                                    maxBitrate = Math.max(maxBitrate, representation.getBitrate());
                                }
                            }

                            // video tracks are registered to the renderer when it exists.
                            if (videoRenderer != null) {
                                // videoTrackIndex counts video tracks only, while trackIndex is the
                                // position in the merged array. Internal video tracks are listed
                                // first, so both values are equal for every registered track.
                                videoRenderer.registerTrack(videoTrackIndex, trackIndex);

                                videoTrackIndex += 1;
                            }
                        }
                    }

                    if (preparedListener != null) {
                        preparedListener.onPrepared(owner);
                    }

                    return;

                case 5:
                    MediaLog.d(TAG, "MEDIA_SET_VIDEO_SIZE event, " + msg.arg1 + ", " + msg.arg2);

                    int width = msg.arg1;
                    int height = msg.arg2;

                    // When a renderer exists, its dimensions replace the decoder-reported ones
                    // before the listener is told.
                    if (videoRenderer != null) {
                        videoRenderer.setVideoSize(width, height);

                        width = videoRenderer.getWidth();
                        height = videoRenderer.getHeight();
                    }

                    if (videoSizeChangedListener != null) {
                        videoSizeChangedListener.onVideoSizeChanged(owner, width, height);
                    }

                    return;

                case 4:
                    MediaLog.d(TAG, "MEDIA_SEEK_COMPLETE event");

                    if (seekCompleteListener != null) {
                        seekCompleteListener.onSeekComplete(owner);
                    }

                    break;

                case 3:
                    MediaLog.d(TAG, "MEDIA_BUFFERING_UPDATE event, " + msg.arg1);

                    if (bufferingUpdateListener != null) {
                        bufferingUpdateListener.onBufferingUpdate(owner, msg.arg1);
                    }

                    return;

                case 99:
                    MediaLog.d(TAG, "MEDIA_TIMED_TEXT event");

                    if (timedTextListener == null) {
                        return;
                    }

                    TimedText text = null;

                    if (msg.obj instanceof TimedText) {
                        text = (TimedText) msg.obj;
                    } else if (msg.obj instanceof List) {
                        // The cast is unchecked, and the elements are taken as TextCue. When
                        // several cues arrive, each replaces the previous one, so only the last
                        // reaches the listener.
                        List<TextCue> textList = (List<TextCue>)msg.obj;

                        if (!textList.isEmpty()) {
                            // the last item is used.
                            for (int i = 0; i < textList.size(); i += 1) {
                                text = new TimedText(textList.get(i));
                            }
                        } else {
                            // An empty list becomes a TimedText with empty text, which tells the
                            // listener to clear what it shows.
                            text = new TimedText("");
                        }
                    }

                    if (text == null) {
                        MediaLog.w(TAG, "Illegal object type for the timed text: " + msg.obj.getClass().getSimpleName());
                        return;
                    }

                    MediaLog.d(TAG, "onTimedText(@" + text.getStartTime() + " [" + text.getText() + "])");

                    timedTextListener.onTimedText(owner, text);
                    return;

                case 100:
                    reportError(msg.arg1, msg.arg2);
                    // External text tracks stop on every engine error, whether or not a listener
                    // handled it.
                    externalTrackManager.stop();
                    return;

                case 200: {
                    String callArgs = "";

                    final int infoType = msg.arg1;
                    final int extra = msg.arg2;

                    switch (infoType) {
                        case 701:
                            // A second BUFFERING_START while already buffering keeps the first
                            // start time, so one stall is timed from its beginning.
                            if (bufferingStartTime == -9223372036854775807L) {
                                bufferingStartTime = SystemClock.elapsedRealtime();
                            }
                            break;

                        case 702:
                            if (bufferingStartTime != -9223372036854775807L) {
                                // Example: a start at 10000 ms and an end at 12500 ms add 2500 ms
                                // and log " for 2.5 accumulated 2.5" when nothing was accumulated
                                // before.
                                final long bufferingDelta = SystemClock.elapsedRealtime() - bufferingStartTime;
                                totalBufferingTime += bufferingDelta;
                                callArgs = " for " + ((float)bufferingDelta / 1_000) + " accumulated " + ((float)totalBufferingTime / 1_000);
                            } else {
                                callArgs = " start time not set";
                            }

                            // The start time is cleared even when none was set, so each
                            // BUFFERING_END closes at most one interval.
                            bufferingStartTime = -9223372036854775807L;
                            break;

                        case 100106:
                            // Only the video track switch is forwarded to the renderer; other info
                            // codes affect logging alone.
                            if (videoRenderer != null) {
                                videoRenderer.onTrackSwitched();
                            }
                            break;
                    }

                    MediaLog.d(TAG,
                        "Info (" + infoType + " " + infoCodeName(infoType) + "," + extra + ")" + callArgs
                    );

                    // The listener receives the raw what, extra and object, whatever bookkeeping
                    // ran above.
                    if (infoListener != null) {
                        infoListener.onInfo(owner, msg.arg1, msg.arg2, msg.obj);
                    }

                    break;
                }

                // Message 0 is accepted and ignored, whereas unlisted codes log an error.
                case 0: // nothing to do
                    break;

                case 98:
                    MediaLog.d(TAG, "MEDIA_TIMED_TEXT_CUES event");

                    if (timedTextCuesListener == null) {
                        return;
                    }

                    TimedTextCue[] cues = null;

                    List<?> subtitleContents = (List<?>)msg.obj;

                    // The array length always equals the list length, so an empty list yields a
                    // zero-length array rather than null.
                    cues = new TimedTextCue[subtitleContents.size()];

                    for (int i = 0; i < subtitleContents.size(); i += 1) {
                        Object obj = subtitleContents.get(i);

                        if (obj instanceof TextCue) {
                            // TextCue entries go through the TTML factory and SeekPoint entries
                            // through the VTT factory.
                            cues[i] = ttmlCueConverter.create((TextCue) obj);
                        } else if (obj instanceof SeekPoint) {
                            cues[i] = vttCueConverter.create((SeekPoint) obj);
                        } else if (obj == null) {
                            // a null entry gives an empty cue
                            cues[i] = new TimedTextCue();
                        } else {
                            Logger.error(TAG, "invalid cue format " + obj);
                            cues[i] = new TimedTextCue();
                        }
                    }

                    if (cues.length > 0) {
                        for (TimedTextCue cue: cues) {
                            final String locationInfo;
                            if (cue.getVttCueSettings() != null) {
                                locationInfo = "vtt:" + cue.getVttCueSettings();
                            } else if (cue.getTtmlRegion() != null) {
                                locationInfo = "ttml:" + cue.getTtmlRegion();
                            } else {
                                locationInfo = "null";
                            }
                            final String cueText = cue.getText().toString();
                            MediaLog.d(TAG, "onTimedTextCues(" + cueText + ") [" + locationInfo + "]");
                        }
                    } else {
                        MediaLog.d(TAG, "onTimedTextCues() [null]");
                    }

                    timedTextCuesListener.onTimedTextCues(owner, cues);

                    break;

                default:
                    MediaLog.e(TAG, "Unknown message type " + msg.what);
            }
        }

        /**
         * Report error to application.
         * @param error     error code which indicate internal error
         * @param extra     detailed info of error
         */
        private void reportError(int error, int extra) {
            MediaLog.e(TAG, "Error (" + error + "," + extra + "," + Integer.toHexString(extra) + ")");

            boolean errorHandled = false;
            if (errorListener != null) {
                // The completion listener runs only when no error listener is set or the error
                // listener returned false.
                errorHandled = errorListener.onError(owner, error, extra);
            }

            if (completionListener != null && !errorHandled) {
                completionListener.onCompletion(owner);
            }

            // Playback is marked inactive after any error, which releases the wake lock and the
            // keep-screen-on flag.
            setPlaybackActive(false);
        }
    }

    /**
     * forwards events to event handler.
     *
     * @param what      message type.
     * @param arg1      argument 1.
     * @param arg2      argument 2.
     * @param obj       extra object from internal code.
     *
     */
    private void postEventWithArgs(final int what, final int arg1, final int arg2, final Object obj) {
        Message m = eventHandler.obtainMessage(what, arg1, arg2, obj);
        // Events are queued rather than run inline, so every listener is called on the handler's
        // looper.
        eventHandler.sendMessage(m);
    }

    protected void finalize() {
    }

    /**
     * Creates the StreamPlayer and registers its listeners.
     *
     * @return a StreamPlayer instance
     */
    private StreamPlayer createEngine() {
        StreamPlayer engine = new StreamPlayer(eventHandler);
        engine.setAnalyticsListener(new VideoFrameListener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelHeightToWidthRatio) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }
        });

        engine.setAudioListener(new AudioEventListener() {

            @Override
            public void onAudioDecoderInitialized(Format format, DecoderReuseEvaluation decoderReuseEvaluation) {}

            @Override
            public void onAudioInputFormatChanged(DecoderInfo decoderInfo) {}

            @Override
            public void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {}

            @Override
            public void onAudioUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {}

            @Override
            public void onAudioInputFormatChanged2(DecoderInfo decoderInfo) {}
        });

        engine.setVolumeListener(new VolumeListener() {

            @Override
            public void onVolumeChanged(float volume) {
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean skipSilenceEnabled) {

            }

            @Override
            public void onMuteChanged(int volume) {
            }
        });

        engine.setVideoListener(new EventListener() {
            @Override
            public void onVolumeChanged(int volume) {
            }

            @Override
            public void onBitrateChanged(int bitrate, long elapsedTime) {
            }

            @Override
            public void onFormatChanged(FormatInfo format) {
            }

            @Override
            public void onDataReceived(Object data, long elapsedTime) {
            }

            @Override
            public void onLoadCompleted(Format data, DecoderReuseEvaluation decoderReuseEvaluation) {

            }

            @Override
            public void onBandwidthSample(String type, long size, long time) {

            }

            @Override
            public void onDecoderInit(DecoderInfo decoderInfo) {

            }

            @Override
            public void onPaused() {

            }

            @Override
            public void onTrackChanged(DecoderInfo decoderInfo) {

            }

            @Override
            public void onEnded() {

            }
        });

        // register additional engine listeners.
        for (final AnalyticsProxy listener: engineListeners) {
            // Each listener in engineListeners is added to the engine when it is created.
            engine.addAnalyticsListener(listener);
        }

        return engine;
    }

    //==============================================================================================
    // FIELDS
    //---------------------------------------------------------------------------------------------

    private static final String TAG = "MediaPlayer";

    private final EventHandler eventHandler;
}
