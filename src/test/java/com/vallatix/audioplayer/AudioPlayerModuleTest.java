/*
 * Exercises AudioPlayerModule as it is taken from the app's React instance manager, playing a
 * four-second WAV file served by a local HttpServer. Events are read back as text. start redirects
 * System.out into out, and events() keeps each line that begins with "event ", so the tests
 * compare event names and JSON bodies. call clears results, runs one module call, idles the main
 * looper and expects exactly one promise value. await advances the looper and runs each
 * AudioDownloadService start, because playing a URL also stores the file. stop restores stdout and
 * clears MediaControl's static instance.
 */
package com.vallatix.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.lantalia.media.MediaPlayer;
import com.sun.net.httpserver.HttpServer;
import com.vallatix.MainApplication;
import com.vallatix.audioplayer.mediacontrol.MediaControl;
import com.vallatix.audioplayer.mediacontrol.MediaControlService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AudioPlayerModule as the registered package makes it, over MediaPlayer and the
 * engine, playing a WAV file served on 127.0.0.1 after downloading it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerModuleTest {
  /** Four seconds of 8 kHz mono 16-bit sound: 16000 bytes a second. */
  private static final byte[] WAV = wav(64000);

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Collects everything printed during a test, and events() parses it.
   */
  private final ByteArrayOutputStream out = new ByteArrayOutputStream();
  /**
   * The real stdout, put back in stop.
   */
  private final PrintStream stdout = System.out;
  private final List<Object> results = new ArrayList<>();
  /**
   * Unlike the other tests, a reject without a code adds the throwable itself to results.
   */
  private final Promise promise = new Promise() {
    @Override public void resolve(Object value) { results.add(value); }
    @Override public void reject(String code, Throwable throwable) { results.add(code); }
    @Override public void reject(Throwable throwable) { results.add(throwable); }
  };
  private HttpServer server;
  private String url;
  private AudioPlayerModule module;

  @Before
  public void start() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      boolean found = exchange.getRequestURI().getPath().equals("/book.wav");
      // Length -1 sends the 404 with no body.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? WAV.length : -1);
      try (OutputStream body = exchange.getResponseBody()) {
        // Writes the whole file in one go; the catch covers a client that closes after reading
        // only the start.
        if (found) body.write(WAV);
      } catch (Exception e) {
        // the format sniff reads only the start
      }
    });
    server.start();
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    // The phone's part: binding to MediaControlService reaches the service that the manifest declares.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MediaControlService.class),
        Robolectric.buildService(MediaControlService.class).create().get().onBind(new Intent()));
    // Uses the AudioPlayerModule that the registered package created, so the test drives the
    // instance the app itself uses.
    for (NativeModule candidate : ((MainApplication) app).getReactNativeHost().getReactInstanceManager().getNativeModules()) {
      if (candidate instanceof AudioPlayerModule) module = (AudioPlayerModule) candidate;
    }
    // Autoflush puts each event line in out as soon as it is printed.
    System.setOut(new PrintStream(out, true));
    module.addListener("onPlaybackStateChanged");
  }

  @After
  public void stop() throws Exception {
    // stdout is restored before anything else, so later output is not captured into out.
    System.setOut(stdout);
    server.stop(0);
    // One MediaControl per process: the next test's app starts from none, as a new process would.
    Field instance = MediaControl.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // Setting a static field with a null target clears it.
    instance.set(null, null);
  }

  @Test
  public void playsWithEventsProgressSeekRatePauseAndCompletion() throws Exception {
    // With immediatePlay true, the state goes from preparing to prepared to playing.
    module.preparePlay(item(url + "/book.wav"));
    await(() -> events().contains("onPlaybackStateChanged {\"state\":\"playing\"}"));
    List<String> events = events();
    // The item change is the first event, ahead of any state change.
    assertTrue(events.get(0).startsWith("onPlayerItemChanged {\"item\":{\"storyId\":1"));
    assertEquals(List.of("{\"state\":\"preparing\"}", "{\"state\":\"prepared\"}", "{\"state\":\"playing\"}"),
        bodies(events, "onPlaybackStateChanged"));

    // 1.5 s of playback reads back as 1, and after the seek to 2.5 it reads 2, so progress comes
    // back as whole seconds.
    assertEquals(1, call(() -> { idle(1500); module.getProgress(promise); }));
    assertNull(call(() -> module.seekTo(2.5, promise)));
    assertEquals(2, call(() -> module.getProgress(promise)));
    // The rate is set without a promise, and getRate returns it as a double.
    module.setRate(1.5f);
    assertEquals(1.5, call(() -> module.getRate(promise)));
    module.pause();
    // 3 s of idling while paused must not move the position, which stays at 2.
    assertEquals("paused", call(() -> { idle(3000); module.getState(promise); }));
    assertEquals(2, call(() -> module.getProgress(promise)));
    module.resume();
    // 1.5 s of media left, at 1.5 times the speed
    idle(999);
    // Playing resumes from 2.5 s of a 4 s file, and 1.5 s at rate 1.5 takes 1000 ms. So after 999
    // ms there is no finish event yet, and the next millisecond brings it.
    assertTrue(!events().contains("onPlayerItemPlayFinished null"));
    idle(1);
    assertEquals("onPlayerItemPlayFinished null", last(events()));
    // After finishing, the state is idle, and stop leaves it idle.
    assertEquals("idle", call(() -> module.getState(promise)));
    module.stop();
    assertEquals("idle", call(() -> module.getState(promise)));
    // stop also announces that no item is current.
    assertTrue(events().contains("onPlayerItemChanged {\"item\":null}"));
  }

  @Test
  public void downloadsPlaysFromStorageAndRemoves() throws Exception {
    module.preparePlay(item(url + "/book.wav"));
    await(() -> events().contains("onPlaybackStateChanged {\"state\":\"playing\"}"));
    // The stored size is the whole served file, 64044 bytes, returned as a double.
    assertEquals((double) WAV.length, call(() -> module.getSizeOfDownloadedFiles(promise)));
    File[] stored = new File(app.getFilesDir(), "downloads").listFiles();
    assertEquals(1, stored.length);

    // With the server stopped, the second play can only be served from storage.
    server.stop(0);
    module.stop();
    // Runs what stop posted before out is reset, so later checks see only the second play's
    // events.
    idle(0);
    out.reset();
    module.preparePlay(item(url + "/book.wav"));
    await(() -> events().contains("onPlaybackStateChanged {\"state\":\"playing\"}"));
    // 4 s of media at rate 1 has ended after 4000 ms of looper time.
    idle(4000);
    assertEquals("onPlayerItemPlayFinished null", last(events()));

    results.clear();
    // The removal resolves only after await runs the started download service.
    module.removeOfflineAssets(array(url + "/book.wav"), promise);
    await(() -> !results.isEmpty());
    assertEquals(0.0, call(() -> module.getSizeOfDownloadedFiles(promise)));
    // The downloads directory is empty afterwards.
    assertEquals(0, stored[0].getParentFile().listFiles().length);
    // Clearing when nothing is stored still resolves with null.
    assertNull(call(() -> module.clearOfflineAssets(promise)));
  }

  @Test
  public void errorsForBlankUrlAndMissingFile() throws Exception {
    // A blank URL fails at once, with no looper time, and the test needs no await.
    module.preparePlay(item(" "));
    assertEquals("{\"error\":{\"what\":1,\"code\":-1004}}", body(events(), "onPlayerErrorNotified"));
    out.reset();
    // A 404 from the server fails later, so the test waits for the error event.
    module.preparePlay(item(url + "/missing.wav"));
    await(() -> body(events(), "onPlayerErrorNotified") != null);
    assertTrue(body(events(), "onPlayerErrorNotified").contains("\"code\":-101404"));
  }

  @Test
  public void mediaPlayerTracksDurationAndLostStorage() throws Exception {
    module.preparePlay(item(url + "/book.wav"));
    await(() -> events().contains("onPlaybackStateChanged {\"state\":\"playing\"}"));
    // The module's MediaPlayer is read from its private player field.
    Field field = AudioPlayerModule.class.getDeclaredField("player");
    field.setAccessible(true);
    MediaPlayer player = (MediaPlayer) field.get(module);
    MediaPlayer.TrackInfo[] tracks = player.getTrackInfo();
    assertEquals(1, tracks.length);
    // A single raw audio track with an undetermined language.
    assertEquals("TrackInfo(type=audio, mime=audio/raw, lang=und)", tracks[0].toString());
    // 16000 bytes a second times 8 bits gives 128000.
    assertEquals(16000 * 8, tracks[0].getRepresentations()[0].getBitrate());
    // 64000 data bytes at 16000 bytes a second is 4000 ms.
    assertEquals(4000, player.getDuration());
    // A seek past the end leaves the position at the duration, 4000.
    player.seekTo(90000);
    assertEquals(4000, player.getCurrentPosition());

    // The stored file is lost: playing it again (offline only) fails, and the download is dropped.
    module.stop();
    idle(0);
    // Deletes the stored file without telling the Downloader.
    for (File file : new File(app.getFilesDir(), "downloads").listFiles()) {
      assertTrue(file.delete());
    }
    out.reset();
    module.preparePlay(item(url + "/book.wav"));
    await(() -> body(events(), "onPlayerErrorNotified") != null);
    // The same error body as the blank-URL case.
    assertEquals("{\"error\":{\"what\":1,\"code\":-1004}}", body(events(), "onPlayerErrorNotified"));
    // The download record is dropped later, so the test polls until the size reads 0.
    await(() -> call(() -> module.getSizeOfDownloadedFiles(promise)).equals(0.0));
  }

  /**
   * A module call that reports through the promise, and that throws no checked exception.
   */
  private interface Call {
    void run();
  }

  /** Runs the call, lets the main looper run what it posted, and returns the one value it resolved. */
  private Object call(Call call) {
    results.clear();
    call.run();
    idle(0);
    // Exactly one value per call; a missing or extra resolve or reject fails the test.
    assertEquals(1, results.size());
    return results.get(0);
  }

  private static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** Lets time pass for the main looper and the app's threads, running the services the code starts (as the start does). */
  private void await(BooleanSupplier condition) throws Exception {
    // Polls every 10 ms for up to 20 s, and on timeout prints the events seen so far.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out: " + events(), System.currentTimeMillis() < end);
      idle(10);
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        // Only download service starts are run. Other start intents are taken off the queue and
        // dropped.
        if (intent.getComponent().getClassName().equals(AudioDownloadService.class.getName())) {
          Robolectric.buildService(AudioDownloadService.class, intent).create().startCommand(0, 1);
        }
      }
    }
  }

  private List<String> events() {
    List<String> events = new ArrayList<>();
    for (String line : out.toString().split("\n")) {
      // Removes the six-character "event " prefix, which leaves the name, a space and the JSON
      // body.
      if (line.startsWith("event ")) events.add(line.substring(6));
    }
    return events;
  }

  private static List<String> bodies(List<String> events, String name) {
    List<String> bodies = new ArrayList<>();
    for (String event : events) {
      // The trailing space keeps a name from matching a longer name that begins with it.
      if (event.startsWith(name + " ")) bodies.add(event.substring(name.length() + 1));
    }
    return bodies;
  }

  private static String body(List<String> events, String name) {
    List<String> bodies = bodies(events, name);
    // null when no event of that name was printed.
    return bodies.isEmpty() ? null : bodies.get(0);
  }

  private static String last(List<String> events) {
    // Assumes at least one event was printed.
    return events.get(events.size() - 1);
  }

  /**
   * The map a JavaScript caller would pass. The duration of 4 is given in seconds.
   */
  private static ReadableMap item(String mediaUrl) throws Exception {
    return (ReadableMap) Arguments.fromJson(new JSONObject().put("storyId", 1).put("title", "Chapter 1").put("artist", "Ann")
        .put("mediaUrl", mediaUrl).put("coverUrl", JSONObject.NULL).put("duration", 4).put("startOffset", 0)
        .put("customData", JSONObject.NULL).put("immediatePlay", true));
  }

  private static ReadableArray array(String value) throws Exception {
    return (ReadableArray) Arguments.fromJson(new JSONArray().put(value));
  }

  /** A mono 16-bit 8 kHz WAV file with the given number of data bytes. */
  private static byte[] wav(int dataBytes) {
    // Same layout as in the download test: 8000 samples a second × 2 bytes gives a byte rate of
    // 16000.
    ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
    b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(dataBytes);
    for (int i = 0; i < dataBytes; i++) {
      b.put((byte) (i * 7));
    }
    return b.array();
  }
}
