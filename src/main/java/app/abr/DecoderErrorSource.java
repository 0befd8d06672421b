/*
 * Exposes a single shared instance whose getBundles always returns the same empty array, so any
 * lookup through it finds nothing.
 */
package app.abr;

/**
 * Error codes of decoders. No exception of the project belongs to them yet, so it has no bundles.
 */
public final class DecoderErrorSource implements ExceptionParser.ParserSource {

    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[0];

    /**
     * Created eagerly; getInstance always returns this one object.
     */
    private static final DecoderErrorSource INSTANCE = new DecoderErrorSource();

    public static DecoderErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
