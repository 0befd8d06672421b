package app.abr;

/** A source of media for the player. */
public interface MediaSource {

    /** Names a period of the media; null where an event belongs to no one period. */
    final class MediaPeriodId {
    }
}
