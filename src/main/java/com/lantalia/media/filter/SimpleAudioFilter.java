package com.lantalia.media.filter;

import java.nio.ByteBuffer;

import app.abr.FilterSink;

/** An audio filter fed with PCM buffers. */
public interface SimpleAudioFilter extends AudioFilter {

    /** Gives the filter the sink it is attached to, before any other call. */
    void attach(FilterSink sink);

    /** Returns the output format for the given input format. */
    Filter.AudioFormat configure(Filter.AudioFormat inputFormat);

    /** Takes input from the buffer; returns the number of bytes taken. */
    int queueInputBuffer(ByteBuffer inputBuffer);

    void queueEndOfStream();

    void flush();

    void reset();

    void applyFilterConfiguration(Object configuration);
}
