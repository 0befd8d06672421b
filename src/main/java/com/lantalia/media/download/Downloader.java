/*
 * Wraps a download manager that stores media in a file cache under dataDir/downloads, and keeps an
 * in-memory map from media URI to DownloadStatus. The map is filled from the download index at
 * construction, then kept current by an internal manager listener that also forwards each change
 * to registered Listeners. Starting a download or renewing a license first parses the content
 * asynchronously, then hands a request or renewal action to a caller-supplied DownloadService
 * class, as removal does too. Playback can read the same cache through
 * getDataSourceFactoryUsingCache or maybeGetDownloadedMediaItem.
 */
package com.lantalia.media.download;

import android.content.Context;
import android.media.MediaDrm;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.lantalia.media.MediaPlayer;
import com.lantalia.media.PlayerConfiguration;

import app.abr.MediaItem;
import app.abr.DataSource;
import app.abr.LicenseRenewalAction;
import app.abr.Cache;
import app.abr.CacheDataSource;
import app.abr.DrmSchemes;
import app.abr.UserAgent;
import app.abr.DatabaseProvider;
import app.abr.ExceptionParser;
import app.abr.DefaultHttpDataSource;
import app.abr.ActionFileUpgrader;
import app.abr.DownloadIndex;
import app.abr.Download;
import app.abr.DownloadCursor;
import app.abr.CacheEvictor;
import app.abr.FileCache;
import app.abr.DownloadManager;
import app.abr.Assertions;
import app.abr.DownloadRequest;
import app.abr.DownloaderFactory;

import java.io.File;
import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;

public class Downloader {

    private static final String TAG = "Downloader";

    /**
     * Callback pair used by selectTracks: selectTracks returns one flag per TrackInfo, and
     * selectRepresentations is then asked only about flagged tracks, returning one flag per
     * representation; arrays shorter than their input leave the remaining entries unselected.
     */
    public interface TrackSelector {
        boolean[] selectTracks(MediaPlayer.TrackInfo[] trackInfos);
        boolean[] selectRepresentations(MediaPlayer.TrackInfo trackInfo);
    }

    /**
     * Flags only tracks whose getTrackType() is 2, the type that selectTracks files into the audio
     * selection, and keeps one top-bitrate representation within each.
     */
    public static final TrackSelector AUDIO_ONLY_TRACK_SELECTOR = new TrackSelector() {
        @Override
        public boolean[] selectTracks(MediaPlayer.TrackInfo[] trackInfos) {
            boolean[] allows = new boolean[trackInfos.length];
            for (int i = 0; i < trackInfos.length; i++) {
                allows[i] = trackInfos[i].getTrackType() == 2;
            }
            return allows;
        }

        // select the Representation which have the largest bitrate.
        @Override
        public boolean[] selectRepresentations(MediaPlayer.TrackInfo trackInfo) {
            boolean[] allows = new boolean[trackInfo.getRepresentations().length];
            MediaPlayer.TrackRepresentation[] representations = trackInfo.getRepresentations();
            int max = 0;
            int idx = 0;
            for (int i = 0; i < representations.length; i++) {
                MediaPlayer.TrackRepresentation rep = representations[i];
                // Comparing with >= makes the last of equal top bitrates win and lets a bitrate of
                // 0 be picked, since max starts at 0; e.g. bitrates 128000, 256000, 256000 pick
                // index 2. If every bitrate is negative, idx stays 0.
                if (rep.getBitrate() >= max) {
                    max = rep.getBitrate();
                    idx = i;
                }
            }
            // At least one representation is required: with an empty array, allows has length 0
            // and this store throws ArrayIndexOutOfBoundsException.
            allows[idx] = true;
            return allows;
        }

    };

    /**
     * License snapshot whose remainingSeconds is the smaller of the two Widevine durations;
     * available is true only when that value is above zero.
     */
    public static class LicenseStatus {
        private final boolean available;
        private final long remainingSeconds;

