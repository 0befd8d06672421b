/*
 * Reports an error code as non-retryable only for one vendor setting and one code.
 */
package app.abr;

public class ErrorCodes {
    public static boolean isNonRetryableError(int errorCode) {
        return VendorConfig.vendor == VendorType.OKSUSU && errorCode == -101403;
    }
}
