/*
 * An unchecked IllegalStateException subtype whose constructor takes a DRM session, an error code
 * and a timeout.
 */
package app.abr;

public final class DrmStateException extends IllegalStateException {

  public DrmStateException(DrmSession session, int errorCode, long timeoutMs) {}
}
