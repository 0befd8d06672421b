/*
 * Serves MediaDescription XML files on loopback and loads each with a MediaDescriptorLoader, whose
 * callback receives either a description or an error. load() idles the main looper until one of
 * them arrives or 20 s pass. Cases cover the relative media URI, headers, angle regions normalized
 * to the frame, a 503 that is retried, and descriptions missing a URI or a thumbnail coordinate.
 */
package app.abr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.net.Uri;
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

/** A multi-angle description served on 127.0.0.1, loaded as MediaPlayer loads it. */
@RunWith(RobolectricTestRunner.class)
public class MediaDescriptorLoaderTest {
    /**
     * The relative URI is resolved against the description's /desc/ location, which gives
     * /media/main.m3u8.
     */
    private static final String CONTENT = "<Content><URI>../media/main.m3u8</URI>"
            + "<Headers><Header name=\"X-Token\" value=\"abc\"/></Headers></Content>";
    /**
     * A 1920x1080 frame with a 1440x1080 main view at the origin and a 480x540 thumbnail at (1440,
     * 540).
     */
    private static final String ANGLES = "<MultiAngle width=\"1920\" height=\"1080\">"
            + "<Main><Coordinate x=\"0\" y=\"0\" width=\"1440\" height=\"1080\"/></Main>"
            + "<Thumbnails><Thumbnail name=\"cam2\"><Coordinate x=\"1440\" y=\"540\" width=\"480\" height=\"540\"/></Thumbnail></Thumbnails>"
            + "</MultiAngle>";

    private HttpServer server;
    private String base;
    private MediaDescription description;
    private Exception error;
    private final AtomicInteger busyHits = new AtomicInteger();

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve("/desc/angles.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<MediaDescription>\n  " + CONTENT + "\n  "
                + ANGLES + "\n</MediaDescription>\n");
        // The same content with its URI element removed.
        serve("/desc/nouri.xml", "<MediaDescription>" + CONTENT.replaceAll("<URI>.*</URI>", "") + ANGLES + "</MediaDescription>");
        byte[] angles = ("<MediaDescription>" + CONTENT + ANGLES + "</MediaDescription>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/desc/busy.xml", exchange -> {
            // Busy on the first request, then served.
            boolean busy = busyHits.getAndIncrement() == 0;
            exchange.sendResponseHeaders(busy ? 503 : 200, busy ? -1 : angles.length);
            if (!busy) {
                exchange.getResponseBody().write(angles);
            }
            exchange.close();
        });
        // Adds a second thumbnail, cam3, with no Coordinate of its own.
        serve("/desc/nocoordinate.xml", "<MediaDescription>" + CONTENT
                + ANGLES.replace("</Thumbnails>", "<Thumbnail name=\"cam3\"></Thumbnail></Thumbnails>") + "</MediaDescription>");
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void serve(String path, String body) {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        server.createContext(path, exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void load(String path) throws InterruptedException {
        // Each report sets both fields, so whichever is non-null tells which kind of result
        // arrived.
        new MediaDescriptorLoader(RuntimeEnvironment.getApplication(), (d, e) -> {
            description = d;
            error = e;
        }).start(Uri.parse(base + path), new LoaderOptions());
        // Each pass idles 500 ms of shadow time, which lets a retry delay after the 503 pass
        // without real waiting.
        for (long end = System.currentTimeMillis() + 20000; description == null && error == null
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    @Test
    public void givesTheResolvedUriHeadersAndRegions() throws Exception {
        load("/desc/angles.xml");
        assertNull(error);
        assertEquals(Uri.parse(base + "/media/main.m3u8"), description.uri);
        assertEquals("abc", description.headers.get("X-Token"));
        // Regions are fractions of the frame: the main view's right edge is 1440 / 1920 = 0.75 and
        // its bottom is 1080 / 1080 = 1.
        assertEquals(new RectF(0, 0, 0.75f, 1), description.layout.main.region);
        assertEquals("cam2", description.layout.subTiles[0].label);
        // The thumbnail spans 1440 / 1920 = 0.75 to 1920 / 1920 = 1 across, and 540 / 1080 = 0.5
        // to 1 down.
        assertEquals(new RectF(0.75f, 0.5f, 1, 1), description.layout.subTiles[0].region);
    }

    @Test
    public void aRetriedLoadReportsOnlyItsResult() throws Exception {
        load("/desc/busy.xml");
        assertNull(error);
        // One 503 and then the successful request, with no error reaching the callback despite the
        // first failure.
        assertEquals(2, busyHits.get());
        assertEquals("cam2", description.layout.subTiles[0].label);
    }

    @Test
    public void aDescriptionWithoutUriOrThumbnailCoordinateIsAnError() throws Exception {
        load("/desc/nouri.xml");
        assertNull(description);
        // The error message names the missing <URI> element.
        assertTrue(error.getMessage(), error.getMessage().contains("<URI>"));

        // A second thumbnail without its own Coordinate does not take the first one's.
        error = null;
        load("/desc/nocoordinate.xml");
        assertNull(description);
        assertTrue(error.getMessage(), error.getMessage().contains("doesn't have a child coordinate"));
    }
}
