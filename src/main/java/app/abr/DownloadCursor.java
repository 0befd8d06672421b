/*
 * Wraps a database Cursor over the downloads table. moveToNext advances it, and getDownload
 * rebuilds a Download from the current row, so moveToNext must return true before each
 * getDownload. close releases the underlying cursor.
 */
package app.abr;

import android.database.Cursor;
import android.net.Uri;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** Walks the downloads a {@link DownloadIndex} query found. */
public final class DownloadCursor implements Closeable {

    private final Cursor cursor;

    DownloadCursor(Cursor cursor) {
        this.cursor = cursor;
    }

    public boolean moveToNext() {
        return cursor.moveToNext();
    }

    /** The download at the current row. */
    public Download getDownload() {
        List<DownloadRequest.StreamKey> streamKeys = new ArrayList<>();
        // Stream keys are stored as one comma-joined string. Without the isEmpty check, a row with
        // no keys would yield one key parsed from an empty piece.
        String keys = cursor.getString(cursor.getColumnIndexOrThrow("stream_keys"));
        for (String key : keys.isEmpty() ? new String[0] : keys.split(",")) {
            streamKeys.add(DownloadRequest.StreamKey.parse(key));
        }
        // Each lookup uses getColumnIndexOrThrow, so a missing column throws
        // IllegalArgumentException instead of reading index -1.
        DownloadRequest request = new DownloadRequest(
                cursor.getString(cursor.getColumnIndexOrThrow("id")),
                Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("uri"))),
                cursor.getString(cursor.getColumnIndexOrThrow("mime_type")),
                streamKeys,
                cursor.getString(cursor.getColumnIndexOrThrow("custom_cache_key")),
                cursor.getBlob(cursor.getColumnIndexOrThrow("key_set_id")));
        // Each row gets a fresh Progress, so downloads read from the database never share progress
        // with a live download.
        Download.Progress progress = new Download.Progress();
        progress.contentLength = cursor.getLong(cursor.getColumnIndexOrThrow("content_length"));
        progress.bytesDownloaded = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_downloaded"));
        return new Download(request, cursor.getInt(cursor.getColumnIndexOrThrow("state")), progress);
    }

    @Override
    public void close() {
        cursor.close();
    }
}
