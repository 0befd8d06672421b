/*
 * Drives offline audio downloads end to end under Robolectric. A local HttpServer serves a
 * generated WAV file, AudioDownloadManager starts the download, and await pumps the main looper
 * and runs each AudioDownloadService intent that the code starts, because the shadow application
 * only records started services. The download change callback turns each status into a short
 * string in changes, and the tests compare these strings as ordered lists. The rest latch holds
 * back the second half of book.wav so a test can see a download that is still under way, and stop
 * always releases the latch. Promise outcomes are collected in results in call order.
 */
package com.vallatix.audioplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lantalia.media.download.Downloader;
import com.sun.net.httpserver.HttpServer;
import com.vallatix.MainApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import app.abr.DataSource;
import app.abr.DataSpec;
import app.abr.DefaultHttpDataSource;
import kotlin.Unit;

/** The download half of offline audio: AudioDownloadManager -> Downloader -> AudioDownloadService -> the app's storage. */
@RunWith(RobolectricTestRunner.class)
public class AudioDownloadTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * 44 header bytes plus 40000 data bytes make 40044 in all, so the server sends wav.length / 2 =
   * 20022 bytes before it waits.
   */
  private final byte[] wav = wav(40000);
  /**
   * Counted down once, either by a test so book.wav can finish or by stop, so a handler blocked in
   * await is always released.
   */
  private final CountDownLatch rest = new CountDownLatch(1);
  /**
   * Synchronized because the download callback can append from another thread while the test
   * thread polls the list.
   */
  private final List<String> changes = Collections.synchronizedList(new ArrayList<>());
  private final List<Object> results = new ArrayList<>();
  /**
   * Each resolve adds its value and each reject adds its code or message, so a test can compare
   * the whole sequence of outcomes.
   */
  private final Promise promise = new Promise() {
    @Override public void resolve(Object value) { results.add(value); }
    @Override public void reject(String code, Throwable throwable) { results.add(code); }
    @Override public void reject(Throwable throwable) { results.add(throwable.getMessage()); }
  };
  private HttpServer server;
  private String url;
  private AudioDownloadManager manager;
  /**
   * Inert player: every control does nothing, and it reports no current item and never playing.
   */
  private final IAudioPlayerControl player = new IAudioPlayerControl() {
    public void pause() {}
    public void resume() {}
    public void stop(boolean silent) {}
    public PlayItem getCurrentPlayItem() { return null; }
    public boolean isPlaying() { return false; }
  };
  /**
   * The last AudioDownloadService that await built, kept so a test can read its foreground
   * notification.
   */
  private Service service;

  @Before
  public void start() throws Exception {
    // The file's second half is held back until the test lets it go, so the download is seen under way;
    // cut.wav ends after the first half.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // A cached pool lets one handler block on rest while other requests to the server are still
    // answered.
    server.setExecutor(Executors.newCachedThreadPool());
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Any other path gets a 404 status with no body, because the length is -1.
      if (!path.equals("/book.wav") && !path.equals("/cut.wav")) {
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      // The full length is announced for cut.wav as well, so that response ends short of its
      // Content-Length.
      exchange.sendResponseHeaders(200, wav.length);
      try (OutputStream body = exchange.getResponseBody()) {
        body.write(wav, 0, wav.length / 2);
        // Flushed so the first half reaches the client before the handler blocks on rest.
        body.flush();
        if (path.equals("/cut.wav")) {
          // Closing after half the announced bytes cuts the cut.wav response short.
          exchange.close();
          return;
        }
        rest.await();
        body.write(wav, wav.length / 2, wav.length - wav.length / 2);
      } catch (Exception e) {
        // the client closed early (the format sniff reads only the start)
      }
    });
    server.start();
    // Port 0 at creation lets the system choose a free port, which is read back here.
    url = "http://127.0.0.1:" + server.getAddress().getPort();
    manager = new AudioDownloadManager(new ReactApplicationContext(app), player);
    // Each change is recorded as a string. For example, state 3 with reason 0 gives "state 3 ",
    // and trim makes it "state 3". A failure gives "state 4 error -1004", and a null status with a
    // reason gives only "error N".
    manager.setDownloadChangeCallback((uri, status, reason, e) -> {
      changes.add(((status == null ? "" : "state " + status.getState() + " ") + (reason != 0 ? "error " + reason : "")).trim());
      // The callback is a Kotlin function type, so the lambda has to return Unit.INSTANCE.
      return Unit.INSTANCE;
    });
  }

  @After
  public void stop() {
    // Releases any handler still waiting on rest before the server stops, so no pool thread is
    // left blocked.
    rest.countDown();
    server.stop(0);
  }

  @Test
  public void downloadsToStorageWithNotificationAndReadsBackOffline() throws Exception {
    Uri uri = Uri.parse(url + "/book.wav");
    assertTrue(manager.startDownload(item(uri.toString())));
    Downloader downloader = ((MainApplication) app).getDownloader();
    // Waits until exactly the first half, 20022 bytes, is recorded, which is all the server has
    // sent so far.
    await(() -> downloader.getDownloadStatus(uri) != null && downloader.getDownloadStatus(uri).getBytesDownloaded() == wav.length / 2);
    // Lets one more second of main-looper work run before the foreground notification is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertEquals("Downloading", notification.extras.getString(Notification.EXTRA_TITLE));
    // 20022 of 40044 bytes is 50 percent.
    assertEquals(50, notification.extras.getInt(Notification.EXTRA_PROGRESS));

    rest.countDown();
    await(() -> changes.contains("state 3"));
    // The complete sequence of changes, with no repeats and no errors.
    assertEquals(List.of("state 0", "state 2", "state 3"), changes);
    assertEquals(wav.length, downloader.getDownloadStatus(uri).getBytesDownloaded());
    File[] files = new File(app.getFilesDir(), "downloads").listFiles();
    assertEquals(1, files.length);
    assertEquals(wav.length, files[0].length());
    // an app started again finds the download in its storage
    Downloader restarted = new Downloader(app, app.getFilesDir().getAbsolutePath(), "agent");
    // A new Downloader over the same files directory must still report the finished download and
    // its full size.
    assertEquals(3, restarted.getDownloadStatus(uri).getState());
    assertEquals(wav.length, restarted.getDownloadStatus(uri).getBytesDownloaded());

    // Once the server is gone, every byte has to come from storage through the caching data
    // source.
    server.stop(0);
    DataSource source = downloader.getDataSourceFactoryUsingCache(new DefaultHttpDataSource.Factory()).createDataSource();
    source.open(new DataSpec.DataSpecBuilder().setUri(uri).build());
    ByteArrayOutputStream read = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    // Reads until the source returns -1, which marks the end of input.
    for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
      read.write(buffer, 0, n);
    }
    source.close();
    assertArrayEquals(wav, read.toByteArray());
  }

  @Test
  public void cutDownloadFailsAndKeepsNothingToPlay() throws Exception {
    Uri uri = Uri.parse(url + "/cut.wav");
    // cut.wav ends after half of its announced length, so this download cannot complete.
    manager.startDownload(item(uri.toString()));
    // Three changes are expected: the first two states, then the failing state with its reason.
    await(() -> changes.size() == 3);
    assertEquals(List.of("state 0", "state 2", "state 4 error -1004"), changes);
    // With a null upstream factory, the source can only serve stored data, and the test expects
    // opening this URI to throw.
    DataSource source = ((MainApplication) app).getDownloader().getDataSourceFactoryUsingCache(null).createDataSource();
    assertThrows(IOException.class, () -> source.open(new DataSpec.DataSpecBuilder().setUri(uri).build()));
  }

  @Test
  public void clearAllAgainWhileOneIsPendingRejectsTheSecond() throws Exception {
    Uri uri = Uri.parse(url + "/book.wav");
    manager.startDownload(item(uri.toString()));
    rest.countDown();
    await(() -> changes.contains("state 3"));
    // The first clear is still pending when the second arrives, so the second is rejected at once
    // and the first resolves with null only after await runs the started service.
    manager.clearFiles(promise);
    manager.clearFiles(promise);
    assertEquals(List.of("ALREADY REQUESTED"), results);
    await(() -> results.size() == 2);
    assertNull(results.get(1));
  }

  @Test
  public void selectedRemovalResolvesWhenRemovedAtOnce() throws Exception {
    Uri uri = Uri.parse(url + "/book.wav");
    manager.startDownload(item(uri.toString()));
    rest.countDown();
    await(() -> changes.contains("state 3"));
    Downloader downloader = ((MainApplication) app).getDownloader();
    // A phone that runs the removal at once: the removed callback comes before removeFiles returns.
    ReactApplicationContext atOnce = new ReactApplicationContext(app) {
      // This context runs the service synchronously and waits until the download status is gone,
      // so the removal finishes inside removeFiles.
      @Override public ComponentName startService(Intent intent) {
        Robolectric.buildService(AudioDownloadService.class, intent).create().startCommand(0, 1);
        try {
          await(() -> downloader.getDownloadStatus(uri) == null);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
        return null;
      }
    };
    new AudioDownloadManager(atOnce, player).removeFiles(promise, List.of(uri.toString()));
    // The promise must already hold null, with no looper idling after removeFiles.
    assertEquals(Collections.singletonList(null), results);
  }

  /**
   * Builds a PlayItem for the given URL. Every other field is fixed.
   */
  private static PlayItem item(String mediaUrl) {
    return new PlayItem(1, 1, 1, "", "Artist", mediaUrl, null, 5000, 0, null, true, 0L, PlaybackState.Idle,
        false, null, 1f, false, false);
  }

  /** Lets time pass on the main looper and runs the services the code starts (as the start does) until the condition holds. */
  private void await(BooleanSupplier condition) throws InterruptedException {
    // Polls every 10 ms for up to 20 s, and the assertion fails the test once the deadline has
    // passed.
    for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      // Drains every recorded start intent, builds and starts each service, and keeps the last one
      // in service.
      for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
        service = Robolectric.buildService(AudioDownloadService.class, intent).create().startCommand(0, 1).get();
      }
    }
  }

  /** A mono 16-bit 8 kHz WAV file with the given number of data bytes. */
  private static byte[] wav(int dataBytes) {
    // A 44-byte RIFF/WAVE header and then the data, written little-endian as WAV requires.
    ByteBuffer b = ByteBuffer.allocate(44 + dataBytes).order(ByteOrder.LITTLE_ENDIAN);
    // The header holds the RIFF size (36 plus the data), a 16-byte PCM fmt chunk of format 1, one
    // channel, 8000 samples a second, 16000 bytes a second (8000 × 2), block align 2, 16 bits, and
    // then the data chunk size.
    b.put("RIFF".getBytes()).putInt(36 + dataBytes).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
        .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
        .put("data".getBytes()).putInt(dataBytes);
    for (int i = 0; i < dataBytes; i++) {
      // A repeating pattern rather than silence, so a byte-for-byte comparison catches shifted or
      // missing data.
      b.put((byte) (i * 7));
    }
    return b.array();
  }
}
