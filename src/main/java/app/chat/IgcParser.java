/*
 * Loads a flight log text into memory line by line and pulls values out of fixed-column records.
 * Lines starting with B give latitude, longitude, a timestamp and a five-character field at column
 * 30, and the first HFDTE header gives the day. Each parse method takes one raw line, so callers
 * walk lines and filter with isFixRecord first. parseTimestamp joins the line's time of day with
 * the cached header date.
 */
package app.chat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

public class IgcParser {

    static int timeStart = 30;
    int minValue;
    int maxValue;
    public ArrayList lines;
    public String source = "";
    public String date = null;

    /**
     * Reads until end of input; a read failure is logged and the lines read before it are kept.
     */
    public IgcParser(String source, InputStream inputStream) {
        this.source = source;
        lines = new ArrayList();
        maxValue = 0x80000000;
        minValue = 0x7fffffff;
        try {
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStream));
            String text;
            for (; (text = bufferedreader.readLine()) != null; lines.add(text)) ;
        }catch (Exception e){
            FlySafeHelper.logException(e);
        }
    }


    /**
     * Non-B lines parse as 0; a B line whose five characters are not digits throws
     * NumberFormatException.
     */
    public int parseIntField(String line){
        return Integer.parseInt(getTimeField(line));
    }

    /**
     * Lines not starting with B give "0"; B lines shorter than 35 characters throw.
     */
    public String getTimeField(String line){
        if (isFixRecord(line)){
            return line.substring(timeStart, timeStart + 5);
        }
        return "0";
    }

    /**
     * The first match is cached in date. When no HFDTE line exists, the empty string is returned
     * and not cached, so each later call rescans all lines.
     */
    public String getDate(){
        if (date != null){
            return date;
        }
        for (Iterator iterator = lines.iterator(); iterator.hasNext(); )
        {
            String text = (String)iterator.next();
            if (text.startsWith("HFDTE"))
            {
                // Both header spellings are stripped, and the first six characters are kept as the
                // ddMMyy part that parseCompactDate expects.
                date = text.replace("DATE: ", "").replace("DATE:", "").replace("HFDTE", "").substring(0, 6);
                return date;

            }
        }
        return "";
    }


    public double parseLatitude(String line){
        String degrees = line.substring(7, 9);
        String minutes = line.substring(9, 11);
        String minuteDecimals = line.substring(11, 14);
        // Degrees plus decimal minutes: "46" "12" "345" gives 46 + 12.345 / 60 = 46.20575. The
        // result is negative for the southern hemisphere (S).
        return (line.charAt(14) == 'S' ? -1 : 1) * (Double.parseDouble(degrees) + Double.parseDouble((new StringBuilder()).append(minutes).append(".").append(minuteDecimals).toString()) / 60D);
    }


    /**
     * Same scheme as latitude with three degree digits: "008" "30" "123" gives 8 + 30.123 / 60 =
     * 8.50205, and the result is negative for W.
     */
    public double parseLongitude(String line){
        String degrees = line.substring(15, 18);
        String minutes = line.substring(18, 20);
        String minuteDecimals = line.substring(20, 23);
        return (line.charAt(23) == 'W' ? -1 : 1) * (Double.parseDouble(degrees) + Double.parseDouble((new StringBuilder()).append(minutes).append(".").append(minuteDecimals).toString()) / 60D);
    }

    /**
     * Characters 1 to 6 hold HHmmss and are appended to the ddMMyy date for a UTC parse. With no
     * header date the string is too short for the pattern, so parseCompactDate returns the current
     * time.
     */
    public long parseTimestamp(String line){
        String time = line.substring(1, 7);
        return TimeUtils.parseCompactDate(getDate() + time).getTime();
    }


    public boolean isFixRecord(String line){
        return line.startsWith("B");
    }

}
