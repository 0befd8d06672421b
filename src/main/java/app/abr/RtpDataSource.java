/*
 * Receives RTP datagrams on a UDP socket, unicast or multicast, and serves their payloads as a
 * byte stream of unknown length. open binds to the URI's host and port and starts a ReceiverThread
 * that receives into one shared packet buffer and queues a copy of each payload after the 12-byte
 * header. read drains that queue on the caller's thread one packet at a time, and close stops the
 * thread before closing the sockets and emptying the queue.
 */
package app.abr;

import android.net.Uri;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;

public final class RtpDataSource extends BaseDataSource {
  public static final class RtpException extends IOException {
    public RtpException(IOException cause) {
      super(cause);
    }
  }

  /**
   * Chosen for any DataSpec whose URI scheme is exactly rtp; each createDataSource call returns a
   * fresh source with default sizes.
   */
  public static class RtpDataSourceFactory implements DataSourceFactoryRegistry.DataSourceFactory {
    @Override
    public boolean supports(DataSpec dataSpec) {
      return "rtp".equals(dataSpec.uri.getScheme());
    }

    @Override
    public DataSource createDataSource() {
      return new RtpDataSource();
    }
  }

  /**
   * A datagram longer than this many bytes is cut to fit the packet buffer, so its excess payload
   * is lost.
   */
  private static final int DEFAULT_MAX_PACKET_SIZE = 2000;
  private static final int DEFAULT_SOCKET_TIMEOUT_MILLIS = 1000;

  private final int timeoutMs;
  private final DatagramPacket packet;

  private Uri uri;
  private InetAddress address;
  private InetSocketAddress socketAddress;
  private DatagramSocket socket;
  private MulticastSocket multicastSocket;
  private boolean opened;

  private ReceiverThread receiverThread;

  private int payloadRemaining;
  private byte[] payload;
  private PacketQueue packetQueue;

  public RtpDataSource() {
    this(DEFAULT_MAX_PACKET_SIZE);
  }

  public RtpDataSource(int maxPacketSize) {
    this(maxPacketSize, DEFAULT_SOCKET_TIMEOUT_MILLIS);
  }

  public RtpDataSource(int maxPacketSize, int socketTimeoutMillis) {
    super(true);
    this.timeoutMs = socketTimeoutMillis;
    // One buffer serves the whole source and each receive overwrites it, which is why
    // PacketQueue.offer copies the bytes out.
    byte[] packetBuffer = new byte[maxPacketSize];
    this.packet = new DatagramPacket(packetBuffer, 0, maxPacketSize);
  }

  @Override
  public long open(DataSpec dataSpec) throws RtpException {
    uri = dataSpec.uri;
    String host = uri.getHost();
    int port = uri.getPort();
    payloadRemaining = 0;
    payload = null;
    packetQueue = new PacketQueue();

    try {
      address = InetAddress.getByName(host);
      socketAddress = new InetSocketAddress(address, port);
      if (address.isMulticastAddress()) {
        multicastSocket = new MulticastSocket(socketAddress);
        multicastSocket.joinGroup(address);
        socket = multicastSocket;
      } else {
        socket = new DatagramSocket(socketAddress);
      }
    } catch (IOException e) {
      throw new RtpException(e);
    }

    try {
      // The timeout makes receive give up every timeoutMs so the loop can recheck its stop flag;
      // at the default 1000 ms, six timeouts in a row, about 6 seconds without data, mark the
      // queue EOF.
      socket.setSoTimeout(timeoutMs);
      socket.setReceiveBufferSize(1638400);
      socket.setReuseAddress(true);
    } catch (SocketException e) {
      throw new RtpException(e);
    }

    opened = true;
    transferStarted(dataSpec);

    receiverThread = new ReceiverThread(this, dataSpec);
    receiverThread.start();

    // We don't know how long the data will be
    return -1L;
  }

