/*
 * Estimates bandwidth from a history of downloaded chunks as a weighted mean of their bitrates.
 * estimateBandwidth rejects an empty history, then computes the plain average bitrate and the mean
 * chunk size. weightedAverage scores each kept chunk by the product of three power-law weights:
 * recency measured from the newest chunk, bitrate relative to the plain average, and size relative
 * to the mean. Large weights are damped, and the final figure is scaled to 90%. The window and the
 * three exponents are fixed at construction.
 */
package app.abr;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.SystemClock;

import com.lantalia.media.filter.ChunkFilter;
import com.lantalia.media.filter.ChunkFilter.ChunkDescriptor;

import java.util.Locale;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class BandwidthEstimationFilter implements ChunkFilter {
    /**
     * Age limit in ms beyond which chunks are dropped, except the last ten; it is also the scale
     * for the recency weight.
     */
    private final long windowMs;
    /**
     * Exponents applied to the three weight ratios; an exponent of 0 makes that factor always 1.
     */
    private final double timeExponent;
    private final double bitrateExponent;
    private final double sizeExponent;
    private final boolean loggingEnabled;

    public BandwidthEstimationFilter(long timeWindowMs,
                                     double timeWeightExponent,
                                     double bandwidthWeightExponent,
                                     double chunkSizeWeightExponent,
                                     boolean loggingEnabled) {
        this.windowMs = timeWindowMs;
        this.timeExponent = timeWeightExponent;
        this.bitrateExponent = bandwidthWeightExponent;
        this.sizeExponent = chunkSizeWeightExponent;
        this.loggingEnabled = loggingEnabled;
        if (loggingEnabled) {
            String configLog = "BandwidthEstimationFilterConfig: t=" + timeWindowMs
                    + " br=" + bandwidthWeightExponent
                    + " sz=" + chunkSizeWeightExponent;
            Logger.debug("TvingBandwidthFilter", configLog);
        }
    }

    /**
     * Example: a 2000-byte chunk with mean 1000 and exponent 1 gives weight 2.0.
     */
    private double sizeWeight(long size, long meanSize) {
        double ratio = (double) size / meanSize;
        return Math.pow(ratio, sizeExponent);
    }

    @Override
    public int estimateBandwidth(ChunkDescriptor[] chunks) {
        // With no chunks there is nothing to average, so -1 is returned.
        if (chunks.length == 0) {
            if (loggingEnabled) {
                Logger.debug("TvingBandwidthFilter", "estimateBandwidth: " + -1);
            }
            return -1;
        }
        long startTime = SystemClock.elapsedRealtime();

        long totalBytes = 0;
        for (ChunkDescriptor chunk : chunks) totalBytes += chunk.bytes;

        long nonWeightedAverage = ChunkFilter.Estimator.averageBandwidth(chunks);
        long meanSize = totalBytes / chunks.length;
        // Clamping to 1 keeps sizeWeight from dividing by zero when every chunk is empty.
        if (meanSize == 0) meanSize = 1;
        long weightedAverage = weightedAverage(chunks, nonWeightedAverage, meanSize);
        // Scales the estimate down to 90% and rounds it, so 1000000 becomes 900000.
        weightedAverage = Math.round(weightedAverage * 0.9f);

        if (loggingEnabled) {
            String format = "estimateBandwidth: weighted=" + weightedAverage / 1024 + " Kbps "
                    + " non-weighted=" + nonWeightedAverage / 1024 + " Kbps "
                    + " ratio=" + (nonWeightedAverage != 0 ? 100 * weightedAverage / nonWeightedAverage : 0) + "%"
                    + " took:" + (SystemClock.elapsedRealtime() - startTime) + "ms";
            Logger.debug("TvingBandwidthFilter", format);
        }
        return (int) weightedAverage;
    }

    private long weightedAverage(
            ChunkDescriptor[] chunks,
            long avgNonWeighted,
            long meanSize) {
        Assertions.checkArgument(chunks.length > 0);
        // Ages are measured from the last chunk's time, not from the wall clock.
        long now = chunks[chunks.length - 1].timeMs;

        long wsum = 0;
        double weightSum = 0;
        for (int i = 0, l = chunks.length; i < l; i++) {
            ChunkDescriptor chunk = chunks[i];
            // Example with 15 chunks: indices 5 to 14 are always kept, and indices 0 to 4 only if
            // they are no older than windowMs.
            long lastEventTime = now - chunk.timeMs;
            // always include last 10 packets
            if (lastEventTime > windowMs && i < (chunks.length - 10)) continue;

            long evaluationS = loggingEnabled ? SystemClock.elapsedRealtimeNanos() : 0;
            double timeWeight = timeWeight(lastEventTime);
            double bandwidthWeight = bitrateWeight(chunk.bitrate, avgNonWeighted);
            double sizeWeight = sizeWeight(chunk.bytes, meanSize);
            double weight = timeWeight * bandwidthWeight * sizeWeight;

            // if weight is more than 10 apply smoothing to reduce high spikes
            if (weight >= 10.0) {
                // Above 10, only about a fifth of the excess is kept, so a weight of 20 becomes
                // about 12.
                double adj = (weight - 10.0) * 0.20000000298023224D + 10.0D;
                if (loggingEnabled) {
                    Logger.debug("TvingBandwidthFilter", "weight cap adjusted=" + weight + " -> " + adj);
                }
                weight = adj;
            }

            long evaluationE = loggingEnabled ? SystemClock.elapsedRealtimeNanos() : 0;
            if (loggingEnabled) {
                String message = String.format(Locale.US,
                        "%s: weight: tm=%.2f br=%.2f sz=%.2f => overall=%.2f, took=%dus",
                        chunk.toString(), timeWeight, bandwidthWeight, sizeWeight, weight,
                        (evaluationE - evaluationS) / 1000);
                Logger.debug("TvingBandwidthFilter", message);
            }

            wsum = (long) (wsum + chunk.bitrate * weight);
            weightSum += weight;
        }
        // The added 0.01 keeps the divisor non-zero, so a set of all-zero weights yields 0.
        return (long) (wsum / (weightSum + 0.01));
    }

    /**
     * Example: a window of 10000 and an age of 2500 give 0.75 raised to timeExponent; ages at or
     * past the window are floored at 0.01.
     */
    private double timeWeight(long lastEventTime) {
        long recentness = windowMs - lastEventTime;
        double adjusted = (double) recentness / windowMs;
        if (adjusted < 0.01) {
            adjusted = 0.01;
        }
        return Math.pow(adjusted, timeExponent);
    }

    /**
     * A chunk at exactly the plain average gets weight 1, whatever the exponent.
     */
    private double bitrateWeight(long bitrate, long currentAvgBitrate) {
        return Math.pow((double) bitrate / currentAvgBitrate, bitrateExponent);
    }
}
