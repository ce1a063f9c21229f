package tv.belsario.utils;

import java.util.Locale;

/**
 * String helpers.
 */
public class StringUtils {

    /* The string cut to at most maxLength characters (null stays null). */
    public static String subString(String s, int maxLength) {
        if (null == s || s.length() <= maxLength) return s;
        return s.substring(0, maxLength);
    }

    /* A time in milliseconds as "mm:ss", or "h:mm:ss" from an hour on. */
    public static String getDisplayTimeText(int timeMs) {
        int seconds = timeMs / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
