/*
 * Lets a JSON array of objects be walked in a for-each loop, with each element wrapped as
 * JsonAttributes. Every iterator() call starts again at index 0.
 */
package app.abr;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.json.JSONArray;

/** A JSON array of objects, read in order as {@link JsonAttributes}. */
class JsonArray implements Iterable<JsonAttributes> {
    private final JSONArray array;

    /** Every element of the array must be a JSONObject. */
    public JsonArray(JSONArray array) {
        this.array = array;
    }

    @Override
    public Iterator<JsonAttributes> iterator() {
        return new Iterator<JsonAttributes>() {
            private int index;

            @Override
            public boolean hasNext() {
                // The length is read on each call, so elements added to the array after iteration
                // starts are still visited.
                return index < array.length();
            }

            @Override
            public JsonAttributes next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                // optJSONObject gives null for a non-object element, which is why the constructor
                // requires objects only.
                return new JsonAttributes(array.optJSONObject(index++));
            }
        };
    }
}
