/*
 * Adapts a pull-style DataSource to java.io streams, opening it lazily and closing it once. Every
 * read overload funnels into read(byte[], int, int), which opens the source first if needed.
 */
package app.abr;

import java.io.IOException;
import java.io.InputStream;

/**
 * An {@link InputStream} over a {@link DataSource}: the source is opened on {@link #open()} or on
 * the first read, and closed with the stream.
 */
public final class DataSourceInputStream extends InputStream {

    private final DataSource dataSource;
    private final DataSpec dataSpec;
    private final byte[] singleByteArray;
    private boolean opened;
    private boolean closed;
    private long contentLength;

    public DataSourceInputStream(DataSource dataSource, DataSpec dataSpec) {
        this.dataSource = dataSource;
        this.dataSpec = dataSpec;
        // Reused for every single-byte read, so read() allocates nothing.
        singleByteArray = new byte[1];
        contentLength = -1;
    }

    /** Opens the source; does nothing if it is already open. */
    public void open() throws IOException {
        if (!opened) {
            contentLength = dataSource.open(dataSpec);
            opened = true;
        }
    }

    /** The length the source reported on open, or -1 if unknown. */
    public long getContentLength() {
        return contentLength;
    }

    @Override
    public int read() throws IOException {
        int length = read(singleByteArray);
        // Masking with 0xFF turns a signed byte such as -1 into 255, so a data byte is never
        // mistaken for the end-of-stream value -1.
        return length == -1 ? -1 : (singleByteArray[0] & 0xFF);
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A read after close fails here instead of reaching a closed source.
        Assertions.checkState(!closed);
        open();
        return dataSource.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        // The flag makes repeated close calls harmless. It is set only after the source closes, so
        // a close that throws leaves the stream retryable.
        if (!closed) {
            dataSource.close();
            closed = true;
        }
    }
}
