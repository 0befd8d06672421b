/*
 * Carries a sample's timestamp and its end-of-stream flag as public, mutable fields.
 */
package app.abr;

/**
 * A sample read for a decoder: its time, or the end of the stream.
 */
public class DecoderInputBuffer {

  public long timeUs;
  public boolean endOfStream;

  public final boolean isEndOfStream() {
    return endOfStream;
  }
}
