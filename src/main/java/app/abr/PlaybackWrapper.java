/*
 * Passes clock and sample operations through to a primary clock. Only getPositionUs consults the
 * override clock, and only while one is set; every other call still goes to the primary.
 */
package app.abr;

/**
 * Wraps a playback clock, allowing another clock to override the reported position.
 */
public class PlaybackWrapper {
    private PlaybackClock primary;
    private PlaybackClock override;

    public PlaybackWrapper(PlaybackClock clock) {
        primary = clock;
        override = null;
    }

    /**
     * Passing null clears the override, so positions come from the primary again.
     */
    public void setOverride(PlaybackClock overrideClock) {
        override = overrideClock;
    }

    public void stopPrimary() {
        primary.stop();
    }

    public void startPrimary() {
        primary.start();
    }

    public long getPositionUs(boolean isPlaying) {
        // The override's getPosition takes no playing state, so isPlaying reaches only the
        // primary.
        return override != null ? override.getPosition() : primary.getPositionUs(isPlaying);
    }

    public void readSample(Renderer renderer) throws RendererException {
        primary.readSample(renderer);
    }

    public void seekTo(long timeMs) {
        primary.seekTo(timeMs);
    }

    public void setParameters(PlaybackParameters params) {
        primary.setParameters(params);
    }

    public PlaybackParameters getParameters() {
        return primary.getParameters();
    }

    public void writeSample(Renderer renderer) {
        primary.writeSample(renderer);
    }
}
