/*
 * Holds shared timing intervals and the server address.
 */
package es.norvoro.solicom.mobionrural;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Constants {

    // update location every 10 seconds
   public static final long GPS_UPDATE_INTERVAL = 10 * 1000;
   public static final long UPDATE_STORE_INTERVAL = 20000; // store update interval in ms
   
    public static int SERVERPORT = 8764;
    public static InetAddress SERVERIP;

    static {
        try {
            // Host comes from the server.ip system property with a literal fallback; if lookup
            // fails, SERVERIP stays null.
            SERVERIP = InetAddress.getByName(System.getProperty("server.ip", "203.0.113.53"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }
}
