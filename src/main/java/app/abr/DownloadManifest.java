/*
 * Decides from the MIME type whether an item is adaptive, loads an adaptive item's manifest off
 * the calling thread, then collects the stream keys picked per period into a DownloadRequest. The
 * calls go in this order: create, then loadManifest. After onManifestLoaded come the period
 * queries, selectTracks for each period and renderer, and finally createRequest. Progressive items
 * skip the load and end with an empty key list.
 */
package app.abr;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Loads the content's manifest to learn the tracks to download, and builds the download request.
 * Progressive content has no manifest: no periods, loaded at once, a request with no stream keys.
 */
public final class DownloadManifest {

    public interface ManifestLoadCallback {
        void onManifestLoaded(DownloadManifest manifest);

        void onManifestLoadError(DownloadManifest manifest, IOException exception);
    }

    /** Makes the loader of an adaptive item's manifest. */
    public interface ManifestFactory {
        Callable<MediaTimeline> create(MediaItem item, DataSource.Factory dataSourceFactory,
                                       DefaultDataSourceFactory contextFactory, LoaderOptions options);
    }

    public static final class LiveContentUnsupportedException extends IOException {
    }

    private final MediaItem mediaItem;
    private final Callable<MediaTimeline> manifestLoader;
    private final List<DownloadRequest.StreamKey> streamKeys = new ArrayList<>();
    private MediaTimeline timeline;

    private DownloadManifest(MediaItem mediaItem, Callable<MediaTimeline> manifestLoader) {
        this.mediaItem = mediaItem;
        this.manifestLoader = manifestLoader;
    }

    /** DASH, HLS and SmoothStreaming items get a manifest loader from the factory; others are progressive. */
    public static DownloadManifest create(Context context, MediaItem item, DefaultDataSourceFactory contextFactory,
                                          DataSource.Factory dataSourceFactory,
                                          ManifestFactory manifestFactory, LoaderOptions options) {
        // Items without a local configuration fail here through checkNotNull. The three adaptive
        // MIME types are compared exactly, so any other type counts as progressive and gets a null
        // loader.
        String mimeType = Assertions.checkNotNull(item.localConfiguration).mimeType;
        boolean adaptive = "application/dash+xml".equals(mimeType) || "application/x-mpegURL".equals(mimeType)
                || "application/vnd.ms-sstr+xml".equals(mimeType);
        return new DownloadManifest(item,
                adaptive ? manifestFactory.create(item, dataSourceFactory, contextFactory, options) : null);
    }

    public static TrackSelector.Factory createTrackSelectorFactory(Context context) {
        return new TrackSelector.Factory();
    }

    /** Progressive content is loaded at once; a manifest loads on its own thread and calls back on this one. */
    public void loadManifest(ManifestLoadCallback callback) {
        if (manifestLoader == null) {
            callback.onManifestLoaded(this);
            return;
        }
        // The handler is made on the calling thread before the worker starts, and both callbacks
        // are posted to it. Each call starts a new thread.
        Handler handler = Util.createHandler();
        new Thread(() -> {
            IOException error = null;
            MediaTimeline loaded = null;
            try {
                loaded = manifestLoader.call();
                // A live timeline counts as a failure and is never stored, so getPeriodCount stays
                // 0.
                if (loaded.isLive) {
                    error = new LiveContentUnsupportedException();
                }
            } catch (IOException e) {
                error = e;
            } catch (Exception e) {
                error = new IOException(e);
            }
            IOException exception = error;
            MediaTimeline result = loaded;
            handler.post(() -> {
                if (exception != null) {
                    callback.onManifestLoadError(this, exception);
                } else {
                    // timeline is set on the callback thread just before onManifestLoaded, so the
                    // period methods only see it from then on.
                    timeline = result;
                    callback.onManifestLoaded(this);
                }
            });
        }, "DownloadManifest").start();
    }

    public int getPeriodCount() {
        // Gives 0 for progressive items and before a load succeeds; getPeriod fails through
        // checkNotNull in those cases instead.
        return timeline != null ? timeline.getPeriodCount() : 0;
    }

    public MediaTimeline.Period getPeriod(int periodIndex) {
        return Assertions.checkNotNull(timeline).getPeriod(periodIndex);
    }

    /** The loaded manifest, or null for progressive content. */
    public Object getManifest() {
        return timeline != null ? timeline.manifest : null;
    }

    /** Adds the overridden tracks of the renderer (-1: the period has none of its type) to the request. */
    public void selectTracks(int periodIndex, int rendererIndex, TrackSelector.Factory trackSelectorFactory,
                             List<TrackSelector.SelectionOverride> overrides) {
        if (rendererIndex != -1) {
            // Keys add up across calls and are not deduplicated, so selecting the same period
            // twice adds its keys twice.
            streamKeys.addAll(trackSelectorFactory.createStreamKeys(periodIndex, overrides));
        }
    }

    public DownloadRequest createRequest(String id) {
        MediaItem.LocalConfiguration local = Assertions.checkNotNull(mediaItem.localConfiguration);
        // The key set id starts null. The request copies the key list, so later selectTracks calls
        // don't change a request already built.
        return new DownloadRequest(id, local.uri, local.mimeType, streamKeys, local.customCacheKey, null);
    }
}
