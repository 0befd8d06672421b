/*
 * Immutable value set once in the constructor, which checks nothing, so the text may also be null.
 */
package app.abr;

/**
 * A text cue from the engine: styled text plus its WebVTT settings or TTML region, null when not
 * set.
 */
public final class TextCue {

    public final CharSequence text;
    public final String vttCueSettings;
    public final String ttmlRegion;

    public TextCue(CharSequence text, String vttCueSettings, String ttmlRegion) {
        this.text = text;
        this.vttCueSettings = vttCueSettings;
        this.ttmlRegion = ttmlRegion;
    }
}
