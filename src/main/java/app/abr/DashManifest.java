package app.abr;

/** Stands in for a DASH manifest, which the adaptive parsers (not rebuilt here) would give. */
public final class DashManifest {
}
