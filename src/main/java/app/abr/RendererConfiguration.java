package app.abr;

/**
 * The configuration a renderer is enabled with.
 */
public final class RendererConfiguration {
}
