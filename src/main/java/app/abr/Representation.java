/*
 * Holds a representation's id and bitrate and writes both out as JSON.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** One representation of a track: its id and bitrate. */
public class Representation implements JsonConvertible {
    final int id;
    final int bitrate;

    public Representation(int id, int bitrate) {
        this.id = id;
        this.bitrate = bitrate;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Id 2 and bitrate 500000 give the object {"id":2,"bitrate":500000}.
        return new JSONObject().put("id", id).put("bitrate", bitrate);
    }
}
