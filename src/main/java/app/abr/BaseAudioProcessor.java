package app.abr;

import java.nio.ByteBuffer;

/**
 * Base for audio processors: keeps the output format, the output buffer and the end-of-stream
 * state, and hands configure, flush, reset and end of stream to the subclass hooks.
 */
public abstract class BaseAudioProcessor implements AudioProcessor {

    private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    private boolean inputEnded;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) {
        outputAudioFormat = configureAudioFormat(inputAudioFormat);
        return outputAudioFormat;
    }

    @Override
    public boolean isActive() {
        return outputAudioFormat != AudioFormat.NOT_SET;
    }

    @Override
    public final void queueEndOfStream() {
        inputEnded = true;
        signalEndOfStream();
    }

    @Override
    public ByteBuffer getOutput() {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && outputBuffer == EMPTY_BUFFER;
    }

    @Override
    public final void flush() {
        outputBuffer = EMPTY_BUFFER;
        inputEnded = false;
        flushFilter();
    }

    @Override
    public final void reset() {
        flush();
        outputAudioFormat = AudioFormat.NOT_SET;
        resetFilter();
    }

    /** Whether output is waiting to be taken with {@link #getOutput()}. */
    protected final boolean hasPendingOutput() {
        return outputBuffer.hasRemaining();
    }

    /** Returns the output format for the input format. */
    protected abstract AudioFormat configureAudioFormat(AudioFormat inputAudioFormat);

    protected abstract void signalEndOfStream();

    protected abstract void flushFilter();

    protected abstract void resetFilter();
}
