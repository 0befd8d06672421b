/*
 * Keeps the varargs array as given; getFormat indexes it directly and throws for indices outside 0
 * to length - 1.
 */
package app.abr;

/**
 * The formats of one piece of content, each a track.
 */
public final class TrackGroup {
    public final int length;
    private final Format[] formats;

    public TrackGroup(Format... formats) {
        this.formats = formats;
        this.length = formats.length;
    }

    public Format getFormat(int index) {
        return formats[index];
    }
}
