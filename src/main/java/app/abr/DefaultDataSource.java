/*
 * Acts as a switching source. Each open asks the registry for a special source and falls back to
 * the upstream one; it remembers that choice in dataSource and delegates read, getUri,
 * getResponseHeaders and close to it until close clears it. Listeners added earlier are forwarded
 * to every special source it makes.
 */
package app.abr;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Opens each spec with the source of the {@link DataSourceFactoryRegistry} factory that supports
 * its URI, or else with the upstream source (HTTP).
 */
public final class DefaultDataSource implements DataSource {

    private final DataSource upstream;
    private final DataSourceFactoryRegistry registry;
    private final List<TransferListener> transferListeners;
    /**
     * The source of the current open; null before the first open and after close.
     */
    private DataSource dataSource;

    public DefaultDataSource(Context context, DataSource upstream, LoaderOptions options) {
        this.upstream = Assertions.checkNotNull(upstream);
        this.registry = new DataSourceFactoryRegistry(options);
        this.transferListeners = new ArrayList<>();
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        // Upstream gets the listener at once because it is reused. Special sources are made fresh
        // on each open, so the list replays listeners onto them there.
        upstream.addTransferListener(transferListener);
        transferListeners.add(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        DataSource source = registry.createDataSource(dataSpec);
        if (source == null) {
            source = upstream;
        } else {
            for (TransferListener listener : transferListeners) {
                source.addTransferListener(listener);
            }
        }
        dataSource = source;
        return dataSource.open(dataSpec);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return Assertions.checkNotNull(dataSource).read(buffer, offset, length);
    }

    @Override
    public Uri getUri() {
        return dataSource == null ? null : dataSource.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return dataSource == null ? Collections.emptyMap() : dataSource.getResponseHeaders();
    }

    @Override
    public void close() throws IOException {
        if (dataSource != null) {
            try {
                dataSource.close();
            } finally {
                // Cleared in finally, so even a failing close leaves no current source and the
                // next open starts fresh.
                dataSource = null;
            }
        }
    }
}
