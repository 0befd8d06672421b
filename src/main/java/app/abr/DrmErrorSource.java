/*
 * Gives ExceptionParser the two DRM exception types it maps to error codes, through one shared
 * instance.
 */
package app.abr;

/**
 * Error codes of the vendor DRM: a DrmBridge failure gives -2000 (DRM unknown); a DNP source error
 * gives -1004 and keeps its own code as the fallback code.
 */
public final class DrmErrorSource implements ExceptionParser.ParserSource {

    private static final String TAG = "DrmErrorSource";

    /**
     * Only the DnpException bundle passes a function, which reads the exception's errorCode as the
     * fallback code; the DrmBridge bundle has none.
     */
    @SuppressWarnings("unchecked")
    private static final ExceptionParser.ExceptionBundle<? extends Throwable>[] BUNDLES =
            new ExceptionParser.ExceptionBundle[] {
                    new ExceptionParser.ExceptionBundle<>(DrmBridge.DrmException.class, 2, -2000, TAG),
                    new ExceptionParser.ExceptionBundle<>(DnpDataSource.DnpException.class, 2, -1004,
                            e -> e.errorCode,
                            TAG),
            };

    private static final DrmErrorSource INSTANCE = new DrmErrorSource();

    public static DrmErrorSource getInstance() {
        return INSTANCE;
    }

    @Override
    public ExceptionParser.ExceptionBundle<? extends Throwable>[] getBundles() {
        return BUNDLES;
    }
}
