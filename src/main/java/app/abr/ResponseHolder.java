/*
 * Gives access to the payload of a loaded result.
 */
package app.abr;

/**
 * Something loaded for a track selection, carrying that selection's data as its payload.
 */
public interface ResponseHolder {
    Object getPayload();
}
