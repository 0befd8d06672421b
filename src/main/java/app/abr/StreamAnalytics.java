/*
 * Collects playback analytics: player code calls the report methods with playback positions, and
 * each builds a map of fields and posts it through the Handler to the EventSink as a named event
 * such as STREAM, SEEK or BUFFER. recordSegment feeds a bounded, newest-first history of segment
 * downloads that the reports search by position to attach round-trip time, frame rate, bitrate and
 * a CDN tracking id. Seek and buffer reports need a prior startSeek or startBuffering call, which
 * sets the start marker they measure from; reset clears per-stream state between streams.
 */
package app.abr;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StreamAnalytics {
    /**
     * Guards only the segments list, shared between recordSegment's insertion and findSegment's
     * search.
     */
    private final Object lock = new Object();   // synchronized key
    private final Handler handler;              // handler that events are posted to
    private final EventSink listener;           // receives the reported events
    private final Context context;              // android context

    final Stopwatch seekTimer = new Stopwatch(); // measures the duration of a seek
    final Stopwatch downloadTimer = new Stopwatch(); // this timer measures the first segment download duration

    public String streamType;                   // "DASH" or "HLS"
    private int bitrate;                        // previously opted bitrate, will be used to report bitrate change
    private long lastStreamTime;                // used to avoid dup STREAM events
    private long lastConnectionCheck;           // used to throttle connection type checks
    private String cachedConnectionType;        // used with lastConnectionCheck
    private long duration;                      // total duration of the playback, -1 if unknown
    /**
     * Holds a not-set marker until startSeek is called; reportSeek sends nothing while the marker
     * is present.
     */
    private long seekFrom = -9223372036854775807L; // used to track the previous playback position upon seek


    /**
     * Holds the same not-set marker until startBuffering runs; reportBuffer only sends while it is
     * set and restores the marker afterwards, so each BUFFER event needs its own startBuffering
     * call.
     */
    private long bufferStart;                   // elapsed realtime when buffering started

    private final Point resolution;             // last resolution

    /**
     * the most recent segment downloads, newest first; holds at most 150 entries
     */
    final LinkedList<SegmentRecord> segments = new LinkedList<>();

    /**
     * receives the events reported by the analytics.
     */
    public interface EventSink {
        void onEvent(String eventName, Map<String, Object> data);
    }

    /**
     * bufferStart is initialized here because reset leaves it, the duration and the segment
     * history untouched; reset then overwrites the -1 by -1 resolution with 0 by 0.
     */
    public StreamAnalytics(Context context, Handler handler, EventSink listener) {
        this.context = context;
        this.handler = handler;
        this.listener = listener;

        this.bufferStart = -9223372036854775807L;
        this.resolution = new Point(-1, -1);
        this.reset();
    }

    public void reportStop(long position) {
        final SegmentRecord segment = this.findSegment(position);

        // The anonymous HashMap's initializer runs right here on the calling thread, so every
        // value, including the connection type lookup, is captured before sendEvent posts the map;
        // putOptional drops null values, so STOP omits fps and avg_bitrate when no recorded
        // segment covers the position.
        this.sendEvent("STOP", new HashMap<String, Object>() {
            {
                StreamAnalytics.putOptional(this, "at", Long.valueOf(position));
                StreamAnalytics.putOptional(this, "duration", Long.valueOf(StreamAnalytics.this.duration));
                StreamAnalytics.putOptional(this, "connection_type", StreamAnalytics.this.getConnectionType(StreamAnalytics.this.context));
                StreamAnalytics.putOptional(this, "package", StreamAnalytics.this.streamType);
                StreamAnalytics.putOptional(this, "resolution", StreamAnalytics.formatResolution(StreamAnalytics.this.resolution));
                StreamAnalytics.putOptional(this, "fps", segment != null ? segment.fps : null);
                StreamAnalytics.putOptional(this, "avg_bitrate", segment != null ? segment.bitrate : null);
            }
        });
    }

    public void reportStream(long position) {
        // avoid dup stream events that occurred on the same position
        if (this.lastStreamTime != position) {
            final SegmentRecord segment = this.findSegment(position);

            this.sendEvent("STREAM", new HashMap<String, Object>() {
                {
                    StreamAnalytics.putOptional(this, "at", Long.valueOf(position));
                    StreamAnalytics.putOptional(this, "rtt", segment != null ? Long.valueOf(segment.rttMillis) : null);
                    StreamAnalytics.putOptional(this, "connection_type", StreamAnalytics.this.getConnectionType(StreamAnalytics.this.context));
                    StreamAnalytics.putOptional(this, "package", StreamAnalytics.this.streamType);
                    StreamAnalytics.putOptional(this, "resolution", StreamAnalytics.formatResolution(StreamAnalytics.this.resolution));
                    StreamAnalytics.putOptional(this, "fps", segment != null ? segment.fps : null);
                    StreamAnalytics.putOptional(this, "avg_bitrate", segment != null ? segment.bitrate : null);
                    StreamAnalytics.putOptional(this, "duration", Long.valueOf(StreamAnalytics.this.duration));
                    StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
                }
            });

            this.lastStreamTime = position;
        }
    }

    public void markDownloadTimer() {
        this.downloadTimer.start();
    }

    public void reset() {
        this.bitrate = 0;
        this.lastStreamTime = -1L;
        this.resolution.set(0, 0);
        this.streamType = null;
        this.lastConnectionCheck = -9223372036854775807L;
        this.cachedConnectionType = null;
        // Clearing seekFrom cancels any seek started before the reset, so a later reportSeek sends
        // nothing.
        this.seekFrom = -9223372036854775807L;

        this.downloadTimer.reset();
        this.seekTimer.reset();
    }

    public void reportPause(long position) {

        this.sendEvent("PAUSE", new HashMap<String, Object>() {
            {
                // The primitive position is autoboxed to Long, selecting the Long overload of
                // putOptional.
                StreamAnalytics.putOptional(this, "at", position);
                StreamAnalytics.putOptional(this, "duration", Long.valueOf(StreamAnalytics.this.duration));
            }
        });
    }

    public void reportPlay(long at) {

        this.sendEvent("PLAY", new HashMap<String, Object>() {
            {
                StreamAnalytics.putOptional(this, "at", at);
                StreamAnalytics.putOptional(this, "duration", Long.valueOf(StreamAnalytics.this.duration));
            }
        });
    }

    public void reportSeek(long seekTo) {
        // Sends only when startSeek set seekFrom; the segment is looked up at the last STREAM
        // position rather than at seekTo, and seekFrom is copied into a final local so the
        // initializer can read it.
        if (this.seekFrom != -9223372036854775807L) {
            long timeMillisecond = this.seekTimer.elapsedMillis();
            SegmentRecord segment = this.findSegment(this.lastStreamTime);
            final long seekFromSnapshot = this.seekFrom;

            this.sendEvent("SEEK", new HashMap<String, Object>() {
                {
                    StreamAnalytics.putOptional(this, "seek_from", seekFromSnapshot);
                    StreamAnalytics.putOptional(this, "seek_to", seekTo);
                    StreamAnalytics.putOptional(this, "rtt", segment != null ? Long.valueOf(segment.rttMillis) : null);
                    StreamAnalytics.putOptional(this, "connection_type", StreamAnalytics.this.getConnectionType(StreamAnalytics.this.context));
                    StreamAnalytics.putOptional(this, "time_millisecond", Long.valueOf(timeMillisecond));
                    StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
                }
            });
        }

        // Runs whether or not an event was sent, so a second reportSeek without a new startSeek is
        // ignored.
        seekFrom = -9223372036854775807L;
    }

    public void startSeek(long seekFrom) {
        this.seekFrom = seekFrom;

        this.seekTimer.start();
    }

    private void sendEvent(String eventName, Map<String, Object> data) {
        // Only the listener call is deferred to the handler's thread; the map was fully built by
        // the caller beforehand.
        this.handler.post(() -> listener.onEvent(eventName, data));
    }

    private static String formatResolution(Point result) {
        return result.x + "x" + result.y;
    }

    private static void putOptional(Map<String, Object> map, String key, String value) {
        if (value != null) {
            map.put(key, value);
        }

    }

    private static void putOptional(Map<String, Object> map, String key, Float value) {
        if (value != null) {
            map.put(key, value);
        }

    }

    private static void putOptional(Map<String, Object> map, String key, Long value) {
        if (value != null) {
            map.put(key, value);
        }

    }

    private static void putOptional(Map<String, Object> map, String key, Integer value) {
        if (value != null) {
            map.put(key, value);
        }

    }

    public void setMediaInfo(String mimeType, long duration) {
        // Exact, case-sensitive MIME matches only; any other type, or null, leaves streamType
        // null, which putOptional then omits as the package field.
        this.streamType = TextUtils.equals(mimeType, "application/dash+xml") ? "DASH" : (TextUtils.equals(mimeType, "application/x-mpegURL") ? "HLS" : null);
        // The not-set marker becomes -1, which is reported as the duration when the length is
        // unknown.
        this.duration = duration == -9223372036854775807L ? -1L : duration;
    }

    public void reportFirstFrame(long elapsedMillis) {
        // -1 selects the oldest segment in the history, which on the first call from recordSegment
        // is the segment just recorded.
        final SegmentRecord segment = this.findSegment(-1L);

        this.sendEvent("FRISTFRAME", new HashMap<String, Object>() {
            {
                StreamAnalytics.putOptional(this, "rtt", segment != null ? Long.valueOf(segment.rttMillis) : null);
                StreamAnalytics.putOptional(this, "connection_type", StreamAnalytics.this.getConnectionType(StreamAnalytics.this.context));
                StreamAnalytics.putOptional(this, "package", StreamAnalytics.this.streamType);
                StreamAnalytics.putOptional(this, "fps", segment != null ? segment.fps : null);
                StreamAnalytics.putOptional(this, "avg_bitrate", segment != null ? segment.bitrate : null);
                StreamAnalytics.putOptional(this, "time_millisecond", Long.valueOf(elapsedMillis));
                StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
            }
        });
    }

    /**
     * The segment's bitrate comes from the format.
     */
    public void recordSegment(Exception result, long startTime, long endTime, int rttMillis, long bytesLoaded, Map<String, List<String>> responseHeaders, Format format) {
        // isEmpty is read before the new record is inserted, so the first-frame report below fires
        // only for the first segment ever recorded, since reset does not empty the history.
        boolean isEmpty = this.segments.isEmpty();
        Float fps = null;
        int bitrate = 0;
        int maxResolutionHeight = 0;
        int maxResolutionWidth = 0;

        // Each format field equal to -1 is treated as unset and keeps its default: no fps, and 0
        // for width, height and bitrate.
        if (format != null) {
            if (format.frameRate != -1.0F) {
                fps = format.frameRate;
            }
            if (format.width != -1) {
                maxResolutionWidth = format.width;
            }
            if (format.height != -1) {
                maxResolutionHeight = format.height;
            }
            if (format.bitrate != -1) {
                bitrate = format.bitrate;
            }
        }

        String trackingIdValue = null;
        if (responseHeaders != null) {
            // The header name must match exactly, including case, and only the first value in its
            // list is kept.
            for (Map.Entry<String, List<String>> headerEntry : responseHeaders.entrySet()) {
                if (TextUtils.equals(headerEntry.getKey(), "x-amz-cf-id")) {
                    trackingIdValue = headerEntry.getValue().get(0);
                }
            }
        }

        SegmentRecord record = new SegmentRecord(result, startTime, endTime, (int) bytesLoaded, rttMillis, trackingIdValue, bitrate, fps, maxResolutionWidth, maxResolutionHeight);
        synchronized (this.lock) {
            int size = this.segments.size();
            // History is newest first, so the 30 removed entries are the oldest: at 150 entries
            // the list drops to 120 and the insert below makes 121, so the size never exceeds 150.
            if (size >= 150) {
                this.segments.subList(size - 30, size).clear();
                Logger.log("AwsStreamingMediaAnalytics", "decreasing segment download history to " + this.segments.size());
            }
            this.segments.add(0, record);
        }
        // The elapsed time comes from the download timer started by markDownloadTimer.
        if (isEmpty) reportFirstFrame(this.downloadTimer.elapsedMillis());
    }

    public void reportError(long at, int errorCode) {
        final SegmentRecord segment = this.findSegment(at);
        // The message embeds the numeric code, e.g. code 4001 gives Android/Error(4001).
        final String message = "Android/Error(" + errorCode + ")";

        sendEvent("ERROR", new HashMap<String, Object>() {
            {
                StreamAnalytics.putOptional(this, "at", at);
                StreamAnalytics.putOptional(this, "message", message);
                StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
            }
        });
    }

    public void reportBitrateStep(long at, int newBitrate, int maxResolutionWidth, int maxResolutionHeight) {
        // Only a change is reported; since reset sets bitrate to 0, the first step to any positive
        // bitrate is UP, and a step to an equal rate sends nothing and leaves the resolution
        // unchanged.
        if (this.bitrate != newBitrate) {
            // -1 dimensions are stored as 0, so the resolution field reads e.g. 0x720 when only
            // the height is known.
            this.resolution.set(maxResolutionWidth == -1 ? 0 : maxResolutionWidth, maxResolutionHeight == -1 ? 0 : maxResolutionHeight);
            String direction = newBitrate > this.bitrate ? "UP" : "DOWN";
            SegmentRecord segment = this.findSegment(at);

            this.sendEvent("STEP", new HashMap<String, Object>() {
                {
                    StreamAnalytics.putOptional(this, "at", at);
                    // The initializer runs before the assignment below, so bitrate_from is still
                    // the old rate, e.g. 800000 when stepping UP to 1200000.
                    StreamAnalytics.putOptional(this, "bitrate_from", StreamAnalytics.this.bitrate);
                    StreamAnalytics.putOptional(this, "bitrate_to", newBitrate);
                    StreamAnalytics.putOptional(this, "direction", direction);
                    StreamAnalytics.putOptional(this, "package", StreamAnalytics.this.streamType);
                    StreamAnalytics.putOptional(this, "resolution", StreamAnalytics.formatResolution(StreamAnalytics.this.resolution));
                    StreamAnalytics.putOptional(this, "fps", segment != null ? segment.fps : null);
                    StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
                }
            });

            this.bitrate = newBitrate;
        }
    }

    public void startBuffering() {
        this.bufferStart = SystemClock.elapsedRealtime();
    }

    public void reportBuffer(long at, boolean seek) {
        final long currentTime = SystemClock.elapsedRealtime();
        // Sends only after startBuffering; the seek flag picks the buffer type, true giving
        // FirstBuffer.
        if (bufferStart != -9223372036854775807L) {
            final String type = seek ? "FirstBuffer" : "ScreenFreezedBuffer";
            final SegmentRecord segment = this.findSegment(at);

            this.sendEvent("BUFFER", new HashMap<String, Object>() {
                {
                    StreamAnalytics.putOptional(this, "buffer_type", type);
                    StreamAnalytics.putOptional(this, "at", at);
                    StreamAnalytics.putOptional(this, "rtt", segment != null ? segment.rttMillis : null);
                    StreamAnalytics.putOptional(this, "connection_type", StreamAnalytics.this.getConnectionType(StreamAnalytics.this.context));
                    // Waiting time from startBuffering to this call, e.g. started at 10000 and
                    // reported at 10750 gives 750 ms; currentTime is read before the check so the
                    // duration ends at the report call.
                    StreamAnalytics.putOptional(this, "time_millisecond", currentTime - StreamAnalytics.this.bufferStart);
                    StreamAnalytics.putOptional(this, "cdn_tracking_id", segment != null ? segment.cdnTrackingId : null);
                }
            });
            bufferStart = -9223372036854775807L;
        }
    }

    // the connection type is cached for 5 seconds
    private String getConnectionType(Context context) {
        // The first call always queries, because lastConnectionCheck starts at the not-set marker;
        // a null network name is cached too, so an unknown type stays omitted for the next 5
        // seconds.
        if (this.lastConnectionCheck == -9223372036854775807L || this.lastConnectionCheck + 5000 <= SystemClock.elapsedRealtime()) {
            this.cachedConnectionType = networkTypeName(NetworkMonitor.getInstance(context).getNetworkType());
            this.lastConnectionCheck = SystemClock.elapsedRealtime();
        }

        return this.cachedConnectionType;
    }

    // -1 returns the oldest recorded segment, otherwise the segment whose time range contains the position
    private SegmentRecord findSegment(long at) {
        synchronized (this.lock) {
            if (at == -1L) {
                return this.segments.isEmpty() ? null : this.segments.getLast();
            } else {
                // Ranges are half-open, start inclusive and end exclusive, and the list is newest
                // first, so when ranges overlap the most recent download wins; a position in no
                // range yields null.
                for (SegmentRecord segment : this.segments) {
                    long start = segment.startTime;
                    long end = segment.endTime;
                    if (at >= start && at < end) {
                        return segment;
                    }
                }

                return null;
            }
        }
    }

    private static String networkTypeName(int networkType) {
        // Unlisted network type codes return null, which leaves connection_type out of the event.
        switch (networkType) {
            case 2:
                return "wifi";
            case 3:
                return "2g";
            case 4:
                return "3g";
            case 5:
                return "4g";
            case 9:
            case 10:
                return "5g";
            default:
                return null;
        }
    }

    /**
     * Immutable snapshot of one segment download, searched by its start and end time and read for
     * the fields attached to events.
     */
    private static class SegmentRecord {
        final String cdnTrackingId;
        final int bitrate;
        final Float fps;
        final long startTime;
        final long endTime;
        final long rttMillis;
        public SegmentRecord(Exception exception, long startTime, long endTime, int bytesLoaded, long rttMillis, String cdnTrackingId, int bitrate, Float fps, int maxResolutionWidth, int maxResolutionHeight) {
            // A zero round trip is raised to 1 ms so the division below cannot divide by zero; the
            // stored rttMillis is the raised value, so events report 1 instead of 0.
            if (rttMillis == 0L) rttMillis = 1L;

            this.startTime = startTime;
            this.endTime = endTime;
            this.rttMillis = rttMillis;
            // 8 bits == 1 byte, 1 second == 1000 millis, convert from [bytes/millis] to [bits/seconds] aka bps
            long bps = bytesLoaded * 8L * 1000L / rttMillis;
            this.cdnTrackingId = cdnTrackingId;
            this.bitrate = bitrate;
            this.fps = fps;
        }
    }
}
