package app.abr;

/** The listener {@code MediaLibraryInitializer} registers; it acts on no event. */
public final class DefaultListener implements ListenerRegistry.Listener {
}
