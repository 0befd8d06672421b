/*
 * Holds a license URI, license key and DRM state, each set once. toJson puts them under matching
 * keys. org.json drops a key whose value is null, so a missing URI or key is left out of the
 * object.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** DRM details of the played content: license URI, license key and the DRM session state. */
public class ContentInfo implements JsonConvertible {
    final String licenseUri;
    final String licenseKey;
    final int drmState;

    public ContentInfo(String licenseUri, String licenseKey, int drmState) {
        this.licenseUri = licenseUri;
        this.licenseKey = licenseKey;
        this.drmState = drmState;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("licenseUri", licenseUri)
                .put("licenseKey", licenseKey)
                .put("drmState", drmState);
    }
}
