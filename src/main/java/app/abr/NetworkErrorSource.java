/*
 * A stateless singleton hands ExceptionParser one bundle, which maps RtpDataSource.RtpException to
 * code -1003.
 */
package app.abr;

/**
 * Error codes of network sources: an RTP socket that cannot be set up gives -1003 (cannot
 * connect), unless its cause maps to a code of higher priority.
 */
public final class NetworkErrorSource implements ExceptionParser.ParserSource {

    private static final String TAG = "NetworkErrorSource";

    /**
     * Java cannot create a generic array directly, so a raw array is built and the unchecked
     * warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[] {
                    new ExceptionParser.ExceptionBundle<>(RtpDataSource.RtpException.class, 1, -1003, TAG),
            };

    private static final NetworkErrorSource INSTANCE = new NetworkErrorSource();

    public static NetworkErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
