/*
 * A PlaybackDrmSession that holds only the DrmSessionException it was built with, in a public
 * final field.
 */
package app.abr;

/**
 * A session that has already failed with the given error.
 */
public final class ErrorDrmSession implements PlaybackDrmSession {

    public final PlaybackDrmSession.DrmSessionException error;

    public ErrorDrmSession(PlaybackDrmSession.DrmSessionException error) {
        this.error = error;
    }
}
