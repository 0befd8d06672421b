/*
 * Serves one resource per open, either from its cached file or from upstream. open picks the path.
 * A cached file is read with RandomAccessFile from the spec position; otherwise upstream is
 * opened, and for a whole-resource request the sink is opened too. read then either counts down
 * bytesRemaining on the cache path or passes upstream data through to the sink, which is closed,
 * and so committed, only at a clean end of data. close drops any unfinished sink, closes whichever
 * source was open and ends the transfer. The Builder creates a new upstream and sink for each
 * source.
 */
package app.abr;

import android.net.Uri;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Reads a resource from the cache when it is there, else from upstream, writing what upstream
 * gives into the cache when a sink is set. With neither, open throws.
 */
public final class CacheDataSource extends BaseDataSource {

    /** With this flag a cached file that fails to open is read from upstream instead. */
    private static final int FLAG_IGNORE_CACHE_ON_ERROR = 2;

    private final Cache cache;
    private final DataSource upstream;
    private final DataSink cacheSink;
    private final int flags;

    private Uri uri;
    /**
     * Non-null only while the open resource is served from the cache.
     */
    private RandomAccessFile cachedFile;
    /**
     * Bytes left to read from the cached file; only the cache path reads it.
     */
    private long bytesRemaining;
    /**
     * The length upstream returned on open, or -1 when unknown.
     */
    private long upstreamLength;
    private long upstreamBytesRead;
    private DataSource current;
    /**
     * Non-null only while a whole resource read from upstream is being written.
     */
    private DataSink sink;

    private CacheDataSource(Cache cache, DataSource upstream, DataSink cacheSink, int flags) {
        // Listeners are always told that this source is not a network one.
        super(false);
        this.cache = cache;
        this.upstream = upstream;
        this.cacheSink = cacheSink;
        this.flags = flags;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        transferInitializing(dataSpec);
        // The sink builds its key the same way, so a file it writes is found here later.
        String key = CacheKeyFactory.DEFAULT.buildKey(dataSpec);
        File file = cache.getCachedFile(key);
        if (file != null) {
            try {
                cachedFile = new RandomAccessFile(file, "r");
                cachedFile.seek(dataSpec.position);
                // A 1000-byte file read from position 200 with no length set gives 800 bytes.
                bytesRemaining = dataSpec.length != -1 ? dataSpec.length : file.length() - dataSpec.position;
                uri = dataSpec.uri;
                transferStarted(dataSpec);
                return bytesRemaining;
            } catch (IOException e) {
                // The file is closed and cleared so that read does not take the cache path.
                Util.closeQuietly(cachedFile);
                cachedFile = null;
                // The error is passed on unless an upstream exists and the flag allows falling
                // back to it.
                if (upstream == null || (flags & FLAG_IGNORE_CACHE_ON_ERROR) == 0) {
                    throw e;
                }
            }
        }
        if (upstream == null) {
            throw new IOException("Not in the cache: " + key);
        }
        long length = upstream.open(dataSpec);
        upstreamLength = length;
        upstreamBytesRead = 0;
        current = upstream;
        // The URI reported is the one upstream gives after opening, not the requested one.
        uri = upstream.getUri();
        // Only a whole resource is written, so that the cache never serves a part as the whole.
        if (cacheSink != null && dataSpec.position == 0 && dataSpec.length == -1) {
            sink = cacheSink;
            sink.open(dataSpec);
        }
        transferStarted(dataSpec);
        return length;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int read;
        if (cachedFile != null) {
            if (bytesRemaining == 0) {
                return -1;
            }
            // With 10 bytes left and a 4096-byte request, at most 10 bytes are read.
            read = cachedFile.read(buffer, offset, (int) Math.min(length, bytesRemaining));
            if (read == -1) {
                return -1;
            }
            bytesRemaining -= read;
        } else {
            read = current.read(buffer, offset, length);
            if (read == -1) {
                // A connection may end before the length it announced: that is an error, not the end.
                if (upstreamLength != -1 && upstreamBytesRead != upstreamLength) {
                    throw new EOFException("Ended after " + upstreamBytesRead + " of " + upstreamLength + " bytes");
                }
                if (sink != null) {
                    // The whole resource has been read: the sink keeps it.
                    sink.close();
                    sink = null;
                }
                return -1;
            }
            // This count feeds the early-end check above.
            upstreamBytesRead += read;
            if (sink != null) {
                sink.write(buffer, offset, read);
            }
        }
        // Listeners hear of bytes from either path; the end of data returns before this.
        bytesTransferred(read);
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // Taken before the fields are cleared, so only a source that was opened ends a transfer.
        boolean opened = cachedFile != null || current != null;
        // A sink left open did not see the end of the data: what it holds is not kept.
        sink = null;
        try {
            if (cachedFile != null) {
                cachedFile.close();
            } else if (current != null) {
                current.close();
            }
        } finally {
            // The finally block clears the state even when closing throws, so the source can be
            // opened again.
            cachedFile = null;
            current = null;
            uri = null;
            if (opened) {
                transferEnded();
            }
        }
    }

    /** Writes a whole resource into the cache under its key. */
    private static final class CacheDataSink implements DataSink {
        private final Cache cache;
        private String key;
        private File file;
        private OutputStream output;

        CacheDataSink(Cache cache) {
            this.cache = cache;
        }

        @Override
        public void open(DataSpec dataSpec) throws IOException {
            // Same key as the lookup in open.
            key = CacheKeyFactory.DEFAULT.buildKey(dataSpec);
            file = cache.startFile(key);
            output = new FileOutputStream(file);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            output.write(buffer, offset, length);
        }

        @Override
        public void close() throws IOException {
            output.close();
            // The stream is closed first, so the cache takes the file only once all bytes are
            // written.
            cache.commitFile(key, file);
        }
    }

    /** Builds cache data sources; it is itself a factory of them. */
    public static final class Builder implements DataSource.Factory {
        /**
         * Package-private and read by the default sink lambda only when a sink is made, so
         * setCache may be called before or after that default is set.
         */
        Cache cache;
        private DataSource.Factory upstreamFactory;
        private DataSink.Factory cacheWriteDataSinkFactory = () -> new CacheDataSink(cache);
        private int flags;

        public Builder setCache(Cache cache) {
            this.cache = cache;
            return this;
        }

        public Builder setUpstreamFactory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
            return this;
        }

        /** Null: nothing read from upstream is written into the cache. */
        public Builder setCacheWriteDataSinkFactory(DataSink.Factory cacheWriteDataSinkFactory) {
            this.cacheWriteDataSinkFactory = cacheWriteDataSinkFactory;
            return this;
        }

        public Builder setFlags(int flags) {
            this.flags = flags;
            return this;
        }

        @Override
        public CacheDataSource createDataSource() {
            // A missing cache throws NullPointerException; without an upstream factory, the source
            // reads only from the cache.
            return new CacheDataSource(Assertions.checkNotNull(cache),
                    upstreamFactory != null ? upstreamFactory.createDataSource() : null,
                    cacheWriteDataSinkFactory != null ? cacheWriteDataSinkFactory.createDataSink() : null, flags);
        }
    }
}
