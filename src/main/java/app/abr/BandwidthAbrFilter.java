/*
 * Chooses media representations for adaptive streaming and decides how many queued chunks to keep,
 * using a bandwidth estimate from a delegate chunk filter. estimateBandwidth stores the delegate's
 * latest estimate. determineNextRepresentation records per-stream chunk counts and registers the
 * track bitrates, and determineBufferSize later reuses both to pick a target track and cut
 * lower-quality queued chunks. Fragment callbacks keep per-stream state: each request clears the
 * abort flag and may set a download timeout, a timeout error can set a bitrate cap and abort, and
 * a response removes the cap. Per-stream state sits in a map keyed by stream id and is accessed
 * under one lock.
 */
package app.abr;

import android.icu.text.DecimalFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import com.lantalia.media.filter.ChunkFilter;
import com.lantalia.media.filter.FragmentFilter;
import com.lantalia.media.filter.TrackSelectionFilter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.checkerframework.dataflow.qual.Pure;

/**
 * Implements the three filter interfaces in one object, so fragment events, bandwidth estimates
 * and track choices share the same per-stream state.
 */
public class BandwidthAbrFilter implements FragmentFilter, ChunkFilter, TrackSelectionFilter {

    /**
     * Holds only the debug switch. When it is false the detailed per-call logging is skipped, but
     * the configuration, timeout-reset, timeout, abort and hold messages are still logged.
     */
    public static final class Config {

        private final boolean debugEnabled;

        public Config(boolean debugEnabled) {
            this.debugEnabled = debugEnabled;
        }

    }

    /**
     * Mutable per-stream record. Its fields are read and written only inside blocks synchronized
     * on the outer lock.
     */
    private static final class StreamState {

        public Uri uri;
        public long lastRequestTime;
        /**
         * Empty until the first determineNextRepresentation call for this stream copies the track
         * bitrates; the empty length is what triggers that registration.
         */
        public int[] representations = new int[0];
        /**
         * Lowest and highest registered track bitrate, ignoring tracks whose bitrate is -1. Both
         * stay -1 until registration, or when no track reports a usable bitrate.
         */
        public int minRepresentation = -1;
        public int maxRepresentation = -1;
        /**
         * Upper bitrate limit, -1 when unset. An abort in onFragmentError sets it and every
         * onFragmentResponse clears it.
         */
        public int bitrateCap = -1;
        /**
         * Counts timeouts across repeated requests for the same URI. It is reset only when a
         * request for a different URI arrives.
         */
        public int timeoutCount = 0;
        /**
         * Copied from the track-selection params so determineBufferSize, which receives no chunk
         * count, can use the latest value.
         */
        public int cumulativeChunks = 0;
        /**
         * True after an abort-and-switch-down until the next fragment request. While true,
         * selectRepresentation skips its first-chunk start rules.
         */
        public boolean aborted = false;

        StreamState(int streamId) {
        }

    }

    /**
     * Guards the contents of the states map and every StreamState field.
     */
    private final Object lock = new Object();

    private final Config config;

    private final float estimateFraction;
    private final float downscaleFactor;

    private final boolean bufferSizeEnabled;
    private final int maxBitrate;
    private final int minBitrate;

    private final long bufferThreshold;
    private final long switchDownCache;
    private final long minBufferMs;

    private final float lowCacheFraction;

    private final boolean abortSwitchDown;
    private final int maxTimeouts;

    private final ChunkFilter delegate;

    private final Map<Integer, StreamState> states = new HashMap<>();

    /**
     * Written by estimateBandwidth outside the lock and read by determineBufferSize; volatile
     * makes the latest write visible to other threads.
     */
    private volatile long lastEstimate;

