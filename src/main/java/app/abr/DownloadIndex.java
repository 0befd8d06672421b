/*
 * Stores and reads downloads through the DatabaseProvider's downloads table, turning every
 * SQLException into an IOException so callers handle one error type. getDownloads returns a cursor
 * the caller must close; putDownload writes a whole row; removeDownload deletes a row by id.
 */
package app.abr;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.IOException;

/** Keeps the downloads in the database, one row per request id. */
public class DownloadIndex {

    private final DatabaseProvider databaseProvider;

    public DownloadIndex(DatabaseProvider databaseProvider) {
        this.databaseProvider = databaseProvider;
    }

    public DownloadCursor getDownloads() throws IOException {
        try {
            // Returns all rows and columns in no set order; the cursor stays open until the
            // returned DownloadCursor is closed.
            return new DownloadCursor(databaseProvider.getReadableDatabase().query(
                    DatabaseProvider.DOWNLOADS, null, null, null, null, null, null));
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    void putDownload(Download download) throws IOException {
        DownloadRequest request = download.request;
        ContentValues values = new ContentValues();
        values.put("id", request.id);
        values.put("uri", request.uri.toString());
        values.put("mime_type", request.mimeType);
        // Keys are joined with commas using each key's toString; DownloadCursor splits on "," and
        // parses them back with StreamKey.parse.
        values.put("stream_keys", TextUtils.join(",", request.streamKeys));
        values.put("custom_cache_key", request.customCacheKey);
        values.put("key_set_id", request.keySetId);
        values.put("state", download.state);
        values.put("content_length", download.progress.contentLength);
        // Read from the live Progress, so the row records the byte count at the moment of writing.
        values.put("bytes_downloaded", download.getBytesDownloaded());
        try {
            // CONFLICT_REPLACE makes this an upsert: an existing row with the same id is replaced
            // whole, so every column must be supplied each time.
            databaseProvider.getWritableDatabase().insertWithOnConflict(
                    DatabaseProvider.DOWNLOADS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    void removeDownload(String id) throws IOException {
        try {
            // An id with no matching row deletes nothing and does not throw.
            databaseProvider.getWritableDatabase().delete(DatabaseProvider.DOWNLOADS, "id = ?", new String[] {id});
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }
}
