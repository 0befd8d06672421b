/*
 * Exercises a DrmLicenseCallback wired to a FilteringDataSource plugin against an HttpServer on
 * loopback. The server records each request's method, URI, body, X-Token and User-Agent in seen,
 * and answers "license" with 200, or an empty 403 for /denied. Every test gets its callback from
 * callback(), which hands the shared options to the plugin first and checks that Widevine is
 * picked over PlayReady, so a test must change options or plugin before calling it. The cases
 * cover the configured license URL and header, a plugin answering from another thread, failure
 * causes, PlayReady custom data with Widevine provisioning, and per-scheme security levels.
 */
package app.abr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lantalia.media.FilteringDataSource;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

/** License and provisioning requests of the device DRM, through the player's plugin chain. */
@RunWith(RobolectricTestRunner.class)
public class DrmLicenseCallbackTest {
  private static final UUID WIDEVINE = DrmSchemes.WIDEVINE_UUID;
  private HttpServer server;
  private String base;
  /**
   * Holds only the last request the server handled; each request overwrites it, so assertions read
   * it right after the call that caused it.
   */
  private String seen;
  /**
   * Shared by the plugin and the callback; tests change its fields before callback() to change
   * what both of them see.
   */
  private final LoaderOptions options = new LoaderOptions();
  /**
   * Read by callback() at the moment it runs, so a test that replaces it must do so first, as the
   * asynchronous-answer test does.
   */
  private FilteringDataSource plugin = new FilteringDataSource();