    /**
     * @param config                    debug logging configuration
     * @param delegate                  chunk filter whose bandwidth estimate is used
     * @param bufferSizeEnabled         enable cutting of buffered chunks in determineBufferSize
     * @param estimateFraction          fraction of the estimated bandwidth that is used
     * @param maxBitrate                highest bitrate for the first chunk (-1 to disable)
     * @param minBitrate                lowest bitrate for the first chunk (-1 to disable)
     * @param bufferThreshold           buffered duration needed before switching up
     * @param switchDownCache           buffered duration from which switching down is held back
     * @param minBufferMs               playback distance below which chunks are always kept
     * @param lowCacheFraction          extra fraction applied when the cache is below 3 seconds and no availability is known
     * @param abortSwitchDown           enable active switching-down(abort-switch)
     * @param maxTimeouts               request timeouts after which an active switch down is done
     */
    public BandwidthAbrFilter(final Config config,
                              final ChunkFilter delegate,
                              final boolean bufferSizeEnabled,
                              final float estimateFraction,
                              final int maxBitrate, final int minBitrate,
                              final long bufferThreshold, final long switchDownCache, final long minBufferMs,
                              final float lowCacheFraction, final boolean abortSwitchDown, final int maxTimeouts
    ) {
        this.config = config;
        this.delegate = delegate;

        this.estimateFraction = estimateFraction;

        // Fixed factor that getScaledThreshold applies when the known available duration is
        // shorter than the switch-up threshold.
        this.downscaleFactor = 0.75f;

        this.bufferSizeEnabled = bufferSizeEnabled;
        this.maxBitrate = maxBitrate;
        this.minBitrate = minBitrate;
        this.bufferThreshold = bufferThreshold;
        this.switchDownCache = switchDownCache;
        this.minBufferMs = minBufferMs;
        this.lowCacheFraction = lowCacheFraction;
        this.abortSwitchDown = abortSwitchDown;
        this.maxTimeouts = maxTimeouts;

        Logger.log("ExampleAbr", "abr conf:"
                + " bef=" + estimateFraction
                + " st-bw=" + minBitrate + "/" + maxBitrate
                + " qi=" + bufferThreshold
                + " qd=" + switchDownCache
                + " asd=" + abortSwitchDown
        );

        // Stays -1 until estimateBandwidth first runs, so an earlier determineBufferSize call
        // selects with a bandwidth of -1.
        this.lastEstimate = -1L;
    }

    public long getDefaultBandwidth() {
        return -9223372036854775807L;
    }

    /**
     * Averages the bitrate in bits per second over chunks recorded in the last 20 seconds plus the
     * last ten array entries. Example: 500,000 bytes over 4000 ms gives 500000 * 8 * 1000 / 4001 =
     * 999,750.
     */
    private static int recentBitrate(final ChunkFilter.ChunkDescriptor[] descriptors) {
        final long currentTime = SystemClock.elapsedRealtime();
        final int count = descriptors.length;

        // Starting at 1 ms keeps the division defined when no descriptor qualifies.
        long duration = 1;
        long size = 0;

        for (int i = 0; i < count; i++) {
            final ChunkFilter.ChunkDescriptor descriptor = descriptors[i];
            if ((currentTime - descriptor.timeMs) < 20000 || i >= (count - 10)) {
                duration += descriptor.durationMs;
                size += descriptor.bytes;
            }
        }

        return (int) (size * 8 * 1000 / duration);
    }

    /**
     * Same bits-per-second average as recentBitrate, but over every descriptor; it is used only in
     * the debug comparison.
     */
    private static int overallBitrate(final ChunkFilter.ChunkDescriptor[] descriptors) {
        long duration = 1;
        long size = 0;

        for (final ChunkFilter.ChunkDescriptor descriptor : descriptors) {
            duration += descriptor.durationMs;
            size += descriptor.bytes;
        }

        return (int) (size * 8 * 1000 / duration);
    }

