package es.norvoro.solicom.mobionrural;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {

    // The current UTC time as yyyyMMdd'T'HHmmss: the 15 characters of a message's timestamp
    public static String getISO8601Timestamp() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    // Pads s on the left with c up to n characters
    public static String padLeft(String s, char c, int n) {
        StringBuilder padded = new StringBuilder();
        for (int i = s.length(); i < n; i++) {
            padded.append(c);
        }
        return padded.append(s).toString();
    }
}
