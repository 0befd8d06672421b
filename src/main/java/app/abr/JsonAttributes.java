/*
 * Reads typed fields from one JSON object and turns every failure into a JsonFieldException. The
 * plain getters require the field. The "OrDefault" forms check has() first and then fall through
 * to the plain getter, so a present field must still have the right type. The "WithCheck" forms
 * run the plain getter and then a caller's predicate. getArray and getObjectArray check every
 * element before handing out a JsonArray.
 */
package app.abr;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.function.DoublePredicate;
import java.util.function.IntPredicate;
import java.util.function.LongPredicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Typed reads of one JSON object's fields. A failed read throws {@link JsonFieldException} with
 * error 1 for a missing field, 2 for a field of the wrong type or null, 3 for a value its check
 * rejects. The "OrDefault" and optional reads give the default only when the field is absent.
 */
class JsonAttributes {
    private final JSONObject json;

    public JsonAttributes(JSONObject json) {
        this.json = json;
    }

    public String getString(String name) throws JsonFieldException {
        // opt gives null for an absent field, and a JSON null is a marker object rather than a
        // String, so both fail the instanceof test.
        Object value = json.opt(name);
        if (!(value instanceof String)) {
            throw JsonFieldException.fieldError(json, name);
        }
        return (String) value;
    }

    public String getStringOrDefault(String name, String defaultValue) throws JsonFieldException {
        // has() is true for a field present as null. So {"a": null} with default "x" throws from
        // getString instead of giving "x".
        return json.has(name) ? getString(name) : defaultValue;
    }

    public String getOptionalString(String name) throws JsonFieldException {
        return getStringOrDefault(name, null);
    }

    /**
     * Only a JSON boolean passes; the string "true" fails.
     */
    public boolean getBoolean(String name) throws JsonFieldException {
        Object value = json.opt(name);
        if (!(value instanceof Boolean)) {
            throw JsonFieldException.fieldError(json, name);
        }
        return (Boolean) value;
    }

    public boolean getBooleanOrDefault(String name, boolean defaultValue) throws JsonFieldException {
        return json.has(name) ? getBoolean(name) : defaultValue;
    }

    public int getInt(String name) throws JsonFieldException {
        long value = getLong(name);
        // Casting to int and comparing catches values outside int range. For example, 3000000000
        // casts to -1294967296, which differs, so it throws.
        if (value != (int) value) {
            throw JsonFieldException.fieldError(json, name);
        }
        return (int) value;
    }

    public int getIntOrDefault(String name, int defaultValue) throws JsonFieldException {
        return json.has(name) ? getInt(name) : defaultValue;
    }

    private long getLong(String name) throws JsonFieldException {
        Object value = json.opt(name);
        // Only Integer and Long pass. A value held as Double fails even when it is whole, such as
        // 5.0.
        if (!(value instanceof Integer || value instanceof Long)) {
            throw JsonFieldException.fieldError(json, name);
        }
        return ((Number) value).longValue();
    }

    public long getLongOrDefault(String name, long defaultValue) throws JsonFieldException {
        return json.has(name) ? getLong(name) : defaultValue;
    }

    private double getDouble(String name) throws JsonFieldException {
        Object value = json.opt(name);
        // Accepts any Number, so an integer field reads as a double too, such as 7 as 7.0.
        if (!(value instanceof Number)) {
            throw JsonFieldException.fieldError(json, name);
        }
        return ((Number) value).doubleValue();
    }

    public double getDoubleOrDefault(String name, double defaultValue) throws JsonFieldException {
        return json.has(name) ? getDouble(name) : defaultValue;
    }

    /** Tries the formats in order and gives the first parse, in milliseconds since the epoch. */
    public long getDateOrDefault(String name, long defaultValue, SimpleDateFormat[] formats)
            throws JsonFieldException {
        if (!json.has(name)) {
            return defaultValue;
        }
        // A present field must be a string; null or a number throws before any format is tried.
        String text = getString(name);
        for (SimpleDateFormat format : formats) {
            try {
                // DateFormat.parse(String) needs a match from the start of the text but may leave
                // trailing text unread, so the first format that matches a prefix wins.
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next format
            }
        }
        // Reached when no format parsed the text, and always reached when the formats array is
        // empty.
        throw JsonFieldException.fieldError(json, name);
    }

    public String[] getStringArray(String name) throws JsonFieldException {
        Object value = json.opt(name);
        if (!(value instanceof JSONArray)) {
            throw JsonFieldException.fieldError(json, name);
        }
        JSONArray array = (JSONArray) value;
        // An empty JSON array gives an empty result, not null.
        String[] result = new String[array.length()];
        for (int i = 0; i < result.length; i++) {
            // A single non-string element fails the whole read.
            if (!(array.opt(i) instanceof String)) {
                throw JsonFieldException.fieldError(json, name);
            }
            result[i] = (String) array.opt(i);
        }
        return result;
    }

    public long getLongWithCheck(String name, LongPredicate check) throws JsonFieldException {
        long value = getLong(name);
        // Type and range errors from getLong come first; only a well-typed value reaches the check
        // and error 3.
        if (!check.test(value)) {
            throw rejected(name, value);
        }
        return value;
    }

    /**
     * Goes through getInt, so a value outside int range fails before the predicate sees it.
     */
    public int getIntWithCheck(String name, IntPredicate check) throws JsonFieldException {
        int value = getInt(name);
        if (!check.test(value)) {
            throw rejected(name, value);
        }
        return value;
    }

    /**
     * Any JSON number reaches the predicate, since getDouble accepts every Number.
     */
    public double getDoubleWithCheck(String name, DoublePredicate check) throws JsonFieldException {
        double value = getDouble(name);
        if (!check.test(value)) {
            throw rejected(name, value);
        }
        return value;
    }

    /** Returns null when the field is absent. */
    public JsonArray getArray(String name) throws JsonFieldException {
        // Only an absent field gives null; a field present as null throws from getObjectArray.
        return json.has(name) ? getObjectArray(name) : null;
    }

    /** The field must be an array of objects. */
    public JsonArray getObjectArray(String name) throws JsonFieldException {
        Object value = json.opt(name);
        if (!(value instanceof JSONArray)) {
            throw JsonFieldException.fieldError(json, name);
        }
        JSONArray array = (JSONArray) value;
        // Every element is checked here, so the JsonArray returned never meets a non-object
        // element.
        for (int i = 0; i < array.length(); i++) {
            if (!(array.opt(i) instanceof JSONObject)) {
                throw JsonFieldException.fieldError(json, name);
            }
        }
        return new JsonArray(array);
    }

    /**
     * Puts the rejected value into the message, so a log shows both the field and what it held.
     */
    private static JsonFieldException rejected(String name, Object value) {
        return new JsonFieldException(3, "rejected field: \"" + name + "\": " + value);
    }
}