    @Override
    public int estimateBandwidth(final ChunkFilter.ChunkDescriptor[] descriptors) {
        // The delegate's estimate is returned unchanged. The code here only logs it against the
        // unweighted averages and records it.
        final int estimate = this.delegate.estimateBandwidth(descriptors);

        if (this.config.debugEnabled) {
            if (descriptors.length > 0) {
                final long currentTime = SystemClock.elapsedRealtime();
                final long overallBitrate = overallBitrate(descriptors);
                final long recentBitrate = recentBitrate(descriptors);

                // In the log, r is the delegate estimate as a percentage of the recent average,
                // with a zero average shown as 0. The last field is the age of the first
                // descriptor.
                Logger.log("ExampleAbr", String.format(Locale.US, "estimateBandwidth: weighted=%s vs non-weighted=%s(%s), r=%d%% samples=%d (~%s)",
                        formatBytes(estimate),
                        formatBytes(recentBitrate),
                        formatBytes(overallBitrate),
                        recentBitrate != 0 ? estimate * 100L / recentBitrate : 0,
                        descriptors.length,
                        TimeFormat.format(currentTime - descriptors[0].timeMs)
                ));
            } else {
                Logger.log("ExampleAbr", "estimateBandwidth: no samples");
            }
        }

        // Stored regardless of debug mode, because determineBufferSize selects its target track
        // from this value.
        this.lastEstimate = estimate;

        return estimate;
    }

    @Override
    public ErrorResult onFragmentError(final FragmentResponse response, final int streamId, final int errorCode, long cacheMs) {
        if (this.config.debugEnabled) {
            Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentError: " + abbreviateUri(response.uri)
                    + " loaded=" + response.bytesLoaded + "/" + response.contentLength
                    + " error=" + errorCode + " cached=" + TimeFormat.format(cacheMs));
        }

        // Error codes other than -110 return this default without touching stream state.
        ErrorResult errorResult = ErrorResult.DEFAULT;

