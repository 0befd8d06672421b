/*
 * Records a timestamp, connection type and delay, and serializes them to a JSON object under the
 * keys timestamp, type and delay; the type is the string EnumAnnotations.readAnnotation returns.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public class DelayEvent implements JsonConvertible {

    final int timestamp;
    final String type;
    final long delay;

    public DelayEvent(final int timestamp, EnumAnnotations.ConnectionType type, final long delay) {
        this.timestamp = timestamp;

        this.type = EnumAnnotations.readAnnotation(type);

        this.delay = delay;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("timestamp", this.timestamp)
                .put("type", this.type)
                .put("delay", this.delay)
                ;
    }

}
