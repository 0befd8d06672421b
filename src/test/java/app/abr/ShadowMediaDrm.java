// Stand-in for the device's DRM plugins behind android.media.MediaDrm: the schemes a phone ships, Widevine and ClearKey.
package app.abr;

import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

/** Registered for every Robolectric run (tests and the start) in robolectric.properties. */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {

    /**
     * Replaces only the static scheme query.
     */
    @Implementation
    protected static boolean isCryptoSchemeSupported(UUID uuid) {
        // True for exactly the two UUIDs in DrmSchemes, and false for any other UUID or null.
        return DrmSchemes.WIDEVINE_UUID.equals(uuid) || DrmSchemes.CLEARKEY_UUID.equals(uuid);
    }
}
