package app.abr;

/** The attributes of the audio output (usage, content type); listeners get it as a whole. */
public final class AudioAttributes {
}
