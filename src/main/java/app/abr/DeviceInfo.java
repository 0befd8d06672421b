package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** The device and player a report comes from. */
public class DeviceInfo implements JsonConvertible {
    final String brand;
    final String model;
    final String osVersion;
    final String appVersion;
    final String sdkVersion;

    public DeviceInfo(String brand, String model, String osVersion, String appVersion, String sdkVersion) {
        this.brand = brand;
        this.model = model;
        this.osVersion = osVersion;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("brand", brand)
                .put("model", model)
                .put("osVersion", osVersion)
                .put("appVersion", appVersion)
                .put("sdkVersion", sdkVersion);
    }
}
