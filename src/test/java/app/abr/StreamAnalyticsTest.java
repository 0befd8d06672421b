/*
 * Drives one StreamAnalytics through a scripted session and checks the names and fields it hands
 * to the listener lambda. The main looper's clock is advanced with idleFor between each start call
 * and its report, and that gap becomes the event's time_millisecond, so the calls must stay in
 * this order. Most report calls are made twice, and the name list shows that each repeat adds no
 * event.
 */
package app.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** StreamAnalytics turns playback callbacks into named events with their fields. */
@RunWith(RobolectricTestRunner.class)
public class StreamAnalyticsTest {

  @Test
  public void reportCallsBecomeNamedEvents() {
    Context context = RuntimeEnvironment.getApplication();
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    // A connected Wi-Fi network, so that the first event's connection_type is "wifi".
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    List<String> names = new ArrayList<>();
    List<Map<String, Object>> events = new ArrayList<>();
    StreamAnalytics analytics = new StreamAnalytics(context, new Handler(Looper.getMainLooper()),
        (name, data) -> {
          names.add(name);
          events.add(data);
        });
    Format format = new Format.Builder().setBitrate(800000).setFrameRate(30f).setWidth(1280).setHeight(720).build();

    // The HLS mime type shows up as package "HLS". 60000 is the duration that STREAM reports.
    analytics.setMediaInfo("application/x-mpegURL", 60000);
    // 300 ms of looper time pass before the first segment, which gives time_millisecond 300.
    analytics.markDownloadTimer();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // First segment, 0 to 4000 ms with rtt 250. The first value of the CDN header becomes
    // cdn_tracking_id.
    analytics.recordSegment(null, 0, 4000, 250, 100000,
        Collections.singletonMap("x-amz-cf-id", Collections.singletonList("cf-1")), format);
    // Second segment, 4000 to 8000 ms at 2,500,000 bps. The STREAM at 6000 falls inside it.
    analytics.recordSegment(null, 4000, 8000, 250, 100000, null, new Format.Builder().setBitrate(2500000).build());
    // The first step starts from 0, so going to 800000 is UP. Its fps of 30 matches the first
    // segment's format.
    analytics.reportBitrateStep(1000, 800000, 1280, 720);
    analytics.reportBitrateStep(1500, 800000, 1280, 720);
    analytics.reportStream(6000);
    analytics.reportStream(6000);
    analytics.startSeek(2000);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
    analytics.reportSeek(3000);
    analytics.reportSeek(3000);
    // 50 ms of looper time pass before reportBuffer, and with false it is reported as
    // ScreenFreezedBuffer.
    analytics.startBuffering();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    analytics.reportBuffer(3000, false);
    analytics.reportBuffer(3000, false);
    analytics.reportError(2500, -110);
    analytics.reportStop(9000);
    // Runs anything still posted to the main looper before the assertions read the lists.
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("FRISTFRAME", "STEP", "STREAM", "SEEK", "BUFFER", "ERROR", "STOP"), names);
    Map<String, Object> first = events.get(0);
    assertEquals(250L, first.get("rtt"));
    assertEquals(300L, first.get("time_millisecond"));
    assertEquals("HLS", first.get("package"));
    assertEquals("wifi", first.get("connection_type"));
    assertEquals("cf-1", first.get("cdn_tracking_id"));
    Map<String, Object> step = events.get(1);
    assertEquals(0, step.get("bitrate_from"));
    assertEquals(800000, step.get("bitrate_to"));
    assertEquals("UP", step.get("direction"));
    assertEquals("1280x720", step.get("resolution"));
    assertEquals(30f, step.get("fps"));
    Map<String, Object> stream = events.get(2);
    // The bitrate is that of the segment covering 6000, not of the last STEP.
    assertEquals(6000L, stream.get("at"));
    assertEquals(2500000, stream.get("avg_bitrate"));
    assertEquals(60000L, stream.get("duration"));
    Map<String, Object> seek = events.get(3);
    assertEquals(2000L, seek.get("seek_from"));
    assertEquals(3000L, seek.get("seek_to"));
    assertEquals(120L, seek.get("time_millisecond"));
    Map<String, Object> buffer = events.get(4);
    assertEquals("ScreenFreezedBuffer", buffer.get("buffer_type"));
    assertEquals(50L, buffer.get("time_millisecond"));
    assertEquals("Android/Error(-110)", events.get(5).get("message"));
    // 9000 lies past both segments, so the segment's fields are left out
    Map<String, Object> stop = events.get(6);
    assertEquals(9000L, stop.get("at"));
    assertFalse(stop.containsKey("fps"));
  }
}
