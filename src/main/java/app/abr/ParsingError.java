/*
 * An IOException subtype, so code that catches IOException also catches parse failures; each
 * constructor passes its message and cause straight to IOException.
 */
package app.abr;

import java.io.IOException;

/** Thrown when loaded data cannot be parsed. */
public class ParsingError extends IOException {

    public ParsingError() {
    }

    public ParsingError(String message) {
        super(message);
    }

    public ParsingError(String message, Throwable cause) {
        super(message, cause);
    }
}
