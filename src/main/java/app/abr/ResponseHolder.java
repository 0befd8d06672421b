package app.abr;

/** Holds a response and what it carries. */
public interface ResponseHolder {
    /** The object the response carries, or null. */
    Object getPayload();
}
