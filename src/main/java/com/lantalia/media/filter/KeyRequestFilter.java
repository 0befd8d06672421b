/*
 * Defines a hook that gets each key request as a holder with public, writable uri, headers and
 * body, so onKeyRequest returns nothing and a filter changes the request by reassigning or editing
 * those fields.
 */
package com.lantalia.media.filter;

import android.net.Uri;

import java.util.Map;

/**
 * Sees each key (license) request before it is sent.
 */
public interface KeyRequestFilter {
    /**
     * The filter may change the request's uri, headers and body.
     */
    void onKeyRequest(KeyRequest request);

    final class KeyRequest {
        public Uri uri;
        public Map<String, String> headers;
        public byte[] body;

        public KeyRequest(String keyMethod, Uri uri, Map<String, String> headers, byte[] body) {
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }
    }
}
