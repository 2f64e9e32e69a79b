package fennebex.util;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

/**
 * String helpers: safe number parsing, padding, joining and time stamps for log lines.
 */
public class StringUtil {

    /**
     * Parses a double. A null, empty or non-numeric string gives NaN instead of an exception.
     */
    public static double parseSafeD(String s) {
        return parseSafeDException(s, false);
    }

    /**
     * Parses a double. When throwException is true a string that is not a number throws a
     * RuntimeException naming it; otherwise the result is NaN.
     */
    public static double parseSafeDException(String s, boolean throwException) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            if (throwException) {
                throw new RuntimeException("ERROR! Could not convert \"" + s + "\" to a number!");
            }
            return Double.NaN;
        }
    }

    /**
     * Parses an int. A string that is not an integer throws a RuntimeException naming it.
     */
    public static int parseSafeInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            throw new RuntimeException("ERROR! Could not convert \"" + s + "\" to an integer!");
        }
    }

    /**
     * Pads s on the right with spaces to n characters. A string already n long or longer is
     * returned unchanged.
     */
    public static String padRightToN(String s, int n) {
        StringBuilder sb = new StringBuilder(s);
        while (sb.length() < n) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /**
     * Joins the string forms of the items with sep between them, e.g. [1, a, 2.5] and "," give
     * "1,a,2.5".
     */
    public static String concatStringsWSep(Collection<?> items, String sep) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (Object item : items) {
            if (!first) {
                sb.append(sep);
            }
            sb.append(item);
            first = false;
        }
        return sb.toString();
    }

    /** Current local date and time, e.g. "2019-01-14T10:03:22", for the start of log lines. */
    public static String timenow() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
    }

    /** Prints and returns the current local date and time. */
    public static String currDTime() {
        String now = timenow();
        System.out.println("Current date and time: " + now);
        return now;
    }
}
