/*
 * Collects what one playback session reports, for QoeMessageBuilder to read. Fixed session facts
 * such as device, content URL, headers, DRM and tracks feed buildSessionJson. The timer and
 * playbackTime feed buildPlaybackReport, and the per-period lists and counters feed
 * buildStatsReport, which calls recycle() afterwards. Nested value classes each hold one sample
 * and copy selected values from their arguments when constructed. A null boxed field means not
 * known, and the builders turn it into a sentinel such as -1 or 0.
 */
package app.abr;

import android.net.Uri;
import android.os.SystemClock;

import app.abr.EnumAnnotations.ConnectionType;
import app.abr.EnumAnnotations.PlaybackCommand;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * What one playback session reports. Writers and the report builders lock on the report itself.
 * The lists and counters cover one stats period and are cleared by recycle().
 */
public class QoeReport {

    final long sessionId;
    /**
     * buildPlaybackReport stops this timer and sends its elapsed seconds as the playback time.
     */
    final ElapsedTimer timer = new ElapsedTimer();
    DeviceInfo deviceInfo;
    String userInfo;

    /**
     * When null, buildPlaybackReport sends 0 and buildStatsReport sends -1.
     */
    Long playbackTime;
    /**
     * 0 means no error. Any other value makes the session status error and adds the error fields
     * to the end report.
     */
    int errorCode;
    String errorString;
    String contentUrl;
    /**
     * A LinkedHashMap, so the session headers keep insertion order.
     */
    final Map<String, String> properties = new LinkedHashMap<>();
    Uri licenseUri;
    String licenseKey;
    /**
     * Read only when licenseUri is set, and then it must not be null.
     */
    DrmState drmSession;
    final QualityTracker qualityTracker = new QualityTracker();
    /**
     * Sent as -1 when null.
     */
    Long streamDuration;
    String streamType;
    String sourceType;
    TrackList tracks;
    /**
     * May be a CarrierNetworkInfo, which is the only case that carries carrier details.
     */
    NetworkState networkState;

    /**
     * This field and bufferedDurationMs are nullable and are not cleared by recycle(), so they
     * carry over between periods.
     */
    Long estimatedBandwidth;
    Long bufferedDurationMs;
    /**
     * The stats report divides totalDecodingTime by decodingCount to get the average, which is 0
     * when decodingCount is 0.
     */
    long maxDecodingTime;
    long totalDecodingTime;
    int decodingCount;
    int networkErrorCount;
    final List<DelayInfo> delays = new ArrayList<>();
    final List<NetworkChange> networkChanges = new ArrayList<>();
    final List<DownloadStats> downloadStats = new ArrayList<>();
    final List<BufferingInfo> bufferings = new ArrayList<>();
    final List<UserEvent> userEvents = new ArrayList<>();
    /**
     * Each chunk is matched to a track by representationId when the stats report is built.
     */
    final List<ChunkInfo> chunks = new ArrayList<>();

    public QoeReport(long sessionId) {
        this.sessionId = sessionId;
    }

    public synchronized void setTrackList(TrackList tracks) {
        this.tracks = tracks;
    }

    public synchronized void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public synchronized void addChunkInfo(ChunkInfo chunk) {
        chunks.add(chunk);
    }

    public synchronized void setNetworkState(NetworkState networkState) {
        this.networkState = networkState;
    }

    /** Starts the next stats period: its samples and counters go back to empty. */
    public synchronized void recycle() {
        maxDecodingTime = 0;
        totalDecodingTime = 0;
        decodingCount = 0;
        networkErrorCount = 0;
        delays.clear();
        networkChanges.clear();
        downloadStats.clear();
        bufferings.clear();
        userEvents.clear();
        chunks.clear();
    }

    /** The DRM session of the content, as far as the report reads it. */
    interface DrmState {
        int getState();
    }

    /** Time played at each bitrate; the bitrate playing now is counted once finish() ends it. */
    static final class QualityTracker {
        /**
         * Milliseconds played for each bitrate, in the order each bitrate was first finished.
         */
        final Map<Integer, Long> playedMs = new LinkedHashMap<>();
        /**
         * The bitrate playing now, or null when none is being timed.
         */
        Integer bitrate;
        /**
         * The SystemClock.elapsedRealtime() value at which the current bitrate started being
         * timed.
         */
        long sinceMs;

        boolean isEmpty() {
            // Empty only when nothing is being timed and no time has been recorded yet.
            return bitrate == null && playedMs.isEmpty();
        }

        void finish() {
            if (bitrate != null) {
                Long played = playedMs.get(bitrate);
                // Adds to any earlier total for the same bitrate. For example, 5000 ms already
                // recorded with sinceMs 10000 and a clock reading of 13000 gives 8000.
                playedMs.put(bitrate, (played != null ? played : 0) + SystemClock.elapsedRealtime() - sinceMs);
                bitrate = null;
            }
        }

