package com.galroren.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    private DateUtil() {
    }

    /**
     * Formats date with a SimpleDateFormat pattern, in the default time zone and Locale.US.
     */
    public static String format(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * Parses text with a SimpleDateFormat pattern, in the default time zone and Locale.US. Text
     * that does not match throws IllegalArgumentException.
     */
    public static Date parse(String pattern, String text) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Unable to parse date: " + text, e);
        }
    }

    /**
     * Formats a duration in milliseconds as "HH:mm:ss.SSS", with a leading '-' for a negative
     * duration. Hours are not wrapped, so 90061001 gives "25:01:01.001".
     */
    public static String formatDuration(long milliseconds) {
        String sign = (milliseconds < 0) ? "-" : "";
        long remaining = Math.abs(milliseconds);

        long hours = remaining / 3600000L;
        long minutes = (remaining / 60000L) % 60;
        long seconds = (remaining / 1000L) % 60;
        long millis = remaining % 1000L;

        return String.format(Locale.US, "%s%02d:%02d:%02d.%03d", sign, hours, minutes, seconds, millis);
    }
}
