/*
 * Runs a QoeManager against a loopback /qoe endpoint that queues each POST's method, x-session-id
 * and x-access-token headers and body. setUp fixes the device ID and content URL, and hands the
 * manager a main-looper Handler and a listener that collects errors. One test sets Wi-Fi, track
 * and chunk data and a token, then expects a PlaybackPrepared post from start() and
 * PlaybackUpdated and PlaybackEnded posts from stop(). Another runs with no active network, and
 * the last, with no token, expects errors and no posts.
 */
package app.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lantalia.media.FilteringDataSource;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A QoeManager posting its session, stats and playback reports to an endpoint. */
@RunWith(RobolectricTestRunner.class)
public class QoeManagerTest {
  /**
   * A blocking queue, because the server thread adds posts while the test thread waits on them
   * with a timeout.
   */
  private final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
  private final List<Exception> errors = new ArrayList<>();
  private HttpServer server;
  private QoeManager qoe;

  @Before
  public void setUp() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/qoe", exchange -> {
      Map<String, String> post = new HashMap<>();
      post.put("method", exchange.getRequestMethod());
      post.put("session", exchange.getRequestHeaders().getFirst("x-session-id"));
      post.put("token", exchange.getRequestHeaders().getFirst("x-access-token"));
      post.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // The response is sent before the post is queued, so by the time the test sees a post, its
      // answer has already gone out.
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
      posts.add(post);
    });
    server.start();
    Context context = RuntimeEnvironment.getApplication();
    // It comes back as deviceId in the DeviceInfo of the first post.
    Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
    Uri endpoint = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/qoe");
    qoe = new QoeManager(context, endpoint, new FilteringDataSource(),
        new Handler(Looper.getMainLooper()), errors::add);
    // The expected contentUrl of both the prepared and the ended reports.
    qoe.getReport().setContentUrl("http://127.0.0.1/live/master.m3u8");
  }

  @After
  public void tearDown() {
    // Released before the server stops.
    qoe.release();
    server.stop(0);
  }

  @Test
  public void postsSessionThenStatsAndPlaybackReports() throws Exception {
    // the device is on Wi-Fi, which the manager detects when the config is applied
    ConnectivityManager cm = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // Both the capabilities of the active network and its NetworkInfo report Wi-Fi, which the
    // first post shows as network type WiFi.
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    qoe.applyConfig();

    // Its bitrate of 800000 appears as the first representation of the first track in the prepared
    // report.
    Format format = new Format.Builder().setId("video").setSampleMimeType("video/avc")
        .setBitrate(800000).setRepresentationId(5).build();
    QoeManager.QoeUtils.addTrackInfo(qoe, new AdaptationSet(new TrackGroup(format)));
    DataSpec spec = new DataSpec.DataSpecBuilder().setUri("http://127.0.0.1/live/seg7.ts").build();
    // Start 8000000 and end 12000000 come out as startTime 8 and duration (12000000 - 8000000) /
    // 1000000 = 4. Chunk index 7 becomes the fragment index, and the overridden bytesLoaded of
    // 4096 becomes its size.
    QoeManager.QoeUtils.reportChunk(qoe, new MediaChunk(spec, format, 8000000, 12000000, 7) {
      @Override
      public long bytesLoaded() {
        return 4096;
      }
    }, 2, 0, QoeManager.QoeUtils.nowMillis() - 40);
    // A GSM entry with a delay of 120 shows up in the stats as type 2G with delay 120.
    qoe.getReport().delays.add(new QoeReport.DelayInfo(1000, TelephonyManager.NETWORK_TYPE_GSM, 120));
    // Without a token nothing is posted, as the last test shows.
    qoe.setAuthToken("token-123");

    qoe.start();
    // Waits up to 20 s; the first post is the session report.
    Map<String, String> session = posts.poll(20, TimeUnit.SECONDS);
    JSONObject prepared = new JSONObject(session.get("body"));
    assertEquals("PlaybackPrepared", prepared.getString("eventName"));
    assertEquals("http://127.0.0.1/live/master.m3u8", prepared.getString("contentUrl"));
    assertEquals("WiFi", prepared.getJSONObject("network").getString("type"));
    assertEquals("{\"platform\":\"Android\",\"osVersion\":\"15\",\"playerVersion\":\"DemoStreamApp\","
        + "\"deviceKind\":\"robolectric\",\"deviceId\":\"device-1\"}", prepared.getJSONObject("DeviceInfo").toString());
    assertEquals(800000, prepared.getJSONArray("tracks").getJSONObject(0)
        .getJSONArray("representations").getJSONObject(0).getInt("bitrate"));
    assertEquals("POST", session.get("method"));
    // The session header repeats the sessionId from the body, and every later post has to carry
    // the same value.
    assertEquals(String.valueOf(prepared.getLong("sessionId")), session.get("session"));
    assertEquals("token-123", session.get("token"));

    // Three seconds on the shadow clock become a playbackTime of 3 in the ended report.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
    qoe.stop();
    // stop() gives two posts whose order is not assumed, so they are keyed by event name.
    Map<String, JSONObject> reports = new HashMap<>();
    for (int i = 0; i < 2; i++) {
      Map<String, String> post = posts.poll(20, TimeUnit.SECONDS);
      assertEquals(session.get("session"), post.get("session"));
      assertEquals("token-123", post.get("token"));
      JSONObject json = new JSONObject(post.get("body"));
      reports.put(json.getString("eventName"), json);
    }
    JSONObject stats = reports.get("PlaybackUpdated");
    JSONArray fragments = stats.getJSONArray("fragments");
    assertEquals(1, fragments.length());
    JSONObject fragment = fragments.getJSONObject(0);
    assertEquals(7, fragment.getLong("index"));
    assertEquals(0, fragment.getInt("trackId"));
    assertEquals("http://127.0.0.1/live/seg7.ts", fragment.getString("uri"));
    assertEquals(8, fragment.getLong("startTime"));
    assertEquals(4, fragment.getLong("duration"));
    assertEquals(4096, fragment.getInt("size"));
    assertTrue(fragment.getBoolean("result"));
    JSONObject delay = stats.getJSONArray("networkChanged").getJSONObject(0);
    assertEquals("2G", delay.getString("type"));
    assertEquals(120, delay.getLong("delay"));
    assertEquals("http://127.0.0.1/live/master.m3u8", reports.get("PlaybackEnded").getString("contentUrl"));
    assertEquals(3, reports.get("PlaybackEnded").getInt("playbackTime"));
    assertTrue(errors.isEmpty());
  }

  @Test
  public void statsGoOutOnAnUnknownNetwork() throws Exception {
    ConnectivityManager cm = RuntimeEnvironment.getApplication()
        .getSystemService(ConnectivityManager.class);
    // No active network info, so the network type is unknown when the config is applied.
    shadowOf(cm).setActiveNetworkInfo(null);
    qoe.applyConfig();
    // An LTE delay entry gives the stats report something to carry.
    qoe.getReport().delays.add(new QoeReport.DelayInfo(1000, TelephonyManager.NETWORK_TYPE_LTE, 120));
    qoe.setAuthToken("token-123");

    // Stopped without being started; three posts are collected, and PlaybackUpdated has to be
    // among them.
    qoe.stop();
    List<String> events = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      events.add(new JSONObject(posts.poll(20, TimeUnit.SECONDS).get("body")).getString("eventName"));
    }
    assertTrue(events.contains("PlaybackUpdated"));
  }

  @Test
  public void withoutTokenTheListenerGetsTheErrorAndNothingIsPosted() throws Exception {
    qoe.start();
    qoe.stop();
    // Polls in real 20 ms steps while running the main looper, until three errors arrive or 20 s
    // pass.
    for (long end = System.currentTimeMillis() + 20000; errors.size() < 3 && System.currentTimeMillis() < end; ) {
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }

    // the session, stats and playback reports each fail
    assertEquals(3, errors.size());
    // The first error is a DrmPlugin.DrmException saying the token is missing.
    assertEquals("authentication token missing", errors.get(0).getMessage());
    assertTrue(errors.get(0) instanceof DrmPlugin.DrmException);
    // Nothing reached the endpoint within 300 ms.
    assertEquals(null, posts.poll(300, TimeUnit.MILLISECONDS));
  }
}
