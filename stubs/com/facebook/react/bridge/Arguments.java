// Stand-in for React Native's Arguments: makes bridge maps, and turns JavaScript values (JSON) into
// bridge values and back for the host's console.
package com.facebook.react.bridge;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** A JSON value as the bridge hands it to a native method. */
    public static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            WritableNativeMap map = new WritableNativeMap();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.mValues.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(fromJson(array.get(i)));
            }
            return (ReadableArray) () -> list;
        }
        return json == JSONObject.NULL ? null : json;
    }

    /** A bridge value as JavaScript receives it, written as JSON. */
    public static String toJson(Object value) {
        try {
            return String.valueOf(JSONObject.wrap(toJsonValue(value)));
        } catch (JSONException e) {
            return String.valueOf(value);
        }
    }

    private static Object toJsonValue(Object value) throws JSONException {
        if (value instanceof WritableNativeMap) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, Object> entry : ((WritableNativeMap) value).mValues.entrySet()) {
                object.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : toJsonValue(entry.getValue()));
            }
            return object;
        }
        if (value instanceof ReadableArray) {
            JSONArray array = new JSONArray();
            for (Object item : ((ReadableArray) value).toArrayList()) {
                array.put(toJsonValue(item));
            }
            return array;
        }
        return value;
    }
}
