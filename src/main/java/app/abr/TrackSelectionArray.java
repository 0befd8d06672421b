package app.abr;

/**
 * The track selections of the renderers.
 */
public final class TrackSelectionArray {
}
