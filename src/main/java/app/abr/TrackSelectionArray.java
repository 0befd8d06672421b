package app.abr;

/** The track selections of the renderers; listeners get it as a whole. */
public final class TrackSelectionArray {
}
