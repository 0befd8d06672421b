package app.abr;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Interface for audio processors which take audio data as input and transform it.
 */
public interface AudioProcessor {

  /** PCM audio format that may be handled by an audio processor. */
  final class AudioFormat {

    /** An audio format with no data. */
    public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

    /** The number of samples per second. */
    public final int sampleRate;

    /** The number of interleaved channels. */
    public final int channelCount;

    /**
     * The type of PCM encoding, or -1 if the format is not set.
     */
    public final int encoding;

    /** The number of bytes used to represent one audio frame, or -1 if the encoding is not linear PCM. */
    public final int bytesPerFrame;

    /** Creates a new audio format with the given parameters. */
    public AudioFormat(int sampleRate, int channelCount, int encoding) {
      // Values are stored unchecked. NOT_SET uses -1 for all three.
      this.sampleRate = sampleRate;
      this.channelCount = channelCount;
      this.encoding = encoding;
      // Only linear PCM gets a frame size from the encoding and channel count. Every other
      // encoding gets -1.
      bytesPerFrame = Util.isEncodingLinearPcm(encoding)
          ? Util.getPcmFrameSize(encoding, channelCount)
          : -1;
    }

    @Override
    public String toString() {
      // bytesPerFrame is left out because it follows from the encoding and channel count.
      return "AudioFormat["
          + "sampleRate=" + sampleRate
          + ", channelCount=" + channelCount
          + ", encoding=" + encoding + ']';
    }

  }

  /** Exception thrown when a processor can't be configured for a given input audio format. */
  final class UnhandledFormatException extends Exception {

    /**
     * The message includes the format as rendered by its toString.
     */
    public UnhandledFormatException(AudioFormat audioFormat) {
      super("Unhandled format: " + audioFormat);
    }

  }

  /** An empty, direct {@link ByteBuffer}. */
  ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

  /**
   * Configures the processor to process input audio with the specified format.
   *
   * @param inputAudioFormat The format of the input audio.
   * @return The configured output audio format.
   * @throws UnhandledFormatException Thrown if the specified format can't be handled as input.
   */
  AudioFormat configure(AudioFormat inputAudioFormat) throws UnhandledFormatException;

  /** Returns whether the processor is configured for processing input audio. */
  boolean isActive();

  /**
   * Queues audio data between the position and limit of the {@code inputBuffer} for processing.
   *
   * @param inputBuffer The input buffer to process.
   */
  void queueInput(ByteBuffer inputBuffer);

  /**
   * Queues an end of stream signal.
   */
  void queueEndOfStream();

  /**
   * Returns a {@link ByteBuffer} containing processed output data between its position and limit.
   *
   * @return A buffer containing processed output data between its position and limit.
   */
  ByteBuffer getOutput();

  /**
   * Returns whether the processor will return no more output from {@link #getOutput()}.
   */
  boolean isEnded();

  /** Clears any buffered data and pending output. */
  void flush();

  /** Resets the processor to its unconfigured state. */
  void reset();
}
