/*
 * Base of the QoE events: it holds the fields that every report shares, and subclasses call toJson
 * here first and then add their own keys.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A QoE report: its event name, the session it belongs to and the time it was made in seconds.
 */
public abstract class PlaybackEvent implements JsonConvertible {
    final String eventName;
    final long sessionId;
    final int timestamp;

    protected PlaybackEvent(String eventName, long sessionId, int timestamp) {
        this.eventName = eventName;
        this.sessionId = sessionId;
        this.timestamp = timestamp;
    }

    /**
     * Subclasses extend the object returned here, so these three keys appear in every event's
     * JSON.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("eventName", eventName)
                .put("sessionId", sessionId)
                .put("timestamp", timestamp);
    }
}
