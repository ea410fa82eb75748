/*
 * Turns GPX time text into milliseconds since the epoch. SimpleDateFormat reads the date and time
 * as UTC, and the code then adds any fraction of a second and removes any zone offset by hand.
 * Text that doesn't start with a date and time throws IllegalArgumentException.
 */
package gpxmodel;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A GPX time: an ISO-8601 date-time such as "2021-07-03T10:15:30Z" or "2021-07-03T12:15:30.250+02:00"
 * (no zone counts as UTC).
 */
public class GpxTime {
    private final long millis;

    private GpxTime(long millis) {
        this.millis = millis;
    }

    /**
     * @return milliseconds since 1970-01-01T00:00:00Z
     */
    public long getMillis() {
        return millis;
    }

    public static GpxTime parse(String text) {
        String trimmed = text.trim();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition pos = new ParsePosition(0);
        // With a ParsePosition, parsing stops after the seconds and leaves pos at the first unread
        // character, where the fraction and the zone are read.
        Date date = format.parse(trimmed, pos);
        if (date == null) {
            throw new IllegalArgumentException("Bad GPX time: " + text);
        }
        long millis = date.getTime();
        int i = pos.getIndex();
        // fraction of a second
        if (i < trimmed.length() && trimmed.charAt(i) == '.') {
            int start = ++i;
            while (i < trimmed.length() && Character.isDigit(trimmed.charAt(i))) {
                i++;
            }
            // Example: ".250" adds 250 ms, while ".1234" gives 123.4 and rounds to 123.
            millis += Math.round(Double.parseDouble("0." + trimmed.substring(start, i)) * 1000);
        }
        // zone offset: local time = UTC + offset
        if (i < trimmed.length() && (trimmed.charAt(i) == '+' || trimmed.charAt(i) == '-')) {
            int sign = trimmed.charAt(i) == '+' ? 1 : -1;
            int hours = Integer.parseInt(trimmed.substring(i + 1, i + 3));
            int minutes = Integer.parseInt(trimmed.substring(trimmed.length() - 2));
            // Example: "12:15:30+02:00" takes hours 02 and minutes 00 and moves back two hours to
            // 10:15:30 UTC; a "Z" suffix skips this branch.
            millis -= sign * (hours * 60L + minutes) * 60000L;
        }
        return new GpxTime(millis);
    }
}
