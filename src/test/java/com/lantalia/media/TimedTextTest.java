/*
 * Exercises subtitle handling end to end: SubtitleFile parsing and lookups, and MediaPlayer
 * loading external WebVTT and SubRip files from a local HttpServer and sending cues as simulated
 * playback time passes. It also covers ExternalTimedTextReader's track choice, the TimedTextCue
 * factories, AnalyticsProxy's value mapping and AuthSession's failed start. The server answers on
 * real threads, while timers run on Robolectric's paused main looper. The tests therefore
 * alternate real waiting and looper advances through await and idle.
 */
package com.lantalia.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import app.abr.DataSpec;
import app.abr.LoadDataSpec;
import app.abr.LoadEventInfo;
import app.abr.LoaderOptions;
import app.abr.ParsingError;
import app.abr.PlaybackEventListener;
import app.abr.RendererException;
import app.abr.SeekPoint;
import app.abr.SubtitleFile;
import app.abr.TextCue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Timed text (subtitle files, external text tracks on the player, cue mappers), the analytics adapter, AuthSession. */
@RunWith(RobolectricTestRunner.class)
public class TimedTextTest {

  /**
   * Two cues, 1000–2000 ms and 2500–3000 ms; the second has two text lines, which come back joined
   * by a newline.
   */
  private static final String SRT = "1\n00:00:01,000 --> 00:00:02,000\nEins\n\n2\n00:00:02,500 --> 00:00:03,000\nZwei\nDrei\n";

  @Test
  public void subtitleFileParsesSubRipAndRejectsOtherContent() throws Exception {
    SubtitleFile file = SubtitleFile.parse(null, new ByteArrayInputStream(SRT.getBytes()));
    assertEquals("application/x-subrip", file.getMimeType());
    assertArrayEquals(new String[] {"default"}, file.getTrackNames());
    assertEquals(2, file.getEventCount("default"));
    assertEquals(0, file.getEventCount("other"));
    assertCue(2500, 3000, "Zwei\nDrei", file.getSeekPoint("default", 1));
    // Index -1 gives the empty gap before the first cue, from 0 to its start at 1000. Index 7 is
    // past the end and gives the last cue. An unknown track gives an empty cue with end -1.
    assertCue(0, 1000, "", file.getSeekPoint("default", -1));
    assertCue(2500, 3000, "Zwei\nDrei", file.getSeekPoint("default", 7));
    assertCue(0, -1, "", file.getSeekPoint("other", 0));
    // At 2500 the reported index is 0, not the second cue's 1. Before the first cue (500) it is
    // -1, as it is for an unknown track.
    assertEquals(0, file.getIndexForTime("default", 2500));
    assertEquals(-1, file.getIndexForTime("default", 500));
    assertEquals(-1, file.getIndexForTime("other", 2500));
    // Content that is not SubRip, here a TTML root, fails with ParsingError instead of yielding an
    // empty file.
    assertThrows(ParsingError.class, () -> SubtitleFile.parse(null, new ByteArrayInputStream("<tt/>".getBytes())));
  }

  private static void assertCue(long start, long end, String text, SeekPoint point) {
    assertEquals(start, point.getStartTimeMs());
    assertEquals(end, point.getEndTimeMs());
    assertEquals(text, point.getText());
  }

