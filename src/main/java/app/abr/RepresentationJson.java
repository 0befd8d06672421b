/*
 * Turns an array of JsonConvertible items into one JSONArray by calling each item's toJson.
 */
package app.abr;

import org.json.JSONArray;
import org.json.JSONException;

/** Writes report items as a JSON array. */
public final class RepresentationJson {

    /** Null gives an empty array; null items are written as JSON null. */
    public static JSONArray toJsonArray(JsonConvertible[] items) throws JSONException {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (JsonConvertible item : items) {
                // JSONObject.NULL keeps the null item's slot, so each output index matches its
                // input index.
                array.put(item == null ? org.json.JSONObject.NULL : item.toJson());
            }
        }
        return array;
    }
}
