/*
 * Declares no methods; its only member wraps the cause of a DRM failure in a checked exception.
 */
package app.abr;

/**
 * A DRM session the player acquires for protected content.
 */
public interface PlaybackDrmSession {

    /** Why a DRM session failed. */
    class DrmSessionException extends Exception {
        public DrmSessionException(Throwable cause) {
            super(cause);
        }
    }
}
