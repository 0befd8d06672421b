// Stand-in for the engine's H.264 video decoder: it keeps its format and decodes nothing.
package app.abr;

public class AvcDecoder implements Decoder {
  /**
   * Holds the format passed to the constructor; it is final and set once.
   */
  private final MediaFormat format;

  public AvcDecoder(MediaFormat format) {
    this.format = format;
  }
}
