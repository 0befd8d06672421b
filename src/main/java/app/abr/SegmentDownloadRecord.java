/*
 * Holds one segment download's details as immutable fields and serializes them to a flat
 * JSONObject, with one key per field under the same name.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentDownloadRecord implements JsonConvertible {

    final long index;
    final int trackId;
    final int representationId;
    final String uri;
    final long startTime;
    final long duration;
    final int size;
    final int bitrate;
    final int timestamp;
    final long downloadTime;
    final boolean result;

    /**
     * Values are stored exactly as given, with no checks, so uri may be null.
     */
    public SegmentDownloadRecord(long index, int trackId, int representationId, String uri, long startTime, long duration, int size, int bitrate, int timestamp, long downloadTime, boolean result) {
        this.index = index;
        this.trackId = trackId;
        this.representationId = representationId;
        this.uri = uri;
        this.startTime = startTime;
        this.duration = duration;
        this.size = size;
        this.bitrate = bitrate;
        this.timestamp = timestamp;
        this.downloadTime = downloadTime;
        this.result = result;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // In org.json, putting a null value removes the key instead of storing JSON null, so a
        // record with a null uri produces JSON with no "uri" key. The numeric puts take only ints,
        // longs and a boolean, so they cannot fail the NaN check that put applies to doubles.
        return new JSONObject()
                .put("index", index)
                .put("trackId", trackId)
                .put("representationId", representationId)
                .put("uri", uri)
                .put("startTime", startTime)
                .put("duration", duration)
                .put("size", size)
                .put("bitrate", bitrate)
                .put("timestamp", timestamp)
                .put("downloadTime", downloadTime)
                .put("result", result);
    }
}
