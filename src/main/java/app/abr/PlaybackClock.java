/*
 * Declares the clock calls that PlaybackWrapper makes: start, stop and seekTo, position queries in
 * two units, speed parameters, and sample reads and writes through a Renderer.
 */
package app.abr;

/**
 * A playback position clock, as {@link PlaybackWrapper} drives it.
 */
public interface PlaybackClock {

  void start();

  void stop();

  long getPosition();

  long getPositionUs(boolean isPlaying);

  void readSample(Renderer renderer) throws RendererException;

  void seekTo(long timeMs);

  void setParameters(PlaybackParameters params);

  PlaybackParameters getParameters();

  void writeSample(Renderer renderer);
}
