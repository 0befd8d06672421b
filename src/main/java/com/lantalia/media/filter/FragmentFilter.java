/*
 * Hooks around each fragment load: onFragmentRequest may rewrite the mutable FragmentRequest
 * before it is sent, onFragmentResponse observes the outcome, and onFragmentError returns an
 * ErrorResult that tells the loader what to do. Requests expose uri, headers and time-outs as
 * writable fields, while responses and error results are immutable.
 */
package com.lantalia.media.filter;

import android.net.Uri;

import java.util.Map;

/**
 * Sees each fragment request before it is sent, and each response or error after.
 */
public interface FragmentFilter {
    /**
     * The filter may change the request's uri, headers and time-outs.
     */
    void onFragmentRequest(FragmentRequest request, int streamId, int bitrate, long fragmentDurationMs);

    void onFragmentResponse(FragmentResponse response, int streamId, long cacheMs);

    /**
     * Tells the loader what to do about a failed fragment.
     */
    ErrorResult onFragmentError(FragmentResponse response, int streamId, int errorCode, long cacheMs);

    /**
     * Time-outs of -9223372036854775807L are unset.
     */
    final class FragmentRequest {
        /**
         * Not final, so a filter may replace the uri or the headers map in onFragmentRequest.
         */
        public Uri uri;
        public Map<String, String> headers;
        /**
         * The byte range is final, so a filter cannot change which bytes are requested.
         */
        public final long rangeOffset;
        public final long rangeLength;
        /**
         * Writable, so a filter can replace an unset time-out with its own limit in milliseconds.
         */
        public long connectTimeoutMs;
        public long readTimeoutMs;
        public long downloadTimeoutMs;

        /**
         * Stores references as passed, so the headers map here is the caller's own map, which a
         * filter may change.
         */
        public FragmentRequest(Uri uri, Map<String, String> headers, long rangeOffset, long rangeLength, int contentType, long connectTimeoutMs, long readTimeoutMs, long downloadTimeoutMs) {
            this.uri = uri;
            this.headers = headers;
            this.rangeOffset = rangeOffset;
            this.rangeLength = rangeLength;
            this.connectTimeoutMs = connectTimeoutMs;
            this.readTimeoutMs = readTimeoutMs;
            this.downloadTimeoutMs = downloadTimeoutMs;
        }
    }

    /**
     * A fragment as loaded (or as far as it got): its bitrate and duration, and how many of its
     * bytes arrived.
     */
    final class FragmentResponse {
        public final Uri uri;
        public final int bitrate;
        public final long contentLength;
        public final long bytesLoaded;
        public final long fragmentDurationMs;

        public FragmentResponse(Uri uri, Map<String, String> headers, int contentType, int bitrate, long elapsedRealtimeMs, long loadDurationMs, long contentLength, long bytesLoaded, int flags, long fragmentDurationMs) {
            this.uri = uri;
            this.bitrate = bitrate;
            this.contentLength = contentLength;
            this.bytesLoaded = bytesLoaded;
            this.fragmentDurationMs = fragmentDurationMs;
        }
    }

    /**
     * The action is 1 to retry, 3 to abort and switch down, -1 to leave it to the loader.
     */
    final class ErrorResult {
        /**
         * Immutable, so this one shared instance can be returned by any filter that makes no
         * decision of its own.
         */
        public static final ErrorResult DEFAULT = new ErrorResult(-1, -1L);
        public final int action;
        public final long positionUs;

        public ErrorResult(int action, long positionUs) {
            this.action = action;
            this.positionUs = positionUs;
        }

        @Override
        public String toString() {
            return "ErrorResult(action=" + action + ", positionUs=" + positionUs + ")";
        }
    }
}
