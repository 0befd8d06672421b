/*
 * Static guards that throw IllegalArgumentException, IllegalStateException or NullPointerException
 * when their condition fails. checkNotNull gives back its argument, so a check can sit inline in
 * an assignment or a call.
 */
package app.abr;

/**
 * Argument, state and null checks; each throws on failure and is silent otherwise.
 */
public final class Assertions {

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    /**
     * Same check as above, with the message set on the thrown exception.
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
