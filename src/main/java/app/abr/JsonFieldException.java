/*
 * Reports a JSON field that is absent or holds an unusable value, as an IOException that carries a
 * numeric error code. fieldError picks code 1 for a missing key and code 2 for a present one. It
 * builds the message from describeField, which prints the value, or a placeholder for null, nested
 * objects and arrays.
 */
package app.abr;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonFieldException extends IOException {

    /**
     * Code 0 comes only from the message-only constructor.
     */
    public final int errorCode;

    public JsonFieldException(String detailMessage) {
        super(detailMessage);
        this.errorCode = 0;
    }

    public static JsonFieldException fieldError(JSONObject json, String fieldName) {
        String detail = describeField(json, fieldName);
        // A key holding JSON null counts as present: {"size": null} gives code 2 with "invalid
        // field: \"size\": null".
        if (json.has(fieldName)) {
            return new JsonFieldException(2, "invalid field: " + detail);
        } else {
            return new JsonFieldException(1, "missing field: " + detail);
        }
    }

    private static String describeField(JSONObject json, String fieldName) {
        try {
            if (!json.has(fieldName)) {
                return "no value for \"" + fieldName + "\":";
            } else if (json.isNull(fieldName)) {
                return "\"" + fieldName + "\": null";
            } else {
                Object value = json.get(fieldName);
                if (value instanceof JSONObject) {
                    return "\"" + fieldName + "\": [object]";
                } else if (value instanceof JSONArray) {
                    return "\"" + fieldName + "\": [array]";
                } else {
                    return "\"" + fieldName + "\": " + value;
                }
            }
        } catch (JSONException e) {
            return "\"" + fieldName + "\": unknown";
        }
    }

    public JsonFieldException(int errorCode, String detailMessage) {
        super(detailMessage);
        this.errorCode = errorCode;
    }
}
