package app.abr;

import java.io.IOException;

/**
 * An abstract base class suitable for most {@link Renderer} implementations.
 */
public abstract class BaseRenderer implements Renderer, RendererCapabilities {

  private final int trackType;
  private final FormatHolder formatHolder;

  private RendererConfiguration configuration;
  private int index;
  // 0: disabled, 1: enabled, 2: started.
  private int state;

  private SampleStream stream;
  private Format[] formats;
  private long readingPositionUs;
  private long streamOffsetUs;
  private boolean streamEnded;
  private boolean inErrorHandling;

  protected Listener listener;

  /**
   * @param trackType The track type that the renderer handles.
   */
  public BaseRenderer(int trackType) {
    this.trackType = trackType;
    this.formatHolder = new FormatHolder();
    // Long.MIN_VALUE means read to end, so the renderer reports that until a stream is set.
    readingPositionUs = Long.MIN_VALUE;
  }

  @Override
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  @Override
  public final void setIndex(int index) {
    this.index = index;
  }

  @Override
  public final int getState() {
    return state;
  }

  // RendererCapabilities implementation.

  @Override
  public final int getTrackType() {
    return trackType;
  }

  @Override
  public MediaClock getMediaClock() {
    return null;
  }

  @Override
  public int getAdaptiveSupport() throws RendererException {
    return 0;
  }

  @Override
  public final RendererCapabilities getRendererCapabilities() {
    return this;
  }

  // Renderer implementation.

  @Override
  public final void enable(RendererConfiguration configuration, Format[] formats, SampleStream stream,
      long positionUs, boolean joining, boolean mayRenderStartOfStream, long startPositionUs,
      long offsetUs) throws RendererException {
    // Hooks run in a fixed order that subclasses may rely on: onEnable, then onStreamChanged, then
    // onPositionReset.
    Assertions.checkState(state == 0);
    this.configuration = configuration;
    state = 1;
    onEnable(joining, mayRenderStartOfStream);
    replaceStream(formats, stream, startPositionUs, offsetUs);
    onPositionReset(positionUs, joining);
  }

  @Override
  public final void replaceStream(Format[] formats, SampleStream stream, long startPositionUs,
      long offsetUs) throws RendererException {
    // Not allowed after setStreamEnded until resetPosition or reset clears the flag. The reading
    // position restarts at the offset, so the new stream does not count as read to end.
    Assertions.checkState(!streamEnded);
    this.stream = stream;
    readingPositionUs = offsetUs;
    this.formats = formats;
    streamOffsetUs = offsetUs;
    onStreamChanged(formats, startPositionUs, offsetUs);
  }

  @Override
  public final void resetPosition(long positionUs) throws RendererException {
    // Clears the ended flag so that reading can resume after a seek past the end.
    streamEnded = false;
    readingPositionUs = positionUs;
    onPositionReset(positionUs, false);
  }

  @Override
  public final void stop(boolean force) {
    Assertions.checkState(state == 2);
    state = 1;
    onStopped(force);
  }

  @Override
  public final void prepare() {
    Assertions.checkState(state == 0);
    formatHolder.clear();
    onPrepare();
  }

  @Override
  public final void reset() {
    // Only allowed when enabled but not started, so a started renderer must be stopped first.
    Assertions.checkState(state == 1);
    formatHolder.clear();
    state = 0;
    stream = null;
    formats = null;
    streamEnded = false;
    onReset();
  }

  @Override
  public final void setStreamEnded() {
    streamEnded = true;
  }

  @Override
  public final boolean hasStreamEnded() {
    return streamEnded;
  }

  @Override
  public final void maybeThrowStreamError() throws IOException {
    Assertions.checkNotNull(stream).maybeThrowError();
  }

  @Override
  public final void start() throws RendererException {
    Assertions.checkState(state == 1);
    state = 2;
    onStarted();
  }

  @Override
  public final SampleStream getStream() {
    return stream;
  }

  @Override
  public final long getReadingPositionUs() {
    return readingPositionUs;
  }

  /** Long.MIN_VALUE as reading position marks the stream as read to its end. */
  @Override
  public final boolean hasReadStreamToEnd() {
    return readingPositionUs == Long.MIN_VALUE;
  }

  @Override
  public void handleMessage(int what, Object object) throws RendererException {
    // Do nothing.
  }

  // Methods to be called by subclasses.

  /**
   * Returns the configuration set when the renderer was enabled.
   */
  protected final RendererConfiguration getConfiguration() {
    return Assertions.checkNotNull(configuration);
  }

  /**
   * Returns the formats of the currently enabled stream.
   */
  protected final Format[] getStreamFormats() {
    return Assertions.checkNotNull(formats);
  }

  /**
   * Skips the stream to the given position, adjusted by the stream offset.
   */
  protected int skipSource(long positionUs) {
    // Converts to the stream's own timeline. For example, position 12_000_000 with offset
    // 10_000_000 skips to 2_000_000.
    return Assertions.checkNotNull(stream).skipData(positionUs - streamOffsetUs);
  }

  /**
   * Returns a clear {@link FormatHolder}.
   */
  protected final FormatHolder getFormatHolder() {
    // The same holder is returned every time and is cleared on each call. Contents from a previous
    // call do not survive.
    formatHolder.clear();
    return formatHolder;
  }

