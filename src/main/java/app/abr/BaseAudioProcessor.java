/*
 * Keeps the state shared by audio processors, so subclasses only supply the hooks. configure
 * stores what configureAudioFormat returns, and that value decides isActive. queueEndOfStream sets
 * the ended flag before calling signalEndOfStream. getOutput hands over the output buffer once and
 * puts EMPTY_BUFFER in its place, which isEnded relies on. flush clears the buffer and the flag,
 * then calls flushFilter; reset runs flush before dropping the format and calling resetFilter.
 */
package app.abr;

import java.nio.ByteBuffer;

/**
 * Keeps an AudioProcessor's state (formats, output buffer, end of stream) and leaves the work to
 * the subclass's hooks.
 */
public abstract class BaseAudioProcessor implements AudioProcessor {
    private AudioFormat outputAudioFormat = AudioFormat.NOT_SET;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;
    private boolean inputEnded;

    @Override
    public final AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledFormatException {
        // If the subclass answers NOT_SET, the processor stays inactive.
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
        // Swapping in the empty buffer keeps the same bytes from being returned twice.
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public boolean isEnded() {
        // True only once input has ended and the last output has been taken.
        return inputEnded && !hasPendingOutput();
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
        // After reset the processor is inactive until configure is called again.
        outputAudioFormat = AudioFormat.NOT_SET;
        resetFilter();
    }

    protected final boolean hasPendingOutput() {
        return outputBuffer.hasRemaining();
    }

    /**
     * Returns the output format, or AudioFormat.NOT_SET if this processor does nothing to the
     * input.
     */
    protected abstract AudioFormat configureAudioFormat(AudioFormat inputAudioFormat) throws UnhandledFormatException;

    protected abstract void signalEndOfStream();

    protected abstract void flushFilter();

    protected abstract void resetFilter();
}
