/*
 * Passes every call through to the wrapped DataSource and adds up the bytes its reads return. The
 * URI and response headers of the last open are kept in fields. They stay readable after close,
 * and also after an open that failed. reset clears only the byte count, so the count runs across
 * several opens until reset is called.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Wraps a data source and counts the bytes read. The URI and response headers of the last open
 * stay readable after close.
 */
public final class StatsDataSource implements DataSource {

    private final DataSource dataSource;
    private long bytesRead;
    private Uri lastUri;
    private Map<String, List<String>> lastResponseHeaders;

    public StatsDataSource(DataSource dataSource) {
        this.dataSource = Assertions.checkNotNull(dataSource);
        // Starts as an empty map, so getResponseHeaders does not return null before the first
        // open.
        lastResponseHeaders = Collections.emptyMap();
    }

    /** Sets the byte count back to 0. */
    public void reset() {
        bytesRead = 0;
    }

    public long getBytesRead() {
        return bytesRead;
    }

    /** The URI of the last open, after redirects; null if the source reported none. */
    public Uri getLastUri() {
        return lastUri;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        dataSource.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        // The spec's URI is taken and the headers are cleared before the wrapped open runs. If
        // that open throws, the fields describe the failed attempt, not an earlier one.
        lastUri = dataSpec.uri;
        lastResponseHeaders = Collections.emptyMap();
        long length = dataSource.open(dataSpec);
        // Once the open succeeds, the wrapped source's own URI replaces the spec's URI, as does
        // its header map.
        lastUri = dataSource.getUri();
        lastResponseHeaders = dataSource.getResponseHeaders();
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read = dataSource.read(buffer, offset, length);
        // -1 means end of input and is not counted: reads of 100 and 50 and then -1 leave 150.
        if (read != -1) {
            bytesRead += read;
        }
        return read;
    }

    @Override
    public Uri getUri() {
        Uri uri = dataSource.getUri();
        // When the wrapped source reports no URI, for example after close, the URI of the last
        // open is returned instead.
        return uri != null ? uri : lastUri;
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        return lastResponseHeaders;
    }

    @Override
    public void close() throws IOException {
        // Clears neither the byte count nor the last URI or headers.
        dataSource.close();
    }
}
