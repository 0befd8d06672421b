/*
 * Records a user command with its timestamp for JSON reports; the command enum becomes its
 * annotation string once, in the constructor, and toJson writes both under fixed keys.
 */
package app.abr;

import app.abr.EnumAnnotations.PlaybackCommand;

import org.json.JSONException;
import org.json.JSONObject;

/** A command the user gave during playback. */
public class UserEventInfo implements JsonConvertible {
    final int timestamp;
    final String command;

    public UserEventInfo(int timestamp, PlaybackCommand command) {
        this.timestamp = timestamp;
        this.command = EnumAnnotations.readAnnotation(command);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("timestamp", timestamp).put("command", command);
    }
}
