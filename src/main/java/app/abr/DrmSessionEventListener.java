package app.abr;

/**
 * Listens to DRM session events.
 */
public interface DrmSessionEventListener {

    /** Hands DRM session events on to listeners. */
    final class DrmEventDispatcher {
    }
}
