/*
 * Carries a single immutable MIME type and no other format details.
 */
package app.abr;

/**
 * The format a decoder is created for.
 */
public class MediaFormat {
  public final String mimeType;

  public MediaFormat(String mimeType) {
    this.mimeType = mimeType;
  }
}
