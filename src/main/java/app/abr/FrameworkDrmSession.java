// Stand-in for the device's DRM (android.media.MediaDrm), which does not run here: it keeps the properties it is given.
package app.abr;

import java.util.HashMap;
import java.util.Map;

public final class FrameworkDrmSession implements DrmSession {

    /**
     * Every request, whatever its UUID, gets a new session with its own empty property map.
     */
    public static final DrmSession.Provider DEFAULT_PROVIDER = uuid -> new FrameworkDrmSession();

    /**
     * Keyed by property name; setting a key again replaces its earlier value.
     */
    private final Map<String, String> properties = new HashMap<>();

    @Override
    public void setPropertyString(String key, String value) {
        properties.put(key, value);
    }

    /**
     * Returns null for a key that was never set.
     */
    public String getPropertyString(String key) {
        return properties.get(key);
    }
}