        LicenseStatus(boolean available, long remainingSeconds) {
            this.available = available;
            this.remainingSeconds = remainingSeconds;
        }

        public boolean isAvailable() {
            return available;
        }

        @Override
        public String toString() {
            // Long.MAX_VALUE prints as unlimited and any other value as seconds, e.g.
            // License(available, 3600s).
            String rem = remainingSeconds == Long.MAX_VALUE ? "unlimited" :  (remainingSeconds + "s");
            return "License(" + (available ? "available" : "unavailable") + ", " + rem + ")";
        }
    }

    /**
     * A new instance is built for each manager event and for each entry loaded at startup.
     */
    public static class DownloadStatus {
        private final Download download;

        DownloadStatus(Download download) {
            this.download = download;
        }

        public long getBytesDownloaded() {
            return download.getBytesDownloaded();
        }

        /**
         * Returns null for unprotected requests. Otherwise it opens a MediaDrm session, restores
         * the offline keys by keySetId and queries key status. Any exception, a failed restore
         * included, yields unavailable with 0 seconds. The session and the MediaDrm are released
         * in finally on every path.
         */
        public LicenseStatus getLicenseStatus() {
            if (getRequest().keySetId == null) {
                // content is not protected
                return null;
            }

            MediaDrm drm = null;
            byte[] sid = null;
            try {
                drm = new MediaDrm(DrmSchemes.WIDEVINE_UUID);
                sid = drm.openSession();
                drm.restoreKeys(sid, getRequest().keySetId);
                Map<String, String> keyStatus = drm.queryKeyStatus(sid);
                // Stays 0 when queryKeyStatus returns null, which reports the license as
                // unavailable.
                long remaining = 0;
                if (keyStatus != null) {
                    long licenseDuration = parseLicenseValue(keyStatus, "LicenseDurationRemaining");
                    long playbackDuration = parseLicenseValue(keyStatus, "PlaybackDurationRemaining");
                    Log.d(TAG, "wv license duration=" + licenseDuration + ", playback duration=" + playbackDuration);
                    // parseLicenseValue returns the sentinel -9223372036854775807 for a missing or
                    // non-numeric value, so if either key is absent the minimum is the sentinel,
                    // which is reset to 0 below. Example: license 3600 and playback 7200 give
                    // 3600, available; license 3600 with no playback key gives 0, unavailable.
                    remaining = Math.min(licenseDuration, playbackDuration);
                    if (remaining == -9223372036854775807L) {
                        remaining = 0;
                    }
                }
                return new LicenseStatus(remaining > 0, remaining);
            } catch (Exception e) {
                return new LicenseStatus(false, 0);
            } finally {
                if (drm != null) {
                    if (sid != null) {
                        drm.closeSession(sid);
                    }
                    drm.release();
                }
            }
        }

        public float getPercentDownloaded() {
            return download.getPercentDownloaded();
        }

        public String getRequestId() {
            return download.request.id;
        }

        /**
         * Codes 0, 2, 3, 4, 5 and 7 pass through unchanged, and every other code, 1 included,
         * becomes 1.
         */
        public int getState() {
            return mapStatusCode(download.state);
        }

        public Uri getUri() {
            return download.request.uri;
        }

        public boolean isProtected() {
            return download.request.keySetId != null;
        }

        private DownloadRequest getRequest() {
            return download.request;
        }

        /**
         * An absent key and a NumberFormatException both fall through to the sentinel, which
         * getLicenseStatus treats as no time left.
         */
        private static long parseLicenseValue(Map<String, String> map, String key) {
            try {
                String val = map.get(key);
                if (val != null) {
                    return Long.parseLong(val);
                }
            } catch (NumberFormatException e) {
            }
            return -9223372036854775807L;
        }

