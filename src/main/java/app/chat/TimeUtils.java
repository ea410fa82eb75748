/*
 * Formats second counts as clock or unit strings and converts between date strings and Date
 * values, some in UTC and some in the device zone. Each call builds a fresh SimpleDateFormat. Each
 * of the three parse methods logs a parse failure and returns the current time instead of
 * throwing.
 */
package app.chat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public abstract class TimeUtils {

    public static String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 3725 gives 1 h with 125 s left, then 2 min, so the result is "01:02". Leftover seconds are
     * dropped, and hours are padded only below 10, so 360000 gives "100:00".
     */
    public static String formatHoursMinutes(int seconds){
        int nh = seconds / 3600;
        int remainder = seconds - nh*3600;
        int nm = remainder / 60;

        String result = "" +nh;
        String nhStr = "" +nh;
        String nmStr = "" +nm;


        result = nhStr;
        if (nh < 10){
            result = "0"+nh;
        }

        if (nm < 10){
            nmStr = "0"+nm;
        }
        result = result +":"+nmStr;

        return result;
    }

    public static String formatDurationShort(int seconds){
        return formatDuration(seconds, 2);
    }


    /**
     * Units from years to seconds are printed while nonzero, and zero units neither print nor
     * count toward maxItems. With 2, 3601 gives "1h 1s" and 90061 gives "1d 1h".
     */
    public static String formatDuration(int seconds, int maxItems){
        int nh = seconds / 3600;
        int nd = nh /24;
        int ny = nd / 365;
        // Years are 365 days and weeks wrap at 52. So 365 days give ny 1, nw 52 % 52 = 0 and nd
        // 365 % 7 = 1, printed as "1y 1d".
        int nw = (nd / 7) % 52;

        nd = nd % 7;
        nh = nh % 24;
        int nm = (seconds / 60) % 60;
        int ns = seconds % 60;

        int i = 0;

        String result = "";


        if (ny > 0 && maxItems > 0) {
            result = ny + "y ";
            i ++;
        }

        if (nw > 0 && i < maxItems) {
            result = result + nw + "w ";
            i ++;
        }

        if (nd > 0 && i < maxItems) {
            result = result + nd + "d ";
            i ++;
        }

        if (nh > 0 && i < maxItems){
            result = result + nh +"h ";
            i ++;
        }

        if (nm > 0 && i < maxItems){
            result = result + nm +"m ";
            i ++;
        }

        if (ns > 0 && i < maxItems){
            result = result + ns + "s";
        }

        result = result.trim();

        // Zero seconds, or maxItems 0, leave nothing to print and give "0s".
        if (result.isEmpty()){
            result = "0s";
        }

        return result;
    }

    public static String formatTimeSince(Date d){
        // Uses the absolute difference, so future dates format like past ones, with at most two
        // units.
        return formatDurationShort((int) (Math.abs((new Date()).getTime() - d.getTime()) / 1000));
    }


    /**
     * Reads DATE_TIME_PATTERN text as UTC; parseLocalDateTime reads the same pattern in the device
     * zone.
     */
    public static Date parseUtcDateTime(String dateTime){
        DateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        try {
            date = format.parse(dateTime);
        }catch (Exception e){
            FlySafeHelper.logException(e);
        }
        return date;
    }



    /**
     * Pattern ddMMyyHHmmss with no separators, read as UTC; IgcParser passes a header date
     * followed by a fix time.
     */
    public static Date parseCompactDate(String dateTime){
        DateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date date = new Date();
        try {
            date = format.parse(dateTime);
        }catch (Exception e){
            FlySafeHelper.logException(e);
        }
        return date;
    }

    public static Date parseLocalDateTime(String dateTime){
        DateFormat format = new SimpleDateFormat(DATE_TIME_PATTERN);
        Date date = new Date();
        try {
            date = format.parse(dateTime);
        }catch (Exception e){
            FlySafeHelper.logException(e);
        }
        return date;
    }


    /**
     * All format methods use the device time zone except formatUtcTime.
     */
    public static String formatDate(Date d){
        return (new SimpleDateFormat("dd.MM.yyyy")).format(d);
    }

    public static String formatDateTime(Date d){
        return (new SimpleDateFormat(DATE_TIME_PATTERN)).format(d);
    }

    public static String formatTime(Date d){
        return (new SimpleDateFormat("HH:mm")).format(d);
    }
    public static String formatUtcTime(Date d){
        DateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(d);
    }

    /**
     * Text that cannot be parsed falls back to the current time before the seconds are added;
     * negative seconds move the time backwards.
     */
    public static Date addSecondsToDateString(String dateTime, int seconds){
        Calendar c = Calendar.getInstance();
        c.setTime(TimeUtils.parseLocalDateTime(dateTime));
        c.add(Calendar.SECOND, seconds);

        return c.getTime();
    }

    public static Date addSecondsToDate(Date date, int seconds){
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, seconds);

        return c.getTime();
    }
}
