/*
 * Maps a format's MIME type to a Decoder: video/avc and video/hevc get their own, and anything
 * else, null included, gets a NullDecoder.
 */
package app.abr;

public class DecoderFactory {
  public static Decoder create(MediaFormat format) {
    if (format.mimeType == null) {
      return new NullDecoder();
    }
    if (format.mimeType.equals("video/avc")) {
      return new AvcDecoder(format);
    }
    if (format.mimeType.equals("video/hevc")) {
      return new HevcDecoder(format);
    }
    return new NullDecoder();
  }
}
