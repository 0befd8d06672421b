/*
 * Sets string properties on the device DRM for one scheme; the Provider makes one such session per
 * scheme UUID.
 */
package app.abr;

import java.util.UUID;

/**
 * The device's DRM for one scheme.
 */
public interface DrmSession {

    void setPropertyString(String key, String value);

    /** Makes the DRM for a scheme. */
    interface Provider {
        DrmSession createDrmSession(UUID uuid);
    }
}
