package app.abr;

/** Stands in for an HLS manifest, which the adaptive parsers (not rebuilt here) would give. */
public final class HlsManifest {
}
