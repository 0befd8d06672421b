package app.abr;

/** The track groups of the media being played; listeners get it as a whole. */
public final class TrackGroupArray {
}
