/*
 * Static helpers for H.264. buildNalUnit puts a four-byte start code before a copied slice of
 * data, and buildAvcCodecString formats the profile, constraint and level bytes as an avc1 codec
 * string.
 */
package app.abr;

import java.util.Locale;

/**
 * Builds codec initialization data and codec strings.
 */
public final class CodecDataUtil {

    private static final byte[] NAL_START_CODE = {0, 0, 0, 1};

    /**
     * Returns the start code 00 00 00 01 followed by length bytes of data from offset.
     */
    public static byte[] buildNalUnit(byte[] data, int offset, int length) {
        // A 5-byte slice gives a 9-byte unit; an offset plus length that runs past the data throws
        // from arraycopy.
        byte[] nalUnit = new byte[length + NAL_START_CODE.length];
        System.arraycopy(NAL_START_CODE, 0, nalUnit, 0, NAL_START_CODE.length);
        System.arraycopy(data, offset, nalUnit, NAL_START_CODE.length, length);
        return nalUnit;
    }

    public static String buildAvcCodecString(int profileIdc, int constraintsFlagsAndReservedZero2Bits,
                                             int levelIdc) {
        // Profile 100, flags 0 and level 31 give "avc1.64001F"; Locale.US keeps the hex digits in
        // ASCII.
        return String.format(Locale.US, "avc1.%02X%02X%02X",
                profileIdc, constraintsFlagsAndReservedZero2Bits, levelIdc);
    }
}
