/*
 * Collects quality-of-experience data for a playback session and posts it as JSON to a fixed
 * endpoint. A dedicated HandlerThread does the reporting: start, periodic update, stop and
 * interval-change messages go through QoeHandler to the manager, which builds a session message,
 * periodic stats and a final playback report from the shared QoeReport and passes each to
 * sendReport. sendReport adds the session id and auth token, and postReport uploads the body with
 * a Loader running a QoeUploadTask. Errors reach the ErrorListener on the main handler, and
 * QoeUtils supplies network detection, random session ids and helpers that record track and chunk
 * details into the report.
 */
package app.abr;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import app.abr.Loader.LoadAction;
import app.abr.Loader.LoadCallback;
import app.abr.Loader.Loadable;
import app.abr.DrmPlugin.DrmException;
import app.abr.DrmPlugin.RetryConfig;
import app.abr.QoeReport.CarrierNetworkInfo;
import app.abr.QoeReport.TrackList;
import app.abr.EnumAnnotations.ConnectionType;
import app.abr.EnumAnnotations.TrackType;

import com.google.common.base.Charsets;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QoeManager {

  /**
   * Receives errors that reportError posts to the main handler.
   */
  public interface ErrorListener {
    void onError(Exception e);
  }

  /**
   * One POST of a report body. postReport creates a new task for each report and runs it with a
   * Loader.
   */
  private static class QoeUploadTask implements Loadable {

    final Uri uri;
    final byte[] body;
    final Map<String, String> headers;

    public QoeUploadTask(Uri uri, byte[] body, Map<String, String> headers) {
      this.uri = uri;
      this.body = body;
      this.headers = headers;
    }

    @Override
    public void cancelLoad() {
      // not much to do here
    }

    @Override
    public void load() throws IOException {
      // A POST to the endpoint URI with the report bytes as the body and the prepared headers.
      DataSpec spec = new DataSpec.DataSpecBuilder()
          .setUri(uri)
          .setHttpMethod(DataSpec.HTTP_METHOD_POST)
          .setHttpBody(body)
          .setHttpRequestHeaders(headers)
          .build();

      DefaultHttpDataSource dataSource = new DefaultHttpDataSource.Factory()
          .setUserAgent("SampleVideoClient (default)")
          .build();

      // The response is read to the end and decoded as UTF-8. The finally block closes the stream
      // whether or not reading succeeds.
      DataSourceInputStream src = new DataSourceInputStream(dataSource, spec);
      try {
        src.open();
        byte[] contentBytes = readFully(src);
        String responseBody = new String(contentBytes, Charsets.UTF_8);

      } finally {
        Util.closeQuietly(src);
      }
    }

    /**
     * Copies the stream in reads of up to 4096 bytes until read returns -1; a read of 0 bytes just
     * loops again.
     */
    private byte[] readFully(InputStream in) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
      byte[] data = new byte[4096];

      while (true) {
        int nRead = in.read(data, 0, data.length);
        if (nRead == -1) {
          break;
        }
        baos.write(data, 0, nRead);
      }

      return baos.toByteArray();
    }
  }

  /**
   * Static helpers used by the manager, and by callers that feed track and chunk data into a
   * manager's report.
   */
  public static class QoeUtils {
    static final QoeUtils instance = new QoeUtils();

    /** Returns the value to the specified key, or {@code defaultValue} if value absent. */
    private static long optLong(JSONObject json, String key, int defaultValue) {
      try {
        return json.getLong(key);
      } catch (JSONException ignored) {
        return defaultValue;
      }
    }

    static TrackType toTrackType(int trackType) {
      switch (trackType) {
        case 0:
          return TrackType.video;
        case 1:
          return TrackType.audio;
        case 2:
          return TrackType.video;
        case 3:
          return TrackType.text;
        case 5:
          return TrackType.unknown;
        default:
          return TrackType.unknown;
      }
    }

    /**
     * Draws from the shared Random and reduces the result modulo 10^numberOfDigits, so it has at
     * most that many digits. For the 14 digits the constructor asks for, the value stays below
     * 100000000000000. With allowZero false, a zero draw is retried. The limit of 18 keeps pow
     * within a long, since 10^19 exceeds Long.MAX_VALUE.
     */
    static long randomDigits(int numberOfDigits, boolean allowZero) throws IllegalArgumentException {
      if (numberOfDigits > 18 || numberOfDigits <= 0) {
        throw new IllegalArgumentException(
            "numberOfDigits " + numberOfDigits + " is too large for the value");
      }

      long value = 0L;
      do {
        // compute remainder so the value isn't too large
        value = Math.abs(random.nextLong()) % pow(10, numberOfDigits);
        // if zero is not allowed, will retry if value is zero
      } while (value == 0L && allowZero == false);

      return value;
    }

    /**
     * Returns {@code base} raised to the specified {@code expPositive}.
     *
     * @param base the number to raise to a power
     * @param expPositive an integer greater than 0 for the power of the operation
     * @return the result of the operation
     */
    private static long pow(int base, int expPositive) {
      // Repeated multiplication: pow(10, 3) multiplies 1 by 10 three times, giving 1000. An
      // exponent of 0 or less returns 1.
      long value = 1L;
      for (int k = 0; k < expPositive; k++) {
        value *= base;
      }
      return value;
    }

    /**
     * Each NetworkType maps to the ConnectionType of the same kind; unknown and anything unmatched
     * give ConnectionType.unknown.
     */
    static ConnectionType toConnectionType(NetworkType type) {
      final ConnectionType connectionType;
      switch (type) {
        case DataNetwork_2G:
          connectionType = ConnectionType._2G;
          break;
        case DataNetwork_3G:
          connectionType = ConnectionType._3G;
          break;
        case DataNetwork_LTE:
          connectionType = ConnectionType.LTE;
          break;
        case WiFi:
          connectionType = ConnectionType.WiFi;
          break;
        case ethernet:
          connectionType = ConnectionType.ethernet;
          break;
        case unknown:
        default:
          connectionType = ConnectionType.unknown;
          break;
      }
      return connectionType;
    }

    /**
     * Shared by randomDigits for session ids.
     */
    private static final Random random = new Random();

    /**
     * API 28 path using the active Network and its capabilities. Any exception, including the one
     * thrown for a missing ConnectivityManager or a permission failure, is caught and logged, and
     * the result stays unknown.
     */
    @TargetApi(28)
    static NetworkType detectNetworkTypeApi28(Context c) {
      NetworkType networkType = NetworkType.unknown;
      try {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
          throw new Exception("fails to get ConnectivityManager");
        }
        Network currentNetwork = cm.getActiveNetwork();
        if (currentNetwork == null) {
          // nothing todo.
          return networkType;
        }
        NetworkInfo nwinfo = cm.getNetworkInfo(currentNetwork);
        NetworkCapabilities nwcap = cm.getNetworkCapabilities(currentNetwork);

        if (nwinfo == null || nwcap == null) {
          // return early
          return networkType;
        }

        // Transports are checked in the order Wi-Fi, Ethernet, cellular, so a network reporting
        // several transports gets the first match. Wi-Fi counts only when connected; otherwise the
        // result stays unknown.
        if (nwcap.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
          if (nwinfo.isConnected()) {
            networkType = NetworkType.WiFi;
          }

        } else if (nwcap.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
          networkType = NetworkType.ethernet;
        } else if (nwcap.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
          networkType = networkTypeFromSubtype(nwinfo.getSubtype());
        }

      } catch (Exception e) {
        Logger.info("QoeManager", "no permission for the connectivity service");
      }

      return networkType;
    }

    /**
     * Below API 28 the older NetworkInfo type and subtype are used. The mapping matches the API 28
     * path, and failures again end as unknown.
     */
    static NetworkType detectNetworkType(Context c) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        return detectNetworkTypeApi28(c);
      }

      NetworkType networkType = NetworkType.unknown;
      try {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
          throw new Exception("failed to get ConnectivityManager");
        }
        NetworkInfo nwinfo = cm.getActiveNetworkInfo();

        if (nwinfo == null) {
          // nothing todo. just return unknown
          return networkType;
        }

        int ntype = nwinfo.getType();
        int nsubt = nwinfo.getSubtype();
        if (ntype == ConnectivityManager.TYPE_WIFI) {
          if (nwinfo.isConnected()) {
            networkType = NetworkType.WiFi;
          }
        } else if (ntype == ConnectivityManager.TYPE_MOBILE) {
          networkType = networkTypeFromSubtype(nsubt);
        } else if (ntype == ConnectivityManager.TYPE_ETHERNET) {
          networkType = NetworkType.ethernet;
        }

        Logger.info("QoeManager", "networkType=" + networkType + " type=" + ntype);

      } catch (Exception e) {
        Logger.info("QoeManager", "no permission for the connectivity service");
      }

      return networkType;
    }

    /**
     * Returns the given state unchanged when there is no TelephonyManager or no operator code.
     * Otherwise it builds a CarrierNetworkInfo with the same type plus the carrier name, MCC and
     * MNC.
     */
    private static QoeReport.NetworkState withCarrierInfo(Context c, QoeReport.NetworkState state) {
      TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
      if (tm == null) {
        return state; // nothing to update
      }
      String carrierName = tm.getNetworkOperatorName();

      // MCC+MNC
      String networkOperator = tm.getNetworkOperator();
      // The first three characters are the MCC and the rest the MNC. Passing them through int
      // drops leading zeros, so "00101" gives MCC "1" and MNC "1".
      if (TextUtils.isEmpty(networkOperator)) {
        return state;
      }

      // convert mcc and mnc integers
      int mccInteger = Integer.parseInt(networkOperator.substring(0, 3));
      int mncInteger = Integer.parseInt(networkOperator.substring(3));

      return new CarrierNetworkInfo(state.type, carrierName, Integer.toString(mccInteger),
          Integer.toString(mncInteger));
    }

    /**
     * Maps TelephonyManager subtype constants to a coarse generation, with IWLAN counted as WiFi.
     * It is filled once when the class initialises, and the API 25 entries are added only on
     * devices that have those constants.
     */
    private static final SparseArray<NetworkType> subtypeToNetworkType =
        new SparseArray<NetworkType>() {
          {
            put(TelephonyManager.NETWORK_TYPE_UNKNOWN, NetworkType.unknown);
            put(TelephonyManager.NETWORK_TYPE_EDGE, NetworkType.DataNetwork_2G);
            put(TelephonyManager.NETWORK_TYPE_GPRS, NetworkType.DataNetwork_2G);
            put(TelephonyManager.NETWORK_TYPE_UMTS, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_CDMA, NetworkType.DataNetwork_2G);
            put(TelephonyManager.NETWORK_TYPE_EVDO_0, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_EVDO_A, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_1xRTT, NetworkType.DataNetwork_2G);
            put(TelephonyManager.NETWORK_TYPE_HSDPA, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_HSUPA, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_HSPA, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_IDEN, NetworkType.DataNetwork_2G);
            put(TelephonyManager.NETWORK_TYPE_EVDO_B, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_LTE, NetworkType.DataNetwork_LTE);
            put(TelephonyManager.NETWORK_TYPE_EHRPD, NetworkType.DataNetwork_3G);
            put(TelephonyManager.NETWORK_TYPE_HSPAP, NetworkType.DataNetwork_3G);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
              // API 25 adds these network types
              put(TelephonyManager.NETWORK_TYPE_GSM, NetworkType.DataNetwork_2G);
              put(TelephonyManager.NETWORK_TYPE_TD_SCDMA, NetworkType.DataNetwork_3G);
              put(TelephonyManager.NETWORK_TYPE_IWLAN, NetworkType.WiFi);
            }

            // subtype 19 has no public constant
            put(19, NetworkType.DataNetwork_LTE);
          }
        };

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    static NetworkType networkTypeFromSubtype(int subtype) {
      // SparseArray.get returns null for a missing key, so indexOfKey is checked first and unknown
      // is returned instead of null.
      if (subtypeToNetworkType.indexOfKey(subtype) >= 0) {
        return subtypeToNetworkType.get(subtype);
      }
      return NetworkType.unknown;
    }

    /**
     * Wall-clock seconds since the epoch, truncated by integer division and narrowed to int.
     */
    public static int currentTimeSeconds() {
      return (int) (System.currentTimeMillis() / 1000);
    }

    public static long nowMillis() {
      return System.currentTimeMillis();
    }

    /**
     * Replaces the report's track list with one entry per group, indexed as in adaptationSet. A
     * representationId of -1 becomes null. An empty group gets type -1, no name or codecs, and an
     * empty track array.
     */
    public static void addTrackInfo(QoeManager manager, AdaptationSet adaptationSet) {
      // fill
      QoeReport.TrackGroupInfo[] trackGroupInfo = new QoeReport.TrackGroupInfo[adaptationSet.trackGroupCount];
      for (int trackGroupIndex = 0; trackGroupIndex < adaptationSet.trackGroupCount; trackGroupIndex++) {
        // fill each track group info
        TrackGroup trackGroup = adaptationSet.getTrackGroup(trackGroupIndex);

        // build track info
        QoeReport.TrackInfo[] trackInfo = new QoeReport.TrackInfo[trackGroup.length];
        for (int trackIndex = 0; trackIndex < trackGroup.length; trackIndex++) {
          Format trackFormat = trackGroup.getFormat(trackIndex);

          // -1 marks a format without a representation id. It is stored here as null, whereas
          // reportChunk stores 0.
          final Integer representationId =
              trackFormat.representationId != -1 ? trackFormat.representationId : null;
          trackInfo[trackIndex] =
              new QoeReport.TrackInfo(trackIndex, representationId, trackFormat);
        }

        // the group is described by its first format
        Format groupFormatSample = trackGroup.length > 0 ? trackGroup.getFormat(0) : null;

        final int trackType;
        String codecs;
        String trackName;
        if (groupFormatSample != null) {
          trackType = MimeUtil.getTrackType(groupFormatSample.sampleMimeType);
          trackName = getTrackId(groupFormatSample);
          codecs = groupFormatSample.codecs;

        } else { // group is empty, use defaults
          trackType = -1;
          codecs = null;
          trackName = null;
        }

        trackGroupInfo[trackGroupIndex] = new QoeReport.TrackGroupInfo(
            trackGroupIndex,
            trackName,
            trackType,
            codecs,
            trackInfo
        );
      }

      // The whole track list is replaced, so a second call discards the groups from the first.
      manager.getReport().setTrackList(new TrackList(trackGroupInfo));
    }

    public static void reportLoadFailure(QoeManager manager,
                                         Chunk chunk,
                                         int trackType,
                                         Exception exception,
                                         long loadStartTimeMillis) {
      // Without an exception the error code stays 0; otherwise ExceptionParser derives it from the
      // exception.
      int errorCode = 0;
      if (exception != null) {
        errorCode = ExceptionParser.parseException(exception).errorCode;
      }
      QoeUtils.reportChunk(manager, chunk, trackType, errorCode, loadStartTimeMillis);
    }

    public static void reportChunk(QoeManager manager,
                                   Chunk chunk,
                                   int trackType,
                                   int errorCode,
                                   long loadStartTimeMillis) {
      // Measured in wall-clock milliseconds, so loadStartTimeMillis must come from the same clock
      // as nowMillis.
      long loadLatency = nowMillis() - loadStartTimeMillis;

      // Only MediaChunk instances are recorded; any other chunk type is ignored.
      if (chunk instanceof MediaChunk) {
        MediaChunk mediaChunk = (MediaChunk) chunk;

        Format format = mediaChunk.trackFormat;
        String trackName = getTrackId(format);
        int representationId = format.representationId == -1 ? 0 : format.representationId;

        String chunkName = mediaChunk.dataSpec.uri.toString();
        long chunkIndex = mediaChunk.chunkIndex;

        // Microseconds become whole seconds by integer division: a chunk from 2500000 to 6500000
        // us starts at 2 s and lasts 4 s. bytesLoaded is narrowed to int for the report.
        long chunkStartSeconds = mediaChunk.startTimeUs / 1000000;
        long chunkDurationSeconds = (mediaChunk.endTimeUs - mediaChunk.startTimeUs) / 1000000;
        long bytesLoaded = mediaChunk.bytesLoaded();

        manager.getReport().addChunkInfo(
            new QoeReport.ChunkInfo(format, trackName, trackType, representationId, chunkIndex,
                chunkName, chunkStartSeconds, chunkDurationSeconds,
                (int) bytesLoaded, loadLatency, errorCode, loadStartTimeMillis));
      }
    }

    private static String getTrackId(Format chunkFormat) {
      return chunkFormat.id;
    }
  }

  /**
   * Drawn once per manager with 14 digits and zero disallowed, then passed to the report.
   */
  private final long sessionId;
  /**
   * Shared between the worker thread and callers; the message builders hold its monitor while
   * serialising it.
   */
  final QoeReport report;
  private final Context context;

  private final DrmPlugin plugin;
  private final Uri endpointUri;

  /**
   * setReportConfig replaces this under the manager's monitor, while updateInterval changes its
   * interval in place on the worker.
   */
  private RetryConfig reportConfig;

  /**
   * Runs qoeHandler, so the reporting messages are handled on this thread until release quits it.
   */
  private final HandlerThread workerThread;
  private final Handler mainHandler;
  private final Handler qoeHandler;

  /**
   * Elapsed-realtime time in milliseconds of the next scheduled update; updateInterval uses it to
   * work out when the previous update ran.
   */
  private long nextUpdateTime;
  private final ErrorListener errorListener;
  /**
   * Set on the worker by startReporting and stopReporting so that start and stop each take effect
   * once.
   */
  private boolean started;
  private boolean stopped;

  /**
   * Needed for every report: sendReport fails with a DrmException while it is null.
   */
  private String authToken;

  public QoeManager(Context context, Uri endpointUri, DrmPlugin plugin,
                    Handler mainHandler, ErrorListener errorListener) {
    this.context = context;
    this.reportConfig = new RetryConfig(); // defaults
    this.endpointUri = endpointUri;

    this.plugin = plugin;
    this.mainHandler = mainHandler;
    this.errorListener = errorListener;

    sessionId = QoeUtils.randomDigits(14, false);

    // The worker thread must be started before its looper is taken for the handler.
    workerThread = new HandlerThread("QoeManager");
    workerThread.start();
    qoeHandler = new QoeHandler(workerThread.getLooper(), this);

    this.report = new QoeReport(sessionId);

    report.deviceInfo = buildDeviceInfo(context);

    // User info is copied into the report only when the plugin defines that attribute.
    if (plugin.getAttributes().contains(ATTR_USER_INFO)) {
      report.userInfo = plugin.getAttributes().get(ATTR_USER_INFO);
    }

    // No update message is queued yet; scheduling begins when MSG_REPORT_START is handled.
    nextUpdateTime = SystemClock.elapsedRealtime() + reportConfig.intervalSeconds * 1000;
  }

  private static class QoeHandler extends Handler {

    /**
     * Weak so that queued messages do not keep the manager alive; once it has been collected,
     * messages are dropped.
     */
    WeakReference<QoeManager> qoeManagerRef;

    QoeHandler(Looper looper, QoeManager manager) {
      super(looper);
      qoeManagerRef = new WeakReference<> (manager);
    }

    @Override
    public void handleMessage(Message msg) {
      QoeManager manager = qoeManagerRef.get();
      if (manager == null) {
        return;
      }

      Logger.debug(TAG, "QOE message : type=" + msg.what + " arg1=" + msg.arg1);
      switch (msg.what) {
        case MSG_REPORT_START:
          manager.startReporting();
          break;
        case MSG_REPORT_UPDATE:
          manager.rescheduleUpdate();
          break;
        // After the final reports, notify wakes stop(), which waits on the same manager monitor.
        case MSG_REPORT_STOP:
          manager.stopReporting();
          synchronized (manager) {
            manager.notify(); // indicate we're done.
          }
          break;
        case MSG_REPORT_INTERVAL_UPDATE:
          manager.updateInterval(msg.arg1);
          break;


        default:
          break;
      }
      return;
    }
  }

  /**
   * Runs on the worker. The started flag makes repeated start messages harmless, and the session
   * message goes out before the first update is queued one interval later.
   */
  private void startReporting() {
    if (started) {
      // we already started
      return;
    }

    started = true;
    report.timer.start();

    sendStart();

    // schedule update
    nextUpdateTime = SystemClock.elapsedRealtime() + reportConfig.intervalSeconds * 1000;
    qoeHandler.sendEmptyMessageDelayed(MSG_REPORT_UPDATE, reportConfig.intervalSeconds * 1000);
  }

  /**
   * Each update queues the next, so updates repeat until stopReporting or release removes the
   * pending message.
   */
  private void rescheduleUpdate() {
    sendPeriodicUpdate();

    // re-schedule update
    nextUpdateTime = SystemClock.elapsedRealtime() + reportConfig.intervalSeconds * 1000;
    qoeHandler.sendEmptyMessageDelayed(MSG_REPORT_UPDATE, reportConfig.intervalSeconds * 1000);
  }

  /**
   * As in the other two senders, the report monitor is held while the message is built and sent.
   * Exceptions while building are only logged as warnings and do not reach the ErrorListener.
   */
  private void sendPlaybackReport() {
    try {
      synchronized (report) {
        sendReport(QoeMessageBuilder.buildPlaybackReport(report));
      }
    } catch (Exception e) {
      Logger.warn(TAG, "failed to generate QOE update message" + e);
    }
  }

  /**
   * Session message, sent once: from startReporting, or from stopReporting if start never ran.
   */
  private void sendStart() {
    try {
      synchronized (report) {
        sendReport(QoeMessageBuilder.buildSessionJson(report));
      }
    } catch (Exception e) {
      Logger.warn(TAG, "failed to generate QOE start message" + e);
    }
  }

  /**
   * Stats message for each periodic update, and once more on stop.
   */
  private void sendPeriodicUpdate() {
    try {
      synchronized (report) {
        sendReport(QoeMessageBuilder.buildStatsReport(report));
      }
    } catch (Exception e) {
      Logger.warn(TAG, "failed to generate QOE update message" + e);
    }
  }

  /**
   * Works on a copy so the plugin sees a config that cannot change underneath it. A DrmException
   * is reported, but the config is still applied. The network state is cleared when the type is
   * unknown.
   */
  public void applyConfig() {
    // copy the config to keep constant
    RetryConfig config = copyReportConfig();

    // apply attributes
    try {
      plugin.applyAttributes(config);
    } catch (DrmException e) {
      plugin.handleException(e);
      reportError(e);
    }

    // and change it
    setReportConfig(config);

    QoeReport.NetworkState state = null;

    // Detection runs on the calling thread and needs the connectivity service; carrier details are
    // added only for a known type.
    NetworkType networkType = QoeUtils.detectNetworkType(context);
    if (networkType != NetworkType.unknown) {
      QoeReport.NetworkState baseState = new QoeReport.NetworkState(networkType);
      state = QoeUtils.withCarrierInfo(context, baseState);
    }

    getReport().setNetworkState(state);
  }

  /**
   * Pending messages are removed before the thread quits, so no queued report runs afterwards.
   */
  public void release() {
    qoeHandler.removeCallbacksAndMessages(null);
    workerThread.quit();
  }

  /**
   * Only queues the start message; the work happens on the worker thread.
   */
  public void start() {
    qoeHandler.sendEmptyMessage(MSG_REPORT_START);
  }

  /**
   * The monitor is held while sending, so the worker's notify cannot run before wait releases it.
   * It returns after 300 ms even if the final reports are unfinished, and an interrupt ends the
   * wait early and stays set on the calling thread.
   */
  public void stop() {
    synchronized (this) {
      qoeHandler.sendEmptyMessage(MSG_REPORT_STOP);

      try {
        // wait for qoe
        wait(300);
      } catch (InterruptedException e) {
        // interrupted while waiting: the status is kept for the caller
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * The listener runs on the main handler's thread, not on the thread that hit the error.
   */
  private void reportError(final Exception e) {
    synchronized (this) {
      Logger.error(TAG, "ERROR: ", e);
      mainHandler.post(() -> errorListener.onError(e));
    }
  }

  /**
   * Runs on the worker. Pending updates are dropped, then the session message (if never sent), the
   * stats and the playback report go out in that order, so the server sees the session before its
   * data.
   */
  private void stopReporting() {
    if (stopped) {
      // ignore any duplicate calls to stop
      return;
    }
    stopped = true;

    // remove updates
    qoeHandler.removeCallbacksAndMessages(null);

    if (!started) {
      // send start first if it was never sent
      sendStart();
    }
    sendPeriodicUpdate();

    // send final update
    sendPlaybackReport();
  }

  /**
   * Copied under the monitor so that applyConfig works on a snapshot while setReportConfig may
   * replace the field.
   */
  private RetryConfig copyReportConfig() {
    synchronized (this) {
      return reportConfig.copy();
    }
  }

  /**
   * Only nextUpdateTime moves here; an update message that is already queued keeps its delay.
   */
  public void setReportConfig(RetryConfig reportConfig) {
    synchronized (this) {
      this.reportConfig = reportConfig;

      // update time for nextUpdate
      nextUpdateTime = SystemClock.elapsedRealtime() + reportConfig.intervalSeconds * 1000;
    }
  }

  public QoeReport getReport() {
    return report;
  }

  /**
   * Device description made of the OS release, a fixed player name, the product name and the
   * ANDROID_ID setting.
   */
  private static DeviceInfo buildDeviceInfo(Context context) {
    String osVersion = Build.VERSION.RELEASE;
    String playerVersion = "DemoStreamApp";
    String deviceKind = Build.PRODUCT;

    String deviceId = Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID);

    return new DeviceInfo("Android", osVersion, playerVersion, deviceKind, deviceId);
  }

  /**
   * Not synchronised; sendReport on the worker reads whatever value is current at send time.
   */
  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  /**
   * Only a Long session id and a String token become headers; other property entries are ignored.
   * Any exception while preparing the upload goes to reportError.
   */
  private void postReport(String body, Map<String, Object> properties) {
    try {
      byte[] bodyBytes = body.getBytes(Charsets.UTF_8);
      Map<String, String> headers = new HashMap<>(properties.size());

      if (properties.containsKey(MEDIALOG_SESSIONID) && properties.get(MEDIALOG_SESSIONID) instanceof Long) {
        Object value = properties.get(MEDIALOG_SESSIONID);
        if (value != null) {
          headers.put(HTTP_KEY_SESSION_ID, value.toString());
        }
      }

      if (properties.containsKey(MEDIALOG_AUTHTOKEN) && properties.get(MEDIALOG_AUTHTOKEN) instanceof String) {
        Object value = properties.get(MEDIALOG_AUTHTOKEN);
        if (value != null) {
          headers.put(HTTP_KEY_ACCESS_TOKEN, value.toString());
        }
      }

      // A new Loader and task are made for each report. Loading is asynchronous, so this method
      // returns before the POST finishes.
      Loader loader = new Loader("QoePostLoader", LoaderOptions.createDefault());

      QoeUploadTask task = new QoeUploadTask(endpointUri, bodyBytes, headers);

      LoadCallback<QoeUploadTask> callback = new Loader.LoadCallback<QoeUploadTask>() {
        @Override
        public void onLoadCanceled(QoeUploadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
          return;
        }

        @Override
        public void onLoadCompleted(QoeUploadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
          return;
        }

        @Override
        public LoadAction onLoadError(QoeUploadTask loadable,
                                      long elapsedRealtimeMs,
                                      long loadDurationMs,
                                      IOException error,
                                      int errorCount) {
          // Every upload error returns DONT_RETRY; completion and cancellation need no handling.
          return Loader.DONT_RETRY;
        }
      };

      loader.startLoading(task, callback, 3);

    } catch (Exception e) {
      reportError(e);
    }

  }

  /**
   * Logs the properties as [key=value] pairs joined by commas, with the auth token cut to five
   * characters plus "...". For example "abcdefgh" logs as "abcde...", while a token of five or
   * fewer characters is shown whole.
   */
  private static void logProperties(Map<String, Object> properties) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      Object value = entry.getValue();
      // truncate auth tokens
      if (entry.getKey().equals(MEDIALOG_AUTHTOKEN) && value instanceof String) {
        value = ((String) value).length() > 5 ? ((String) value).substring(0, 5) + "..." : value;
      }
      if (sb.length() != 0) {
        sb.append(",");
      }
      sb.append("[").append(entry.getKey())
          .append("=").append(value).append("]");
    }
    Logger.debug(TAG, "properties: " + sb.toString());
  }

  /**
   * Reads the session id back from the JSON, with -1 meaning absent. A missing auth token stops
   * the send and is reported as an error, so nothing is uploaded until setAuthToken has been
   * called.
   */
  private void sendReport(JSONObject object) {
    try {
      String body = object.toString();

      Map<String, Object> properties = new HashMap<>();
      long sessionId = QoeUtils.optLong(object, "sessionId", -1);

      if (sessionId != -1) {
        properties.put(MEDIALOG_SESSIONID, sessionId);
      }

      if (authToken == null) {
        throw new DrmException("authentication token missing");
      }
      properties.put(MEDIALOG_AUTHTOKEN, authToken);

      logProperties(properties);
      // post the reports
      postReport(body, properties);
    } catch (DrmException ex) {
      reportError(ex);
    }
  }

  /**
   * Runs on the worker with arg1 as the new interval in seconds. The previous update time is taken
   * as nextUpdateTime minus the old interval, and the next time as that plus the new interval.
   * Example: previous update at 1000 ms, old interval 30000, new 10000 gives a next time of 11000.
   * At now 5000 the update is queued 6000 ms out; at now 15000 the interval shrank and 11000 has
   * passed, so the old time 31000 is kept with a 16000 ms delay.
   */
  private void updateInterval(int intervalSeconds) {
    Logger.debug(TAG, "updating QOE report interval=" + reportConfig.intervalSeconds + "->" + intervalSeconds);

    long intervalMillisOld = reportConfig.intervalSeconds * 1000;
    reportConfig.intervalSeconds = intervalSeconds;

    long intervalMillisNew = intervalSeconds * 1000;
    long prevMillis = nextUpdateTime - intervalMillisOld;
    long nowMillis = SystemClock.elapsedRealtime();

    long nextMillis = prevMillis + intervalMillisNew;

    // if the interval did not grow and the recomputed time has already passed,
    // keep the previously scheduled time
    if ((intervalMillisOld >= intervalMillisNew) && (nowMillis >= nextMillis)) {
      nextMillis = nextUpdateTime;
    }

    Logger.debug(TAG, String.format(Locale.US,
        "QoE interval update: interval=%d->%d, prev=%d now=%d, next=%d",
        intervalMillisOld,
        reportConfig.intervalSeconds * 1000,
        prevMillis / 1000,
        nowMillis / 1000,
        nextMillis / 1000
    ));

    // The pending update is replaced, so only one update message stays queued after the change.
    qoeHandler.removeMessages(MSG_REPORT_UPDATE);
    nextUpdateTime = nextMillis;
    qoeHandler.sendEmptyMessageDelayed(MSG_REPORT_UPDATE, nextMillis - nowMillis);
  }

  /**
   * Message codes handled by QoeHandler; for an interval update, arg1 carries the interval in
   * seconds.
   */
  private static final int MSG_REPORT_INTERVAL_UPDATE = 15;
  private static final int MSG_REPORT_START = 10;
  private static final int MSG_REPORT_UPDATE = 11;
  private static final int MSG_REPORT_STOP = 12;

  /**
   * Header names that postReport uses for the session id and the auth token.
   */
  static final String HTTP_KEY_ACCESS_TOKEN = "x-access-token";
  static final String HTTP_KEY_SESSION_ID = "x-session-id";

  /**
   * Property keys; the session key is also the JSON field that sendReport reads the id from.
   */
  private static final String MEDIALOG_SESSIONID = "sessionId";
  private static final String MEDIALOG_AUTHTOKEN = "authenticationToken";

  private static final String ATTR_USER_INFO = "plugin.qoe.userInfo";

  private static final String TAG = "QoeManager";

/**
 * Coarse network kinds found by QoeUtils and mapped to ConnectionType.
 */
enum NetworkType {
  DataNetwork_2G,
  DataNetwork_3G,
  DataNetwork_LTE,
  WiFi,
  ethernet,
  unknown
}
}
