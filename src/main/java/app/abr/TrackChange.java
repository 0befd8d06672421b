package app.abr;

/** A track change in a PlaybackUpdated report. */
public interface TrackChange extends JsonConvertible {
}
