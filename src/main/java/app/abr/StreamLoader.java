/*
 * Probes a media item's stream format by building a DataSpec from its URI and cache key and
 * passing it to a FormatSniffer. The detected MIME type, extractor factory and manifest metadata,
 * or the failure, go to a MediaSourceRequester. Listeners are attached to the sniffer only inside
 * start, so they must be added before it; PlaybackEventListeners are adapted through
 * ListenerForwarder. Either sniff callback releases the sniffer through stop before notifying the
 * requester.
 */
package app.abr;

import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StreamLoader implements FormatSniffer.SniffCallback {

    private final MediaItem mediaItem;
    private final MediaSourceRequester callback;
    private final Clock clock;
    private FormatSniffer loader;
    private final Handler handler;
    private final List<MediaSourceEventListener> listeners;
    /**
     * Options from the constructor; the sniffer gets these, while start's own options argument
     * only drives the device-token check.
     */
    private final LoaderOptions config;

    public StreamLoader(MediaItem mediaItem, MediaSourceRequester callback, Handler handler,
                          LoaderOptions config) {
        this.mediaItem = mediaItem;
        this.callback = callback;
        // Supplies the elapsed-realtime stamp for forwarded events.
        this.clock = Clock.DEFAULT;
        this.handler = handler;
        this.config = config;
        listeners = new ArrayList<>();
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void addListener(MediaSourceEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Wrapping lets a PlaybackEventListener receive the same load events, each given an EventTime
     * built from the event's index.
     */
    public void addListener(PlaybackEventListener listener) {
        listeners.add(new ListenerForwarder(listener));
    }

    private class ListenerForwarder implements MediaSourceEventListener {
        private final PlaybackEventListener delegate;

        public ListenerForwarder(PlaybackEventListener listener) {
            this.delegate = listener;
        }

        @Override
        public void onLoadStarted(int index, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
            delegate.onLoadStarted(createEventTime(index), loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCompleted(int index, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
            delegate.onLoadCompleted(createEventTime(index), loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadCanceled(int index, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData) {
            delegate.onLoadCanceled(createEventTime(index), loadEventInfo, mediaLoadData);
        }

        @Override
        public void onLoadError(int index, MediaSource.MediaPeriodId mediaPeriodId, LoadEventInfo loadEventInfo, LoadDataSpec mediaLoadData, IOException error, boolean wasCanceled) {
            delegate.onLoadError(createEventTime(index), loadEventInfo, mediaLoadData, error, wasCanceled);
        }

        /**
         * Stamps the current elapsed realtime with empty timelines. The index fills both index
         * slots, with null period ids and zeros for the remaining values.
         */
        private PlaybackEventListener.EventTime createEventTime(int index) {
            final long elapsedRealtimeMs = clock.getElapsedRealtime();
            return new PlaybackEventListener.EventTime(elapsedRealtimeMs, Timeline.EMPTY,
                    index, null, 0, Timeline.EMPTY,
                    index, null, 0, 0);
        }
    }

    /** Starts loading; callbacks and listener events are delivered on the handler's thread. */
    public void start(StreamPlayer streamPlayer,
                      final DataSource.Factory dataSourceFactory,
                      DrmPlugin plugin,
                      LoaderOptions options
    ) {

        DataSource dataSource = dataSourceFactory.createDataSource();
        // Fails when the item has no local configuration, since its URI and cache key are required
        // to build the DataSpec.
        MediaItem.LocalConfiguration localConfig = Assertions.checkNotNull(mediaItem.localConfiguration);
        DataSpec.DataSpecBuilder dataSpecBuilder = new DataSpec.DataSpecBuilder()
                .setUri(localConfig.uri)
                .setKey(localConfig.customCacheKey)
                .setFlags(DataSpec.FLAG_ALLOW_GZIP);

        // Oksusu streams may need a device token added to the URI
        if (VendorConfig.vendor == VendorType.OKSUSU && options.customConfiguration1) {
            // The URI with the device token replaces the plain URI set above.
            try {
                dataSpecBuilder.setUri(
                        DrmUriBuilder.addDeviceToken(localConfig.uri));
            } catch (IOException e) {
                // A token failure is thrown from start itself, so the requester's onLoadFailed is
                // not called for it.
                throw new IllegalStateException(e);
            }
        }

        // The default policy is built with the default minimum retry count for loadables.
        loader = new FormatSniffer(dataSource, dataSpecBuilder.build(),
                // generic call with retry logic
                new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT),
                config, plugin);
        // Only listeners present at this point are registered; ones added later never reach this
        // sniffer.
        for (MediaSourceEventListener listener: listeners) {
            // loader requires a handle to perform calls on
            loader.addEventListener(handler, listener);
        }
        // start loading
        loader.start(this, handler);
    }

    /**
     * Calling this before start or a second time does nothing beyond leaving loader null.
     */
    public void stop() {
        if (loader != null) {
            loader.release();
        }
        loader = null;
    }

    // FormatSniffer.SniffCallback
    @Override
    public void onFormatDetected(DataSpec dataSpec, String mimeType, ExtractorFactory extractorFactory, ManifestMetadata manifestMetadata) {
        // loader is already released and null by the time the requester runs.
        stop(); // done with loader
        callback.onMediaSourceLoaded(mediaItem, mimeType, extractorFactory, manifestMetadata);
    }

    @Override
    public void onLoadError(DataSpec dataSpec, Exception e) {
        // Same order as on success: release first, then pass the exception on.
        stop(); // done with loader
        callback.onLoadFailed(e);
    }
}
