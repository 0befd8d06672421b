/*
 * Represents the end of a playback session as an analytics event named PlaybackEnded, serialized
 * to JSON with the position, device info, content URL and playback time. The public constructors
 * differ only in whether an error is recorded; both funnel into the private one, whose hasError
 * flag decides whether error fields are written.
 */
package app.abr;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaybackEndedEvent extends PlaybackEvent {
    final long position;
    final DeviceInfo deviceInfo;
    final String contentUrl;
    final int playbackTime;
    final int errorCode;
    final String errorString;
    private final boolean hasError;

    public PlaybackEndedEvent(long sessionId, int timestamp, long position, DeviceInfo deviceInfo, String contentUrl, int playbackTime) {
        this(sessionId, timestamp, position, deviceInfo, contentUrl, playbackTime, false, 0, null);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // deviceInfo must be non-null here, since its toJson is called unconditionally; errorCode
        // is emitted only for events built with the error constructor, so the 0 stored by the
        // plain constructor never appears.
        JSONObject payload = super.toJson().put("position", this.position).put("DeviceInfo", this.deviceInfo.toJson()).put("contentUrl", this.contentUrl).put("playbackTime", this.playbackTime);
        if (this.hasError) {
            payload.put("errorCode", this.errorCode);
            if (this.errorString != null) {
                payload.put("errorString", this.errorString);
            }
        }

        return payload;
    }

    public PlaybackEndedEvent(long sessionId, int timestamp, long position, DeviceInfo deviceInfo, String contentUrl, int playbackTime, int errorCode, String errorString) {
        this(sessionId, timestamp, position, deviceInfo, contentUrl, playbackTime, true, errorCode, errorString);
    }

    private PlaybackEndedEvent(long sessionId, int timestamp, long position, DeviceInfo deviceInfo, String contentUrl, int playbackTime, boolean hasError, int errorCode, String errorString) {
        super("PlaybackEnded", sessionId, timestamp);
        this.position = position;
        this.deviceInfo = deviceInfo;
        this.contentUrl = contentUrl;
        this.playbackTime = playbackTime;
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.hasError = hasError;
    }
}
