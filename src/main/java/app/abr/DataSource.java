/*
 * Declares the contract every loader source follows: a factory makes a source, open takes a
 * DataSpec and reports how many bytes can be read, read pulls bytes until it returns -1, and close
 * releases what open acquired.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** Reads the data a {@link DataSpec} names. */
public interface DataSource {

    /** Creates data sources. */
    interface Factory {
        DataSource createDataSource();
    }

    /**
     * Opens the source for the given spec.
     *
     * @return The number of bytes that can be read, or -1 if unknown.
     */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes; returns -1 at the end of the data. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    /** The URI being read (after redirects), or null when not open. */
    Uri getUri();

    /**
     * Sources with no response headers can rely on this empty default.
     */
    default Map<String, List<String>> getResponseHeaders() {
        return Collections.emptyMap();
    }

    void close() throws IOException;

    void addTransferListener(TransferListener transferListener);
}