  @Before
  public void serve() throws Exception {
    // Port 0 lets the system pick a free port, and base is built below from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      seen = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + " | "
          + exchange.getRequestHeaders().getFirst("X-Token") + " " + exchange.getRequestHeaders().getFirst("User-Agent");
      // Only /denied gets an empty body, and that empty body picks both the 403 code and the -1
      // length, which sends no response body at all.
      byte[] body = exchange.getRequestURI().getPath().equals("/denied") ? new byte[0] : "license".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(body.length == 0 ? 403 : 200, body.length == 0 ? -1 : body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The key request's own URL points at port 1, so a request arriving here at /license shows
    // that this configured URL took its place.
    options.widevineServerUrl = base + "/license";
    // Given as one "name: value" string; the expected seen value shows it arriving as an X-Token
    // header of t1.
    options.widevineServerHeader = "X-Token: t1";
  }

  @After
  public void stop() {
    server.stop(0);
  }

  private DrmLicenseCallback callback() throws Exception {
    // The plugin receives the options before the callback is built on it.
    plugin.setSessionOptions(options);
    DrmLicenseCallback callback = new DrmLicenseCallback(plugin, new DefaultHttpDataSource.Factory(), options);
    // PlayReady is offered too, but this device supports only Widevine of the two.
    assertEquals(WIDEVINE, callback.chooseUuid(new UUID[] {DrmSchemes.PLAYREADY_UUID, WIDEVINE},
        new DrmInitData.Entry[] {new DrmInitData.Entry(DrmSchemes.PLAYREADY_UUID, new byte[1]), new DrmInitData.Entry(WIDEVINE, new byte[1])}));
    return callback;
  }

  private static MediaDrmWrapper.KeyRequest challenge() {
    return new MediaDrmWrapper.KeyRequest("challenge".getBytes(StandardCharsets.UTF_8), "http://127.0.0.1:1/default");
  }

  @Test
  public void widevineLicenseIsRequestedFromTheConfiguredServer() throws Exception {
    byte[] license = callback().getLicense(WIDEVINE, challenge());

    assertArrayEquals("license".getBytes(StandardCharsets.UTF_8), license);
    // Traced: a POST to /license with the challenge bytes as its body, X-Token t1 from the
    // configured header, and the User-Agent the request chain sets for Widevine.
    assertEquals("POST /license challenge | t1 INIMediaPlayer (default; widevine)", seen);
  }

  @Test
  public void aPluginAnsweringLaterGivesEachRequestItsOwnLicense() throws Exception {
    // Kept so the helper thread can wait until the test thread blocks inside getLicense.
    Thread caller = Thread.currentThread();
    plugin = new FilteringDataSource() {
      int answers;

      @Override
      public void requestLicense(int id, UUID uuid, DrmPlugin.KeyRequest request, DrmPlugin.SchemeData schemeData) {
        // Each request raises the counter before its answer is built, so the first call is
        // answered "license 1" and the second "license 2".
        byte[] license = ("license " + ++answers).getBytes(StandardCharsets.UTF_8);
        new Thread(() -> {
          // Answers once the request waits for it, or at a deadline.
          long deadline = System.currentTimeMillis() + 2000;
          // Spins until the caller is WAITING, or for at most 2 s, so the answer normally comes
          // after the callback has begun waiting for it.
          while (caller.getState() != Thread.State.WAITING && System.currentTimeMillis() < deadline) {
            Thread.yield();
          }
          try {
            // The answer carries the request's id, which is how it reaches the getLicense call
            // that asked rather than the other one.
            provideKeyResponse(id, DrmPlugin.ProvisionRequest.create(uuid, request.uri, Collections.emptyMap(), license));
          } catch (DrmPlugin.DrmException e) {
            throw new AssertionError(e);
          }
        }).start();
      }
    };
    DrmLicenseCallback callback = callback();

    assertArrayEquals("license 1".getBytes(StandardCharsets.UTF_8), callback.getLicense(WIDEVINE, challenge()));
    assertArrayEquals("license 2".getBytes(StandardCharsets.UTF_8), callback.getLicense(WIDEVINE, challenge()));
  }

  @Test
  public void deniedAndUnreachableLicenseServersThrow() throws Exception {
    options.widevineServerUrl = base + "/denied";
    try {
      callback().getLicense(WIDEVINE, challenge());
      fail();
    } catch (MediaDrmCallbackException e) {
      // The cause is the HTTP error itself, and its response keeps the 403 code.
      assertEquals(403, ((HttpErrors.InvalidResponseCodeException) e.getCause()).response.code);
    }
    // With the server stopped, the next request fails to connect instead of getting a status.
    server.stop(0);
    try {
      callback().getLicense(WIDEVINE, challenge());
      fail();
    } catch (MediaDrmCallbackException e) {
      // That connection failure arrives wrapped in a FragmentException whose message names the
      // ConnectException.
      assertTrue(e.getCause() instanceof FragmentException);
      assertTrue(e.getCause().getMessage(), e.getCause().getMessage().contains("ConnectException"));
    }
  }

  @Test
  public void playReadyCustomDataAndWidevineProvisioning() throws Exception {
    options.playReadyCustomData = "custom";
    DrmLicenseCallback callback = callback();

    // The custom data becomes a PRCustomData property for PlayReady only; Widevine gets no extra
    // properties.
    assertEquals(Collections.singletonMap("PRCustomData", "custom"), callback.getRequestProperties(DrmSchemes.PLAYREADY_UUID));
    assertTrue(callback.getRequestProperties(WIDEVINE).isEmpty());
    byte[] certificate = callback.executeProvisionRequest(WIDEVINE,
        new MediaDrmWrapper.ProvisionRequest("req".getBytes(StandardCharsets.UTF_8), base + "/provision?key=k"));
    assertArrayEquals("license".getBytes(StandardCharsets.UTF_8), certificate);
    // The expected prefix shows signedRequest=req appended to the existing query with an
    // ampersand, an empty body (the two spaces before the bar) and no X-Token header, so the
    // configured license header is not sent on provisioning.
    assertTrue(seen, seen.startsWith("POST /provision?key=k&signedRequest=req  | null "));
  }

  @Test
  public void securityLevelIsSetForWidevineOnly() {
    SecurityLevelDrmProvider provider = new SecurityLevelDrmProvider();
    provider.setSecurityLevel("L3");

    // The level set on the provider shows up as the securityLevel property of a Widevine session,
    // while a PlayReady session has none.
    assertEquals("L3", ((FrameworkDrmSession) provider.createDrmSession(WIDEVINE)).getPropertyString("securityLevel"));
    assertNull(((FrameworkDrmSession) provider.createDrmSession(DrmSchemes.PLAYREADY_UUID)).getPropertyString("securityLevel"));
  }
}
