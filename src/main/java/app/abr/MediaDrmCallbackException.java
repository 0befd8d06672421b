/*
 * Carries the details of a failed DRM request as public final fields, with the underlying failure
 * kept as the exception cause.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A DRM request failed: the request as sent, the URI it ended at, the response headers, the bytes
 * read so far and, as the cause, what went wrong.
 */
public final class MediaDrmCallbackException extends IOException {

    public final DataSpec dataSpec;
    public final Uri uriAfterRedirects;
    public final Map<String, List<String>> responseHeaders;
    public final long bytesLoaded;

    public MediaDrmCallbackException(DataSpec dataSpec, Uri uriAfterRedirects,
                                     Map<String, List<String>> responseHeaders, long bytesLoaded,
                                     Throwable cause) {
        // Only the cause is passed up, so getCause returns it and, with no message of its own,
        // getMessage is derived from that cause.
        super(cause);
        this.dataSpec = dataSpec;
        this.uriAfterRedirects = uriAfterRedirects;
        this.responseHeaders = responseHeaders;
        this.bytesLoaded = bytesLoaded;
    }
}
