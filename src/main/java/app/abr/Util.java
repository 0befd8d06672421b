/*
 * Stateless static helpers; the constants are read once when the class loads.
 */
package app.abr;

import android.media.AudioFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

/**
 * The SDK's general helpers: array search, null handling, text, PCM sizes, handlers, parcels.
 */
public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final byte[] EMPTY_BYTES = new byte[0];

    /** The device's preferred ABI, for log text. */
    public static final String abi = Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";

    private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Returns the index of the last element below value (or equal to it when inclusive), -1 if
     * none; with stayInBounds -1 becomes 0. Among equal elements the first one is taken.
     */
    public static int binarySearchFloor(long[] array, long value, boolean inclusive, boolean stayInBounds) {
        // The array must be sorted ascending, as Arrays.binarySearch requires; a miss returns
        // -(insertion point) - 1, so -(index + 2) is the index of the element just below value.
        int index = Arrays.binarySearch(array, value);
        if (index < 0) {
            index = -(index + 2);
        } else {
            // binarySearch may land on any of several equal elements, so this walks back to the
            // first; for {10, 20, 20, 30} and value 20 the result is 1 when inclusive and 0 when
            // not, while 25 gives 2.
            while (index > 0 && array[index - 1] == value) {
                index--;
            }
            if (!inclusive) {
                index--;
            }
        }
        // A value below every element yields -1, which stayInBounds clamps to 0.
        return stayInBounds ? Math.max(0, index) : index;
    }

    public static Looper mainLooper() {
        return Looper.getMainLooper();
    }

    /** A handler on the calling thread's looper, or on the main looper where the thread has none. */
    public static Handler createHandler() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public static <T> T checkNotNull(T reference) {
        return Assertions.checkNotNull(reference);
    }

    public static <T> T castNonNull(T value) {
        // Performs no check; the value, null included, is returned as is.
        return value;
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static void closeQuietly(Closeable closeable) {
        // A null closeable is skipped and an IOException from close is dropped; runtime exceptions
        // still propagate.
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // Ignored.
        }
    }

    public static String format(String format, Object... args) {
        // Locale.US keeps number formatting independent of the device locale.
        return String.format(Locale.US, format, args);
    }

    public static String toHexString(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking after the shift undoes sign extension: byte 0xAB shifts to -6, and -6 & 0xF
            // is 10, giving 'a'.
            chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
            chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
        }
        return new String(chars);
    }

    /** Throws the given throwable as it is, checked or not. */
    public static void rethrowUnchecked(Throwable t) {
        // T is erased, so the cast in throwAs is never checked and a checked exception escapes
        // without being declared.
        Util.<RuntimeException>throwAs(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwAs(Throwable t) throws T {
        throw (T) t;
    }

    /** Replaces every character other than letters, digits, '.', '_' and '-' with '_'. */
    public static String toSafeId(String id) {
        // For example, 'a b/c' becomes 'a_b_c'; a null id throws NullPointerException.
        return id.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static int getPcmEncoding(int bitDepth) {
        switch (bitDepth) {
            case 8:
                return AudioFormat.ENCODING_PCM_8BIT;
            case 16:
                return AudioFormat.ENCODING_PCM_16BIT;
            case 24:
                return AudioFormat.ENCODING_PCM_24BIT_PACKED;
            case 32:
                return AudioFormat.ENCODING_PCM_32BIT;
            default:
                // Bit depths other than 8, 16, 24 and 32 map to ENCODING_INVALID.
                return AudioFormat.ENCODING_INVALID;
        }
    }

    public static boolean isEncodingLinearPcm(int encoding) {
        return encoding == AudioFormat.ENCODING_PCM_8BIT
                || encoding == AudioFormat.ENCODING_PCM_16BIT
                || encoding == AudioFormat.ENCODING_PCM_24BIT_PACKED
                || encoding == AudioFormat.ENCODING_PCM_32BIT
                || encoding == AudioFormat.ENCODING_PCM_FLOAT;
    }

    /**
     * Bytes per frame across all channels: 16-bit stereo gives 4 and packed 24-bit mono gives 3;
     * isEncodingLinearPcm accepts exactly the encodings handled here, so checking it first avoids
     * the exception.
     */
    public static int getPcmFrameSize(int encoding, int channelCount) {
        switch (encoding) {
            case AudioFormat.ENCODING_PCM_8BIT:
                return channelCount;
            case AudioFormat.ENCODING_PCM_16BIT:
                return channelCount * 2;
            case AudioFormat.ENCODING_PCM_24BIT_PACKED:
                return channelCount * 3;
            case AudioFormat.ENCODING_PCM_32BIT:
            case AudioFormat.ENCODING_PCM_FLOAT:
                return channelCount * 4;
            default:
                throw new IllegalArgumentException("not linear PCM: " + encoding);
        }
    }

    public static void writeBoolean(Parcel dest, boolean value) {
        // readBoolean must read at the same position this wrote; any nonzero int reads back as
        // true.
        dest.writeInt(value ? 1 : 0);
    }

    public static boolean readBoolean(Parcel in) {
        return in.readInt() != 0;
    }
}