        private static int mapStatusCode(int originalStatus) {
            switch (originalStatus) {
            case 1:
            default: // unknown codes are reported as 1
                return 1;
            case 0:
                return 0;
            case 7:
                return 7;
            case 2:
                return 2;
            case 3:
                return 3;
            case 4:
                return 4;
            case 5:
                return 5;
            }
        }
    }

    public interface LicenseListener {
        void onLicenseUpdated(Uri uri, int errorCode, Exception ex);
    }

    /**
     * Every method defaults to a no-op, so implementers override only what they need. Extending
     * LicenseListener lets renewLicense results reach the same listener set.
     */
    public interface Listener extends LicenseListener {

        @Deprecated
        default void onDownloadChanged(DownloadStatus status) {}

        default void onDownloadChanged(Uri uri, DownloadStatus status, int errorCode, Exception ex) {}

        default void onDownloadRemoved(DownloadStatus status) {}

        @Override
        default void onLicenseUpdated(Uri uri, int errorCode, Exception ex) {}
    }

    /**
     * Registered once on the manager in the constructor. Each callback updates the downloads map
     * before notifying listeners, so a listener calling getDownloadStatus from inside a callback
     * sees the new entry or its absence.
     */
    private class InternalDownloadListener implements DownloadManager.Listener {

        @Override
        public void onDownloadChanged(DownloadManager manager, Download download, Exception exception) {
            DownloadStatus status = new DownloadStatus(download);
            downloads.put(download.request.uri, status);
            int errorCode = exception != null ?
                ExceptionParser.parseException(exception).errorCode : 0;
            // Both overloads are called for every listener, the deprecated one first. errorCode is
            // 0 when there is no exception.
            for (Listener listener : listeners) {
                listener.onDownloadChanged(status);
                listener.onDownloadChanged(download.request.uri, status, errorCode, exception);
            }
        }

        @Override
        public void onDownloadRemoved(DownloadManager manager, Download download) {
            // The entry is dropped before listeners run, but the status passed on is rebuilt from
            // the removed Download, so listeners still get its URI and state.
            downloads.remove(download.request.uri);
            DownloadStatus status = new DownloadStatus(download);
            for (Listener listener : listeners) {
                listener.onDownloadRemoved(status);
            }
        }

        @Override
        public void onLicenseUpdated(DownloadManager manager, Download download) {
            // Manager license updates always report errorCode 0 and no exception; in this class a
            // nonzero license error code comes only from renewLicense's parse-error path.
            downloads.put(download.request.uri, new DownloadStatus(download));
            for (Listener listener : listeners) {
                listener.onLicenseUpdated(download.request.uri, 0, null);
            }
        }

    }

    private final File rootDir;
    private final DownloadManager manager;
    private final Cache cache;
    /**
     * CopyOnWriteArraySet lets a listener remove itself mid-iteration, as the one-shot listener in
     * renewLicense does, without disturbing the loop; adding the same listener twice has no
     * effect.
     */
    private final CopyOnWriteArraySet<Listener> listeners;
    /**
     * Keyed by request URI, so a later request for the same URI replaces the earlier entry;
     * getDownloadList returns this HashMap itself.
     */
    private final Map<Uri, DownloadStatus> downloads;

