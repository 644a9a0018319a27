package com.caltavo.weather.forecast.radar.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    /**
     * Formats unix seconds with a SimpleDateFormat pattern, read in GMT: callers pass a time
     * already shifted to the place's local time (the widgets' "gmtTimestamp").
     */
    public static String format(int timestamp, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(timestamp * 1000L));
    }
}
