/*
 * Checks Communication.sendAndReceive against a LoopbackServer. An answer whose timestamp differs
 * from the request's is passed over in favour of a later one. Silence yields null after three
 * identical sends. A port with nothing listening yields null.
 */
package es.norvoro.solicom.mobionrural;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {

    private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();
    /**
     * Layout of a request: a kind letter at 0, a 36-character id up to 37, the 15-character
     * timestamp from 37 to 52, then the payload.
     */
    private static final String REQUEST = "A" + "0".repeat(36) + "20261216T174200" + "payload";

    @Test
    public void answerWithAnotherTimestampIsSkipped() throws Exception {
        AtomicInteger answers = new AtomicInteger();
        // The first reply keeps the first 37 characters but carries another timestamp, and the
        // second reply echoes all 52, so only the second matches the request.
        try (LoopbackServer server = new LoopbackServer(message -> answers.getAndIncrement() == 0
                ? message.substring(0, 37) + "20000101T000000" + "stale"
                : message.substring(0, 52) + "fresh")) {
            Communication communication = new Communication(LOOPBACK, server.socket.getLocalPort(), 3, 0, 2000);

            String answer = communication.sendAndReceive(REQUEST);

            assertTrue(answer.startsWith(REQUEST.substring(0, 52) + "fresh"));
        }
    }

    @Test
    public void noAnswerGivesNullAfterTheAttempts() throws Exception {
        try (LoopbackServer server = new LoopbackServer(message -> null)) {
            Communication communication = new Communication(LOOPBACK, server.socket.getLocalPort(), 3, 0, 200);

            assertNull(communication.sendAndReceive(REQUEST));
            for (int i = 0; i < 3; i++) {
                // With 3 as the third constructor argument, the server must see the unchanged
                // request exactly three times.
                assertEquals(REQUEST, server.next(1000));
            }
            // A fourth message within 300 ms would mean more attempts than asked for.
            assertNull(server.next(300));
        }
    }

    @Test
    public void closedPortGivesNull() throws Exception {
        // Binding to port 0 and then closing the socket leaves a real port with nothing listening
        // on it.
        DatagramSocket closed = new DatagramSocket(0, LOOPBACK);
        int port = closed.getLocalPort();
        closed.close();
        Communication communication = new Communication(LOOPBACK, port, 3, 0, 200);
        // The call runs on a daemon thread with a 5 s bound, so a hang fails this test instead of
        // blocking the whole suite.
        FutureTask<String> answer = new FutureTask<>(() -> communication.sendAndReceive(REQUEST));
        Thread thread = new Thread(answer);
        thread.setDaemon(true);
        thread.start();

        assertNull(answer.get(5, TimeUnit.SECONDS));
    }
}
