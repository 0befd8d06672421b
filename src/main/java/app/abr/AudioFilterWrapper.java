/*
 * Adapts a SimpleAudioFilter to the BaseAudioProcessor lifecycle. The constructor registers this
 * wrapper with the filter as its FilterSink. Reset, input, end of stream, flush, format setup and
 * configuration calls are each forwarded to the filter. Any Throwable the filter raises is
 * rewrapped as the unchecked AudioFilterException, so callers see a single failure type.
 */
package app.abr;

import com.lantalia.media.filter.Filter;
import com.lantalia.media.filter.SimpleAudioFilter;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioFilterWrapper extends BaseAudioProcessor implements FilterSink {
    private final SimpleAudioFilter filter;

    public AudioFilterWrapper(final SimpleAudioFilter filter) {
        this.filter = filter;
        filter.attach(this);
    }

    @Override
    protected void resetFilter() {
        try {
            filter.reset();
        } catch (Throwable e) {
            throw new AudioFilterException(e);
        }
    }

    @Override
    public void queueInput(ByteBuffer inputByteBuffer) {
        // Input is taken only while the base processor reports no pending output, and empty
        // buffers are skipped; in either case the buffer is left as it was, so the caller can
        // offer the same bytes again later.
        if (!hasPendingOutput() && inputByteBuffer.remaining() != 0) {
            // The position is set absolutely from the saved start plus the count the filter
            // reports, whatever the filter did to it. For example, start 100 with 64 bytes queued
            // gives 164, and the rest stays for the next call.
            int position = inputByteBuffer.position();
            int bytesQueued;
            try {
                bytesQueued = filter.queueInputBuffer(inputByteBuffer);
            } catch (Throwable e) {
                throw new AudioFilterException(e);
            }
            ((Buffer) inputByteBuffer).position(position + bytesQueued);
        }
    }

    @Override
    protected void signalEndOfStream() {
        try {
            filter.queueEndOfStream();
        } catch (Throwable e) {
            throw new AudioFilterException(e);
        }
    }

    @Override
    protected void flushFilter() {
        try {
            filter.flush();
        } catch (Throwable e) {
            throw new AudioFilterException(e);
        }
    }

    @Override
    protected AudioProcessor.AudioFormat configureAudioFormat(AudioProcessor.AudioFormat inputAudioFormat) {
        try {
            // Only sample rate and channel count reach the filter, and the encoding is copied from
            // the input into the result, so the filter can change rate or channels but never the
            // encoding.
            final Filter.AudioFormat output = filter.configure(
                    new Filter.AudioFormat(inputAudioFormat.sampleRate, inputAudioFormat.channelCount));
            return new AudioProcessor.AudioFormat(output.getSampleRate(), output.getChannelCount(),inputAudioFormat.encoding);
        } catch (Throwable e) {
            // The message repeats the full input format so a configure failure can be matched to
            // the format that caused it.
            throw new AudioFilterException("Failed to configure audio format: encoding=" + inputAudioFormat.encoding
                    + " sampleRate=" + inputAudioFormat.sampleRate + " ch="
                    + inputAudioFormat.channelCount, e);
        }
    }

    @Override
    public Object getFilter() {
        return filter;
    }

    @Override
    public void setConfiguration(Object configuration) {
        try {
            filter.applyFilterConfiguration(configuration);
        } catch (Throwable e) {
            throw new AudioFilterException(e);
        }
    }

    public static class AudioFilterException extends RuntimeException {
        AudioFilterException(Throwable cause) {
            super(cause);
        }

        AudioFilterException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
