/*
 * Checked exception whose only state is the message handed to Exception.
 */
package app.abr;

/** Base of the SDK's checked exceptions that carry a message only. */
public class BaseException extends Exception {

    public BaseException(String message) {
        super(message);
    }
}
