/*
 * Carries the reason both in the message text and in the public field.
 */
package app.abr;

/**
 * DRM cannot be used; reason 1 means the scheme is not supported.
 */
public final class UnsupportedDrmException extends Exception {

    public final int reason;

    public UnsupportedDrmException(int reason) {
        super("DRM error, reason " + reason);
        this.reason = reason;
    }
}
