package app.abr;

/**
 * A session that has already failed with the given error.
 */
public final class ErrorDrmSession implements DrmSession2 {

    public final DrmSession2.DrmSessionBuilder error;

    public ErrorDrmSession(DrmSession2.DrmSessionBuilder error) {
        this.error = error;
    }
}
