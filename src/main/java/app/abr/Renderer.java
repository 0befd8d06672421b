/*
 * Declares how a player drives the renderer of one track type. The player enables it with formats
 * and a SampleStream, starts it, may swap in a new stream, and later stops and resets it. getState
 * reports the 0, 1 or 2 named in the type comment. setStreamEnded and hasStreamEnded mark and
 * query that no samples follow the current stream.
 */
package app.abr;

import java.io.IOException;

/**
 * Renders the samples of one track type read from a {@link SampleStream}. States: 0 disabled,
 * 1 enabled, 2 started.
 */
public interface Renderer {

  /** Told about the renderer's events. */
  interface Listener {
  }

  String getName();

  int getTrackType();

  RendererCapabilities getRendererCapabilities();

  void setListener(Listener listener);

  void setIndex(int index);

  MediaClock getMediaClock();

  int getState();

  void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
      long positionUs, boolean joining, boolean mayRenderStartOfStream, long startPositionUs,
      long offsetUs) throws RendererException;

  void start() throws RendererException;

  void replaceStream(Format[] formats, SampleStream stream, long startPositionUs, long offsetUs)
      throws RendererException;

  SampleStream getStream();

  boolean hasReadStreamToEnd();

  long getReadingPositionUs();

  void setStreamEnded();

  boolean hasStreamEnded();

  void maybeThrowStreamError() throws IOException;

  void resetPosition(long positionUs) throws RendererException;

  void stop(boolean force);

  void prepare();

  void reset();

  void handleMessage(int what, Object object) throws RendererException;
}
