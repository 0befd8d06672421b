/*
 * Detects a stream's media format by downloading the start of a URI on a background Loader and
 * scoring those bytes. It first tries a list of text sniffers; if none match, it falls back to the
 * default container extractors, then reports the best MIME type and extractor factory to a
 * SniffCallback. start() posts the load onto the caller's Handler and schedules a 100 ms poll that
 * passes fatal loader errors to the callback; completion, cancellation or a reported error stop
 * the poll. The loadable writes sniffResult and manifestData on the loader thread, and
 * onLoadCompleted reads them afterwards. callback, handler and loader are only set in start.
 */
package app.abr;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Pair;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FormatSniffer {

  /**
   * Every sniffer runs, and a later result replaces an earlier one only with strictly higher
   * confidence, so ties go to list order: if SmoothStreaming and DASH both score 0.5,
   * SmoothStreaming is kept, while the INI sniffer's 0.8 beats either.
   */
  private static final List<Sniffer> SNIFFERS = Arrays.asList(new SmoothStreamingSniffer(), new DashSniffer(),
      new HlsSniffer(), new IniManifestSniffer());

  /**
   * Stays the result until a load finds a match, so onLoadCompleted hands the callback a null MIME
   * type and factory when nothing matched.
   */
  static final SniffResult UNKNOWN_RESULT = new SniffResult(null, null, 0, false);

  private final DataSource dataSource;
  private final LoadErrorHandlingPolicy loadErrorHandlingPolicy;
  private final SniffLoadable sniffLoadable;
  private final LoadCallback loadCallback;
  private final MediaSourceEventListener.EventDispatcher eventDispatcher;
  private final LoaderOptions loaderOptions;
  private final DrmPlugin plugin;
  private final long loadTaskId;
  public final DataSpec dataSpec;
  private SniffCallback callback;
  private Loader loader;
  private Handler handler;
  /**
   * Set only when a reliable text sniffer matched and the whole body was read; otherwise it stays
   * null and onLoadCompleted passes null metadata.
   */
  private byte[] manifestData;
  private SniffResult sniffResult;

  public FormatSniffer(DataSource dataSource, DataSpec dataSpec, LoadErrorHandlingPolicy loadErrorHandlingPolicy,
      LoaderOptions loaderOptions, DrmPlugin plugin) {
    this.dataSource = dataSource;
    this.dataSpec = dataSpec;
    this.loadErrorHandlingPolicy = loadErrorHandlingPolicy;
    this.callback = null;
    sniffLoadable = new SniffLoadable(dataSpec);
    loadCallback = new LoadCallback();
    eventDispatcher = new MediaSourceEventListener.EventDispatcher();
    this.loaderOptions = loaderOptions;
    this.plugin = plugin;
    this.sniffResult = UNKNOWN_RESULT;
    // This holds LoadEventInfo.getNextId() and is passed as the first argument of every LoadEventInfo
    // this instance creates.
    loadTaskId = LoadEventInfo.getNextId();
  }

  /**
   * Returns true only when loader.maybeThrowError throws; it then logs the error, reports it to
   * the callback and stops polling. With no loader or no error it returns false, which tells
   * pollRunnable to schedule itself again.
   */
  private boolean checkLoadProgress() {
    if (loader != null) {
      try {
        loader.maybeThrowError();
      } catch (IOException e) {
        Logger.warn("Ibis.FormatSniffer", "onLoadError: " + e);
        callback.onLoadError(dataSpec, e);
        stopPolling();
        return true;
      }
    }
    return false;
  }

  private void stopPolling() {
    if (handler != null) {
      handler.removeCallbacks(pollRunnable);
    }
  }

  /**
   * Reschedules itself every 100 ms on the handler until checkLoadProgress reports an error or
   * stopPolling removes it.
   */
  private final Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      if (!checkLoadProgress()) {
        Assertions.checkNotNull(handler).postDelayed(pollRunnable, 100);
      }
    }
  };

  /**
   * Cancels an active load and removes the pending poll; before start both loader and handler are
   * null, so it does nothing.
   */
  public void release() {
    if (loader != null && loader.isLoading()) {
      loader.cancelLoading();
    }

    stopPolling();
  }

  public interface SniffCallback {
    void onLoadError(DataSpec dataSpec, Exception e);

    void onFormatDetected(DataSpec dataSpec, String mimeType, ExtractorFactory extractorFactory,
        ManifestMetadata metadata);
  }

  public FormatSniffer addEventListener(Handler eventHandler, MediaSourceEventListener eventListener) {
    eventDispatcher.addEventListener(eventHandler, eventListener);
    return this;
  }

  /**
   * The load is started inside a posted task, so startLoading and the loadStarted event run on the
   * handler's thread; the first poll is queued 100 ms later on the same handler.
   */
  public void start(SniffCallback callback, Handler handler) {
    this.callback = callback;
    this.handler = handler;

    loader = new Loader("Loader:FormatSniff", loaderOptions);
    this.handler.post(() -> {
      // The start time returned by startLoading becomes the time in the loadStarted event.
      long startTimeMs = loader.startLoading(sniffLoadable, loadCallback, loadErrorHandlingPolicy
          .getMinimumLoadableRetryCount(4));
      eventDispatcher.loadStarted(new LoadEventInfo(loadTaskId, sniffLoadable.originalDataSpec, startTimeMs),
          4);
    });
    this.handler.postDelayed(pollRunnable, 100);
  }

  /**
   * Receives the Loader's outcome for the sniff load on the handler's side and turns it into
   * callback calls, events and plugin notifications.
   */
  private class LoadCallback implements Loader.LoadCallback<SniffLoadable> {

    @Override
    public void onLoadCompleted(SniffLoadable loadable, long elapsedRealtimeMs, long loadDurationMs) {
      // Metadata is null when nothing was cached: no reliable text match, a failed read, or a body
      // over the 10 MB cap.
      ManifestMetadata metadata = null;
      if (manifestData != null) {
        metadata = new ManifestMetadata(manifestData, loadable.dataSpec.uri, loadable.uri, loadable.host,
            loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs);
      }

      // the dataSpec replaces the request uri with the final uri
      DataSpec redirectedDataSpec = dataSpec.toBuilder().setUri(loadable.uri).build();
      // sniffResult may still be UNKNOWN_RESULT here, so mimeType and extractorFactory can both be
      // null.
      callback.onFormatDetected(redirectedDataSpec, sniffResult.mimeType, sniffResult.extractorFactory, metadata);

      LoadEventInfo loadEventInfo = new LoadEventInfo(loadTaskId, loadable.originalDataSpec, loadable.uri,
          loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.getBytesLoaded());
      eventDispatcher.loadCompleted(loadEventInfo, 4);
      stopPolling();
    }

    @Override
    public void onLoadCanceled(SniffLoadable loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
      // On cancel the SniffCallback is not called; only the plugin hears of it, with the original
      // and final URIs, headers, host, timing and byte counts.
      if (plugin != null) {
        DrmPlugin.DataRequest request = UriUtil.buildRequest(loadable.dataSpec.uri, loadable.uri, loadable.responseHeaders,
            loadable.host);
        UriUtil.invokeRequest(plugin, request, new DrmPlugin.SegmentBounds(elapsedRealtimeMs, loadDurationMs,
                loadable.getContentLength(), loadable.getBytesLoaded()), null);
      }
      stopPolling();
    }

    /**
     * The retry decision takes three steps: the policy's delay sets an action, a non-retryable
     * parsed error code downgrades it to no retry, and with a plugin a retry survives only if the
     * plugin handled the error. The loadError event is dispatched with the policy's decision,
     * before the later two steps can change it.
     */
    @Override
    public Loader.LoadAction onLoadError(SniffLoadable loadable, long elapsedRealtimeMs, long loadDurationMs,
        IOException e, int errorCount) {
      LoadEventInfo loadEventInfo = new LoadEventInfo(loadTaskId, loadable.originalDataSpec, loadable.uri,
          loadable.responseHeaders, elapsedRealtimeMs, loadDurationMs, loadable.getBytesLoaded());
      LoadDataSpec loadDataSpec = new LoadDataSpec(4);
      LoadErrorHandlingPolicy.LoadErrorInfo loadErrorInfo =
          new LoadErrorHandlingPolicy.LoadErrorInfo(loadEventInfo, loadDataSpec, e, errorCount);
      long retryDelayMs = loadErrorHandlingPolicy.getRetryDelayMsFor(loadErrorInfo);

      // A delay equal to this constant maps to DONT_RETRY; any other value becomes a retry after
      // that many milliseconds, keeping the error count.
      Loader.LoadAction loadAction = retryDelayMs == -9223372036854775807L ? Loader.DONT_RETRY
          : Loader.createRetryAction(/*resetErrorCount=*/false, retryDelayMs);
      eventDispatcher.loadError(loadEventInfo, 4, e, !loadAction.isRetry());

      // errors whose parsed code is marked as non-retryable are not retried
      if (loadAction != Loader.DONT_RETRY
          && ErrorCodes.isNonRetryableError(ExceptionParser.parseException(e).errorCode)) {
        loadAction = Loader.DONT_RETRY;
      }

      // Starts as DONT_RETRY, so with a plugin a retry that was not handled ends as no retry; for
      // example, a 1000 ms retry with handled false returns DONT_RETRY.
      Loader.LoadAction result = Loader.DONT_RETRY;
      if (plugin != null) {
        boolean retry = loadAction.isRetry();
        DrmPlugin.DataRequest request = UriUtil.buildRequest(loadable.dataSpec.uri, loadable.uri, loadable.responseHeaders,
            loadable.host);
        boolean handled = UriUtil.invokeErrorHandler(plugin, request, new DrmPlugin.SegmentBounds(
            elapsedRealtimeMs, loadDurationMs, loadable.getContentLength(), loadable.getBytesLoaded()), null, e,
            retry);
        // a retry only stands when the backend handled the error
        if (!retry || handled) {
          result = loadAction;
        }
      } else {
        result = loadAction;
      }

      checkLoadProgress();
      return result;
    }
  }

  /** Thrown when the time spent on a download task exceeds its timeout duration. */
  public static final class DownloadTimeoutException extends IOException {

    /**
     * Builds a message that names both the timeout and the time already spent.
     */
    public DownloadTimeoutException(long elapsedTimeMs, long timeoutMs) {
      super("Download time exceeds. The maximum timeout duration is " + timeoutMs +
              ", but we have spent " + elapsedTimeMs + " milliseconds.");
    }
  }

  /**
   * Runs on the loader thread. Each call to load reads up to 10240 bytes, scores them and stores
   * the winning result in the outer sniffResult and manifestData fields.
   */
  private class SniffLoadable implements Loader.Loadable {

    /**
     * Kept unchanged so every attempt starts from the caller's spec even after a plugin rewrote
     * dataSpec; events report this spec.
     */
    private final DataSpec originalDataSpec;
    /**
     * Replaced by the data source's URI after open, so onLoadCompleted reports the final URI.
     */
    private Uri uri;
    private Map<String, List<String>> responseHeaders;
    private DataSpec dataSpec;
    /**
     * Volatile, so a write here is visible to threads that read getContentLength.
     */
    private volatile long contentLength;
    private long bytesLoaded;
    private boolean loadCanceled;
    private String host;

    SniffLoadable(DataSpec dataSpec) {
      this.originalDataSpec = dataSpec;
      this.dataSpec = dataSpec;
      contentLength = -1;
      bytesLoaded = 0;
      loadCanceled = false;
      host = null;
      uri = dataSpec.uri;
      this.responseHeaders = Collections.emptyMap();
    }

    /**
     * Resolves at most once per attempt, since load clears host first; a URI without a host leaves
     * it null.
     */
    private void resolveHost() {
      if (host == null) {
        String host = uri.getHost();
        if (host != null) {
          this.host = UriUtil.resolveHostAddress(host);
        }
      }
    }

    @Override
    public void load() throws IOException {
      // Cleared at the start of each attempt because the Loader calls load again on retry.
      host = null;
      contentLength = -1;
      int READ_SIZE = 10240;
      SniffResult sniffResult = null;
      DataSpec dataSpec = this.originalDataSpec;
      if (plugin != null) {
        dataSpec = UriUtil.invokeMediaRequest(plugin, dataSpec);
      }

      this.dataSpec = dataSpec;
      try (DataSourceInputStream inputStream =
          new DataSourceInputStream(FormatSniffer.this.dataSource, dataSpec)) {
        long elapsedRealtimeMs = SystemClock.elapsedRealtime();
        inputStream.open();
        contentLength = inputStream.getContentLength();
        uri = Assertions.checkNotNull(FormatSniffer.this.dataSource.getUri());
        responseHeaders = FormatSniffer.this.dataSource.getResponseHeaders();
        resolveHost();

        // The array is zero-filled, so sniffers that decode the whole array also see the unread
        // tail as zeros.
        byte[] data = new byte[READ_SIZE + 2];
        int dataLength = 0;
        bytesLoaded = 0;
        // Fills the buffer until 10240 bytes, end of stream or cancel. A 3000-byte file stops when
        // read returns -1 with dataLength 3000; reads of 4000 and 6240 bytes stop at exactly
        // 10240.
        while (dataLength < READ_SIZE && !loadCanceled) {
          int result = inputStream.read(data, dataLength, READ_SIZE - dataLength);
          if (result < 0) {
            break;
          }

          dataLength += result;
          bytesLoaded = dataLength;
        }

        for (Sniffer sniffer : SNIFFERS) {
          SniffResult result = sniffer.sniff(data, dataLength);
          long elapsedTimeMs = SystemClock.elapsedRealtime() - elapsedRealtimeMs;
          if (elapsedTimeMs >= Long.MAX_VALUE) {
            throw new DownloadTimeoutException(elapsedTimeMs, Long.MAX_VALUE);
          }
          if (result != null && (sniffResult == null || result.confidence > sniffResult.confidence)) {
            sniffResult = result;
          }
        }

        // Caching is done only for reliable text matches on a load that was not cancelled. A
        // failure, including the size cap, is logged and leaves manifestData unchanged.
        if (sniffResult != null && sniffResult.isReliable && !loadCanceled) {
          try {
            FormatSniffer.this.manifestData = readAndCache(data, dataLength, inputStream);
          } catch (IOException e) {
            Logger.error("Ibis.FormatSniffer", "failed to cache the manifest");
          }
        }

        // Fallback for binary containers: each default extractor sniffs the whole buffer. An
        // extractor that throws is logged and skipped. TS content read through a DnpDataSource
        // gets the alternate factory and a fixed type at confidence 1; any other match gets 0.5.
        if (sniffResult == null) {
          DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
          for (Extractor extractor : extractorsFactory.createExtractors()) {
            ByteArrayInput byteArrayInput = new ByteArrayInput.ByteArrayInputBuilder().setData(data).build();
            try {
              if (extractor.sniff(byteArrayInput)) {
                SniffResult result;
                if (extractor instanceof TsExtractor && dataSource instanceof DnpDataSource) {
                  result = new SniffResult(TsExtractor.FACTORY_ALT, "application/vnd.oma.skb.drm.content",
                      /* confidence */ 1f, false);
                } else {
                  Pair<String, ExtractorFactory> pair = getMimeTypeAndExtractorFactory(extractor);
                  String mimeType = pair.first;
                  ExtractorFactory extractorFactory = pair.second;
                  // the format is only guessed from the extractor type
                  result = new SniffResult(extractorFactory, mimeType, /* confidence */0.5f, false);
                }
                if (sniffResult == null || result.confidence > sniffResult.confidence) {
                  sniffResult = result;
                }
              }
            } catch (IOException e) {
              Logger.error("Ibis.FormatSniffer", "error while sniffing: " + e, e);
              continue;
            }

            long elapsedTimeMs = SystemClock.elapsedRealtime() - elapsedRealtimeMs;
            if (elapsedTimeMs >= Long.MAX_VALUE) {
              throw new DownloadTimeoutException(elapsedTimeMs, Long.MAX_VALUE);
            }
          }
        }

        // The shared result is overwritten only on a match, so a retry that finds nothing keeps an
        // earlier attempt's result.
        if (sniffResult != null) {
          FormatSniffer.this.sniffResult = sniffResult;
        }
      } finally {
        // Running this in finally fills in host even when open or a read throws, as long as the
        // URI has a host; onLoadError and onLoadCanceled pass host to the plugin.
        resolveHost();
      }
    }

    @Override
    public void cancelLoad() {
      loadCanceled = true;
    }

    public long getContentLength() {
      return contentLength;
    }

    public long getBytesLoaded() {
      return bytesLoaded;
    }

    /**
     * Copies the first dataLength bytes, then reuses the sniff buffer to read the rest in chunks
     * of up to 10242 bytes, adding each chunk to bytesLoaded. It throws once the copy exceeds
     * 10485760 bytes, so the caller keeps no partial body.
     */
    private byte[] readAndCache(byte[] data, int dataLength, InputStream is) throws IOException {
      int MB = 1024 * 1024;
      int MAX_CACHED_SIZE = 10 * MB;

      ByteArrayOutputStream os = new ByteArrayOutputStream();
      try {
        os.write(data, 0, dataLength);
        int cnt;
        while ((cnt = is.read(data)) != -1) {
          os.write(data, 0, cnt);
          if (os.size() > MAX_CACHED_SIZE) {
            throw new IOException("max cache size");
          }

          bytesLoaded += cnt;
        }
        return os.toByteArray();
      } finally {
        Util.closeQuietly(os);
      }
    }

    /** Utility method to derive a mime type and an {@link ExtractorFactory} from an {@link Extractor} instance. */
    private Pair<String, ExtractorFactory> getMimeTypeAndExtractorFactory(Extractor extractor) {
      String mimeType = null;
      ExtractorFactory extractorFactory = null;
      // The first matching class wins; an unknown type gives a pair of nulls, which becomes a
      // result with a null MIME type and factory.
      if (extractor instanceof MatroskaExtractor) {
        mimeType = "video/x-matroska";
        extractorFactory = MatroskaExtractor.FACTORY;
      } else if (extractor instanceof Mp4Extractor) {
        mimeType = "application/mp4";
        extractorFactory = () -> new Extractor[] {
            new Mp4Extractor(8192)
        };
      } else if (extractor instanceof FragmentedMp4Extractor) {
        mimeType = "application/mp4";
        extractorFactory = FragmentedMp4Extractor.FACTORY;
      } else if (extractor instanceof Mp3Extractor) {
        mimeType = "audio/mpeg";
        extractorFactory = Mp3Extractor.FACTORY;
      } else if (extractor instanceof AdtsExtractor) {
        mimeType = "audio/aac-adts";
        extractorFactory = () -> new Extractor[] {
            new AdtsExtractor(1)
        };
      } else if (extractor instanceof Ac3Extractor) {
        mimeType = "audio/ac3";
        extractorFactory = Ac3Extractor.FACTORY;
      } else if (extractor instanceof TsExtractor) {
        mimeType = "video/MP2T";
        extractorFactory = TsExtractor.FACTORY;
      } else if (extractor instanceof FlvExtractor) {
        mimeType = "video/x-flv";
        extractorFactory = FlvExtractor.FACTORY;
      } else if (extractor instanceof OggExtractor) {
        mimeType = "application/ogg";
        extractorFactory = OggExtractor.FACTORY;
      } else if (extractor instanceof PsExtractor) {
        mimeType = "video/MP2P";
        extractorFactory = PsExtractor.FACTORY;
      } else if (extractor instanceof WavExtractor) {
        mimeType = "audio/raw";
        extractorFactory = WavExtractor.FACTORY;
      } else if (extractor instanceof AmrExtractor) {
        mimeType = "audio/3gpp";
        extractorFactory = AmrExtractor.FACTORY;
      } else {
        Logger.error("Ibis.FormatSniffer", "unknown extractor type");
      }

      return new Pair<>(mimeType, extractorFactory);
    }
  }

  /**
   * Implementations return null for no match; length counts the valid bytes in data.
   */
  public interface Sniffer {
    SniffResult sniff(byte[] data, int length) throws IOException;
  }

  private static class SmoothStreamingSniffer implements Sniffer {

    /**
     * Needs at least 22 bytes, then decodes the entire array, not just length bytes, as UTF-8 and
     * then as UTF-16 so either encoding of the marker is found; decode errors count as no match.
     */
    private float scoreSmoothStreaming(byte[] data, int length) {
      if (length < 0) {
        return 0.0f;
      }

      if (length < 22) {
        return 0.0f;
      }

      try {
        String s = new String(data, Charsets.UTF_8);
        if (s.contains("SmoothStreamingMedia")) {
          return 0.5f;
        }

        s = new String(data, Charsets.UTF_16);
        if (s.contains("SmoothStreamingMedia")) {
          return 0.5f;
        }
      } catch (Exception e) {
        // ignored
      }

      return 0.0f;
    }

    @Override
    public SniffResult sniff(byte[] data, int length) {
      float score = scoreSmoothStreaming(data, length);
      if (score > 0) {
        return new SniffResult(null, "application/vnd.ms-sstr+xml", score, true);
      }
      return null;
    }
  }

  private static class DashSniffer implements Sniffer {

    /**
     * Decodes the entire array with the default charset; it matches on "<MPD" anywhere, or on a
     * prefixed ":MPD" when some "<" is present.
     */
    private float scoreDash(byte[] data, int length) {
      if (length < 4) {
        return 0.0f;
      }

      String sniffBuffer = new String(data);
      if (sniffBuffer.contains("<MPD")) {
        return 0.5f;
      }

      if (!sniffBuffer.contains("<")) {
        return 0.0f;
      }

      if (!sniffBuffer.contains(":MPD")) {
        return 0.0f;
      }

      return 0.5f;
    }

    @Override
    public SniffResult sniff(byte[] data, int length) {
      float score = scoreDash(data, length);
      if (score > 0) {
        return new SniffResult(null, "application/dash+xml", score, true);
      }
      return null;
    }
  }

  private static class HlsSniffer implements Sniffer {

    /**
     * Fewer than 7 bytes scores 0; otherwise either playlist tag anywhere in the trimmed text
     * scores 0.5.
     */
    public float scoreM3u8(byte[] data, int length) {
      if (length < 7) {
        return 0.0f;
      }

      String playlistString = new String(data).trim();
      if (playlistString.contains("#EXTM3U")) {
        return 0.5f;
      }

      if (playlistString.contains("#EXTINF")) {
        return 0.5f;
      }

      return 0.0f;
    }

    @Override
    public SniffResult sniff(byte[] data, int length) {
      float score = scoreM3u8(data, length);
      if (score > 0) {
        return new SniffResult(null, "application/x-mpegURL", score, true);
      }
      return null;
    }
  }

  private static class IniManifestSniffer implements Sniffer {

    /**
     * Unlike the other sniffers, it decodes only the first length bytes. It needs both keys, and
     * its 0.8 outranks any other text match.
     */
    private float containsEventHeader(byte[] sniffBuffer, int length) {
      String s = new String(sniffBuffer, 0, length).trim();
      if (s.contains("event_id") && s.contains("event_type")) {
        return 0.8f;
      }

      return 0.0f;
    }

    @Override
    public SniffResult sniff(byte[] data, int length) {
      float score = containsEventHeader(data, length);
      if (score > 0) {
        return new SniffResult(null, "application/vnd.ini.manifest", score, true);
      }
      return null;
    }
  }

  /**
   * isReliable is true only for the text sniffers' results, and it is what makes load cache the
   * full manifest; extractor-based results are never reliable.
   */
  public static class SniffResult {
    final ExtractorFactory extractorFactory;
    final String mimeType;
    final float confidence;
    final boolean isReliable;

    SniffResult(ExtractorFactory extractorFactory, String mimeType, float confidence, boolean isReliable) {
      this.extractorFactory = extractorFactory;
      this.mimeType = mimeType;
      this.confidence = confidence;
      this.isReliable = isReliable;
    }
  }
}
