/*
 * A header name and value that turn into a JSON object with "name" and "value" keys.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** One report header as a name and value pair. */
public class HeaderProperty implements JsonConvertible {
    final String name;
    final String value;

    public HeaderProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // JSONObject.put removes a key given null, so a null value leaves that key out.
        return new JSONObject().put("name", name).put("value", value);
    }
}
