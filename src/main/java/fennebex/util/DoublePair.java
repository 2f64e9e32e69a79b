package fennebex.util;

import java.util.List;

/**
 * A closed interval [low, high] of doubles, e.g. a time range to ignore.
 */
public class DoublePair {

    private final double low;
    private final double high;

    public DoublePair(double low, double high) {
        this.low = low;
        this.high = high;
    }

    /** True when value lies in any of the intervals (ends included). */
    public static boolean containsValue(List<DoublePair> pairs, double value) {
        for (DoublePair pair : pairs) {
            if (pair.low <= value && value <= pair.high) {
                return true;
            }
        }
        return false;
    }
}
