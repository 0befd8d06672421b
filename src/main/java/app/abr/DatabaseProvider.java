/*
 * Opens the app's SQLite database through SQLiteOpenHelper. The helper calls onCreate the first
 * time the file is made, which creates the downloads table (one row per request id) and the cached
 * resources table (keyed by cache key).
 */
package app.abr;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's database of downloads and cached resources. */
public class DatabaseProvider extends SQLiteOpenHelper {

    static final String DOWNLOADS = "downloads";
    static final String CACHED = "cached_resources";

    /** The second argument (the caller passes its user agent) does not name the database. */
    public DatabaseProvider(Context context, String userAgent) {
        // Version 1 with no cursor factory; raising the version would make SQLiteOpenHelper call
        // onUpgrade on an existing file.
        super(context, "media_downloads.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + DOWNLOADS + " (id TEXT PRIMARY KEY NOT NULL, uri TEXT NOT NULL,"
                + " mime_type TEXT, stream_keys TEXT NOT NULL, custom_cache_key TEXT, key_set_id BLOB,"
                + " state INTEGER NOT NULL, content_length INTEGER NOT NULL, bytes_downloaded INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE " + CACHED + " (cache_key TEXT PRIMARY KEY NOT NULL, length INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
