/*
 * Gives ExceptionParser the renderer error bundles through one shared instance, and there are
 * none.
 */
package app.abr;

/**
 * Error codes of renderers. No exception of the project belongs to them yet, so it has no bundles.
 */
public final class RendererErrorSource implements ExceptionParser.ParserSource {

    /**
     * A zero-length array, so getBundles never returns null and a loop over it runs no times.
     */
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[0];

    private static final RendererErrorSource INSTANCE = new RendererErrorSource();

    public static RendererErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
