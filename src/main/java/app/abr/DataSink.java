/*
 * Calls go open, then any number of writes, then close; the sink in CacheDataSource starts a cache
 * file on open and commits it to the cache on close.
 */
package app.abr;

import java.io.IOException;

/** Takes the data a source reads, e.g. to keep it in a cache. */
public interface DataSink {

    /** Creates data sinks. */
    interface Factory {
        DataSink createDataSink();
    }

    void open(DataSpec dataSpec) throws IOException;

    void write(byte[] buffer, int offset, int length) throws IOException;

    /** Ends the data: what was written is kept. */
    void close() throws IOException;
}
