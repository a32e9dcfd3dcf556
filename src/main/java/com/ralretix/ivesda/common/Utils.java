/*
 * Static helpers that format second counts as dates, times or day-and-time durations, scaling them
 * through FixedChartView.DISPLAY_INTERVALS, and convert between dp and px with the system display
 * density.
 */
package com.ralretix.ivesda.common;

import android.content.res.Resources;
import android.text.format.Time;

import com.ralretix.ivesda.chart.FixedChartView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class Utils {


    /**
     * Return a duration in seconds as hours and minutes, prefixed with the number of days when
     * there is at least one.
     *
     * @return String days and time
     */
    public static String getAsDaysAndTime(long duration) {


        // Counts whole days only: 86400 seconds gives 1, while 86399 gives 0 and then no prefix is
        // added.
        long days = TimeUnit.SECONDS.toDays(duration);
        // The time part is formatted in UTC by getAsTime, so the result does not depend on the
        // device's zone.
        String str = getAsTime(duration, true);
        if (days > 0) {
            str = days + " days, " + str;
        }
        return str;
    }


    public static String getAsTime(long UnixTime, boolean Seconds) {
        // Date
        Calendar c = Calendar.getInstance();
        // Seconds, scaled by DISPLAY_INTERVALS[0] before being used as epoch milliseconds.
        long milliseconds = UnixTime * FixedChartView.DISPLAY_INTERVALS[0];
        c.setTimeInMillis(milliseconds);
        // Date and hour formats use the default zone and locale.
        SimpleDateFormat s = new SimpleDateFormat("dd MMM yy");
        String TimeStr = s.format(c.getTime());

        // Time
        SimpleDateFormat s1 = new SimpleDateFormat("HH:mm");
        String logString = s1.format(c.getTime());

        // Seconds
        if (Seconds) {
            // In UTC, so a duration gets no local zone offset.
            Time time = new Time("UTC");
            time.set(milliseconds);
            String timeFormat = "%H:%M";
            TimeStr = time.format(timeFormat);
        } else {
            // Without Seconds the result is the local date, a newline, then the local HH:mm.
            TimeStr += "\n" + logString;
        }

        return TimeStr;
    }

    public static String getAsTime(long UnixTime, boolean Seconds, int index) {
        // Date
        Calendar c = Calendar.getInstance();
        // index picks the scale factor, so it must be a valid index of DISPLAY_INTERVALS.
        long milliseconds = UnixTime * FixedChartView.DISPLAY_INTERVALS[index];
        c.setTimeInMillis(milliseconds);
        SimpleDateFormat s = new SimpleDateFormat("dd MMM yy");
        String TimeStr = s.format(c.getTime());

        // Time
        SimpleDateFormat s1 = new SimpleDateFormat("HH:mm");

        String logString;


        // Only a nonzero index without Seconds gives date, newline and time; every other case
        // gives the time alone, with seconds added when Seconds is set and index is 0.
        if (!Seconds && index != 0) {
            logString = s1.format(c.getTime());
            TimeStr += "\n" + logString;
            logString = TimeStr;

        } else {
            Time time = new Time();
            time.set(milliseconds);
            if (Seconds && index == 0) {
                s1 = new SimpleDateFormat("HH:mm:ss");
            }
            logString = s1.format(c.getTime());
        }
        return logString;

    }


    public static int dpToPx(int dp) {
        // Truncates toward zero: 3 dp at density 1.5 gives 4.5, returned as 4 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px) {
        // 5 px at density 1.5 gives 3 dp; the density comes from the system resources, not from an
        // activity.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }
}
