/*
 * An IOException carrying an integer error code, fixed at construction by each constructor
 * alongside a message, a cause, or both, and read through the public final field.
 */
package app.abr;

import java.io.IOException;

public class CodedIOException extends IOException {
    public final int errorCode;

    public CodedIOException(int errorCode, Throwable throwable) {
        super(throwable);
        this.errorCode = errorCode;
    }

    public CodedIOException(int errorCode, String errorString) {
        super(errorString);
        this.errorCode = errorCode;
    }

    public CodedIOException(int errorCode, String errorString, Throwable throwable) {
        super(errorString, throwable);
        this.errorCode = errorCode;
    }
}
