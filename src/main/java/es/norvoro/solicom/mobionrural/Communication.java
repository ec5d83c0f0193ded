/*
 * Exchanges text datagrams with one server over a connected UDP socket. sendAndReceive sends a
 * request and resends it until a reply echoing its timestamp arrives or the attempts run out,
 * returning null on failure. SendDatagram replaces the socket and sends without waiting for a
 * reply. ReceiveDatagram reads one datagram from whichever socket is current, so all three methods
 * share the socket field.
 */
package es.norvoro.solicom.mobionrural;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

public class Communication {
  public static final int SIZEMESSAGE = 1024;
  /**
   * Reused for every sendAndReceive answer; a datagram longer than 1024 bytes is truncated on
   * receive.
   */
  byte[] buffer = new byte[SIZEMESSAGE]; // a buffer to store the datagram
  DatagramSocket socket;
  private int mServerPort;
  private InetAddress mServerIP;
  /**
   * A negative mAttempts means unlimited tries; a mTimeout of zero or less leaves receive blocking
   * with no limit.
   */
  private int mAttempts, mRetryInterval, mTimeout;
  private static final String TAG = Communication.class.getSimpleName();

  public Communication(
      InetAddress serverIP,
      int serverPort,
      int maxAttempts,
      int retry_interval,
      int waiting_timeout) {
    mAttempts = maxAttempts;
    mRetryInterval = retry_interval;
    mTimeout = waiting_timeout;

    mServerIP = serverIP;
    mServerPort = serverPort;

    try {
      // Unbound socket on an ephemeral local port
      socket = new DatagramSocket();
    } catch (SocketException e) {
      e.printStackTrace();
    }
    // Once connected, sends need no per-packet address, and datagrams from any other source are
    // not delivered to receive.
    socket.connect(serverIP, serverPort);
    if (mTimeout > 0) {
      try {
        socket.setSoTimeout(mTimeout);
      } catch (SocketException e) {
        e.printStackTrace();
      }
    }
  }

  public Communication(
      InetAddress serverIP, int serverPort, int maxAttempts, int retry_interval) {
    this(
        serverIP,
        serverPort,
        maxAttempts,
        retry_interval,
        900); // default receive timeout in ms
  }

  public String sendAndReceive(String message) {
    byte[] messageBuffer = message.getBytes(StandardCharsets.UTF_8);

    DatagramPacket sendMessage = new DatagramPacket(messageBuffer, messageBuffer.length);
    DatagramPacket serverAnswer = new DatagramPacket(buffer, buffer.length);
    int attempt = 0;
    // Bytes 37 to 51 of the request hold the timestamp that the server must echo; a message
    // shorter than 52 bytes makes this constructor throw.
    String sentTimeStamp = new String(messageBuffer, 37, 15);
    long sentTime;
    while ((mAttempts < 0) | (attempt < mAttempts)) { // a negative value means unlimited attempts
      sentTime = System.currentTimeMillis();

      try {
        socket.send(sendMessage);
        Log.d(TAG, "Message sent");

      } catch (IOException e) {
        Log.d(TAG, "Error sending message", e);
        return null;
      }
      if (mTimeout > 0) {
        try {
          // Restores the full timeout on each pass, because a wrong answer below shrinks it to the
          // time left.
          socket.setSoTimeout(mTimeout);
        } catch (SocketException e) {
          e.printStackTrace();
        }
      }
      try {
        Log.d(TAG, "Receiving message ...");
        socket.receive(serverAnswer);
        String res = new String(serverAnswer.getData(), 0, serverAnswer.getLength());
        Log.d(TAG, res);
        // The answer echoes the request timestamp; a different one belongs to an earlier attempt
        String receptionTimeStamp =
            new String(serverAnswer.getData(), 37, 15);
        if (!sentTimeStamp.equals(receptionTimeStamp)) {
          Log.d(TAG, "Received a wrong messages !!!!! " + sentTimeStamp + " - " + receptionTimeStamp);
          attempt++;
          Log.d(TAG, "Try attempt º:" + attempt);
          if (mTimeout > 0) {
              // Only the rest of this attempt's window is allowed: with 900 ms and 300 ms already
              // spent, the next receive waits 600 ms.
              long timeout = mTimeout - (System.currentTimeMillis() - sentTime);
              Log.d(TAG, "Timeout set to: " + timeout);
              try {
                socket.setSoTimeout((int) timeout);
              } catch (SocketException e) {
                e.printStackTrace();
              }
          }
        } else {
          break;
        }
      } catch (SocketTimeoutException e) {
        // With mAttempts 3, timeouts on attempts 0 and 1 retry and a timeout on attempt 2 returns
        // null; a negative mAttempts never matches, so it retries forever.
        if (attempt == mAttempts - 1) {
          Log.d(TAG, "Tryied º:" + attempt + " ... Aborted");
          return null;
        }
        attempt++;
        Log.d(TAG, "Try attempt º:" + attempt);
      } catch (IOException e) {
        Log.d(TAG, "Error sending packet", e);
        return null;
      }
    }
    // attempt reaches mAttempts only when wrong-timestamp answers used up every try; a matching
    // answer leaves through break with a smaller count.
    if (attempt == mAttempts) { // every attempt got a wrong answer
      return null;
    }

    return new String(serverAnswer.getData(), 0, serverAnswer.getLength());
  }

  /**
   * Closes and reopens the socket, so each send comes from a new ephemeral port with no receive
   * timeout set, then sends once; errors are only logged and the result is always empty.
   */
  public synchronized String SendDatagram(String message) {

    byte[] messageBuffer = message.getBytes(StandardCharsets.UTF_8);

    socket.close();
    try {
      // Unbound socket on an ephemeral local port
      socket = new DatagramSocket();
    } catch (SocketException e) {
      e.printStackTrace();
    }
    socket.connect(mServerIP, mServerPort);

    try {
      DatagramPacket p = new DatagramPacket(messageBuffer, messageBuffer.length);
      socket.send(p);
      Log.d(TAG, "Mensaje enviado a servidor");

    } catch (IOException e) {
      Log.d(TAG, "Error en el envio del paquete", e);
    }

    return "";
  }

  /**
   * Uses its own fresh buffer, leaving sendAndReceive's buffer untouched; any I/O error, a timeout
   * included, gives null.
   */
  public String ReceiveDatagram() {
    byte[] m = new byte[SIZEMESSAGE];
    DatagramPacket p = new DatagramPacket(m, m.length);

    try {
      socket.receive(p);
    } catch (IOException e) {
      Log.d(TAG, "Error receiving message", e);
      return null;
    }
    return new String(p.getData(), 0, p.getLength());
  }
}
