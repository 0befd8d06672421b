/*
 * Wraps three native lookups (play info for a URL, device info, and a long value by category and
 * key) so that any failure reaches callers as a DrmException carrying a parsed DrmErrorCode. When
 * a native exception's message is the tag followed by an integer that DrmErrorCode knows,
 * toDrmException uses the code's name and number as the message; otherwise it wraps the cause with
 * the unknown-code sentinel. The single-letter native methods that take a long handle are public
 * and are called directly, without this translation.
 */
package app.abr;

import java.io.IOException;

public class DrmBridge {

    /**
     * Shared by every wrapper below. A null message or an unrecognised code goes straight to the
     * cause-only constructor. For example, "DRM_EXCEPTION: -5" becomes a DrmException with the
     * message "STREAMING_DRM_ERROR_READ(-5)", errorCode READ and the original exception as its
     * cause.
     */
    private static DrmException toDrmException(Exception e) {
        String errorString = e.getMessage();
        if (errorString != null) {
            DrmErrorCode errorCode = DrmException.parseErrorCode(errorString);
            if (errorCode != DrmErrorCode.STREAMING_DRM_ERROR_UNKNOWN_ERROR_CODE) {
                return new DrmException(errorCode.name() + "(" + errorCode.code + ")", errorCode, e);
            }
        }
        return new DrmException(e);
    }


    public static byte[] getPlayInfo(String url) throws DrmException {
        try {
            byte[] playInfo = a(url);
            // A null result is turned into an exception inside the try, so the catch below wraps
            // it like any native failure, and callers never receive null.
            if (playInfo == null) {
                throw new IllegalStateException("failed to get PlayInfo");
            }
            return playInfo;
        } catch (Exception e) {
            throw toDrmException(e);
        }
    }

    public static String getDeviceInfo() throws DrmException {
        try {
            String deviceInfo = a();
            // Same null-to-exception step as in getPlayInfo, so the String returned is never null.
            if (deviceInfo == null) {
                throw new IllegalStateException("failed to get DeviceInfo");
            }
            return deviceInfo;
        } catch (Exception e) {
            throw toDrmException(e);
        }
    }

    /**
     * The result is a primitive, so there is no null check; defValue is passed through to the
     * native call unchanged.
     */
    public static long getLongValue(String category, String key, long defValue) throws DrmException {
        try {
            return a(category, key, defValue);
        } catch (Exception e) {
            throw toDrmException(e);
        }
    }

    /**
     * The handle-based natives are public, and callers invoke them without the try/catch
     * translation that the three wrappers above apply.
     */
    public static native long b(long dlExtension);

    public static native int c(long ptr);

    public static native void a(long ptr);

    public static native int a(long ptr, byte[] data, int size);

    public static native int a(long ptr, long keyId, byte[] iv, int ivLength, byte[] data, int dataSize);

    private static native byte[] a(String url) throws Exception;

    private static native String a() throws Exception;

    private static native long a(String category, String key, long defValue)
            throws Exception;

    public static class DrmException extends IOException {
        /**
         * The message must begin with the exact tag, and the rest must be a bare integer.
         * "DRM_EXCEPTION: -16" gives INVALID_AUTHCODE. "DRM_EXCEPTION: abc" throws
         * NumberFormatException, which is swallowed. "DRM_EXCEPTION: 7" parses, but fromCode finds
         * no match. The last two cases both fall through to the unknown sentinel.
         */
        static DrmErrorCode parseErrorCode(String s) {

            if (s != null && s.startsWith(DRM_EXCEPTION_STRING_TAG)) {
                try {
                    int errorCode = Integer.parseInt(s.substring(DRM_EXCEPTION_STRING_TAG.length()));
                    return DrmErrorCode.fromCode(errorCode);
                } catch (NumberFormatException e) {
                }
            }

            return DrmErrorCode.STREAMING_DRM_ERROR_UNKNOWN_ERROR_CODE;
        }

        /**
         * This field is never null; the sentinel stands in whenever no code could be parsed.
         */
        private final DrmErrorCode errorCode;

        /* package */ DrmException(Throwable cause) {
            super(cause);
            errorCode = DrmErrorCode.STREAMING_DRM_ERROR_UNKNOWN_ERROR_CODE;
        }

        private DrmException(String message, DrmErrorCode errorCode, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }


        public DrmErrorCode getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Zero means no error and the negative values are specific failures. The sentinel uses
     * Integer.MIN_VALUE so that it does not collide with any real code.
     */
    public enum DrmErrorCode {
        STREAMING_DRM_NO_ERROR(0),
        STREAMING_DRM_ERROR_INVALID_PARAMETER(-1),
        STREAMING_DRM_ERROR_OUT_OF_MEMORY(-2),
        STREAMING_DRM_ERROR_INVALID_DEVICE_INFO(-3),
        STREAMING_DRM_ERROR_WRITE(-4),
        STREAMING_DRM_ERROR_READ(-5),
        STREAMING_DRM_ERROR_CONTENT_ENCRYPTION(-6),
        STREAMING_DRM_ERROR_CONTENT_DECRYPTION(-7),
        STREAMING_DRM_ERROR_INVALID_PADDING(-8),
        STREAMING_DRM_ERROR_GET_CLIENTID_FAILED(-9),
        STREAMING_DRM_ERROR_CLIENTID_NOT_EXISTED(-10),
        STREAMING_DRM_ERROR_CEK_ENCRYPTION(-11),
        STREAMING_DRM_ERROR_CEK_DECRYPTION(-12),
        STREAMING_DRM_ERROR_SET_ENCKEY_FAILED(-13),
        STREAMING_DRM_ERROR_SET_DECKEY_FAILED(-14),
        STREAMING_DRM_ERROR_GET_AUTHCODE_FAILED(-15),
        STREAMING_DRM_ERROR_INVALID_AUTHCODE(-16),
        STREAMING_DRM_ERROR_GET_OTP_FAILED(-17),
        STREAMING_DRM_ERROR_INVALID_OTP_ACCESS(-18),
        STREAMING_DRM_ERROR_EXPIRED_OTP_ACCESS(-19),
        STREAMING_DRM_ERROR_VERIFY_APPLICATION_FAILED(-20),
        STREAMING_DRM_NOT_INITIALIZED(-21),
        STREAMING_DRM_ERROR_UNKNOWN_ERROR_CODE(Integer.MIN_VALUE);

        /**
         * This is a linear scan over values(). The first match is returned, and any other integer
         * maps to the sentinel.
         */
        public static DrmErrorCode fromCode(int code) {
            for (DrmErrorCode value : DrmErrorCode.values()) {
                if (value.code == code) {
                    return value;
                }
            }
            return STREAMING_DRM_ERROR_UNKNOWN_ERROR_CODE;
        }

        public final int code;

        DrmErrorCode(final int code) {
            this.code = code;
        }
    }

    /**
     * The trailing space is part of the prefix. "DRM_EXCEPTION:-5" fails startsWith, and
     * Integer.parseInt would also reject " -5" because of its leading space.
     */
    private static final String DRM_EXCEPTION_STRING_TAG = "DRM_EXCEPTION: ";
}
