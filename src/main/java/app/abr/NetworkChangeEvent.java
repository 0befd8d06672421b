/*
 * Records a network change as a timestamp, a connection type name and an optional carrier, and
 * writes them as JSON.
 */
package app.abr;

import app.abr.EnumAnnotations.ConnectionType;

import org.json.JSONException;
import org.json.JSONObject;

/** A change of the network, with its carrier when it has one. */
public class NetworkChangeEvent implements JsonConvertible {
    final int timestamp;
    final String type;
    final CarrierInfo carrier;

    public NetworkChangeEvent(int timestamp, ConnectionType type, CarrierInfo carrier) {
        this.timestamp = timestamp;
        // Stores the string EnumAnnotations.readAnnotation returns for the type, which toJson
        // writes as is.
        this.type = EnumAnnotations.readAnnotation(type);
        this.carrier = carrier;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("timestamp", timestamp).put("type", type);
        // With no carrier the key is left out rather than written as null.
        if (carrier != null) {
            json.put("carrier", carrier.getName());
        }
        return json;
    }
}
