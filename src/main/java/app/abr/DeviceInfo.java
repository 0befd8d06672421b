/*
 * Holds five identifying strings, set once in the constructor, and serializes them as a flat JSON
 * object whose keys match the field names.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** The device and player a report comes from. */
public class DeviceInfo implements JsonConvertible {
    final String platform;
    final String osVersion;
    final String playerVersion;
    final String deviceKind;
    final String deviceId;

    public DeviceInfo(String platform, String osVersion, String playerVersion, String deviceKind, String deviceId) {
        this.platform = platform;
        this.osVersion = osVersion;
        this.playerVersion = playerVersion;
        this.deviceKind = deviceKind;
        this.deviceId = deviceId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // JSONObject.put with a null value removes the key, so a null field is left out of the
        // JSON rather than written as null.
        return new JSONObject()
                .put("platform", platform)
                .put("osVersion", osVersion)
                .put("playerVersion", playerVersion)
                .put("deviceKind", deviceKind)
                .put("deviceId", deviceId);
    }
}
