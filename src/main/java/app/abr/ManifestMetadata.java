/*
 * An immutable record of one manifest fetch: the raw bytes, the requested and final URIs, a host
 * address, the response headers and the timing. The constructor stores each argument as given, so
 * the byte array and header map are shared with the caller, not copied.
 */
package app.abr;

import android.net.Uri;

import java.util.List;
import java.util.Map;

/** A manifest body that a {@link FormatSniffer} read whole, with where and when it came from. */
public final class ManifestMetadata {

    public final byte[] data;
    public final Uri requestUri;
    /** The URI after redirects. */
    public final Uri finalUri;
    public final String hostAddress;
    public final Map<String, List<String>> responseHeaders;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;

    public ManifestMetadata(byte[] data, Uri requestUri, Uri finalUri, String hostAddress,
                            Map<String, List<String>> responseHeaders, long elapsedRealtimeMs,
                            long loadDurationMs) {
        this.data = data;
        this.requestUri = requestUri;
        this.finalUri = finalUri;
        this.hostAddress = hostAddress;
        this.responseHeaders = responseHeaders;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
    }
}
