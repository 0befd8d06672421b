/*
 * Groups player value types. Here that is only PositionInfo, whose public final fields are set
 * once by its constructor.
 */
package app.abr;

/**
 * Player-side value types.
 */
public final class Player {

    /** A playback position: window and period with their uids, and positions in ms. */
    public static final class PositionInfo {
        public final Object windowUid;
        public final int windowIndex;
        public final Object periodUid;
        public final int periodIndex;
        public final long positionMs;
        public final long contentPositionMs;

        /**
         * Keeps each argument exactly as given, with no checks; the uid objects are kept by
         * reference.
         */
        public PositionInfo(Object windowUid, int windowIndex, Object periodUid, int periodIndex,
                            long positionMs, long contentPositionMs) {
            this.windowUid = windowUid;
            this.windowIndex = windowIndex;
            this.periodUid = periodUid;
            this.periodIndex = periodIndex;
            this.positionMs = positionMs;
            this.contentPositionMs = contentPositionMs;
        }
    }
}
