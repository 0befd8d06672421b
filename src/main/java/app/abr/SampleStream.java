/*
 * Declares what a renderer pulls samples and formats from.
 */
package app.abr;

import java.io.IOException;

/**
 * A stream of samples and formats for one renderer. readData returns -4 when a buffer (or the end
 * of the stream) was read, -5 when a format was read and -3 when nothing was read.
 */
public interface SampleStream {

  boolean isReady();

  void maybeThrowError() throws IOException;

  /**
   * The return value says what was read: -5 for a format, -4 for a buffer or the end of the
   * stream, -3 for nothing.
   */
  int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags);

  /** Skips to the position; returns the number of samples skipped. */
  int skipData(long positionUs);
}
