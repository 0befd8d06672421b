/*
 * Immutable playback progress report sent under the event name PlaybackUpdated; PlaybackEvent
 * handles the session id and timestamp. toJson adds scalar metrics and each event array, converted
 * by RepresentationJson, to the base event's JSON.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackUpdatedEvent extends PlaybackEvent {
    /**
     * Fields are package-private and final, and the arrays are kept as the references given.
     */
    final int bufferedDuration;
    final int networkErrorCount;
    final long estimatedBandwidth;
    final long currentPosition;
    final long maxDecodingTime;
    final long avgDecodingTime;
    final TrackChange[] trackChanges;
    final BufferingEvent[] bufferings;
    final DelayEvent[] networkChanges;
    final UserEventInfo[] userEvents;
    final DownloadStatsEvent[] frameDrops;
    final NetworkChangeEvent[] qualityChanges;
    final SegmentDownloadRecord[] fragments;

    /**
     * Parameter order differs from field order: networkChanges comes before trackChanges, and
     * networkErrorCount sits between frameDrops and bufferings.
     */
    public PlaybackUpdatedEvent(final long sessionId, final int timestamp,
                                final long estimatedBandwidth, final int bufferedDuration,
                                final long currentPosition, final long maxDecodingTime, final long avgDecodingTime,
                                final DelayEvent[] networkChanges, final TrackChange[] trackChanges,
                                final NetworkChangeEvent[] qualityChanges, final DownloadStatsEvent[] frameDrops,
                                final int networkErrorCount, final BufferingEvent[] bufferings, final UserEventInfo[] userEvents,
                                final SegmentDownloadRecord[] fragments) {
        super("PlaybackUpdated", sessionId, timestamp);
        this.estimatedBandwidth = estimatedBandwidth;
        this.bufferedDuration = bufferedDuration;
        this.currentPosition = currentPosition;
        this.maxDecodingTime = maxDecodingTime;
        this.avgDecodingTime = avgDecodingTime;
        this.networkChanges = networkChanges;
        this.trackChanges = trackChanges;
        this.qualityChanges = qualityChanges;
        this.frameDrops = frameDrops;
        this.networkErrorCount = networkErrorCount;
        this.bufferings = bufferings;
        this.userEvents = userEvents;
        this.fragments = fragments;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Builds on the base event's JSON object, so its fields are kept and these keys are added
        // to it.
        final JSONObject json = super.toJson();
        json.put("estimatedBandwidth", estimatedBandwidth);
        json.put("bufferedDuration", bufferedDuration);
        json.put("currentPosition", currentPosition);
        json.put("maxDecodingTime", maxDecodingTime);
        json.put("avgDecodingTime", avgDecodingTime);
        // Several keys differ from field names: networkChanges is written as networkChanged,
        // qualityChanges as qualityChanged, frameDrops as frameDropped and networkErrorCount as
        // networkErrors.
        json.put("networkChanged", RepresentationJson.toJsonArray(networkChanges));
        // trackChanged is the only array key skipped when its array is null; every other array is
        // always passed to RepresentationJson.
        if (trackChanges != null) {
            json.put("trackChanged", RepresentationJson.toJsonArray(trackChanges));
        }
        json.put("qualityChanged", RepresentationJson.toJsonArray(qualityChanges));
        json.put("frameDropped", RepresentationJson.toJsonArray(frameDrops));
        json.put("networkErrors", networkErrorCount);
        json.put("bufferings", RepresentationJson.toJsonArray(bufferings));
        json.put("userEvents", RepresentationJson.toJsonArray(userEvents));
        json.put("fragments", RepresentationJson.toJsonArray(fragments));
        return json;
    }
}
