package com.ralrorel.scandeal.helpers;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;

@SuppressWarnings("ALL")
public class ScandealFormater {

    /**
     * Filled on first use from the given context and kept afterwards. Later calls ignore their
     * context, so a change in the system date or time settings is not picked up.
     */
    private static DateFormat systemDateFormat;
    private static DateFormat systemTimeFormat;

    /// <summary>
    /// Return the system long date and time string for a moment
    /// </summary>
    /// <param name="value">time in ms</param>
    /// <returns>date followed by time</returns>
    public static String longStringFormat(Context context, long value) {
        if (systemDateFormat == null || systemTimeFormat == null) {
            systemDateFormat = android.text.format.DateFormat.getLongDateFormat(context);
            systemTimeFormat = android.text.format.DateFormat.getTimeFormat(context);
        }

        java.util.Date date = new java.util.Date(value);
        return systemDateFormat.format(date) +" "+ systemTimeFormat.format(date);
    }

    public static String getDate(long value) {
        // 24-hour "HH", so 13:05 on 3 March prints as "03.03 13:05".
        return android.text.format.DateFormat.format("dd.MM HH:mm", new java.util.Date(value)).toString();
    }

    public static String formatDouble(double value){
        // Keeps up to four decimals and drops trailing zeros: 2.50 gives "2.5", 2.0 gives "2", and
        // 1.234567 gives "1.2346".
        DecimalFormat format = new DecimalFormat("#.####");
        return  format.format(value);
    }
}
