/*
 * An immutable snapshot of a load at the moment an event about it is reported, keyed by a task id
 * taken from a process-wide counter. The short constructor gives the fields that only exist once
 * data has been read their starting values.
 */
package app.abr;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/** What is known about a load when an event about it is reported. */
public final class LoadEventInfo {

    /**
     * AtomicLong lets getNextId be called from any thread without duplicates. Ids run 0, 1, 2 in
     * call order.
     */
    private static final AtomicLong idSource = new AtomicLong();

    /** Returns a new id for a load task, unique in this process. */
    public static long getNextId() {
        return idSource.getAndIncrement();
    }

    public final long loadTaskId;
    public final DataSpec dataSpec;
    /** The URI after redirects; the requested one when nothing was opened yet. */
    public final Uri uri;
    public final Map<String, List<String>> responseHeaders;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;
    public final long bytesLoaded;

    /** For a load that has just started. */
    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, long elapsedRealtimeMs) {
        // The requested URI is used as the final one, with no response headers, zero duration and
        // zero bytes.
        this(loadTaskId, dataSpec, dataSpec.uri, Collections.emptyMap(), elapsedRealtimeMs, 0, 0);
    }

    public LoadEventInfo(long loadTaskId, DataSpec dataSpec, Uri uri, Map<String, List<String>> responseHeaders,
                         long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        this.loadTaskId = loadTaskId;
        this.dataSpec = dataSpec;
        this.uri = uri;
        this.responseHeaders = responseHeaders;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
    }
}