    /**
     * Order matters: the cache and database provider come first, legacy action files are upgraded
     * into the index before the manager exists, and the internal listener is attached before
     * loadDownloads fills the map. CookieHandler.setDefault installs the cookie manager for the
     * whole process, accepting cookies only from the original server.
     */
    public Downloader(Context ctx, String dataDir, String userAgent) {

        Context context = ctx.getApplicationContext();
        DatabaseProvider dbProvider = new DatabaseProvider(context, userAgent);
        rootDir = new File(dataDir);
        File downloadDir = new File(rootDir, "downloads");
        cache = new FileCache(downloadDir, new CacheEvictor(), dbProvider);

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieHandler.setDefault(cookieManager);
        DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent(UserAgent.resolveUserAgent(context))
                .setAllowCrossProtocolRedirects(true);
        // Both upgrades write into this index, which shares dbProvider with the separate
        // DownloadIndex handed to the manager; entries from tracked_actions are added as
        // completed, those from actions are not.
        DownloadIndex downloadIndex = new DownloadIndex(dbProvider);
        upgradeActionFile("actions", downloadIndex, false);
        upgradeActionFile("tracked_actions", downloadIndex, true);
        // Downloads read and write through the same cache that playback uses, fetching over HTTP
        // with cross-protocol redirects allowed, on a pool of 6 threads.
        manager = new DownloadManager(
                context, new DownloadIndex(dbProvider),
                new DownloaderFactory(
                        new CacheDataSource.Builder().setCache(cache)
                                .setUpstreamFactory(httpFactory),
                        Executors.newFixedThreadPool(6)));

        listeners = new CopyOnWriteArraySet<>();
        downloads = new HashMap<>();
        manager.addListener(new InternalDownloadListener());
        loadDownloads();
        // loggingListener is a field initializer, so it is already assigned when the constructor
        // body reaches this line.
        addListener(loggingListener);
    }

    public void addListener(Listener listener) {
        Assertions.checkNotNull(listener);
        listeners.add(listener);
    }

    /**
     * Builds a cache read path with no cache write sink. When upstreamFactory is null no upstream
     * is set, and flags 2 are applied only together with an upstream.
     */
    public DataSource.Factory getDataSourceFactoryUsingCache(DataSource.Factory upstreamFactory) {
        CacheDataSource.Builder factoryBuilder =
                new CacheDataSource.Builder()
                    .setCache(cache)
                    .setCacheWriteDataSinkFactory(null);
        if (upstreamFactory != null) {
            factoryBuilder
                .setUpstreamFactory(upstreamFactory)
                .setFlags(2);
        }
        return factoryBuilder;
    }

    /**
     * The caller gets the live internal map rather than a copy, and it changes as manager events
     * arrive.
     */
    public Map<Uri, DownloadStatus> getDownloadList() {
        return downloads;
    }

    public DownloadStatus getDownloadStatus(Uri uri) {
        return downloads.get(uri);
    }

    /**
     * True for each known URI whose mapped state is not 4; unknown URIs give false.
     */
    @Deprecated
    public boolean isDownloaded(Uri uri) {
        DownloadStatus status = downloads.get(uri);
        return status != null && status.getState() != 4;
    }

