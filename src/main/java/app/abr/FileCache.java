/*
 * Stores cached resources as files in one directory and records each committed file's length in a
 * database table. A write goes through startFile, which gives a ".part" path, then commitFile,
 * which renames it to the final name and records its length. getCachedFile hands the file back
 * only while the table row and the file on disk agree. Both names come from fileOf, so a key
 * always maps to the same two paths.
 */
package app.abr;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Keeps each resource in a file of the directory named from its key. A file counts as cached once
 * committed: the database then holds its key and length.
 */
public class FileCache implements Cache {

    private final File dir;
    private final DatabaseProvider databaseProvider;

    public FileCache(File dir, CacheEvictor evictor, DatabaseProvider databaseProvider) {
        this.dir = dir;
        this.databaseProvider = databaseProvider;
    }

    @Override
    public File getCachedFile(String key) {
        // The row and the file must agree. If the row says 1000 bytes but the file holds 900, or
        // the row or file is missing, the result is null.
        try (Cursor cursor = databaseProvider.getReadableDatabase().query(DatabaseProvider.CACHED,
                new String[] {"length"}, "cache_key = ?", new String[] {key}, null, null, null)) {
            File file = fileOf(key, "");
            return cursor.moveToFirst() && file.isFile() && file.length() == cursor.getLong(0) ? file : null;
        }
    }

    @Override
    public File startFile(String key) throws IOException {
        // mkdirs also creates missing parent directories; the exception is raised only when the
        // directory still does not exist afterwards.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        File file = fileOf(key, ".part");
        // Drops any partial file left from an earlier attempt for the same key, so the caller
        // starts writing from empty.
        file.delete();
        return file;
    }

    @Override
    public void commitFile(String key, File file) throws IOException {
        File target = fileOf(key, "");
        // The rename comes before the insert, so a failed move throws with no table row written
        // for the key.
        if (!file.renameTo(target)) {
            throw new IOException("Cannot move " + file + " to " + target);
        }
        ContentValues values = new ContentValues();
        values.put("cache_key", key);
        values.put("length", target.length());
        // CONFLICT_REPLACE lets a key be committed again, with the new length replacing the old
        // row.
        databaseProvider.getWritableDatabase().insertWithOnConflict(DatabaseProvider.CACHED, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public void removeResource(String key) {
        // The row goes first, then both the final file and any leftover partial file; deleting a
        // file that does not exist is harmless.
        databaseProvider.getWritableDatabase().delete(DatabaseProvider.CACHED, "cache_key = ?", new String[] {key});
        fileOf(key, "").delete();
        fileOf(key, ".part").delete();
    }

    /** Files are named by the SHA-1 of the key, so any key gives a safe name. */
    private File fileOf(String key, String suffix) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8));
            return new File(dir, Util.toHexString(digest) + ".bin" + suffix);
        } catch (NoSuchAlgorithmException e) {
            // Turns the checked exception into an unchecked one, so callers of fileOf need no
            // handler for a missing digest algorithm.
            throw new IllegalStateException(e);
        }
    }
}
