/*
 * Formats a Date as yyyy-MM-dd'T'HH:mm:ssZ text in the default time zone, using Locale.US so the
 * digits stay ASCII in any locale.
 */
package com.evlemex.festyvent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    private static String getStringFromDate(Date date, String formatString) {
        return new SimpleDateFormat(formatString, Locale.US).format(date);
    }

    public static String getStringFromDate(Date date) {
        return getStringFromDate(date, "yyyy-MM-dd'T'HH:mm:ssZ");
    }
}
