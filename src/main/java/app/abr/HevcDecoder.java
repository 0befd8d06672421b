// Stand-in for the engine's H.265 video decoder: it keeps its format and decodes nothing.
package app.abr;

public class HevcDecoder implements Decoder {
  /**
   * Set once from the constructor argument and never reassigned.
   */
  private final MediaFormat format;

  public HevcDecoder(MediaFormat format) {
    this.format = format;
  }
}
