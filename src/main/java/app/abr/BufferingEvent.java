/*
 * Holds one buffering interval's start and length; toJson writes them under the timestamp and
 * duration keys.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** One buffering: when it began and how long it lasted. */
public class BufferingEvent implements JsonConvertible {
    final int timestamp;
    final long duration;

    public BufferingEvent(int timestamp, long duration) {
        this.timestamp = timestamp;
        this.duration = duration;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("timestamp", timestamp).put("duration", duration);
    }
}
