/*
 * Runs a ParsingLoadable on a Loader against a loopback server that serves a description at
 * /description.xml and a 301 to it at /old, counting hits to the former. load() builds the
 * loadable with an HTTP source and starts it with a callback that records completion or the error
 * and asks a DefaultLoadErrorHandlingPolicy whether to retry. It then idles the main looper until
 * a result arrives or 20 s pass. One test parses through the redirect and checks byte counts and
 * the final URI; the other has the parser fail and checks that no retry follows.
 */
package app.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** A ParsingLoadable on a Loader, as MediaDescriptorLoader and the timed-text reader run it. */
@RunWith(RobolectricTestRunner.class)
public class ParsingLoadableTest {
  private static final String BODY = "<Description><URI>http://example/a.m3u8</URI></Description>";
  /**
   * Reads in 7-byte pieces, so the body arrives over several reads and the byte count has to add
   * them all.
   */
  private static final ParsingLoadable.Parser<String> TEXT = (uri, in) -> {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[7];
    for (int n; (n = in.read(buffer)) != -1; ) {
      out.write(buffer, 0, n);
    }
    return out.toString("UTF-8");
  };

  /**
   * Counts requests that reach the description, so the no-retry test can show a single fetch.
   */
  private final AtomicInteger hits = new AtomicInteger();
  private HttpServer server;
  private String base;
  private ParsingLoadable<String> completed;
  private IOException error;
  private int errorCount;

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/description.xml", exchange -> {
      hits.incrementAndGet();
      byte[] body = BODY.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.createContext("/old", exchange -> {
      exchange.getResponseHeaders().add("Location", "/description.xml");
      // A permanent redirect with no body; the loadable has to end up at /description.xml.
      exchange.sendResponseHeaders(301, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private void load(String path, ParsingLoadable.Parser<String> parser) throws InterruptedException {
    LoadErrorHandlingPolicy policy = new DefaultLoadErrorHandlingPolicy(DefaultLoadErrorHandlingPolicy.DEFAULT_MIN_LOADABLE_RETRY_COUNT);
    DataSource source = new DefaultHttpDataSource.Factory().setUserAgent("MediaPlayer").createDataSource();
    ParsingLoadable<String> loadable = new ParsingLoadable<>(source, Uri.parse(base + path), 4, parser);
    new Loader("MultiAngleComp", new LoaderOptions()).startLoading(loadable,
        new Loader.LoadCallback<ParsingLoadable<String>>() {
          @Override
          public void onLoadCompleted(ParsingLoadable<String> l, long elapsedRealtimeMs, long loadDurationMs) {
            completed = l;
          }

          @Override
          public void onLoadCanceled(ParsingLoadable<String> l, long elapsedRealtimeMs, long loadDurationMs,
              boolean released) {
          }

          @Override
          public Loader.LoadAction onLoadError(ParsingLoadable<String> l, long elapsedRealtimeMs,
              long loadDurationMs, IOException e, int count) {
            error = e;
            errorCount = count;
            // Describes the failed load for the policy using the loadable's own task id, spec,
            // URI, headers and byte count.
            LoadEventInfo info = new LoadEventInfo(l.loadTaskId, l.dataSpec, l.getUri(), l.getResponseHeaders(),
                elapsedRealtimeMs, loadDurationMs, l.getBytesRead());
            long delay = policy.getRetryDelayMsFor(
                new LoadErrorHandlingPolicy.LoadErrorInfo(info, new LoadDataSpec(l.type), e, count));
            // A delay equal to this sentinel ends the load as fatal; any other delay schedules a
            // retry after that many milliseconds.
            return delay == -9223372036854775807L ? Loader.DONT_RETRY_FATAL : Loader.createRetryAction(false, delay);
          }
        }, 3);
    // Sleeps 5 ms of real time per pass and idles 20 ms of the shadow clock, so callbacks posted
    // to the main looper run.
    for (long end = System.currentTimeMillis() + 20000; completed == null && error == null
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  @Test
  public void parsesTheServedBodyAndReportsBytesAndFinalUri() throws Exception {
    load("/old", TEXT);
    assertEquals(BODY, completed.getResult());
    // The body is ASCII, so its character count equals both the bytes read and the content length
    // the server sent.
    assertEquals(BODY.length(), completed.getBytesRead());
    assertEquals(BODY.length(), completed.getContentLength());
    // Read after the load closed its source.
    assertEquals(Uri.parse(base + "/description.xml"), completed.getUri());
    assertEquals("127.0.0.1", completed.host);
  }

  @Test
  public void aParsingErrorIsNotRetried() throws Exception {
    load("/description.xml", (uri, in) -> {
      throw new ParsingError("no <URI>");
    });
    assertNull(completed);
    assertTrue(error instanceof ParsingError);
    // The count passed with the first error is 1.
    assertEquals(1, errorCount);
    // Any retry would be due within these 10 s of the main looper, then reach the server.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    // Gives a retry, if one had been scheduled, real time to reach the server before hits is read.
    Thread.sleep(200);
    assertEquals(1, hits.get());
  }
}
