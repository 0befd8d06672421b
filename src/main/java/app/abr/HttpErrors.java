/*
 * Groups the IOException subclasses that HTTP loading throws, plus the status line they can carry.
 * Because each one extends IOException, a caller that catches IOException catches them all.
 * InvalidResponseCodeException keeps the whole Response and puts its code and message into the
 * exception text.
 */
package app.abr;

import java.io.IOException;

/** The HTTP failures of {@link DefaultHttpDataSource} and its users. */
public final class HttpErrors {

    /** The status line of an HTTP response. */
    public static final class Response {
        public final int code;
        public final String message;

        public Response(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /** The connection could not be made in time. */
    public static final class ConnectTimeoutException extends IOException {
        /**
         * Keeps the underlying cause, so the lower-level failure stays reachable through getCause.
         */
        public ConnectTimeoutException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The response had a content type the reader does not accept. */
    public static final class InvalidContentTypeException extends IOException {
    }

    /** The server answered with a status outside 2xx. */
    public static final class InvalidResponseCodeException extends IOException {
        public final Response response;

        public InvalidResponseCodeException(Response response) {
            // For example, Response(404, "Not Found") gives "Response code: 404 Not Found"; a null
            // message shows as "null".
            super("Response code: " + response.code + " " + response.message);
            this.response = response;
        }
    }

    /** The response body could not be understood. */
    public static final class MalformedResponseException extends IOException {
    }

    /** A failure that carries its own error code. */
    public static final class HttpStatusException extends IOException {
        /**
         * Handed to callers as the code of this failure, apart from the message text.
         */
        public final int errorCode;

        public HttpStatusException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }
    }
}
