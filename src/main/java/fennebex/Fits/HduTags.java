/*
 * Enum of HDU tags, each carrying an optional value, comment and unit; its only constant has all
 * three null.
 */
package fennebex.Fits;

public enum HduTags {
    NOTUSED(null, null, null);

    private String value;
    private String comment;
    private String unit;

    HduTags(String value, String comment, String unit) {
        this.value = value;
        this.comment = comment;
        this.unit = unit;
    }

    //----- getters
    public String value() {
        return this.value;
    }

    public String comment() {
        return this.comment;
    }

    public String unit() {
        return this.unit;
    }

    /**
     * Matches constant names without regard to case, turning valueOf's IllegalArgumentException
     * into false; null also gives false, so only "notused" in any case gives true.
     */
    public static boolean has(String value) {
        if (value == null) return false;

        try {
            HduTags.valueOf(value.toUpperCase());
            return true;
        } catch (IllegalArgumentException x) {
            return false;
        }
    }
	
}
