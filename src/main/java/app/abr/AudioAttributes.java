package app.abr;

/**
 * The audio attributes of the played content.
 */
public final class AudioAttributes {
}
