/*
 * Lets an object render itself as a JSONObject, possibly throwing JSONException.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson() throws JSONException;
}
