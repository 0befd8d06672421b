package app.abr;

/**
 * DRM cannot be used; reason 1 means the scheme is not supported.
 */
public final class DrmErrorCode extends Exception {

    public final int reason;

    public DrmErrorCode(int reason) {
        super("DRM error, reason " + reason);
        this.reason = reason;
    }
}
