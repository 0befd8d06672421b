package app.abr;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A {@link BufferedOutputStream} that can be pointed at a new output stream once closed, so the
 * same object can be reused.
 */
public final class ReusableBufferedOutputStream extends BufferedOutputStream {

  private boolean closed;

  /** @see BufferedOutputStream#BufferedOutputStream(OutputStream) */
  public ReusableBufferedOutputStream(OutputStream out) {
    super(out);
  }

  /** @see BufferedOutputStream#BufferedOutputStream(OutputStream, int) */
  public ReusableBufferedOutputStream(OutputStream out, int size) {
    super(out, size);
  }

  /**
   * Clears the underlying buffer and resets the stream to the new output {@code out}.
   * <p>
   * The stream must have been closed before this is called.
   *
   * @param out The new output stream.
   */
  public void setOutput(OutputStream out) {
    // Resetting count drops any buffered bytes, so this is only allowed after close() has flushed
    // them.
    Assertions.checkState(closed);
    this.out = out;
    count = 0;
    closed = false;
  }

  @Override
  public void close() throws IOException {
    // Marked closed first, so setOutput is allowed even if this throws. Both flush and out.close()
    // always run, and only the first failure is rethrown.
    closed = true;
    Throwable thrown = null;
    try {
      flush();
    } catch (Throwable e) {
      thrown = e;
    }
    try {
      out.close();
    } catch (Throwable e) {
      if (thrown == null) {
        thrown = e;
      }
    }
    if (thrown != null) {
      Util.rethrowUnchecked(thrown);
    }
  }
}