  @Test
  public void playerListsSubtitleTracksAndSendsCuesAsItPlays() throws Exception {
    // A 44-byte WAV header only: mono, 8000 Hz, 16-bit, so 16000 bytes per second. The data size
    // of 64000 bytes declares 4 s of audio, and the RIFF size is 36 plus that data size.
    ByteBuffer wav = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes()).putInt(36 + 64000)
        .put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
        .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(64000);
    Map<String, byte[]> files = Map.of("/a.wav", wav.array(), "/a.srt", SRT.getBytes(),
        "/a.vtt", "WEBVTT\n\n00:01.000 --> 00:02.000 align:start\nHello\n\n00:03.000 --> 00:03.500\nWorld\n".getBytes());
    List<String> requests = Collections.synchronizedList(new ArrayList<>());
    // Port 0 lets the system pick a free port, which is read back below to build the URLs.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      requests.add(exchange.getRequestURI().getPath());
      // Unknown paths get a 404 with length -1, which sends no body. Every requested path is
      // recorded so retries can be counted.
      exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) out.write(body);
      }
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    List<String> events = new ArrayList<>();
    MediaPlayer player = new MediaPlayer();
    player.setOnInfoListener((mp, what, extra, obj) -> events.add("info " + what + " " + extra));
    player.setOnTimedTextListener((mp, text) -> events.add(text.getText() + " at " + mp.getCurrentPosition()));
    player.setOnTimedTextCuesListener((mp, cues) -> events.add(cues.length + " cue " + cues[0].getText()));
    player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(url + "/a.wav"));
    player.prepareAsync(0, new PlayerConfiguration());
    player.addTimedTextSource(Uri.parse(url + "/a.vtt"), "en", "WebVTT", null);
    // The count of 2 is the media's own track plus the WebVTT one, so the WebVTT track is in place
    // before the SubRip file is added.
    await(() -> player.getTrackInfo().length == 2);
    player.addTimedTextSource(Uri.parse(url + "/a.srt"), "de", "SubRip", null);
    // A 404 is retried 3 times (after 0, 1 and 2 s), then given up with info 100201.
    player.addTimedTextSource(Uri.parse(url + "/b.vtt"), "fr", null, null);
    await(() -> events.contains("info 100201 -1004") && player.getTrackInfo().length == 3);
    server.stop(0);
    // Four requests: the first one plus the three retries; the failed file adds no track, which
    // leaves three.
    assertEquals(4, Collections.frequency(requests, "/b.vtt"));
    MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
    assertEquals(3, tracks[1].getTrackType());
    assertEquals(3, tracks[2].getTrackType());

    events.clear();
    player.start();
    idle(999);
    // Playback starts at 0, so nothing is sent through 999 ms, and the first cue fires exactly
    // when simulated time reaches 1000.
    assertTrue(events.isEmpty());
    idle(1);
    // Only the WebVTT track's cues arrive, not the SubRip cue that also starts at 1000 ms. For
    // each cue the text listener runs before the cues listener.
    assertEquals(Arrays.asList("Hello at 1000", "1 cue Hello"), events);
    idle(2000);
    assertEquals(Arrays.asList("Hello at 1000", "1 cue Hello", "World at 3000", "1 cue World"), events);
  }

  @Test
  public void chosenSubtitleTrackKeepsItsCuesWhenAnotherFileLoads() throws Exception {
    Map<String, byte[]> files = Map.of("/a.vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nA\n".getBytes(),
        "/b.vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\nB\n".getBytes());
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = files.get(exchange.getRequestURI().getPath());
      // Every path this test asks for exists, so the handler never needs a 404.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    String url = "http://127.0.0.1:" + server.getAddress().getPort();
    List<String> texts = new ArrayList<>();
    MediaPlayer player = new MediaPlayer();
    player.setOnTimedTextListener((mp, text) -> texts.add(text.getText()));
    ExternalTimedTextReader reader = new ExternalTimedTextReader(player);
    reader.prepare(RuntimeEnvironment.getApplication(), Looper.getMainLooper(), LoaderOptions.createDefault(), null);
    reader.addTimedTextSource(Uri.parse(url + "/a.vtt"), null, "en", null);
    // The first file's track is chosen without any selectTrack call, which is why its cue A
    // arrives.
    await(() -> texts.contains("A"));
    reader.addTimedTextSource(Uri.parse(url + "/b.vtt"), null, "de", null);
    await(() -> reader.getTrackInfos().size() == 2);
    // Track 0's only cue is past; choosing track 1 still sends its cue, and a later file leaves
    // the choice alone.
    texts.clear();
    reader.selectTrack(1, true, true);
    idle(500);
    reader.addTimedTextSource(Uri.parse(url + "/a.vtt"), null, "fr", null);
    await(() -> reader.getTrackInfos().size() == 3);
    idle(500);
    server.stop(0);
    // The empty text comes first when the choice changes, then B; the third file brings no A.
    assertEquals(Arrays.asList("", "B"), texts);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls for up to 20 s of real time and fails once that runs out. Each round advances the main
    // looper 100 ms so posted results are delivered, then sleeps 10 ms so server and load threads
    // can work. Simulated time therefore moves on while waiting.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue(System.currentTimeMillis() < end);
      idle(100);
    }
  }

  @Test
  public void cueMappersKeepTextAndPlacement() {
    // The factory keeps text, VTT settings and TTML region as given, except that a null text
    // becomes an empty string; a null region stays null.
    TimedTextCue vtt = TimedTextCue.ttmlCueFactory.create(new TextCue("line", "align:start", null));
    assertEquals("line", vtt.getText());
    assertEquals("align:start", vtt.getVttCueSettings());
    assertNull(vtt.getTtmlRegion());
    TimedTextCue ttml = TimedTextCue.ttmlCueFactory.create(new TextCue(null, null, "r1"));
    assertEquals("", ttml.getText());
    assertEquals("r1", ttml.getTtmlRegion());
    // cueFactory maps a SeekPoint's text only and carries no VTT settings.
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
    proxy.onPlayerError(time, RendererException.create(new SocketTimeoutException(), "audio", 1, null, 4, false));
    proxy.onLoadError(time, new LoadEventInfo(1, new DataSpec.DataSpecBuilder().setUri("http://127.0.0.1/a").build(), 0),
        new LoadDataSpec(10001), new IOException("reset"), false);

    // The proxy rewrites values before passing them on. State 7 becomes 4 and reason 9 becomes 1.
    // The SocketTimeoutException renderer error becomes -110, and the load IOException becomes
    // -1004 with track type -1.
    assertEquals(Arrays.asList(
        "onPlaybackStateChanged 4",
        "onPlayWhenReadyChanged true 1",
        "onPlayerError -110",
        "onLoadError data 10001/-1 -1004 false"), calls);
  }

  @Test
  public void authSessionThatFailsToStartSendsNoTimeOut() {
    List<String> events = new ArrayList<>();
    AuthSession session = new AuthSession(RuntimeEnvironment.getApplication());
    boolean started = session.start(Uri.parse("http://127.0.0.1/auth"), "user", new AuthSession.AuthCallback() {
      @Override public void onAuthenticated() { events.add("authenticated"); }
      @Override public void onAuthenticationFailed(IOException e) { events.add(e.getMessage()); }
      @Override public void onTokenRefreshed() { events.add("refreshed"); }
      @Override public void onTokenRefreshFailed(IOException e) { events.add("refresh failed"); }
    }, 500);
    // Its own encrypt() is not supported, so no request goes out and start's false is the only
    // answer: no time-out follows.
    assertFalse(started);
    // 1000 ms is twice the 500 ms time-out given to start, so a pending time-out would have fired
    // by now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    assertTrue(events.isEmpty());
    assertNull(session.getToken());
  }
}
