/*
 * Defines the bandwidth estimator contract over ChunkDescriptor records, each of which computes
 * its own rate when built, with Estimator offering a byte-weighted average.
 */
package com.lantalia.media.filter;

/**
 * Estimates the bandwidth from the chunks downloaded so far.
 */
public interface ChunkFilter {
    /**
     * Returns the estimate in bits per second, or -1 for none.
     */
    int estimateBandwidth(ChunkDescriptor[] chunks);

    /**
     * One downloaded chunk: its size, how long it took and when it finished (elapsed realtime).
     */
    final class ChunkDescriptor {
        public final long bytes;
        public final long durationMs;
        public final long timeMs;
        /**
         * The chunk's own download rate in bits per second.
         */
        public final long bitrate;

        public ChunkDescriptor(long bytes, long durationMs, long timeMs) {
            this.bytes = bytes;
            this.durationMs = durationMs;
            this.timeMs = timeMs;
            // bytes * 8 bits over durationMs / 1000 seconds: 500,000 bytes in 2,000 ms give
            // 2,000,000; a zero duration throws ArithmeticException.
            this.bitrate = bytes * 8000 / durationMs;
        }

        @Override
        public String toString() {
            return "Chunk(bytes=" + bytes + ", duration=" + durationMs + "ms, time=" + timeMs + ", bitrate=" + bitrate + ")";
        }
    }

    final class Estimator {
        /**
         * All bytes over all download time, in bits per second: 500,000 bytes in 2,000 ms and
         * 250,000 bytes in 2,000 ms give 1,500,000.
         */
        public static long averageBandwidth(ChunkDescriptor[] chunks) {
            long bytes = 0;
            long durationMs = 0;
            for (ChunkDescriptor chunk : chunks) {
                bytes += chunk.bytes;
                durationMs += chunk.durationMs;
            }
            // Longer downloads weigh more than a plain mean of chunk rates: 1,000,000 bytes in
            // 4,000 ms plus 100,000 bytes in 1,000 ms give 1,760,000, not 1,400,000; an empty
            // array divides by zero and throws.
            return bytes * 8000 / durationMs;
        }
    }
}
