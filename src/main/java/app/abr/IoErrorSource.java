/*
 * A single shared ParserSource whose getBundles returns one fixed array of two ExceptionBundles.
 * The first maps a CodedIOException to the code it carries. The second gives a ParsingError a
 * constant code.
 */
package app.abr;

/**
 * Error codes of loading and parsing: a CodedIOException gives its own code, a parsing error
 * -1007 (malformed).
 */
public final class IoErrorSource implements ExceptionParser.ParserSource {

    private static final String TAG = "IoErrorSource";

    /**
     * Java cannot create arrays of a generic type, so a raw array is made and the unchecked
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[] {
                    new ExceptionParser.ExceptionBundle<>(CodedIOException.class, 3,
                            e -> e.errorCode, TAG),
                    new ExceptionParser.ExceptionBundle<>(ParsingError.class, 2, -1007, TAG),
            };

    private static final IoErrorSource INSTANCE = new IoErrorSource();

    public static IoErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        // The same array comes back on every call, so all callers share one instance.
        return BUNDLES;
    }
}
