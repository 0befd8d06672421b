/*
 * Declares a live-offset speed controller. Callers configure it from a media item, set or read the
 * target offset, and ask for a speed adjustment from the current offsets.
 */
package app.abr;

/** Adjusts playback speed to hold a target live offset. */
public interface PlaybackSpeedController {

    void setConfiguration(MediaItem.MediaItemConfig mediaItemConfig);

    void reset();

    void setTargetLiveOffset(long liveOffsetUs);

    float getSpeedAdjustment(long liveOffsetUs, long offsetUs);

    long getTargetLiveOffset();
}
