// Stands in for the DASH, HLS and SmoothStreaming manifest parsers, which are not rebuilt here.
package app.abr;

import java.io.IOException;
import java.util.concurrent.Callable;

/** Makes the loader of an adaptive item's manifest. */
public final class ManifestParser {

    /**
     * Accepts the data source and extractor factories but does not keep them.
     */
    public ManifestParser(DataSource.Factory dataSourceFactory, ExtractorFactory extractorFactory) {
    }

    /**
     * Both setters return this for chaining and store nothing.
     */
    public ManifestParser setContextFactory(DefaultDataSourceFactory contextFactory) {
        return this;
    }

    public ManifestParser setPlaybackHandler(LoaderOptions options) {
        return this;
    }

    /** No adaptive parser stands here: loading the manifest fails. */
    public Callable<MediaTimeline> createManifest(MediaItem item) {
        // Read when the Callable is made, not when it runs, so a null localConfiguration fails
        // here.
        String mimeType = item.localConfiguration.mimeType;
        // Calling the returned Callable always throws an IOException that names the MIME type; it
        // never returns a timeline.
        return () -> {
            throw new IOException("Downloading " + mimeType + " content is not supported");
        };
    }
}
