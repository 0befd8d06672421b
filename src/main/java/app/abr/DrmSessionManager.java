package app.abr;

import android.os.Looper;

import app.abr.DrmSessionEventListener.DrmEventDispatcher;

import java.util.List;
import java.util.Map;

/** Manages DRM sessions. */
public interface DrmSessionManager {

    /**
     * A reference that is removed by calling {@link #release()}.
     */
    interface DrmSessionReference {

        /** A reference that does nothing when calling {@link #release()}. */
        DrmSessionReference EMPTY = () -> {
            // Do nothing.
        };

        /** Releases the reference. */
        void release();
    }

    /**
     * A default {@link DrmSessionManager} that returns an {@link ErrorDrmSession} for formats
     * carrying DRM data.
     */
    DrmSessionManager DEFAULT = new DrmSessionManager() {
        // A crypto type is reported only for formats with drmInitData; clear content gets null.
        @Override
        public Class<FrameworkMediaCrypto> getCryptoType(Format format) {
            return format.drmInitData != null
                    ? FrameworkMediaCrypto.class
                    : null;
        }

        @Override
        public PlaybackDrmSession acquireSession(
                Looper playbackLooper,
                DrmEventDispatcher eventDispatcher,
                Format format) {
            // Protected content gets a session already failed with code 1, so playback fails
            // through that session rather than by throwing here.
            if (format.drmInitData == null) {
                // Content is not DRM protected.
                return null;
            }
            return new ErrorDrmSession(new PlaybackDrmSession.DrmSessionException(new UnsupportedDrmException(1)));
        }
    };

    /**
     * Pre-acquires nothing, and the shared EMPTY reference may be released any number of times.
     */
    default DrmSessionReference preacquireSession(
            Looper playbackLooper,
            DrmEventDispatcher eventDispatcher,
            Format format) {
        return DrmSessionReference.EMPTY;
    }

    /**
     * Null means the format needs no crypto, as in DEFAULT.
     */
    Class<? extends ExoMediaCrypto> getCryptoType(Format format);

    default void prepare() {
        // Do nothing.
    }

    PlaybackDrmSession acquireSession(
            Looper playbackLooper,
            DrmEventDispatcher eventDispatcher,
            Format format);

    default void release() {
        // Do nothing.
    }

    /**
     * Holds a key response's status code, headers, body and URL exactly as passed, without copying
     * them.
     */
    class Response {

        public static final byte[] EMPTY_BYTES = new byte[0];

        public final int statusCode;
        public final Map<String, List<String>> headers;
        public final byte[] body;
        public final String url;

        public Response(
                String url,
                int statusCode,
                Map<String, List<String>> headers,
                byte[] body) {
            this.statusCode = statusCode;
            this.headers = headers;
            this.body = body;
            this.url = url;
        }

    }
}
