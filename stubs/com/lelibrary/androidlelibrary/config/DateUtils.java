// Stand-in for the device library's date helpers: formats a date with a pattern.
package com.lelibrary.androidlelibrary.config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getSimpleDateFormat(String pattern, Date date) {
        return new SimpleDateFormat(pattern, Locale.US).format(date);
    }
}
