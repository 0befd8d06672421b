package app.abr;

/**
 * A clock a renderer provides for the playback position.
 */
public interface MediaClock {
}
