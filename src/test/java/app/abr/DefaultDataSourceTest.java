package app.abr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The player's data source takes a registered factory's source for its scheme, listeners and all. */
@RunWith(RobolectricTestRunner.class)
public class DefaultDataSourceTest {

  @Test
  public void rtpUriIsReadThroughTheRtpFactory() throws Exception {
    List<String> events = new ArrayList<>();
    // Records each callback as text, so the order-free containsAll check below can look for
    // specific entries.
    TransferListener listener = new TransferListener() {
      @Override
      public void onTransferInitializing(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        events.add("init");
      }

      @Override
      public void onTransferStart(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        events.add("start " + (source instanceof RtpDataSource));
      }

      @Override
      public void onBytesTransferred(DataSource source, DataSpec dataSpec, boolean isNetwork, int bytes) {
        events.add("bytes " + bytes);
      }

      @Override
      public void onTransferEnd(DataSource source, DataSpec dataSpec, boolean isNetwork) {
        events.add("end");
      }
    };
    DataSource source = new DefaultDataSourceFactory(RuntimeEnvironment.getApplication(), "MediaPlayer", listener)
        .createDataSource();
    int port = freePort();
    Uri uri = Uri.parse("rtp://127.0.0.1:" + port);
    // open reports -1 as the length, and the source keeps the URI it was opened with.
    assertEquals(-1, source.open(new DataSpec.DataSpecBuilder().setUri(uri).build()));
    assertEquals(uri, source.getUri());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, sendAndRead(source, port));
    // 17 bytes are reported, the 12-byte header plus 5 payload bytes, although read returns only
    // the payload; "start true" shows the RTP source did the transfer.
    assertTrue(events.toString(), events.containsAll(Arrays.asList("start true", "bytes 17", "end")));

    // An RTP source opened again after a close reads as well (a closed socket may hold its port a
    // moment, so each open takes a fresh one).
    RtpDataSource rtp = new RtpDataSource();
    // Port 0 lets the system choose a port for the first open.
    rtp.open(new DataSpec.DataSpecBuilder().setUri("rtp://127.0.0.1:0").build());
    rtp.close();
    int reopenPort = freePort();
    rtp.open(new DataSpec.DataSpecBuilder().setUri("rtp://127.0.0.1:" + reopenPort).build());
    assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, sendAndRead(rtp, reopenPort));
  }

  /**
   * Binds a socket to any free loopback port and closes it, returning that port number for the
   * source to bind next.
   */
  private static int freePort() throws Exception {
    try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
      return probe.getLocalPort();
    }
  }

  /** Sends one RTP packet with a five-byte payload to the port, reads it back and closes the source. */
  private static byte[] sendAndRead(DataSource source, int port) throws Exception {
    // A 12-byte RTP header with only its first byte set, followed by the five payload bytes.
    byte[] packet = new byte[12 + 5];
    packet[0] = (byte) 0x80;
    System.arraycopy(new byte[] {1, 2, 3, 4, 5}, 0, packet, 12, 5);
    try (DatagramSocket sender = new DatagramSocket()) {
      sender.send(new DatagramPacket(packet, packet.length, InetAddress.getByName("127.0.0.1"), port));
    }
    byte[] buffer = new byte[16];
    int read = 0;
    // Polls every 5 ms for up to 20 s until read returns something, since the packet may arrive
    // after the first read.
    for (long end = System.currentTimeMillis() + 20000; read == 0 && System.currentTimeMillis() < end; ) {
      read = source.read(buffer, 0, buffer.length);
      Thread.sleep(5);
    }
    // Closing here produces the listener's end event.
    source.close();
    return Arrays.copyOf(buffer, read);
  }
}
