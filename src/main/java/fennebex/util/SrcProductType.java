package fennebex.util;

/**
 * Source of the data a product was made from. The name is what DATASRC holds and what the file
 * names carry (lower case).
 */
public enum SrcProductType {
	SPC,
	OLA,
	TRUTH,
	UNKNOWN;

	/**
	 * Case-insensitive; anything else (or null) gives UNKNOWN.
	 */
	public static SrcProductType getType(String value) {
		if (value == null) return UNKNOWN;
		for (SrcProductType type : values()) {
			if (type.toString().equalsIgnoreCase(value.trim())) return type;
		}
		return UNKNOWN;
	}
}
