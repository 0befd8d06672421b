package app.abr;

/** Stands in for a SmoothStreaming manifest, which the adaptive parsers (not rebuilt here) would give. */
public final class SsManifest {
}
