/*
 * Registers the error sources with ExceptionParser and adds a DefaultListener to ListenerRegistry,
 * at most once. The method is synchronized and sets the flag before any registration, so repeated
 * or concurrent calls return early. If a register call throws, later calls still return early
 * without retrying.
 */
package com.lantalia.media;

import app.abr.AudioErrorSource;
import app.abr.CodecErrorSource;
import app.abr.DecoderErrorSource;
import app.abr.DefaultListener;
import app.abr.DrmErrorSource;
import app.abr.ExceptionParser;
import app.abr.IoErrorSource;
import app.abr.ListenerRegistry;
import app.abr.NetworkErrorSource;
import app.abr.RendererErrorSource;

public class MediaLibraryInitializer {
    private static volatile boolean initialized;

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        ExceptionParser.register(IoErrorSource.getInstance());
        ExceptionParser.register(DecoderErrorSource.getInstance());
        ExceptionParser.register(CodecErrorSource.getInstance());
        ExceptionParser.register(DrmErrorSource.getInstance());
        ExceptionParser.register(NetworkErrorSource.getInstance());
        ExceptionParser.register(RendererErrorSource.getInstance());
        ExceptionParser.register(AudioErrorSource.getInstance());
        ExceptionParser.register(MediaPlayerExceptionHandlers.getInstance());
        // ExceptionParser.DefaultParsers is registered last, after MediaPlayerExceptionHandlers.
        ExceptionParser.register(ExceptionParser.DefaultParsers.getInstance());
        ListenerRegistry.addListener(new DefaultListener());
    }
}