    /**
     * Returns the item unchanged unless isDownloaded holds for its URI. Otherwise it rebuilds the
     * item with the stored request's stream keys and, for protected content, the offline keySetId
     * and Widevine UUID. item.localConfiguration must be non-null.
     */
    public MediaItem maybeGetDownloadedMediaItem(MediaItem item) {
        Uri mediaUri = Assertions.checkNotNull(item.localConfiguration).uri;
        if (!isDownloaded(mediaUri)) {
            return item;
        }
        DownloadRequest req = Assertions.checkNotNull(downloads.get(mediaUri)).getRequest();
        MediaItem.Builder builder = item.buildUpon().setStreamKeys(req.streamKeys);
        byte[] keySetId = req.keySetId;
        if (keySetId != null) {
            builder.setDrmKeySetId(keySetId);
            builder.setDrmUuid(DrmSchemes.WIDEVINE_UUID);
        }
        return builder.build();
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Returns early with only a log line, and without calling licenseListener, when the URI is
     * unknown, in state 4 or unprotected. Otherwise it reparses the content and sends a
     * LicenseRenewalAction for the rebuilt request to downloadService; the outcome arrives later
     * through onLicenseUpdated.
     */
    public void renewLicense(
            Context context,
            Uri mediaUri, String userAgent, UUID drm, String licenseUri,
            Map<String, String> headers,
            String adamId, PlayerConfiguration config,
            final LicenseListener licenseListener,
            Class<? extends DownloadService> downloadService) {

        logRequest("renewLicense", mediaUri);

        DownloadStatus status = downloads.get(mediaUri);
        if (status == null) {
            Log.w(TAG, "No existing download: " + mediaUri);
            return;
        }
        if (status.getState() == 4) {
            Log.w(TAG, "Failed download: " + mediaUri);
            return;
        }

        if (!status.isProtected()) {
            Log.w(TAG, "Not a protected download: " + mediaUri);
            return;
        }

        final PlayerConfiguration conf = config == null ? new PlayerConfiguration() : config;

        if (licenseListener != null) {
            // One-shot wrapper: forwards the first onLicenseUpdated it receives, for any URI, then
            // unregisters itself.
            addListener(new Downloader.Listener() {
                @Override
                public void onLicenseUpdated(Uri u, int errorCode, Exception ex) {
                    licenseListener.onLicenseUpdated(u, errorCode, ex);
                    removeListener(this);
                }
            });
        }

        DownloadContentParser parser = new DownloadContentParser(context);
        // Mode 1 with the shared cache is set only here; startDownload leaves the parser at its
        // defaults.
        parser.setModeAndCache(1, cache);
        // new Handler() binds to the calling thread's Looper, so this method must run on a thread
        // that has one.
        parser.parseAsync(
                mediaUri, null, userAgent, drm, licenseUri, headers, adamId, conf,
                new DownloadContentParser.EventListener() {
            @Override
            public void onContentParsed(
                    DownloadRequestBuilder requestBuilder, MediaPlayer.TrackInfo[] trackInfos) {
                DownloadRequest req = requestBuilder.buildRequest();
                LicenseRenewalAction action = new LicenseRenewalAction(
                        req.id, req.uri, Assertions.checkNotNull(req.keySetId));
                sendToDownloadService(context.getApplicationContext(), action, downloadService);
            }
            @Override
            public void onContentParseError(Uri uri, int errorCode, Exception ex) {
                Log.w(TAG, "content parse error: " + errorCode + " " + ex);
                // Parse failures are broadcast to every listener as license updates, which also
                // fires and removes the one-shot wrapper above.
                for (Downloader.Listener listener : listeners) {
                    listener.onLicenseUpdated(uri, errorCode, ex);
                }
            }
         }, new Handler());
    }

    /**
     * Parses the content asynchronously on the caller's Looper thread. On success it applies
     * trackSelector and queues the request through the builder overload; on failure it notifies
     * every listener through onDownloadChanged.
     */
    public void startDownload(
            Context context,
            Uri mediaUri, Map<String, String> headers,
            String userAgent, UUID drm, String licenseUri,
            Map<String, String> licenseHeaders,
            String adamId, PlayerConfiguration config,
            final TrackSelector trackSelector,
            Class<? extends DownloadService> downloadService) {

        logRequest("startDownload", mediaUri);

        PlayerConfiguration conf = config == null ? new PlayerConfiguration() : config;
        DownloadContentParser parser = new DownloadContentParser(context.getApplicationContext());
        parser.parseAsync(
                mediaUri, headers, userAgent, drm, licenseUri, licenseHeaders, adamId, conf,
                new DownloadContentParser.EventListener() {
            @Override
            public void onContentParseError(Uri uri, int errorCode, Exception ex) {
                Log.w(TAG, "content parse error: " + errorCode + " " + ex);
                for (Downloader.Listener listener : listeners) {
                    // status is null because no download exists yet; loggingListener prints its
                    // state as -1.
                    listener.onDownloadChanged(uri, null, errorCode, ex);
                }
            }
            @Override
            public void onContentParsed(
                    DownloadRequestBuilder requestBuilder, MediaPlayer.TrackInfo[] trackInfos) {
                // selectTracks returns at once when trackInfos is empty, so the request is then
                // built with no track overrides.
                selectTracks(trackSelector, requestBuilder, trackInfos);
                startDownload(context.getApplicationContext(), requestBuilder, downloadService);
            }
        }, new Handler());
    }

    /**
     * Fills the map from the persisted index. The catch-and-rethrow block closes the cursor on
     * failure and attaches any close error as suppressed, as try-with-resources would. An
     * IOException is only logged, leaving the map with whatever was read before it.
     */
    private void loadDownloads() {
        try {
            DownloadCursor loadedDownloads = manager.getDownloadIndex().getDownloads();
            try {
                for (;;) {
                    if (loadedDownloads.moveToNext()) {
                        Download download = loadedDownloads.getDownload();
                        downloads.put(download.request.uri, new DownloadStatus(download));
                    } else {
                        break;
                    }
                }
            } catch (Throwable t) {
                if (loadedDownloads != null) {
                    try {
                        loadedDownloads.close();
                    } catch (Throwable u) {
                        t.addSuppressed(u);
                    }
                }
                throw t;
            }
            loadedDownloads.close();
        } catch (IOException e) {
            Log.w(TAG, "Failed to query downloads", e);
        }
    }

    /**
     * Unknown URIs are ignored. Otherwise the removal goes to the service by request id, and the
     * map entry disappears only when the manager reports onDownloadRemoved.
     */
    public void removeDownload(
            Context context, Class<? extends DownloadService> downloadService,
            Uri uri, boolean removeContent) {

        logRequest("removeDownload", uri);
        DownloadStatus status = downloads.get(uri);
        if (status == null) {
            return;
        }
        String id = status.getRequestId();
        DownloadService.sendRemoveDownload(context, downloadService, id, removeContent);
    }

    /**
     * Imports a legacy action file under rootDir into downloadIndex; an IOException is logged and
     * construction continues.
     */
    private synchronized void upgradeActionFile(
            String fileName, DownloadIndex downloadIndex,
            boolean addNewDownloadsAsCompleted) {
        try {
            ActionFileUpgrader.upgrade(
                    new File(rootDir, fileName),
                    null,
                    downloadIndex,
                    true,
                    addNewDownloadsAsCompleted);
        } catch (IOException e) {
            Log.e(TAG, "Failed to upgrade action file: " + fileName, e);
        }
    }

    /**
     * When getPeriodCount() is above 0 and the built request has no stream keys, nothing is sent.
     * For example, a 2-period request with an empty selection is dropped silently, while a
     * 0-period request is sent even with empty keys.
     */
    public void startDownload(
            Context context, DownloadRequestBuilder builder,
            Class<? extends DownloadService> service) {
        logRequest("startDownload /w builder", builder.getMediaUri());
        DownloadRequest req = builder.buildRequest();
        boolean forLive = builder.getPeriodCount() > 0;
        if (forLive && req.streamKeys.isEmpty()) {
            return;
        }
        DownloadService.sendAddDownload(context, service, req, false);
    }

    DownloadManager getDownloadManager() {
        return manager;
    }

    /**
     * Turns selector flags into override lists by type. Each allowed track of type 1, 2 or 3 takes
     * the next renderer index for its type, counting from 0; e.g. allowed type-2 tracks at
     * positions 1 and 4 get indices 0 and 1. Tracks of other types are skipped, but only after
     * selectRepresentations has been called for them.
     */
    private void selectTracks(
            TrackSelector trackSelector, DownloadRequestBuilder requestBuilder,
            MediaPlayer.TrackInfo[] trackInfos) {

        if (trackInfos.length == 0) {
            return;
        }

        boolean[] allowTracks = trackSelector.selectTracks(trackInfos);

        List<DownloadRequestBuilder.DownloadSelectionOverride> videoSelection = new ArrayList<>();
        List<DownloadRequestBuilder.DownloadSelectionOverride> audioSelection = new ArrayList<>();
        List<DownloadRequestBuilder.DownloadSelectionOverride> subtitleSelection = new ArrayList<>();

        int videoRendererIndex = 0;
        int audioRendererIndex = 0;
        int subtitleRendererIndex = 0;

        for (int i = 0; i < trackInfos.length; i++) {
            if (allowTracks.length > i && allowTracks[i]) {
                MediaPlayer.TrackInfo trackInfo = trackInfos[i];
                int trackType = trackInfo.getTrackType();
                MediaPlayer.TrackRepresentation[] trackReps = trackInfo.getRepresentations();
                boolean[] allowReps = trackSelector.selectRepresentations(trackInfo);
                List<Integer> allowed = new ArrayList<>();
                for (int j = 0; j < trackReps.length; j++) {
                    if (allowReps.length > j && allowReps[j]) {
                        allowed.add(j);
                    }
                }
                List<DownloadRequestBuilder.DownloadSelectionOverride> out;
                int rendererIndex;
                if (trackType == 1) {
                    out = videoSelection;
                    // The counter advances even when no representation is allowed, so a track with
                    // nothing selected still uses up its index.
                    rendererIndex = videoRendererIndex++;
                } else if (trackType == 2) {
                    out = audioSelection;
                    rendererIndex = audioRendererIndex++;
                } else if (trackType == 3) {
                    out = subtitleSelection;
                    rendererIndex = subtitleRendererIndex++;
                } else {
                    continue;
                }

                if (!allowed.isEmpty()) {
                    out.add(new DownloadRequestBuilder.DownloadSelectionOverride(
                        rendererIndex, toIntArray(allowed)));
                }
            }
        }

        // Overrides are added in the order type 2, 1, 3, each with 0 as the first argument and the
        // track type as the second.
        if (!audioSelection.isEmpty()) {
            requestBuilder.addTrackSelectionForSingleRenderer(
                0, 2,
                audioSelection
            );
        }
        if (!videoSelection.isEmpty()) {
            requestBuilder.addTrackSelectionForSingleRenderer(
                0, 1,
                videoSelection
            );
        }
        if (!subtitleSelection.isEmpty()) {
            requestBuilder.addTrackSelectionForSingleRenderer(
                    0, 3,
                    subtitleSelection
            );
        }
    }

    /**
     * Logs identify a URI by the hex of its hashCode, e.g. a hashCode of 255 logs as ff; different
     * URIs can share a hash.
     */
    private static String getUriHash(Uri uri) {
        return Integer.toHexString(uri.hashCode());
    }

    private static int[] toIntArray(List<Integer> list) {
        int[] arr = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            arr[i] = list.get(i);
        }
        return arr;
    }

