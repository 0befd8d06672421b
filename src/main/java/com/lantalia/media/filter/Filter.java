/*
 * Base interface for audio filters; its nested AudioFormat, an immutable pair of sample rate and
 * channel count, is distinct from android.media.AudioFormat, so code using both must qualify one.
 */
package com.lantalia.media.filter;

/**
 * Base of the SDK's audio filters.
 */
public interface Filter {
    /**
     * Sample rate and channel count of the audio a filter takes in or puts out.
     */
    final class AudioFormat {
        private final int sampleRate;
        private final int channelCount;

        public AudioFormat(int sampleRate, int channelCount) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public int getChannelCount() {
            return channelCount;
        }
    }
}
