/*
 * Serves an HLS playlist, a DASH manifest, a generated WAV file, a 302 redirect to the manifest
 * and a counted 404 on loopback, then runs a FormatSniffer on each path as sniff() builds it. The
 * sniffer reports through a Handler on the main looper, so sniff() keeps idling that looper until
 * either callback has filled the fields or 20 s pass. Tests then read the detected MIME type,
 * extractor factory, manifest metadata, final DataSpec or error from those fields.
 */
package app.abr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Format detection of served content, as DownloadContentParser runs a FormatSniffer. */
@RunWith(RobolectricTestRunner.class)
public class FormatSnifferTest {
  private static final byte[] HLS = "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\na.ts\n".getBytes(StandardCharsets.UTF_8);
  private static final byte[] MPD = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\"></MPD>\n"
      .getBytes(StandardCharsets.UTF_8);
  /**
   * Counts requests to /missing so the test can see how many times the sniffer tried.
   */
  private final AtomicInteger missingHits = new AtomicInteger();
  private HttpServer server;
  private String base;

  private String mimeType;
  private ExtractorFactory extractorFactory;
  private ManifestMetadata metadata;
  private DataSpec detectedSpec;
  private Exception error;

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    serve("/live.m3u8", 200, HLS);
    serve("/manifest.mpd", 200, MPD);
    serve("/audio.wav", 200, wav());
    server.createContext("/moved", exchange -> {
      exchange.getResponseHeaders().add("Location", "/manifest.mpd");
      // A relative Location and no body; the sniffer has to follow it to /manifest.mpd.
      exchange.sendResponseHeaders(302, -1);
      exchange.close();
    });
    server.createContext("/missing", exchange -> {
      missingHits.incrementAndGet();
      exchange.sendResponseHeaders(404, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void serve(String path, int code, byte[] body) {
    server.createContext(path, exchange -> {
      // The body is fixed, so its full length is sent up front as the content length.
      exchange.sendResponseHeaders(code, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
  }

  /**
   * Builds a WAV-shaped buffer of a 44-byte header and 8000 data bytes: RIFF at offset 0, WAVEfmt
   * at 8, data at 36, and every other header byte left zero.
   */
  private static byte[] wav() {
    byte[] wav = new byte[44 + 8000];
    System.arraycopy("RIFF".getBytes(StandardCharsets.US_ASCII), 0, wav, 0, 4);
    System.arraycopy("WAVEfmt ".getBytes(StandardCharsets.US_ASCII), 0, wav, 8, 8);
    System.arraycopy("data".getBytes(StandardCharsets.US_ASCII), 0, wav, 36, 4);
    for (int i = 44; i < wav.length; i++) {
      // Data bytes follow i * 7 cast to a byte, so they are not all zero; for example i = 44 gives
      // 308, stored as 52.
      wav[i] = (byte) (i * 7);
    }
    return wav;
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Builds the sniffer as DownloadContentParser does, and runs the main looper until it reports. */
  private void sniff(String path) throws InterruptedException {
    DataSource source = new DefaultDataSourceFactory(RuntimeEnvironment.getApplication(), "Media Player", null)
        .createDataSource();
    DataSpec dataSpec = new DataSpec.DataSpecBuilder().setUri(Uri.parse(base + path)).build();
    // The policy's 3 allows three retries after the first try, which the 404 test counts as four
    // hits.
    FormatSniffer sniffer = new FormatSniffer(source, dataSpec, new DefaultLoadErrorHandlingPolicy(3),
        new LoaderOptions(), null);
    sniffer.start(new FormatSniffer.SniffCallback() {
      @Override
      public void onLoadError(DataSpec spec, Exception e) {
        error = e;
      }

      @Override
      public void onFormatDetected(DataSpec spec, String type, ExtractorFactory factory, ManifestMetadata data) {
        detectedSpec = spec;
        mimeType = type;
        extractorFactory = factory;
        metadata = data;
      }
    }, new Handler(Looper.getMainLooper()));
    // Each pass sleeps 5 ms of real time for the loading thread, then runs main-looper work due
    // within the next 20 ms of the shadow clock, which also lets retry delays elapse.
    for (long end = System.currentTimeMillis() + 20000; detectedSpec == null && error == null
        && System.currentTimeMillis() < end; ) {
      Thread.sleep(5);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }
  }

  @Test
  public void hlsPlaylistIsDetectedAndKept() throws Exception {
    sniff("/live.m3u8");
    assertEquals("application/x-mpegURL", mimeType);
    // The playlist bytes are handed on exactly as served, and with no redirect the final URI is
    // the requested one.
    assertArrayEquals(HLS, metadata.data);
    assertEquals(Uri.parse(base + "/live.m3u8"), metadata.finalUri);
  }

  @Test
  public void dashManifestBehindRedirectIsDetectedAtItsFinalUri() throws Exception {
    sniff("/moved");
    assertEquals("application/dash+xml", mimeType);
    // The reported spec points past the redirect, while the metadata keeps the URI that was first
    // requested.
    assertEquals(Uri.parse(base + "/manifest.mpd"), detectedSpec.uri);
    assertEquals(Uri.parse(base + "/moved"), metadata.requestUri);
  }

  @Test
  public void wavFileIsDetectedByItsExtractor() throws Exception {
    sniff("/audio.wav");
    assertEquals("audio/raw", mimeType);
    // Detected by an extractor rather than as a manifest, so no manifest metadata comes with it.
    assertSame(WavExtractor.FACTORY, extractorFactory);
    assertEquals(null, metadata);
  }

  @Test
  public void notFoundIsRetriedThenReported() throws Exception {
    sniff("/missing");
    assertNotNull(error);
    assertTrue(error instanceof HttpErrors.InvalidResponseCodeException);
    // The error passed on is the HTTP failure of the last try.
    assertEquals(404, ((HttpErrors.InvalidResponseCodeException) error).response.code);
    // The first try and the three retries the policy allows.
    assertEquals(4, missingHits.get());
  }
}
