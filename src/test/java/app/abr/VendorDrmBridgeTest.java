package app.abr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.fail;

import android.net.Uri;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The sources and URIs that go through the vendor's DRM module (DrmBridge). */
@RunWith(RobolectricTestRunner.class)
public class VendorDrmBridgeTest {
  private final LoaderOptions options = new LoaderOptions();

  @After
  public void resetVendor() {
    // Keeps one test's vendor from carrying into the next test.
    VendorConfig.vendor = null;
  }

  private DataSource playerSource() {
    // The source shares this test's options object, so customConfiguration3 changed after it is
    // built still takes effect on the next open.
    return new DefaultDataSource(RuntimeEnvironment.getApplication(), new DefaultHttpDataSource.Factory().createDataSource(), options);
  }

  private static byte[] readAll(DataSource source) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[100];
    // Reads in 100-byte steps until -1, so sources must serve data across several reads. The
    // source is closed afterwards.
    for (int n; (n = source.read(buffer, 0, buffer.length)) != -1; ) {
      out.write(buffer, 0, n);
    }
    source.close();
    return out.toByteArray();
  }

  /** A dnp file: table size, table (version, duration, count, then timestamp and 188-byte-unit offset per segment), payload. */
  private static File dnpFile(int version, byte[] payload) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    // 36 bytes, for the nine 4-byte ints written next.
    out.writeInt(36);
    // The values are version, duration 10 and count 3, then the pairs (100, 0), (102, 1) and (104,
    // 2). The last offset, 2, is 376 bytes.
    for (int value : new int[] {version, 10, 3, 100, 0, 102, 1, 104, 2}) {
      out.writeInt(value);
    }
    out.write(payload);
    File file = File.createTempFile("movie", ".dnp");
    Files.write(file.toPath(), bytes.toByteArray());
    return file;
  }

  @Test
  public void dnpFileIsReadThroughTheBridgeFromItsSegmentTable() throws Exception {
    // With this vendor, dnp URIs go through the bridge, and customConfiguration3 supplies the
    // client id.
    VendorConfig.vendor = VendorType.OKSUSU;
    options.customConfiguration3 = "client";
    byte[] payload = new byte[400];
    for (int i = 0; i < payload.length; i++) {
      payload[i] = (byte) i;
    }
    Uri uri = Uri.parse("dnp://" + dnpFile(1, payload).getPath());
    DataSource source = playerSource();

    // The last segment offset (2 x 188) is the payload size; bytes after it are not served.
    assertEquals(376, source.open(new DataSpec.DataSpecBuilder().setUri(uri).build()));
    assertArrayEquals(Arrays.copyOf(payload, 376), readAll(source));

    try {
      // Same payload, but table version 2, which open rejects with code -1230001.
      source.open(new DataSpec.DataSpecBuilder().setUri(Uri.parse("dnp://" + dnpFile(2, payload).getPath())).build());
      fail();
    } catch (DnpDataSource.DnpException e) {
      assertEquals(-1230001, e.errorCode);
    }
    // Without a client id, the error reports its own code under OKSUSU.
    options.customConfiguration3 = null;
    assertEquals(-1200000, ExceptionParser.parseException(assertThrows(DnpDataSource.DnpException.class,
        () -> source.open(new DataSpec.DataSpecBuilder().setUri(uri).build()))).errorCode);
  }

  @Test
  public void playInfoUriServesTheBridgesBytes() throws Exception {
    // Port 0 lets the system pick a free port, which is read back with getAddress.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/playinfo", exchange -> {
      byte[] body = "{\"play\":1}".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    // The request URL rides Base64-encoded in the host, so it is chosen to encode without a '/'.
    String encoded = "/";
    // encoded starts as "/", so the loop runs at least once and stops at the first n whose URL
    // encodes without a '/'.
    for (int i = 0; encoded.contains("/"); i++) {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/playinfo?n=" + i;
      encoded = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
    DataSource source = playerSource();

    // 10 is the byte length of the JSON body.
    assertEquals(10, source.open(new DataSpec.DataSpecBuilder().setUri("skdrmplayinfo://" + encoded).build()));
    assertEquals("{\"play\":1}", new String(readAll(source), StandardCharsets.UTF_8));
    server.stop(0);
  }

  @Test
  public void deviceTokenIsAddedOnce() throws Exception {
    Uri uri = DrmUriBuilder.addDeviceToken(Uri.parse("http://127.0.0.1/live.m3u8?a=1"));

    assertEquals("http://127.0.0.1/live.m3u8?a=1&token=" + DrmBridge.getDeviceInfo(), uri.toString());
    // A second call returns an equal URI, so an existing token is not appended again.
    assertEquals(uri, DrmUriBuilder.addDeviceToken(uri));
  }
}
