/*
 * Declares what a renderer reports about the formats and adaptation it supports.
 */
package app.abr;

/**
 * What a renderer can play. A support value holds the format support in its low three bits
 * (4 handled).
 */
public interface RendererCapabilities {

  /** Returns the format support part of a support value. */
  static int getFormatSupport(int supportFlags) {
    // Keeps only the low three bits: a support value of 0b1100 (12) gives 4, handled.
    return supportFlags & 0b111;
  }

  int getTrackType();

  int supportsFormat(Format format) throws RendererException;

  int getAdaptiveSupport() throws RendererException;
}
