/*
 * An immutable value holding a subtitle event's times, text and error code. The getters return
 * exactly what the constructor stored, and the two settings getters always return null.
 */
package app.abr;

/**
 * A subtitle event position: start and end times in ms (-1 for none), its text and an error code
 * (0 when found). A seek point carries no WebVTT settings or TTML region.
 */
public final class SeekPoint {

    private final long startTimeMs;
    private final long endTimeMs;
    private final String text;
    private final int errorCode;

    /**
     * Uses error code 0, which the type comment gives as "found".
     */
    public SeekPoint(long startTimeMs, long endTimeMs, String text) {
        this(startTimeMs, endTimeMs, text, 0);
    }

    public SeekPoint(long startTimeMs, long endTimeMs, String text, int errorCode) {
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.text = text;
        this.errorCode = errorCode;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public String getText() {
        return text;
    }

    /**
     * Always null, whatever the constructor was given.
     */
    public String getVttCueSettings() {
        return null;
    }

    /**
     * Always null, as above.
     */
    public String getTtmlRegion() {
        return null;
    }
}
