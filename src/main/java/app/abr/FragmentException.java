/*
 * Exception built from a code and a message; only the message is passed to BaseException.
 */
package app.abr;

public class FragmentException extends BaseException {

    public FragmentException(final int code, final String message) {
        super(message);
    }

}
