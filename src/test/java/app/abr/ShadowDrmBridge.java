// Stand-in for the vendor's native DRM module behind DrmBridge (a device's library, not rebuilt); nothing is decrypted.
package app.abr;

import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * A dnp file here is a 4-byte big-endian segment table size, the table, then the payload, which is
 * handed back as it is. PlayInfo is the body read from its URL; device info is the build's
 * fingerprint. Registered for every Robolectric run (tests and the start) in robolectric.properties.
 */
@Implements(DrmBridge.class)
public class ShadowDrmBridge {

    /**
     * Open files keyed by handle. Every handle-taking method looks its file up here, so a handle
     * that was never issued, or was already released, finds nothing.
     */
    private static final Map<Long, RandomAccessFile> files = new HashMap<>();
    /**
     * Last handle issued. a(String, String, long) pre-increments it, so handles count up from 1
     * and are not reused during a run. If the file fails to open, the number is still used up.
     */
    private static long lastHandle;

    /** getLongValue: opens the dnp file at the path and returns its handle. */
    @Implementation
    protected static synchronized long a(String path, String clientId, long expireTime) throws Exception {
        // clientId and expireTime are ignored. The file is opened read-only and stays open until
        // a(long) releases the handle.
        files.put(++lastHandle, new RandomAccessFile(path, "r"));
        return lastHandle;
    }

    /** Segment table size. */
    @Implementation
    protected static synchronized int c(long handle) throws Exception {
        RandomAccessFile file = files.get(handle);
        // All reads on a handle share one file position, so each method seeks first. The table
        // size is the first four bytes, which readInt reads big-endian.
        file.seek(0);
        return file.readInt();
    }

    /** Copies the segment table; a negative result is an error. */
    @Implementation
    protected static synchronized int a(long handle, byte[] table, int size) throws Exception {
        RandomAccessFile file = files.get(handle);
        // The table starts right after the 4-byte size. readFully fails if fewer than size bytes
        // follow, and the method otherwise always reports 0.
        file.seek(4);
        file.readFully(table, 0, size);
        return 0;
    }

    /** Where the payload starts in the file. */
    @Implementation
    protected static synchronized long b(long handle) throws Exception {
        // For example, a 36-byte table puts the payload at byte 40.
        return 4 + c(handle);
    }

    /** Releases the handle. */
    @Implementation
    protected static synchronized void a(long handle) throws Exception {
        // Removes the entry before closing, so the handle stops resolving even if close throws.
        files.remove(handle).close();
    }

    /** "Decrypts" size bytes read at a payload offset: hands them back unchanged. */
    @Implementation
    protected static int a(long handle, long offset, byte[] in, int inSize, byte[] out, int outSize) {
        // handle and offset are unused. out must hold at least inSize bytes, and the count
        // returned equals the input size.
        System.arraycopy(in, 0, out, 0, inSize);
        return inSize;
    }

    /** PlayInfo: the body read from the URL. */
    @Implementation
    protected static byte[] a(String url) throws Exception {
        // Reads the whole body in 4096-byte steps. try-with-resources closes the stream even when
        // a read throws.
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /** Device info, the token DrmUriBuilder adds. */
    @Implementation
    protected static String a() {
        // The test for DrmUriBuilder compares against DrmBridge.getDeviceInfo() rather than a
        // fixed string.
        return Build.FINGERPRINT;
    }
}
