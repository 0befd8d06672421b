/*
 * Builds the session report that QoeMessageBuilder.buildSessionJson creates. The constructor turns
 * the status into its annotated string, and toJson writes the base fields, then the required ones,
 * then the optional network, contentInfo and tracks blocks.
 */
package app.abr;

import app.abr.EnumAnnotations.PreparedStatus;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event named "PlaybackPrepared": the session report sent when reporting starts. Absent network,
 * DRM content and track details are left out of the JSON.
 */
public class PlaybackPreparedEvent extends PlaybackEvent {
    final String status;
    final DeviceInfo deviceInfo;
    final CarrierTypeJson network;
    final String contentUrl;
    final String streamType;
    final HeaderProperty[] headers;
    final ContentInfo contentInfo;
    final JSONObject qualities;
    final long streamDuration;
    final TrackDescription[] tracks;
    final String sourceType;

    public PlaybackPreparedEvent(long sessionId, int timestamp, PreparedStatus status, DeviceInfo deviceInfo,
                                 CarrierTypeJson network, String contentUrl, String streamType,
                                 HeaderProperty[] headers, ContentInfo contentInfo, JSONObject qualities,
                                 long streamDuration, TrackDescription[] tracks, String sourceType) {
        super("PlaybackPrepared", sessionId, timestamp);
        // Stores the string that readAnnotation gives for the status, not the enum constant.
        this.status = EnumAnnotations.readAnnotation(status);
        this.deviceInfo = deviceInfo;
        this.network = network;
        this.contentUrl = contentUrl;
        this.streamType = streamType;
        this.headers = headers;
        this.contentInfo = contentInfo;
        this.qualities = qualities;
        this.streamDuration = streamDuration;
        this.tracks = tracks;
        this.sourceType = sourceType;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // deviceInfo is always serialized, so a null deviceInfo throws NullPointerException here.
        // With org.json, putting a null value removes the key, so a null contentUrl, streamType,
        // qualities or sourceType is silently left out.
        JSONObject json = super.toJson()
                .put("status", status)
                .put("DeviceInfo", deviceInfo.toJson())
                .put("contentUrl", contentUrl)
                .put("streamType", streamType)
                .put("headers", RepresentationJson.toJsonArray(headers))
                .put("qualities", qualities)
                .put("streamDuration", streamDuration)
                .put("sourceType", sourceType);
        // These three are optional and are added only when present.
        if (network != null) {
            json.put("network", network.toJson());
        }
        if (contentInfo != null) {
            json.put("contentInfo", contentInfo.toJson());
        }
        if (tracks != null) {
            json.put("tracks", RepresentationJson.toJsonArray(tracks));
        }
        return json;
    }
}
