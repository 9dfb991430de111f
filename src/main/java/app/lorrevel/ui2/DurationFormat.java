/*
 * Formats a duration in milliseconds as hours from one hour up and as minutes below that, rounded
 * half up to one decimal, with a trailing .0 dropped.
 */
package app.lorrevel.ui2;

import android.graphics.Color;

public abstract class DurationFormat {
    public static final int accentColor = Color.rgb(37, 99, 235);

    /**
     * For example, 5400000 gives 15 tenths of an hour, "1.5h"; 3599999 rounds to 600 tenths of a
     * minute, "60min".
     */
    public static final String format(long millis) {
        int unit = millis >= 3600000 ? 3600000 : 60000;
        long tenths = (((millis * 10) + (unit / 2)) / unit) % 10;
        long whole = (((millis * 10) + (unit / 2)) / unit) / 10;
        StringBuilder sb = new StringBuilder();
        sb.append(tenths == 0 ? String.valueOf(whole) : whole + "." + tenths);
        sb.append(unit == 3600000 ? "h" : "min");
        return sb.toString();
    }
}
