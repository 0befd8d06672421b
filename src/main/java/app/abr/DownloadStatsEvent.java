/*
 * Holds one representation's download-time summary and turns it into a JSON object.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

/** Download times of one representation over a stats period: their average and count. */
public class DownloadStatsEvent implements JsonConvertible {
    final int trackId;
    final int representationId;
    final long averageDownloadTime;
    final int count;

    public DownloadStatsEvent(int trackId, int representationId, long averageDownloadTime, int count) {
        this.trackId = trackId;
        this.representationId = representationId;
        this.averageDownloadTime = averageDownloadTime;
        this.count = count;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // The JSON keys repeat the field names. The average is written exactly as the caller
        // passed it, with no conversion.
        return new JSONObject()
                .put("trackId", trackId)
                .put("representationId", representationId)
                .put("averageDownloadTime", averageDownloadTime)
                .put("count", count);
    }
}
