// Stand-in for the playback engine: opens the media through the project's data path, reads its header (WAV) for duration and format, and plays by the clock.
package app.abr;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Surface;

import com.lantalia.media.PlayerConfiguration;
import com.lantalia.media.download.Downloader;
import com.lantalia.media.filter.AudioFilter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Plays one media item. Every event goes to the handler given at construction as a Message: 1
 * prepared, 2 playback complete, 4 seek complete, 100 error (arg1 1, arg2 the ExceptionParser code).
 * The position runs with the clock times the speed while playing and stops at the duration.
 */
public class StreamPlayer implements MediaSourceRequester {

    /**
     * Equal to Long.MIN_VALUE + 1. Here it marks an unknown duration, and it is also the retry
     * policy's answer for "no retry".
     */
    private static final long TIME_UNSET = -9223372036854775807L;

    private final Handler eventHandler;
    /**
     * Runs on the same looper as eventHandler, so the engine's own callbacks share the event
     * thread and can be removed as a group.
     */
    private final Handler playbackHandler;
    /**
     * Kept in a field so that removeCallbacks finds this same Runnable. A fresh method reference
     * each time would not match.
     */
    private final Runnable endOfMedia = this::onEndOfMedia;
    private final List<PlaybackEventListener> playbackEventListeners = new ArrayList<>();
    /**
     * Decides in onLoadError whether a failed media read is retried, and after how long.
     */
    private final LoadErrorHandlingPolicy errorHandlingPolicy = new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT);

    private VideoFrameListener videoFrameListener;
    private AudioEventListener audioListener;
    private VolumeListener volumeListener;
    private EventListener videoListener;
    private Surface surface;
    private DrmPlugin dataSourceFilter;
    private AudioFilter[] audioFilters = new AudioFilter[0];

    private Context context;
    private MediaItem mediaItem;
    private Downloader downloader;
    private LoaderOptions options = LoaderOptions.createDefault();

    private DataSource.Factory dataSourceFactory;
    private StreamLoader streamLoader;
    private Loader mediaLoader;

    private String contentType;
    private Format audioFormat;
    /**
     * Stays TIME_UNSET unless the media's WAV header gives a data size and a byte rate.
     */
    private long durationMs = TIME_UNSET;
    private boolean prepared;
    private boolean playing;
    /**
     * Percent of normal speed; 100 plays in real time.
     */
    private int speed = 100;
    /**
     * positionMs is the position at the moment positionTimeMs (elapsedRealtime) was taken. While
     * playing, the current position is worked out from this pair.
     */
    private long positionMs;
    private long positionTimeMs;

    public StreamPlayer(Handler eventHandler) {
        this.eventHandler = eventHandler;
        // eventHandler must not be null; its looper is borrowed for playbackHandler.
        this.playbackHandler = new Handler(eventHandler.getLooper());
    }

    /**
     * The data source factory for media and side files: HTTP with the user agent, or the given
     * upstream factory. With a downloader, reads go through its cache, and only to the cache when
     * offlineOnly.
     */
    public static DataSource.Factory createDataSourceFactory(Context context, String userAgent,
            TransferListener transferListener, LoaderOptions options, Downloader downloader,
            DataSource.Factory upstreamFactory, boolean offlineOnly,
            boolean allowCrossProtocolRedirects) {
        // An upstream factory, when one is given, replaces the HTTP factory, and then userAgent
        // and allowCrossProtocolRedirects play no part.
        DataSource.Factory factory = new DefaultDataSourceFactory(context, transferListener,
                upstreamFactory != null ? upstreamFactory : new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent).setAllowCrossProtocolRedirects(allowCrossProtocolRedirects));
        if (downloader != null) {
            // When offlineOnly, null is passed in place of the network factory, so the cache
            // factory gets no upstream to fall back on.
            factory = downloader.getDataSourceFactoryUsingCache(offlineOnly ? null : factory);
        }
        return factory;
    }

    public void setAnalyticsListener(VideoFrameListener listener) {
        videoFrameListener = listener;
    }

    public void setAudioListener(AudioEventListener listener) {
        audioListener = listener;
    }

    public void setVolumeListener(VolumeListener listener) {
        volumeListener = listener;
    }

    public void setVideoListener(EventListener listener) {
        videoListener = listener;
    }

    /** The listener hears the loads of every later prepare. */
    public void addAnalyticsListener(PlaybackEventListener listener) {
        // Only loaders created by later prepare calls get this listener; one already running does
        // not.
        playbackEventListeners.add(listener);
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * Must be called before prepare, which reads both context and mediaItem. Null headers become
     * an empty map.
     */
    public void setDataSource(Context context, String url, Map<String, String> headers) {
        this.context = context;
        mediaItem = new MediaItem.Builder()
                .setUri(Uri.parse(url))
                .setRequestHeaders(headers != null ? headers : Collections.emptyMap())
                .build();
    }

    public void setDownloader(Downloader downloader) {
        this.downloader = downloader;
    }

    public void setOptions(LoaderOptions options, PlayerConfiguration configuration) {
        this.options = options;
    }

    public LoaderOptions getOptions() {
        return options;
    }

    public void setDataSourceFilter(DrmPlugin filter) {
        dataSourceFilter = filter;
    }

    public void setAudioFilters(AudioFilter[] filters) {
        audioFilters = filters;
    }

    /**
     * Opens the item: a downloaded one as its download says, read through the downloader's cache
     * (from the cache alone when the options say offline playback only), others over HTTP. The
     * format is sniffed, then the whole media is read; prepared follows.
     */
    public void prepare(int startMs) {
        // The start position stays in effect until prepared. Its clock anchor is set in
        // onLoadCompleted.
        positionMs = startMs;
        MediaItem item = mediaItem;
        if (downloader != null) {
            // Without a downloader, the item is loaded as given.
            item = downloader.maybeGetDownloadedMediaItem(item);
        }
        // The factory is rebuilt on every prepare with the resolved user agent, no transfer
        // listener, no upstream override and no cross-protocol redirects.
        dataSourceFactory = createDataSourceFactory(context, UserAgent.resolveUserAgent(context), null, options,
                downloader, null, options.offlinePlaybackOnly, false);
        // The player passes itself as the MediaSourceRequester. The loader reports back through
        // onMediaSourceLoaded or onLoadFailed below.
        streamLoader = new StreamLoader(item, this, playbackHandler, options);
        // Listeners are attached before start, so they hear the loader's first events.
        for (PlaybackEventListener listener : playbackEventListeners) {
            streamLoader.addListener(listener);
        }
        streamLoader.start(this, dataSourceFactory, dataSourceFilter, options);
    }

    @Override
    public void onMediaSourceLoaded(MediaItem item, String mimeType, ExtractorFactory extractorFactory,
                                    ManifestMetadata metadata) {
        // Kept for getContentType and as the container MIME type of the format built on
        // completion.
        contentType = mimeType;
        // Throws if the item has no local configuration, because the URI, cache key and headers
        // all come from it.
        MediaItem.LocalConfiguration local = Assertions.checkNotNull(item.localConfiguration);
        DataSpec dataSpec = new DataSpec.DataSpecBuilder()
                .setUri(local.uri)
                .setKey(local.customCacheKey)
                .setHttpRequestHeaders(local.requestHeaders)
                .build();
        // A fresh Loader per load; stop cancels it if it is still loading.
        mediaLoader = new Loader("StreamPlayer", options);
        // The parser drops the URI and returns what readMedia gives: the header pair or null.
        mediaLoader.startLoading(new ParsingLoadable<>(dataSourceFactory.createDataSource(), dataSpec, 1,
                (uri, input) -> readMedia(input)), mediaCallback, 3);
    }

    @Override
    public void onLoadFailed(Exception e) {
        postError(e);
    }

    private final Loader.LoadCallback<ParsingLoadable<long[]>> mediaCallback =
            new Loader.LoadCallback<ParsingLoadable<long[]>>() {
                @Override
                public void onLoadCompleted(ParsingLoadable<long[]> loadable, long elapsedRealtimeMs, long loadDurationMs) {
                    // {duration, byte rate}, or null when the media has no WAV header
                    long[] header = loadable.getResult();
                    // With no WAV header, the duration stays unknown and no audio format exists.
                    // The item still becomes prepared and plays by the clock without an end.
                    if (header != null) {
                        durationMs = header[0];
                        audioFormat = new Format.Builder()
                                .setContainerMimeType(contentType)
                                .setBitrate((int) header[1] * 8)
                                .build();
                    }
                    prepared = true;
                    // The clock anchor is taken only now, so the time spent loading never counts
                    // toward playback.
                    positionTimeMs = SystemClock.elapsedRealtime();
                    // Schedules the end only if start was called before the load finished;
                    // otherwise it just clears any pending end.
                    scheduleEndOfMedia();
                    eventHandler.obtainMessage(1).sendToTarget();
                }

                @Override
                public void onLoadCanceled(ParsingLoadable<long[]> loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
                }

                @Override
                public Loader.LoadAction onLoadError(ParsingLoadable<long[]> loadable, long elapsedRealtimeMs, long loadDurationMs, IOException error, int errorCount) {
                    // Describes the failed load for the policy: its task, spec, URI, headers,
                    // timings and bytes read.
                    LoadEventInfo loadEventInfo = new LoadEventInfo(loadable.loadTaskId, loadable.dataSpec, loadable.getUri(),
                            loadable.getResponseHeaders(), elapsedRealtimeMs, loadDurationMs, loadable.getBytesRead());
                    long retryDelay = errorHandlingPolicy.getRetryDelayMsFor(new LoadErrorHandlingPolicy.LoadErrorInfo(
                            loadEventInfo, new LoadDataSpec(loadable.type), error, errorCount));
                    // TIME_UNSET from the policy means give up. The error is posted once, and the
                    // loader is told not to retry.
                    if (retryDelay == TIME_UNSET) {
                        postError(error);
                        return Loader.DONT_RETRY_FATAL;
                    }
                    // Otherwise the loader retries after the delay the policy chose.
                    return Loader.createRetryAction(false, retryDelay);
                }
            };

    /**
     * Reads the whole media. For a WAV file (RIFF/WAVE) it returns {duration in ms, byte rate} from
     * its "fmt " and "data" chunks: duration = data size / byte rate; else null.
     */
    private static long[] readMedia(InputStream input) throws IOException {
        // One buffer serves the header fields, the skips and the final drain.
        byte[] buffer = new byte[8192];
        // A little-endian view over the same buffer, so getInt reads the bytes most recently read
        // into it.
        ByteBuffer fields = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        long[] header = null;
        // The first 12 bytes must be "RIFF", a size and "WAVE"; anything else returns null after
        // the drain.
        if (read(input, buffer, 12) == 12 && new String(buffer, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
                && new String(buffer, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) {
            long byteRate = 0;
            // each chunk: a four-letter id, its size (little endian), its body padded to an even size
            while (header == null && read(input, buffer, 8) == 8) {
                String id = new String(buffer, 0, 4, StandardCharsets.ISO_8859_1);
                // The size is unsigned 32-bit; masking keeps a size above 2^31 from turning
                // negative.
                long size = fields.getInt(4) & 0xFFFFFFFFL;
                if (id.equals("data")) {
                    // A data size of 1764000 at 176400 bytes/s gives 1764000 * 1000 / 176400 =
                    // 10000 ms. If "data" comes before "fmt ", the byte rate is still 0 and the
                    // duration is TIME_UNSET.
                    header = new long[] {byteRate > 0 ? size * 1000 / byteRate : TIME_UNSET, byteRate};
                } else if (id.equals("fmt ") && size >= 16 && read(input, buffer, 16) == 16) {
                    // The byte rate sits at offset 8 of the fmt body, after the format tag,
                    // channel count and sample rate.
                    byteRate = fields.getInt(8) & 0xFFFFFFFFL;
                    // Skips the rest of the body plus a pad byte if the size is odd: size 18 skips
                    // 2, and size 17 skips 1 + 1.
                    skip(input, buffer, size - 16 + (size & 1));
                } else {
                    // An unknown chunk of size 7 skips 8 bytes, counting the pad byte.
                    skip(input, buffer, size + (size & 1));
                }
            }
        }
        // The rest is read as well, so a source that fails does so before playback.
        while (input.read(buffer) != -1) {
        }
        return header;
    }

    /**
     * Keeps reading until length bytes arrive or input ends. It returns the count, which is short
     * only at end of input, and callers compare that count with what they asked for.
     */
    private static int read(InputStream input, byte[] buffer, int length) throws IOException {
        int total = 0;
        for (int read; total < length && (read = input.read(buffer, total, length - total)) != -1; ) {
            total += read;
        }
        return total;
    }

    private static void skip(InputStream input, byte[] buffer, long length) throws IOException {
        // Each step reads at most one buffer's worth. At end of input it stops without error,
        // leaving the rest of the skip undone.
        for (int read; length > 0 && (read = input.read(buffer, 0, (int) Math.min(length, buffer.length))) != -1; ) {
            length -= read;
        }
    }

    private void postError(Exception e) {
        // ExceptionParser turns the exception into the code sent as arg2.
        eventHandler.obtainMessage(100, 1, ExceptionParser.parseException(e).errorCode).sendToTarget();
    }

    public void start() {
        // Folds in the elapsed time before playing changes. While paused this only moves the
        // anchor to now, so the paused span is never counted as played.
        updatePosition();
        playing = true;
        scheduleEndOfMedia();
    }

    public void pause() {
        // Fixes the position at the current value while playing is still true; afterwards
        // scheduleEndOfMedia only clears the pending end.
        updatePosition();
        playing = false;
        scheduleEndOfMedia();
    }

    /** Playback stops and the media is closed; it plays again after prepare. */
    public void stop() {
        // Pausing first keeps the position reached. Clearing prepared makes getCurrentPosition
        // return that fixed value.
        pause();
        prepared = false;
        if (streamLoader != null) {
            streamLoader.stop();
            streamLoader = null;
        }
        // Cancels only a load still running; the loader is dropped either way.
        if (mediaLoader != null && mediaLoader.isLoading()) {
            mediaLoader.cancelLoading();
        }
        mediaLoader = null;
    }

    /** Back to no media; what this engine had posted and not yet delivered is dropped. */
    public void reset() {
        stop();
        // Drops the pending end-of-media callback and loader posts, then the undelivered event
        // messages, so no stale event arrives after the reset.
        playbackHandler.removeCallbacksAndMessages(null);
        eventHandler.removeCallbacksAndMessages(null);
        mediaItem = null;
        contentType = null;
        audioFormat = null;
        durationMs = TIME_UNSET;
        positionMs = 0;
        speed = 100;
    }

    public void seekTo(long positionMs, boolean exact) {
        updatePosition();
        // Clamped to the known duration: with a duration of 10000, a seek to 12000 becomes 10000
        // and a seek to -5 becomes 0. With no known duration, the value is kept as given.
        this.positionMs = durationMs != TIME_UNSET ? Math.min(Math.max(0, positionMs), durationMs) : positionMs;
        scheduleEndOfMedia();
        // The seek completes at once, so message 4 follows every call.
        eventHandler.obtainMessage(4).sendToTarget();
    }

    public long getCurrentPosition() {
        if (!prepared || !playing) {
            return positionMs;
        }
        // A position of 2000, with 1500 ms elapsed at speed 200, gives 2000 + 1500 * 200 / 100 =
        // 5000.
        long position = positionMs + (SystemClock.elapsedRealtime() - positionTimeMs) * speed / 100;
        // Never reported past the known duration, even before endOfMedia has run.
        return durationMs != TIME_UNSET ? Math.min(position, durationMs) : position;
    }

    public long getDuration() {
        return durationMs;
    }

    public boolean isPlaying() {
        return prepared && playing;
    }

    /** Media read from a file or a download has an end: none is live. */
    public boolean isLive() {
        return false;
    }

    /** The speed in percent of normal. */
    public void setPlaybackSpeed(int percent) {
        updatePosition();
        speed = percent;
        scheduleEndOfMedia();
    }

    public int getSpeedCode() {
        return speed;
    }

    /** The MIME type the media was sniffed as. */
    public String getContentType() {
        return contentType;
    }

    /** One audio renderer (index 0) when the media's header gave its format; 2 video, 3 text, 5 metadata: none. */
    public int findRendererIndex(int type) {
        // Only type 1 maps to a renderer (index 0), and only when a format was read.
        return type == 1 && audioFormat != null ? 0 : -1;
    }

    public int getRendererTrackCount(int rendererIndex) {
        return audioFormat != null ? 1 : 0;
    }

    public Format[] getTrackInfos(int rendererIndex, int trackIndex) {
        // Ignores both indexes and holds one element, which is null when no format was read.
        return new Format[] {audioFormat};
    }

    private void updatePosition() {
        // Must run before any change to playing, speed or position, so the elapsed span is counted
        // at the old speed.
        positionMs = getCurrentPosition();
        positionTimeMs = SystemClock.elapsedRealtime();
    }

    private void scheduleEndOfMedia() {
        // Removing first keeps at most one end-of-media callback pending.
        playbackHandler.removeCallbacks(endOfMedia);
        // speed > 0 avoids dividing by zero, and no end is scheduled at speed 0 or below.
        if (isPlaying() && durationMs != TIME_UNSET && speed > 0) {
            // rounded up, so the position has reached the duration when it runs
            playbackHandler.postDelayed(endOfMedia, ((durationMs - positionMs) * 100 + speed - 1) / speed);
        }
    }

    private void onEndOfMedia() {
        // Sets the exact duration and stops playing, so the position stays fixed there until a
        // seek or start.
        positionMs = durationMs;
        playing = false;
        eventHandler.obtainMessage(2).sendToTarget();
    }
}
