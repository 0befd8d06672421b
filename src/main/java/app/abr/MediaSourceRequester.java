/*
 * One callback reports the loaded item's MIME type, extractor factory and manifest metadata; the
 * other reports the failure instead.
 */
package app.abr;

/** Told by a {@link StreamLoader} what format its media item has, or why it could not be opened. */
public interface MediaSourceRequester {

    void onMediaSourceLoaded(MediaItem mediaItem, String mimeType, ExtractorFactory extractorFactory,
                             ManifestMetadata metadata);

    void onLoadFailed(Exception e);
}
