// Stand-in for the app's UDP server, which can't be had: it keeps the registered users in memory
// and prints what the app sends. Run: java stubs/UdpServer.java [port] (127.0.0.1, port 8764 by
// default), and start the app with -Dserver.ip=127.0.0.1.
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UdpServer {

    // Fields as the app writes them: kind (1), phone id (36), timestamp (15), then the kind's own
    private static final int ID = 1, TIMESTAMP = 37, BODY = 52;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8764;
        Map<String, String> users = new HashMap<>();
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("Listening on 127.0.0.1:" + port);
            byte[] buffer = new byte[1024];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String message = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
                if (message.length() < BODY) {
                    System.out.println("Ignored: " + message);
                    continue;
                }
                String id = message.substring(ID, TIMESTAMP);
                String timestamp = message.substring(TIMESTAMP, BODY);
                String body = message.substring(BODY);
                switch (message.charAt(0)) {
                    case 'A':
                        // phone (15) and e-mail (128), padded on the left
                        String user = "phone " + field(body, 0, 15) + ", e-mail " + field(body, 15, 143);
                        users.put(id, user);
                        System.out.println(timestamp + " registered " + id + ": " + user);
                        byte[] answer = (message.substring(0, BODY) + "OK").getBytes(StandardCharsets.UTF_8);
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                        break;
                    case 'C':
                        // lat (11), lon (11), altitude (11), trip id (36), passengers
                        System.out.println(timestamp + " position of " + id + ": lat " + field(body, 0, 11)
                                + ", lon " + field(body, 11, 22) + ", altitude " + field(body, 22, 33)
                                + ", trip " + field(body, 33, 69) + ", passengers " + field(body, 69, body.length()));
                        break;
                    case 'E':
                        System.out.println(timestamp + " STOPPED VEHICLE " + id + ": "
                                + users.getOrDefault(id, "unknown user"));
                        break;
                    default:
                        System.out.println("Ignored: " + message);
                }
            }
        }
    }

    private static String field(String body, int from, int to) {
        return body.substring(Math.min(from, body.length()), Math.min(to, body.length())).trim();
    }
}
