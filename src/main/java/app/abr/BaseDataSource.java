/*
 * Subclasses report each transfer stage in order: transferInitializing at the start of open,
 * transferStarted once it succeeds, bytesTransferred for each read, and transferEnded on close.
 * The spec given to transferStarted is kept so the byte and end callbacks can pass it on, and it
 * is cleared after the end. Every listener gets the isNetwork flag fixed at construction.
 */
package app.abr;

import java.util.ArrayList;

/** Base for data sources: keeps the transfer listeners and tells them about each transfer. */
public abstract class BaseDataSource implements DataSource {

    private final boolean isNetwork;
    private final ArrayList<TransferListener> listeners;
    private DataSpec dataSpec;

    protected BaseDataSource(boolean isNetwork) {
        this.isNetwork = isNetwork;
        this.listeners = new ArrayList<>(1);
    }

    @Override
    public final void addTransferListener(TransferListener transferListener) {
        // A listener already added is not added twice, so it gets each event once.
        if (!listeners.contains(transferListener)) {
            listeners.add(transferListener);
        }
    }

    /** Called at the start of open. */
    protected final void transferInitializing(DataSpec dataSpec) {
        for (TransferListener listener : listeners) {
            listener.onTransferInitializing(this, dataSpec, isNetwork);
        }
    }

    /** Called once open has succeeded. */
    protected final void transferStarted(DataSpec dataSpec) {
        this.dataSpec = dataSpec;
        for (TransferListener listener : listeners) {
            listener.onTransferStart(this, dataSpec, isNetwork);
        }
    }

    protected final void bytesTransferred(int bytesTransferred) {
        for (TransferListener listener : listeners) {
            // Before transferStarted has run, the spec passed here is null.
            listener.onBytesTransferred(this, dataSpec, isNetwork, bytesTransferred);
        }
    }

    /** Called on close of a source that was opened. */
    protected final void transferEnded() {
        for (TransferListener listener : listeners) {
            listener.onTransferEnd(this, dataSpec, isNetwork);
        }
        dataSpec = null;
    }
}