        JSONObject toSummary() {
            // Does not call finish(), so the running bitrate's time is missing unless finish() ran
            // first, as buildSessionJson ensures.
            return new JSONObject(playedMs);
        }
    }

    public static class NetworkState {
        final QoeManager.NetworkType type;

        public NetworkState(QoeManager.NetworkType type) {
            this.type = type;
        }
    }

    public static class CarrierNetworkInfo extends NetworkState {
        final String carrierName;
        final String countryCode;
        final String networkCode;

        public CarrierNetworkInfo(QoeManager.NetworkType type, String carrierName, String countryCode, String networkCode) {
            super(type);
            this.carrierName = carrierName;
            this.countryCode = countryCode;
            this.networkCode = networkCode;
        }
    }

    public static class TrackList {
        final TrackGroupInfo[] groups;

        public TrackList(TrackGroupInfo[] groups) {
            this.groups = groups;
        }
    }

    /** A group is described by its first track, as its name and codecs are. */
    public static class TrackGroupInfo {
        final int id;
        final String name;
        final int type;
        final String codecs;
        final String language;
        final TrackInfo[] tracks;

        public TrackGroupInfo(int id, String name, int type, String codecs, TrackInfo[] tracks) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.codecs = codecs;
            // The language is taken from the first track's format, and is null for a group with no
            // tracks.
            this.language = tracks.length > 0 ? tracks[0].format.language : null;
            this.tracks = tracks;
        }
    }

    /** bitrate is null when the format does not know it. */
    public static class TrackInfo {
        final int id;
        final Integer representationId;
        final Format format;
        final Integer bitrate;

        public TrackInfo(int id, Integer representationId, Format format) {
            this.id = id;
            this.representationId = representationId;
            this.format = format;
            // A format bitrate of -1 becomes null, so 800000 is kept and -1 is stored as null.
            this.bitrate = format.bitrate != -1 ? format.bitrate : null;
        }
    }

    /** One chunk load: result is the error code, 0 when it loaded. */
    public static class ChunkInfo {
        final long index;
        final Integer representationId;
        final String uri;
        final long startTime;
        final long duration;
        final int size;
        final int bitrate;
        final long downloadTime;
        final int result;
        final long timestampMs;

        /**
         * Only the bitrate is copied from format. startSeconds and durationSeconds are stored
         * unchanged as startTime and duration.
         */
        public ChunkInfo(Format format, String trackName, int trackType, int representationId, long chunkIndex, String uri,
                         long startSeconds, long durationSeconds, int size, long downloadTime, int errorCode, long timestampMs) {
            this.index = chunkIndex;
            this.representationId = representationId;
            this.uri = uri;
            this.startTime = startSeconds;
            this.duration = durationSeconds;
            this.size = size;
            // Copied as it stands, so -1 stays -1 here, unlike TrackInfo, which turns it into
            // null.
            this.bitrate = format.bitrate;
            this.downloadTime = downloadTime;
            this.result = errorCode;
            this.timestampMs = timestampMs;
        }
    }

    /** A network delay; type is the telephony subtype of the network it was measured on. */
    public static class DelayInfo {
        final int timestamp;
        /**
         * buildStatsReport maps this subtype through networkTypeFromSubtype to label the delay.
         */
        final int type;
        final long delay;

        public DelayInfo(int timestamp, int type, long delay) {
            this.timestamp = timestamp;
            this.type = type;
            this.delay = delay;
        }
    }

    public static class NetworkChange {
        final int timestamp;
        final ConnectionType type;
        final CarrierInfo carrier;

        public NetworkChange(int timestamp, ConnectionType type, CarrierInfo carrier) {
            this.timestamp = timestamp;
            this.type = type;
            this.carrier = carrier;
        }
    }

    public static class DownloadStats {
        final int trackId;
        final int representationId;
        /**
         * Averaged by integer division in the stats report; an empty array gives an average of 0
         * and a count of 0.
         */
        final long[] downloadTimes;

        public DownloadStats(int trackId, int representationId, long[] downloadTimes) {
            this.trackId = trackId;
            this.representationId = representationId;
            this.downloadTimes = downloadTimes;
        }
    }

    public static class BufferingInfo {
        final int timestamp;
        final long duration;

        public BufferingInfo(int timestamp, long duration) {
            this.timestamp = timestamp;
            this.duration = duration;
        }
    }

    public static class UserEvent {
        final int timestamp;
        /**
         * Only seek, pause, resume and quality are sent; any other command is dropped from the
         * stats report.
         */
        final PlaybackCommand command;

        public UserEvent(int timestamp, PlaybackCommand command) {
            this.timestamp = timestamp;
            this.command = command;
        }
    }
}