    private void sendToDownloadService(
            Context context, LicenseRenewalAction action, Class<? extends DownloadService> downloadService) {
        DownloadService.sendRenewLicense(context, downloadService, action, false);
    }

    /**
     * Appends the mapped state when the URI is already tracked, e.g. "startDownload: uri=ff
     * existing: state=3".
     */
    private void logRequest(String method, Uri uri) {
        DownloadStatus status = downloads.get(uri);
        String more = status != null ? (" existing: state=" + status.getState()) : "";
        Log.d(TAG, method + ": uri=" + getUriHash(uri) + more);
    }

    /**
     * Copes with the null status sent on parse errors, but reads status.getUri() on removal.
     */
    private final Listener loggingListener = new Listener() {
        @Override
        public void onDownloadChanged(
                Uri mediaUri, DownloadStatus status, int errorCode, Exception ex) {
            Log.d(TAG, "onDownloadChanged: " + getUriHash(mediaUri)
                    + " state=" + (status == null ? -1 : status.getState())
                    + " err=" + errorCode);
        }

        @Override
        public void onDownloadRemoved(DownloadStatus status) {
            Log.d(TAG, "onDownloadRemoved: " + getUriHash(status.getUri()));
        }

        @Override
        public void onLicenseUpdated(Uri mediaUri, int errorCode, Exception ex) {
            Log.d(TAG, "onLicenseUpdated: " + getUriHash(mediaUri) + " err=" + errorCode);
        }
    };

}
