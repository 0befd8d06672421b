/*
 * Defines a push-style PCM filter: once attach has handed it the sink, configure maps the input
 * format to the output format, and queueInputBuffer reports the bytes taken so the caller advances
 * the buffer by that many.
 */
package com.lantalia.media.filter;

import app.abr.FilterSink;

import java.nio.ByteBuffer;

/**
 * An audio filter that takes PCM buffers one at a time. The player wraps it in an audio processor
 * (AudioFilterWrapper), which it attaches as the filter's sink before any other call.
 */
public interface SimpleAudioFilter extends AudioFilter {
    void attach(FilterSink sink);

    /**
     * Returns the output format for the given input format.
     */
    Filter.AudioFormat configure(Filter.AudioFormat inputFormat);

    /**
     * Returns how many bytes of the buffer were consumed.
     */
    int queueInputBuffer(ByteBuffer buffer);

    void queueEndOfStream();

    void flush();

    void reset();

    void applyFilterConfiguration(Object configuration);
}
