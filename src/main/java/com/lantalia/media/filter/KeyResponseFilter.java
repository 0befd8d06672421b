/*
 * Defines a hook that gets each key response as a holder whose public errorCode and body a filter
 * reassigns in place, since onKeyResponse returns nothing.
 */
package com.lantalia.media.filter;

import android.net.Uri;

import java.util.Map;

/**
 * Sees each key (license) response before the player uses it.
 */
public interface KeyResponseFilter {
    /**
     * The filter may change the response's error code and body.
     */
    void onKeyResponse(KeyResponse response);

    final class KeyResponse {
        public int errorCode;
        public byte[] body;

        public KeyResponse(String keyMethod, Uri uri, Map<String, String> headers, int errorCode, byte[] body) {
            this.errorCode = errorCode;
            this.body = body;
        }
    }
}