        synchronized (this.lock) {
            final StreamState stream = getState(streamId);

            if (errorCode == -110) {
                final long fragmentDurationMs = response.fragmentDurationMs;
                // The wait allowance is four fragment durations, or 20000 ms when the duration is
                // the unset sentinel, and the next step raises it to at least 10000 ms. Example: a
                // 2000 ms fragment gives 8000, raised to 10000; a 6000 ms fragment gives 24000.
                final long timeoutMs = fragmentDurationMs != -9223372036854775807L ? (long) (fragmentDurationMs * 4.f) : 20000;

                // Counted before the threshold test, so the timeout that reaches maxTimeouts
                // triggers the switch down itself.
                stream.timeoutCount++;

                final long downloadTimeThreshold = Math.max(timeoutMs, 10000L);

                errorResult = new ErrorResult(
                        1,
                        50L
                );

                Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentError: timeout: cache=" + TimeFormat.format(cacheMs)
                        + " threshold=" + downloadTimeThreshold + " timeouts=" + stream.timeoutCount);

                // Aborting needs the feature enabled and either less cache than the allowance or
                // at least maxTimeouts timeouts on this URI.
                if (this.abortSwitchDown && (cacheMs < downloadTimeThreshold || stream.timeoutCount >= this.maxTimeouts)) {
                    // No abort when the failing fragment is already at or below the lowest
                    // registered bitrate; an unknown bitrate of -1 always qualifies.
                    if (response.bitrate > stream.minRepresentation || response.bitrate == -1) {
                        errorResult = new ErrorResult(
                                3,
                                -1L
                        );
                        // Halves the failed bitrate but never goes below the lowest track.
                        // Example: 3,000,000 with an 800,000 minimum gives 1,500,000. An unknown
                        // bitrate of -1 halves to 0 in integer division, so the cap becomes the
                        // minimum, or 0 when none is registered.
                        stream.bitrateCap = Math.max(response.bitrate / 2, stream.minRepresentation);
                        // Makes the next selection skip the first-chunk start rules; the next
                        // onFragmentRequest clears it again.
                        stream.aborted = true;

                        Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentError: abort and switch down.: cap=" + stream.bitrateCap);
                    }
                }
            }
        }

        if (this.config.debugEnabled) {
            Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentError -> " + errorResult);
        }

        return errorResult;
    }

    private static String abbreviateUri(Uri uri) {
        if (uri.getPath() != null) {
            List<String> paths = uri.getPathSegments();

            int start = 0;
            if (paths.size() >= 3) {
                start = paths.size() - 3;
            }

            StringBuilder path = new StringBuilder();

            for (int i = start; i < paths.size(); i++) {
                path.append("/").append(paths.get(i));
            }

            String scheme = uri.getScheme();

            return (scheme != null ? (scheme + "://") : "")
                    + "..."
                    + path.toString();
        }

        return uri.toString();
    }

    @Override
    public void onFragmentRequest(final FragmentRequest request, final int streamId, final int bitrate, final long fragmentDurationMs) {
        long minRepresentation;

        synchronized (this.lock) {
            final StreamState stream = getState(streamId);

            // Requests for the same URI keep accumulating timeouts toward maxTimeouts; only a
            // different URI starts the count over.
            if (stream.uri != null && !stream.uri.equals(request.uri) && stream.timeoutCount > 0) {
            	// uri changed. consider new chunk request.
                Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentRequest: reset timeout");
                stream.timeoutCount = 0;
            }

            stream.uri = request.uri;
            stream.lastRequestTime = SystemClock.elapsedRealtime();
            // Each new request ends a previous abort, so the start rules in selectRepresentation
            // apply again while no chunk has been counted.
            stream.aborted = false;
            // Copied out so the timeout computation below runs without holding the lock.
            minRepresentation = stream.minRepresentation;
        }

        // The timeout is set only when the fragment duration is known and the bitrate is not at or
        // below the lowest registered one; otherwise request.downloadTimeoutMs keeps its prior
        // value. Examples: 2000 ms gives 2500 + 2000 = 4500; 1000 ms gives 3250, raised to 4000;
        // 10000 ms gives 14500, lowered to 12000.
        if (fragmentDurationMs != -9223372036854775807L
                && (bitrate == -1 || minRepresentation == -1 || bitrate > minRepresentation)) {
            // 1.25x the fragment duration plus 2s, kept within 4s..12s
            request.downloadTimeoutMs = Math.min(
                    Math.max(
                            (long) (fragmentDurationMs * 1.25f) + 2000L, 4000L
                    ),
                    12000L
            );
        }

        if (this.config.debugEnabled) {
            // The range suffix is left out for whole-resource requests, which have offset 0 and
            // length -1.
            Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentRequest: " + abbreviateUri(request.uri) + (request.rangeOffset == 0 && request.rangeLength == -1 ? "" : ("@" + request.rangeOffset + "#" + request.rangeLength)) + " fragment=" + TimeFormat.format(fragmentDurationMs) + ", " + formatBytes(bitrate) + "  -> timeout=" + TimeFormat.format(request.downloadTimeoutMs));
        }
    }

    @Override
    public void onFragmentResponse(final FragmentResponse response, final int streamId, final long cacheMs) {
        if (this.config.debugEnabled) {
            Logger.log("ExampleAbr", "sid[" + streamId + "] onFragmentResponse: " + abbreviateUri(response.uri) + " cached=" + TimeFormat.format(cacheMs));
        }

        synchronized (this.lock) {
            final StreamState stream = getState(streamId);

            // A completed response lifts any cap set by an abort, so the next selection uses the
            // full scaled estimate again.
            stream.bitrateCap = -1;
        }
    }

    /**
     * Applies estimateFraction to the raw estimate, and multiplies the fraction by
     * lowCacheFraction when availability is unknown and less than 3000 ms is cached. Example:
     * fraction 0.8 with lowCacheFraction 0.5 becomes 0.4.
     */
    private long computeBandwidth(final int streamId,
                                  long bandwidth,
                                  final float maxPlaybackRate,
                                  final long sampleDurationMs,
                                  final long cacheMs, long availMs
    ) {
        float fraction = this.estimateFraction;

        if (availMs == -9223372036854775807L && cacheMs < 3000L) {
            fraction *= this.lowCacheFraction;
        }

        if (config.debugEnabled) {
            Logger.log("ExampleAbr", "sid[" + streamId + "] bandwidth estimate"
                    + " fraction=" + fraction
                    + " cache=" + TimeFormat.format(cacheMs)
            );
        }

        // The compound assignment multiplies in float and truncates the product back to long.
        bandwidth *= fraction;

        final long defaultBandwidth = getDefaultBandwidth();

        if (defaultBandwidth != -9223372036854775807L && sampleDurationMs != -9223372036854775807L) {
            final float timeLeftSec = sampleDurationMs;
            final float timeLeftSecWithoutDefaults = Math.max(timeLeftSec / maxPlaybackRate - defaultBandwidth, 0.0f);

            return (long) (bandwidth * timeLeftSecWithoutDefaults / timeLeftSec);
        } else {
            // Example: 4,000,000 scaled by 0.8 is 3,200,000, and a maximum rate of 2.0 gives
            // 1,600,000.
            return (long) (bandwidth / maxPlaybackRate);
        }
    }

    @Override
    public int determineNextRepresentation(final int streamId,
                                           final TrackDescriptor[] tracks,
                                           final int currentIndex,
                                           long bandwidth,
                                           final float maxRate,
                                           final TrackSelectionParams params
    ) {
        // Snapshot of the selection inputs: buffered duration, known available duration (the
        // sentinel when unknown) and the number of chunks already counted.
        long cache = params.cache;
        long available = params.available;
        int cumulativeCount = params.cumulativeCount;

        final long duration = params.duration;

        int bitrateCap;
        boolean abort;

        synchronized (this.lock) {
            final StreamState stream = getState(streamId);

            // Stored for determineBufferSize, which has no access to these params.
            stream.cumulativeChunks = cumulativeCount;

            if (this.config.debugEnabled) {
                String[] repr = new String[tracks.length];

                for (int i = 0; i < repr.length; i++) {
                    final TrackDescriptor track = tracks[i];

                    // Debug label per track: the bitrate, then * for a preferred track and - for a
                    // disabled one.
                    repr[i] = track.bitrate + (track.preferred ? "*" : "") + (track.disabled ? "-" : "");
                }

                Logger.log("ExampleAbr", "sid[" + streamId
                                + "] determineNextRepresentation(rep=" + Arrays.toString(repr)
                                + ", lastRepIndex=" + currentIndex
                                + ", bw=" + formatBytes(bandwidth)
                                + ", cache=" + TimeFormat.format(cache)
                                + ", available=" + (available == -9223372036854775807L ? "n/a" : TimeFormat.format(available))
                                + ", chunkCnt=" + cumulativeCount
                                + " br-cap=" + stream.bitrateCap
                );
            }

            // Registers the track bitrates once per stream, while the stored array is still empty;
            // later calls reuse them as they are.
            if (stream.representations.length == 0) {
                final int[] representations = new int[tracks.length];

                int min = Integer.MAX_VALUE;
                int max = 0;

                for (int i = 0; i < representations.length; i++) {
                    final TrackDescriptor track = tracks[i];

                    representations[i] = track.bitrate;

                    if (track.bitrate != -1) {
                        min = Math.min(min, track.bitrate);
                        max = Math.max(max, track.bitrate);
                    }
                }

                stream.minRepresentation = min == Integer.MAX_VALUE ? -1 : min;
                // A max still at 0 means no positive bitrate was seen, so it is recorded as -1.
                stream.maxRepresentation = max == 0 ? -1 : max;

                if (this.config.debugEnabled) {
                    Logger.log("ExampleAbr", "sid[" + streamId
                            + "] representation registration: " + stream.minRepresentation
                            + " ~ " + stream.maxRepresentation + " : "
                            + Arrays.toString(representations));
                }

                stream.representations = representations;
            }

            // An unset cap becomes Integer.MAX_VALUE, so the hold-down test below and the clamp in
            // selectRepresentation leave ordinary bandwidths unchanged.
            bitrateCap = stream.bitrateCap != -1 ? stream.bitrateCap : Integer.MAX_VALUE;
            // Copied together with the cap so that selection runs outside the lock.
            abort = stream.aborted;
        }

        int chosenIndex = selectRepresentation(
                streamId,
                tracks,
                bandwidth,
                maxRate,
                cache,
                duration,
                cumulativeCount,
                available,
                bitrateCap,
                abort
        );

        // On the first call, currentIndex is -1 and the chosen track is treated as current, so
        // neither hold rule can change it.
        final int lastRepIndex = currentIndex != -1 ? currentIndex : chosenIndex;

        final TrackDescriptor lastTrack = tracks[lastRepIndex];
        // When the current track is disabled, no hold rule applies and the new choice is taken as
        // is.
        final boolean disable = lastTrack.disabled;

        if (!disable) {
            final long currentRepBandwidth = lastTrack.bitrate;
            final long nextRepBandwidth = tracks[chosenIndex].bitrate;

            // hold the current track when switching up with too little cache
            if (nextRepBandwidth > currentRepBandwidth && cache < getScaledThreshold(available, cumulativeCount)) {
                Logger.log("ExampleAbr", "sid[" + streamId
                        + "] determineNextRepresentation:"
                        + " cached:" + TimeFormat.format(cache)
                        + " < min-sw-up=" + getScaledThreshold(available, cumulativeCount));

                // Example: with bufferThreshold 10000 and five counted chunks, the full 10000 ms
                // must be cached before moving up.
                chosenIndex = lastRepIndex;
            } else if (nextRepBandwidth < currentRepBandwidth) {
                // hold the current track when switching down with enough cache and under the cap
                if (cache >= this.switchDownCache && tracks[lastRepIndex].bitrate < bitrateCap) {
                    // After an abort the cap is half the failed bitrate, so the current track lies
                    // above it and the switch down goes through. With no cap, any cache of at
                    // least switchDownCache holds the current track. Example: current 3,000,000
                    // with cap 1,500,000 is not held.
                    chosenIndex = lastRepIndex;
                }
            }
        }

        if (this.config.debugEnabled) {
            Logger.log("ExampleAbr", "sid[" + streamId + "] determineNextRepresentation -> index=" + chosenIndex
                    + " br=" + formatBytes(tracks[chosenIndex].bitrate)
                    + " / estm=" + formatBytes(bandwidth)
            );
        }

        return chosenIndex;
    }

    /**
     * Picks a track index from the scaled estimate. For the first chunk, unless aborted, it
     * applies the maxBitrate rule, then the minBitrate rule, then the first preferred track.
     * Otherwise it walks from the highest index down and returns the first enabled track whose
     * bitrate fits.
     */
    private int selectRepresentation(
            final int streamId,
            final TrackDescriptor[] tracks,
            long bandwidth,
            final float maxRate,
            long cache,
            long duration,
            int cumulativeCount,
            long available,
            long bitrateCap, boolean abort
    ) {
        bandwidth = scaleBandwidth(streamId, bandwidth, maxRate, duration, cache, available);

        // Callers pass -1 or Integer.MAX_VALUE for no cap; both leave ordinary bandwidths alone.
        if (bitrateCap != -1 && bandwidth >= bitrateCap) {
            if (this.config.debugEnabled) {
                Logger.log("ExampleAbr", "sid[" + streamId + "] bitrate cap applied: " + formatBytes(bandwidth) + " -> " + formatBytes(bitrateCap));
            }
            bandwidth = bitrateCap;
        }

        int lastIndex = 0;

        if (cumulativeCount == 0 && !abort) {
            if (this.maxBitrate != -1) {
                // Keeps the highest index whose known bitrate is at most maxBitrate, or 0 when
                // none is.
                for (int i = 0; i < tracks.length; i++) {
                    if (tracks[i].bitrate != -1 && tracks[i].bitrate <= this.maxBitrate) {
                        lastIndex = i;
                    }
                }
                return lastIndex;
            }

            if (this.minBitrate != -1) {
                // Scanning downward leaves the lowest index whose bitrate is at least minBitrate,
                // or 0 when none is.
                for (int i = tracks.length - 1; i >= 0; i--) {
                    if (tracks[i].bitrate != -1 && tracks[i].bitrate >= this.minBitrate) {
                        lastIndex = i;
                    }
                }
                return lastIndex;
            }

            // Reached only when neither start bitrate is set; with no preferred track it falls
            // through to the bandwidth scan.
            for (int i = 0; i < tracks.length; i++) {
                if (tracks[i].preferred) {
                    return i;
                }
            }
        }
        // Tracks the lowest-index enabled track seen, which is returned when none fits; if every
        // track is disabled the result is the last index. Example: bitrates [500000, 1200000,
        // 3000000] with 1,500,000 of bandwidth give index 1, and 300,000 gives index 0.
        lastIndex = tracks.length - 1;

        for (int i = tracks.length - 1; i >= 0; i--) {
            if (tracks[i].disabled) {
                continue;
            }
            if (bandwidth >= tracks[i].bitrate) {
                return i;
            }

            lastIndex = i;
        }
        return lastIndex;
    }

    @Override
    public int determineBufferSize(final int streamId, final TrackDescriptor[] tracks, final long mediaPositionMs, final List<TrackCandidate> candidates, final float maxPlaybackRate) {
        int cumulativeCount;
        int bitrateCap;
        boolean abort;

        synchronized (this.lock) {
            final StreamState stream = getState(streamId);

            // cumulativeChunks comes from the latest determineNextRepresentation call, so this
            // decision uses that call's chunk count.
            cumulativeCount = stream.cumulativeChunks;
            bitrateCap = stream.bitrateCap;
            abort = stream.aborted;

            if (this.config.debugEnabled) {
                Logger.log("ExampleAbr", "sid[" + streamId + "] determineBufferSize: evaluate: chunks=" + candidates.size() + " cumulative-chunks=" + cumulativeCount);
            }
        }

        if (candidates.isEmpty()) {
            return 0;
        }

        if (!this.bufferSizeEnabled) {
            return candidates.size();
        }

        final int count = candidates.size();

        final TrackCandidate lastCandidate = candidates.get(count - 1);
        // Playback-time distance from the current position to the start of the last candidate.
        // When even that is under minBufferMs, nothing is cut.
        final long playDurationMs = scaleDuration(lastCandidate.startTime - mediaPositionMs, maxPlaybackRate);

        if (playDurationMs < this.minBufferMs) {
            return count;
        }

        final long duration = lastCandidate.endTime - lastCandidate.startTime;
        // Target track from the last stored estimate, with a fixed 10000 ms cache and unknown
        // availability, so the low-cache fraction never applies here. The cap is passed raw, where
        // -1 means none.
        final int representationIndex = selectRepresentation(
                streamId,
                tracks,
                this.lastEstimate,
                maxPlaybackRate,
                10000L,
                duration,
                cumulativeCount,
                -9223372036854775807L,
                bitrateCap, abort
        );

        final TrackDescriptor representation = tracks[representationIndex];

        for (int i = 0; i < count; i++) {
            final TrackCandidate candidate = candidates.get(i);
            final long candidatePlayDuration = scaleDuration(candidate.startTime - mediaPositionMs, maxPlaybackRate);

            // Candidates closer than minBufferMs in playback time are always kept.
            if (candidatePlayDuration >= this.minBufferMs) {
                // The first far candidate that is both below the target bitrate and small ends the
                // kept range.
                if (candidate.bitrate < representation.bitrate && isSmallChunk(candidate)) {
                    if (this.config.debugEnabled) {
                        Logger.log("ExampleAbr", "sid[" + streamId + "] determineBufferSize: "
                                + " cut @" + i + "/" + count + " bps: " + candidate.bitrate + " vs " + representation.bitrate
                                + " " + candidate.width + "x" + candidate.height
                        );
                    }

                    return i;
                }
            }
        }

        return count;
    }

    /**
     * Counts a chunk as small when both dimensions are known and below 1280x720; otherwise when
     * its bitrate is under 1,000,000. With neither known, it counts as small.
     */
    private boolean isSmallChunk(final TrackCandidate candidate) {
        if (candidate.height != -1 && candidate.width != -1) {
            return candidate.height < 720 && candidate.width < 1280;
        }

        if (candidate.bitrate != -1) {
            return candidate.bitrate < 1000000;
        }

        return true;
    }

    /**
     * Thin wrapper that passes its arguments straight to computeBandwidth.
     */
    private long scaleBandwidth(final int streamId, final long bandwidth, final float maxPlaybackRate, final long sampleDurationMs, final long cacheMs, final long availMs) {
        return computeBandwidth(streamId, bandwidth, maxPlaybackRate, sampleDurationMs, cacheMs, availMs);
    }

    @Pure
    private long getScaledThreshold(final long availableMs, final int cumulativeCount) {
        // The switch-up threshold is 30% before 2 chunks, 50% before 4, and full after that. The
        // caller passes the available duration. With bufferThreshold 10000 and one chunk
        // the threshold is 3000, and a known duration of 2000 lowers it to 1500.
        long threshold = this.bufferThreshold;

        if (cumulativeCount < 2) {
            threshold *= 0.3f;
        } else if (cumulativeCount < 4) {
            threshold *= 0.5f;
        }

        if (availableMs != -9223372036854775807L && availableMs < threshold) {
            return (long) (availableMs * this.downscaleFactor);
        } else {
            return threshold;
        }
    }

    /**
     * Converts media time to playback time at the maximum rate. Example: 10000 ms at rate 1.5
     * gives 6667 ms; at rate 1.0 the value is returned without rounding.
     */
    private static long scaleDuration(long durationMs, float maxPlaybackRate) {
        if (maxPlaybackRate == 1.0f) {
            return durationMs;
        } else {
            return Math.round((double) durationMs / (double) maxPlaybackRate);
        }
    }

    /**
     * On API 24 and later it formats with three significant digits using ICU DecimalFormat;
     * otherwise it uses two decimals. Both use 1024-based units with strict greater-than tests.
     * Example: 1,500,000 becomes 1.43M.
     */
    private static String formatBytes(long bytes) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            DecimalFormat num = new DecimalFormat();
            num.setMaximumSignificantDigits(3);

            if (bytes > 1024 * 1024) {
                return String.format(Locale.US, "%sM", num.format(bytes / 1024.0f / 1024.0f));
            }

            if (bytes > 1024) {
                return String.format(Locale.US, "%sK", num.format(bytes / 1024.0f));
            }

            return bytes + "";
        }

        if (bytes > 1024 * 1024) {
            return String.format(Locale.US, "%.2fM", bytes / 1024.0f / 1024.0f);
        }

        if (bytes > 1024) {
            return String.format(Locale.US, "%.2fK", bytes / 1024.0f);
        }

        return bytes + "";
    }

    /**
     * Creates a stream's state on first use and never removes it. Every caller already holds the
     * lock.
     */
    private synchronized StreamState getState(int streamId) {
        StreamState state = states.get(streamId);
        if (state == null) {
            state = new StreamState(streamId);

            states.put(streamId, state);
        }
        return state;
    }

}
