/*
 * Receives the app's UDP messages on loopback for tests. The constructor binds a free port, points
 * Constants.SERVERIP and Constants.SERVERPORT at it so app code sends here, and starts a daemon
 * thread. That thread queues each datagram as UTF-8 text and replies with the test's function
 * result unless it is null. next() drains the queue with a timeout, and close() ends the thread by
 * making receive throw.
 */
package es.norvoro.solicom.mobionrural;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/** Plays the app's UDP server on loopback: keeps what it receives and answers as the test says. */
class LoopbackServer implements AutoCloseable {
    final DatagramSocket socket;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    LoopbackServer(Function<String, String> answer) throws IOException {
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        // Constants is static, so the most recently built server receives all later sends.
        Constants.SERVERIP = InetAddress.getLoopbackAddress();
        Constants.SERVERPORT = socket.getLocalPort();
        Thread thread = new Thread(() -> {
            // The buffer holds Communication.SIZEMESSAGE bytes, and the excess of any longer
            // datagram is dropped.
            byte[] buffer = new byte[Communication.SIZEMESSAGE];
            try {
                while (true) {
                    // A fresh packet each turn resets the length that the previous receive shrank.
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    // Only the received length is decoded, because the reused buffer still holds
                    // older bytes past it.
                    String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                    received.add(message);
                    String reply = answer.apply(message);
                    if (reply != null) {
                        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                    }
                }
            } catch (IOException closed) {
                // the test is over
            }
        });
        // A daemon thread cannot keep the JVM alive if a test forgets to close the server.
        thread.setDaemon(true);
        thread.start();
    }

    /** The next message received, or null when none comes within the given milliseconds. */
    String next(long millis) throws InterruptedException {
        return received.poll(millis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        socket.close();
    }
}
