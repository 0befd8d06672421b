/*
 * A mutable slot for one Format; clear() resets it to null.
 */
package app.abr;

/**
 * Holds a format read from a {@link SampleStream}.
 */
public final class FormatHolder {

  public Format format;

  public void clear() {
    format = null;
  }
}
