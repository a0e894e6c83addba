// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: converts the server's "yyyy-MM-dd HH:mm:ss" date-times and counts calendar days.
package com.valtavel.hextools.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** "yyyy-MM-dd HH:mm:ss" (a bare "yyyy-MM-dd" is read as midnight) to a Date; null when it is null or not a date. */
    public static Date getDateFromDateTime(String text) {
        if (text == null) return null;
        text = text.trim();
        for (String pattern : new String[]{DATE_TIME, "yyyy-MM-dd"}) {
            try {
                return new SimpleDateFormat(pattern, Locale.ENGLISH).parse(text);
            } catch (ParseException ignored) {
            }
        }
        return null;
    }

    /** The Date as "yyyy-MM-dd HH:mm:ss"; null for null. */
    public static String getDateTimeFromDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_TIME, Locale.ENGLISH).format(date);
    }

    /** Calendar days from one date to the other (to - from; time of day ignored); 0 when either is null. */
    public static int getDaysBetween(Date from, Date to) {
        if (from == null || to == null) return 0;
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / 86_400_000.0);
    }

    private static long startOfDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
