package com.lantalia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.abr.DataSpec;
import app.abr.LoadDataSpec;
import app.abr.LoadEventInfo;
import app.abr.PlaybackEventListener;
import app.abr.PlaybackState2;
import app.abr.SeekPoint;
import app.abr.SubtitleFile;
import app.abr.TextCue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 21: timed text (subtitle seek points, cue mappers), the analytics adapter, AuthSession. */
@RunWith(RobolectricTestRunner.class)
public class TimedTextJobsTest {

  @Test
  public void subtitleFileGivesSeekPointsAndIndexes() throws Exception {
    // Nothing in the SDK fills a SubtitleFile yet, so its one track is put in as a parser would.
    SubtitleFile file = new SubtitleFile();
    Constructor<?> trackData = Class.forName("app.abr.SubtitleFile$TrackData").getDeclaredConstructor();
    trackData.setAccessible(true);
    Object track = trackData.newInstance();
    Field timestamps = track.getClass().getDeclaredField("timestampsUs");
    timestamps.setAccessible(true);
    timestamps.set(track, new long[] {1000, 2000, 3000});
    Field tracks = SubtitleFile.class.getDeclaredField("tracks");
    tracks.setAccessible(true);
    tracks.set(file, Collections.singletonMap("default", track));

    assertArrayEquals(new String[] {"default"}, file.getTrackNames());
    assertEquals(3, file.getEventCount("default"));
    assertEquals(0, file.getEventCount("other"));
    assertTimes(2000, -1, file.getSeekPoint("default", 1));
    assertTimes(0, 1000, file.getSeekPoint("default", -1));
    assertTimes(3000, -1, file.getSeekPoint("default", 7));
    assertTimes(0, -1, file.getSeekPoint("other", 0));
    assertEquals(1, file.getIndexForTime("default", 2500));
    assertEquals(-1, file.getIndexForTime("default", 500));
    assertEquals(-1, file.getIndexForTime("other", 2500));
  }

  private static void assertTimes(long start, long end, SeekPoint point) {
    assertEquals(start, point.getStartTimeMs());
    assertEquals(end, point.getEndTimeMs());
  }

  @Test
  public void cueMappersKeepTextAndPlacement() {
    TimedTextCue vtt = TimedTextCue.ttmlCueFactory.create(new TextCue("line", "align:start", null));
    assertEquals("line", vtt.getText());
    assertEquals("align:start", vtt.getVttCueSettings());
    assertNull(vtt.getTtmlRegion());
    TimedTextCue ttml = TimedTextCue.ttmlCueFactory.create(new TextCue(null, null, "r1"));
    assertEquals("", ttml.getText());
    assertEquals("r1", ttml.getTtmlRegion());
    TimedTextCue point = TimedTextCue.cueFactory.create(new SeekPoint(1000, 2000, "seek"));
    assertEquals("seek", point.getText());
    assertNull(point.getVttCueSettings());
  }

  @Test
  public void analyticsProxyConvertsCodesAndErrors() {
    MediaLibraryInitializer.initialize();
    List<String> calls = new ArrayList<>();
    AnalyticsProxy proxy = new AnalyticsProxy();
    proxy.listener = (AnalyticsListener) Proxy.newProxyInstance(AnalyticsListener.class.getClassLoader(),
        new Class<?>[] {AnalyticsListener.class}, (p, method, args) -> {
          StringBuilder call = new StringBuilder(method.getName());
          for (Object arg : args) {
            if (arg instanceof AnalyticsListener.MediaLoadData) {
              AnalyticsListener.MediaLoadData data = (AnalyticsListener.MediaLoadData) arg;
              call.append(" data ").append(data.dataType).append('/').append(data.trackType);
            } else if (arg instanceof Integer || arg instanceof Boolean) {
              call.append(' ').append(arg);
            }
          }
          calls.add(call.toString());
          return null;
        });
    PlaybackEventListener.EventTime time =
        new PlaybackEventListener.EventTime(1, null, 0, null, 2, null, 0, null, 2, 0);

    proxy.onPlaybackStateChanged(time, 7);
    proxy.onPlayWhenReadyChanged(time, true, 9);
    proxy.onPlayerError(time, PlaybackState2.create(new SocketTimeoutException(), "audio", 1, null, 4, false));
    proxy.onLoadError(time, new LoadEventInfo(1, new DataSpec.DataSpecBuilder().setUri("http://127.0.0.1/a").build(), 0),
        new LoadDataSpec(10001), new IOException("reset"), false);

    assertEquals(Arrays.asList(
        "onPlaybackStateChanged 4",
        "onPlayWhenReadyChanged true 1",
        "onPlayerError -110",
        "onLoadError data 10001/-1 -1004 false"), calls);
  }

  @Test
  public void authSessionFailsAndTimesOut() {
    List<String> events = new ArrayList<>();
    AuthSession session = new AuthSession(RuntimeEnvironment.getApplication());
    boolean started = session.start(Uri.parse("http://127.0.0.1/auth"), "user", new AuthSession.AuthCallback() {
      @Override public void onAuthenticated() { events.add("authenticated"); }
      @Override public void onAuthenticationFailed(IOException e) { events.add(e.getMessage()); }
      @Override public void onTokenRefreshed() { events.add("refreshed"); }
      @Override public void onTokenRefreshFailed(IOException e) { events.add("refresh failed"); }
    }, 500);
    // Its own encrypt() is not supported, so no request goes out and only the time-out answers.
    assertFalse(started);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
    assertTrue(events.isEmpty());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    assertEquals(Collections.singletonList("authentication timed out"), events);
    assertNull(session.getToken());
  }
}
