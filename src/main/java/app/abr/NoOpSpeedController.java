/*
 * Implements the speed controller with no effect: every setter ignores its input, the speed
 * adjustment is always 1 and the target offset is a fixed sentinel.
 */
package app.abr;

// will do nothing
class NoOpSpeedController implements PlaybackSpeedController {

    @Override
    public void setConfiguration(MediaItem.MediaItemConfig mediaItemConfig) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setTargetLiveOffset(long liveOffsetUs) {
    }

    @Override
    public float getSpeedAdjustment(long liveOffsetUs, long offsetUs) {
        return 1f;
    }

    @Override
    public long getTargetLiveOffset() {
        return -9223372036854775807L;
    }
}
