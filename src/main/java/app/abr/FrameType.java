/*
 * The coding types a video sample can have, with Unknown for any other.
 */
package app.abr;

/**
 * Coding type of a video sample.
 */
public enum FrameType {
    I, P, B, SI, Unknown
}
