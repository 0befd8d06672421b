/*
 * Supplies ExceptionParser with a fixed table of ExceptionBundles. Each bundle pairs an exception
 * class with an int and an error code, either a constant or one computed from the exception. The
 * table is built once when the class loads, and the HTTP entries are added only on SDK
 * JELLY_BEAN_MR2 or later. getBundles hands out that one array through the INSTANCE singleton,
 * which MediaLibraryInitializer registers.
 */
package com.lantalia.media;

import android.os.Build;

import app.abr.AudioFilterWrapper;
import app.abr.Util;
import app.abr.ByteArrayInput;
import app.abr.ExceptionParser;
import app.abr.FormatSniffer;
import app.abr.HttpErrors;

import java.util.ArrayList;

public class MediaPlayerExceptionHandlers implements ExceptionParser.ParserSource {
    /**
     * Filled by the instance initializer of an anonymous ArrayList, then copied into an array. TAG
     * is a compile-time constant, so reading it here, before its declaration, still gives the
     * string.
     */
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] exceptionHandlers = new ArrayList<ExceptionParser.ExceptionBundle<? extends Throwable>>() {
        {
            add(new ExceptionParser.ExceptionBundle(ByteArrayInput.SimulatedIoException.class, 2, -1004, MediaPlayerExceptionHandlers.TAG));
            // Below that SDK level the five HTTP exception classes get no bundle from this source.
            if (Util.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                add(new ExceptionParser.ExceptionBundle(HttpErrors.ConnectTimeoutException.class, 1, -2023, MediaPlayerExceptionHandlers.TAG));
                add(new ExceptionParser.ExceptionBundle(HttpErrors.InvalidContentTypeException.class, 2, -2024, MediaPlayerExceptionHandlers.TAG));
                // An HTTP code of 404 gives -101000 - 404 = -101404. Codes outside 100 to 999 get
                // -2024, the same value as the InvalidContentTypeException bundle.
                add(new ExceptionParser.ExceptionBundle<>(HttpErrors.InvalidResponseCodeException.class, 3, exception -> {
                    // Valid HTTP status codes map into their own error range.
                    int code = exception.response.code;
                    if (code >= 100 && code <= 999) {
                        return -101000 - code;
                    }
                    return -2024;
                }, MediaPlayerExceptionHandlers.TAG));
                add(new ExceptionParser.ExceptionBundle(HttpErrors.MalformedResponseException.class, 2, -100904, MediaPlayerExceptionHandlers.TAG));
                // The code is read from the exception itself instead of being fixed.
                add(new ExceptionParser.ExceptionBundle<>(HttpErrors.HttpStatusException.class, 3, exception -> {
                    return exception.errorCode;
                }, MediaPlayerExceptionHandlers.TAG));
            }
            add(new ExceptionParser.ExceptionBundle(FormatSniffer.DownloadTimeoutException.class, 2, -110, MediaPlayerExceptionHandlers.TAG));
            add(new ExceptionParser.ExceptionBundle(AudioFilterWrapper.AudioFilterException.class, 2, -100804, MediaPlayerExceptionHandlers.TAG));
        }
    }.toArray(new ExceptionParser.ExceptionBundle[0]);
    private static final MediaPlayerExceptionHandlers INSTANCE = new MediaPlayerExceptionHandlers();
    private static final String TAG = "MediaPlayerExceptionHandler";

    public static MediaPlayerExceptionHandlers getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        // Returns the shared array itself, so any change a caller makes affects every later call.
        return exceptionHandlers;
    }
}