  @Override
  public int read(byte[] buffer, int offset, int readLength) throws RtpException {
    if (readLength == 0) {
      return 0;
    }

    // A new packet is taken only when the previous one is used up, so one read never spans two
    // packets; an empty queue returns 0 instead of blocking, and throws only once flagged EOF.
    if (payloadRemaining == 0) {
      payload = packetQueue.poll();
      if (payload == null) {
        // No packet data
        if (packetQueue.isEof()) {
          throw new RtpException(new IOException());
        }
        return 0;
      }
      payloadRemaining = payload.length;

    }

    // Example: a 1200-byte payload read with readLength 500 yields 500, 500, then 200 bytes, from
    // payloadOffset 0, 500 and 1000.
    int payloadOffset = payload.length - payloadRemaining;
    int readBytes = Math.min(payloadRemaining, readLength);
    System.arraycopy(payload, payloadOffset, buffer, offset, readBytes);
    payloadRemaining -= readBytes;

    return readBytes;
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  @Override
  public void close() {
    // The thread is flagged before its socket closes; closing breaks a blocked receive, and the
    // caught exception lets the loop see the flag and exit.
    if (receiverThread != null) {
      receiverThread.requestStop();
      receiverThread = null;
    }

    uri = null;
    if (multicastSocket != null) {
      try {
        multicastSocket.leaveGroup(address);
      } catch (IOException e) {
        // Do nothing
      }
      // Closed here as well: after a failed joinGroup it was never made socket.
      multicastSocket.close();
      multicastSocket = null;
    }

    if (socket != null) {
      socket.close();
      socket = null;
    }

    address = null;
    socketAddress = null;

    // Guards transferEnded so a close without a successful open, or a second close, does not
    // report an end.
    if (opened) {
      opened = false;
      transferEnded();
    }

    if (packetQueue != null) {
      packetQueue.clear();
    }
    packetQueue = null;
  }

  private class ReceiverThread extends Thread {
    private volatile boolean stopRequested;
    private volatile boolean stopped;
    private int consecutiveErrors;
    // This open's socket and queue: close nulls the source's fields while this thread may still run.
    private final DatagramSocket socket;
    private final PacketQueue packetQueue;

    public ReceiverThread(RtpDataSource rtpDataSource, DataSpec dataSpec) {
      socket = rtpDataSource.socket;
      packetQueue = rtpDataSource.packetQueue;
      stopRequested = false;
      stopped = false;
      consecutiveErrors = 0;
    }

    private boolean isStopped() {
      return stopped;
    }

    public void requestStop() {
      stopped = true;
    }

    @Override
    public void run() {
      while (!isStopped() && !stopRequested) {
        try {
          socket.receive(packet);
          int packetBytes = packet.getLength();
          // The full datagram length, header included, counts as transferred even when the payload
          // is dropped for being under 12 bytes.
          bytesTransferred(packetBytes);
          // Strip the 12-byte RTP header and queue the payload
          if (packetQueue != null && packetBytes >= 12) {
            packetQueue.offer(
                packet.getData(), 12,
                packetBytes - 12);
          }
          // Only consecutive failures count, because any successful receive resets the counter;
          // the sixth failure in a row marks EOF and ends the loop.
          consecutiveErrors = 0;
        } catch (Exception e) {
          e.printStackTrace();
          consecutiveErrors++;
          if (consecutiveErrors > 5) {
            stopped = true;
            packetQueue.markEof();
          }
        }
      }
    }
  }

  public class PacketQueue {
    private final ArrayList<byte[]> packets;
    private volatile boolean eof;

    public PacketQueue() {
      packets = new ArrayList<>();
      eof = false;
    }

    public synchronized void offer(byte[] buffer, int offset, int length) {
      // Once the reader falls behind and 10001 packets are queued, everything queued is discarded
      // before the new packet is added.
      if (packets.size() > 10000) {
        packets.clear();
      }

      byte[] localBuffer = new byte[length];
      System.arraycopy(buffer, offset, localBuffer, 0, length);
      packets.add(localBuffer);
    }

    public synchronized byte[] poll() {
      if (packets.isEmpty()) {
        return null;
      }
      return packets.remove(0);
    }

    public boolean isEof() {
      return eof;
    }

    public void markEof() {
      eof = true;
    }

    public void clear() {
      packets.clear();
    }
  }
}
