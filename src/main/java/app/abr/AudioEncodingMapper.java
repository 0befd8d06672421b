package app.abr;

/**
 * Maps a format type and bit depth to an {@link
 * android.media.AudioFormat audio encoding}.
 */
public final class AudioEncodingMapper {
    /**
     * Types 1 and 65534 map to PCM by bit depth. Type 3 is float only at 32 bits, and everything
     * else is ENCODING_INVALID.
     */
    public static int toEncoding(int dataType, int bitsPerSample) {
        if (dataType == 1 || dataType == 65534) {
            return Util.getPcmEncoding(bitsPerSample);
        } else if (dataType == 3 /*floating-point */) {
            return (bitsPerSample == 32) ?
                    android.media.AudioFormat.ENCODING_PCM_FLOAT /* 4 */ : android.media.AudioFormat.ENCODING_INVALID;
        } else {
            return android.media.AudioFormat.ENCODING_INVALID;
        }
    }
}
