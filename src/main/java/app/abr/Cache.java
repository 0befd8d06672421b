package app.abr;

import java.io.File;
import java.io.IOException;

/** Keeps whole resources in files, one per cache key. */
public interface Cache {

    /** The file holding the whole resource with this key, or null when it is not cached. */
    File getCachedFile(String key);

    /** A new file to write the resource with this key into; {@link #commitFile} keeps it. */
    File startFile(String key) throws IOException;

    /** Makes the written file the resource with this key. */
    void commitFile(String key, File file) throws IOException;

    /** Drops the resource with this key and its files. */
    void removeResource(String key);
}
