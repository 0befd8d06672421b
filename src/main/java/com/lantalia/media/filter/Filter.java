package com.lantalia.media.filter;

/** A filter the application hands to the player. */
public interface Filter {

    /** The PCM format an audio filter takes or gives. */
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
