package app.abr;

/**
 * A DRM session the player acquires for protected content.
 */
public interface DrmSession2 {

    /** Why a DRM session failed. */
    class DrmSessionBuilder extends Exception {
        public DrmSessionBuilder(Throwable cause) {
            super(cause);
        }
    }
}
