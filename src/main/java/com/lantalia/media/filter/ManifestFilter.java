/*
 * Defines three hooks around a manifest load. onManifestRequest runs before sending and changes
 * the load by reassigning the request holder's public fields. onManifestResponse runs after a load
 * completes. onManifestError gets the error code and a retry flag, and its return value decides
 * whether the loader tries again.
 */
package com.lantalia.media.filter;

import android.net.Uri;

import java.util.Map;

/**
 * Sees each manifest request before it is sent, and each response or error after.
 */
public interface ManifestFilter {
    /**
     * The filter may change the request's uri, headers and time-outs.
     */
    void onManifestRequest(ManifestRequest request);

    void onManifestResponse(ManifestResponse response);

    /**
     * Returns whether the loader retries.
     */
    boolean onManifestError(ManifestResponse response, int errorCode, boolean retry);

    /**
     * Time-outs of -9223372036854775807L are unset.
     */
    final class ManifestRequest {
        public Uri uri;
        public Map<String, String> headers;
        public long connectTimeoutMs;
        public long readTimeoutMs;
        public long downloadTimeoutMs;

        /**
         * Values are stored as passed, so a time-out the caller left unset stays unset unless the
         * filter assigns a real one.
         */
        public ManifestRequest(Uri uri, Map<String, String> headers, long connectTimeoutMs, long readTimeoutMs, long downloadTimeoutMs) {
            this.uri = uri;
            this.headers = headers;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
            this.downloadTimeoutMs = downloadTimeoutMs;
        }
    }

    final class ManifestResponse {
        public ManifestResponse(Uri uri, Map<String, String> headers, long elapsedRealtimeMs, long loadDurationMs, long contentLength, long bytesLoaded, int index, long startUs, int count, long endUs) {
        }
    }
}
