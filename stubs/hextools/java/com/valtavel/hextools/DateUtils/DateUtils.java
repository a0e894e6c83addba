// Stand-in for the maker's hextools library (com.valtavel.hextools), written from the app's callers: converts the server's "yyyy-MM-dd HH:mm:ss" date-times and counts calendar days.
package com.valtavel.hextools.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    /** "yyyy-MM-dd HH:mm:ss" to a Date; null when it is not a date. */
    public static Date getDateFromDateTime(String text) {
        try {
            return new SimpleDateFormat(DATE_TIME, Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The Date as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateTimeFromDate(Date date) {
        return new SimpleDateFormat(DATE_TIME, Locale.ENGLISH).format(date);
    }

    /** Calendar days from one date to the other (to - from; time of day ignored). */
    public static int getDaysBetween(Date from, Date to) {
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
