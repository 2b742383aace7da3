package com.daltetra.scoring.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateUtils {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * yyyy-MM-dd'T'HH:mm:ss, then an optional fraction of 1 to 6 digits, then Z.
     */
    private static final Pattern ISO_UTC = Pattern.compile("(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,6}))?Z");

    public static Calendar getUTCCalendar() {
        return new GregorianCalendar(UTC);
    }

    /**
     * Epoch milliseconds of an ISO UTC date; digits past the milliseconds are dropped, so
     * "2023-11-14T22:13:20.123456Z" gives 1700000000123.
     */
    public static long parseISOUTCWithMicroseconds(String value) throws ParseException {
        Matcher m = ISO_UTC.matcher(value);
        if (!m.matches()) {
            throw new ParseException("Not an ISO UTC date: " + value, 0);
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(UTC);
        format.setLenient(false);
        long millis = format.parse(m.group(1)).getTime();
        if (m.group(2) != null) {
            millis += Long.parseLong((m.group(2) + "00").substring(0, 3));
        }
        return millis;
    }
}
