package app.abr;

/**
 * The track groups of the played media.
 */
public final class TrackGroupArray {
}