  /**
   * Like {@link #createRendererException(Throwable, Format, boolean)}, but with
   * {@code isRecoverable == false}.
   *
   * @param cause The cause of the exception.
   * @param format The format being handled, or null if the renderer is not reading a stream.
   * @return The created instance.
   */
  protected final RendererException createRendererException(Throwable cause, Format format) {
    return createRendererException(cause, format, false);
  }

  /**
   * Constructs a {@link RendererException} suitable for use when this renderer encounters
   * an error.
   *
   * @param cause         The cause of the exception.
   * @param format        The format being handled, or null if the renderer is not reading a stream.
   * @param isRecoverable If the renderer could have continued if not for the error.
   * @return The created instance.
   */
  protected final RendererException createRendererException(Throwable cause, Format format, boolean isRecoverable) {
    int formatSupport;
    // inErrorHandling blocks re-entry: if supportsFormat leads back here, the nested call uses 4
    // without querying again. A RendererException thrown by supportsFormat is swallowed and 4 is
    // used.
    if (format == null || inErrorHandling) {
      formatSupport = 4;
    } else {
      inErrorHandling = true;
      try {
        formatSupport = RendererCapabilities.getFormatSupport(this.supportsFormat(format));
      } catch (RendererException e) {
        // Ignore, we're already failing.
        formatSupport = 4;
      } finally {
        inErrorHandling = false;
      }
    }
    return RendererException.create(cause, getName(), getIndex(), format, formatSupport, isRecoverable);
  }

  /**
   * Returns the index of the renderer.
   */
  protected final int getIndex() {
    return index;
  }

  /**
   * Returns whether the upstream source is ready.
   */
  protected final boolean isSourceReady() {
    // Once the stream is read to end, readiness depends only on whether it has been marked ended.
    return hasReadStreamToEnd() ? streamEnded : Assertions.checkNotNull(stream).isReady();
  }

  /**
   * Reads from the enabled upstream source, applying the stream offset to read samples and formats.
   *
   * @param formatHolder A {@link FormatHolder} to populate in the case of reading a format.
   * @param buffer       A {@link DecoderInputBuffer} to populate in the case of reading a sample or
   *                     the end of the stream.
   * @param readFlags    Flags controlling the behavior of this read operation.
   * @return The result of the read: -4 when a buffer was read, -5 when a format was read, -3 when
   *     the end of the stream was read before the stream was marked as ended.
   */
  protected final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, int readFlags) {
    int result = Assertions.checkNotNull(stream).readData(formatHolder, buffer, readFlags);
    if (result == -4) {
      if (!buffer.isEndOfStream()) {
        // Shifts the sample into the renderer timeline. For example, offset 1_000_000 turns
        // 500_000 into 1_500_000. The reading position only moves forward.
        buffer.timeUs += streamOffsetUs;
        readingPositionUs = Math.max(readingPositionUs, buffer.timeUs);
      } else {
        readingPositionUs = Long.MIN_VALUE;
        // Returns -3 rather than -4 until setStreamEnded has been called.
        return !streamEnded ? -3 : -4;
      }
    } else if (result == -5) {
      Format format = Assertions.checkNotNull(formatHolder.format);
      // A Long.MAX_VALUE subsample offset is left as is. Any other value is shifted by the stream
      // offset in a rebuilt Format, and the original is not modified.
      if (format.subsampleOffsetUs != Long.MAX_VALUE) {
        formatHolder.format = format.buildUpon()
            .setSubsampleOffsetUs(format.subsampleOffsetUs + streamOffsetUs)
            .build();
      }
    }
    return result;
  }

  // Methods to be called by subclasses that require an extent of control over state transitions.

  /**
   * Called when the renderer is enabled.
   * <p>
   * The default implementation is a no-op.
   *
   * @param joining                Whether the renderer is being enabled to join ongoing playback.
   * @param mayRenderStartOfStream Whether the renderer may render the start of the stream.
   * @throws RendererException If an error occurs.
   */
  protected void onEnable(boolean joining, boolean mayRenderStartOfStream) throws RendererException {}

  /**
   * Called when the position is reset, on enabling and from {@link #resetPosition(long)}.
   *
   * @param positionUs The new position, in microseconds.
   * @param joining    Whether the renderer is being enabled to join ongoing playback.
   * @throws RendererException If an error occurs handling the position change.
   */
  protected abstract void onPositionReset(long positionUs, boolean joining) throws RendererException;

  /**
   * Called when the renderer's stream has been replaced.
   *
   * @param formats         The formats of the new stream.
   * @param startPositionUs The start position of the new stream.
   * @param offsetUs        The offset added to the timestamps of the new stream.
   * @throws RendererException If an error occurs.
   */
  protected abstract void onStreamChanged(Format[] formats, long startPositionUs, long offsetUs)
      throws RendererException;

  /**
   * Called when the renderer is started.
   *
   * @throws RendererException If an error occurs.
   */
  protected void onStarted() throws RendererException {}

  /**
   * Called from {@link #stop(boolean)} when the renderer is stopped.
   *
   * @param force The value passed to {@link #stop(boolean)}.
   */
  protected void onStopped(boolean force) {}

  /**
   * Called from {@link #reset()} after the stream and formats have been released.
   */
  protected abstract void onReset();

  /**
   * Called from {@link #prepare()}. The default implementation is a no-op.
   */
  protected void onPrepare() {}
}
