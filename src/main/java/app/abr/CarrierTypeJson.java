/*
 * Builds a JSON object with the network type string taken from the enum's annotation, and adds the
 * carrier name only when a carrier is present.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public class CarrierTypeJson implements JsonConvertible {
    final String type;
    final CarrierInfo carrier;

    public CarrierTypeJson(CarrierInfo carrier, EnumAnnotations.ConnectionType networkType) {
        this.carrier = carrier;
        this.type = EnumAnnotations.readAnnotation(networkType);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        // A null carrier omits the "carrier" key entirely rather than writing null.
        if (carrier != null) {
            json.put("carrier", carrier.getName());
        }
        json.put("type", type);
        return json;
    }
}
