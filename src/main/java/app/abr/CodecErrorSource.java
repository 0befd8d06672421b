/*
 * Singleton parser source whose getBundles returns the same zero-length array, so it offers no
 * exception-to-code mappings.
 */
package app.abr;

/**
 * Error codes of codecs. No exception of the project belongs to them yet, so it has no bundles.
 */
public final class CodecErrorSource implements ExceptionParser.ParserSource {

    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[0];

    private static final CodecErrorSource INSTANCE = new CodecErrorSource();

    public static CodecErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
