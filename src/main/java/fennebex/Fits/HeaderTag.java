/*
 * Lists the FITS header keywords with the default value and card comment each one carries. The
 * defaults are Strings or Doubles, because the numeric constants pass double literals that are
 * boxed into the Object field. The rest of the code reads these values back. PDSNamer treats
 * -999.0 in GSD, CLAT or CLON as unknown. DistributedGravity writes DENSITY, ROT_RATE and REF_POT
 * using comment() as the card comment.
 */
package fennebex.Fits;

/**
 * FITS keywords of the FENNEBEX headers. Each tag carries the keyword's default value and its
 * comment. Numeric tags have a numeric default (-999 means unknown); string tags default to
 * "unknown" or "N/A". The keyword itself is the constant's name.
 */
public enum HeaderTag {
	// mission information
	MISSION("unknown", "Name of mission"),
	TARGET("unknown", "Target object"),
	ORIGIN("unknown", "Institution that created the file"),

	// source data information
	MPHASE("unknown", "Mission phase"),
	DATASRC("unknown", "Data source: OLA, SPC, etc."),
	DATASRCF("unknown", "Source data file name"),
	DATASRCS("N/A", "Source data description"),
	DATASRCV("unknown", "Source data version"),
	OBJ_FILE("unknown", "Shape model file the data refers to"),
	OBJINDX("unknown", "Shape model file of the facet index"),
	SOFTWARE("unknown", "Software that made this file"),
	SOFT_VER("unknown", "Version of the software"),

	// product information
	DATEPRD("unknown", "Date this product was produced (UTC)"),
	PRODNAME("unknown", "Product file name"),
	/**
	 * MAP_VER is the one keyword whose default names a real value. PDSNamer puts the trimmed value
	 * after a "v", so a header left at this default gives names ending in "_v001".
	 */
	MAP_VER("001", "Product version number"),
	CREATOR("unknown", "Name of product creator"),
	MAP_NAME("unknown", "Map data type"),
	MAP_TYPE("unknown", "Defines whether map is global or local"),

	// spatial information
	CLON(-999.0, "[deg] longitude at center of image"),
	/**
	 * With CLAT or CLON left at -999.0, PDSNamer.centerFrag returns the global center 0000n00000.
	 * A local product missing these cards is therefore named as if it were centered at 0 degrees
	 * latitude and 0 degrees longitude.
	 */
	CLAT(-999.0, "[deg] latitude at center of image"),
	MINLON(-999.0, "[deg] minimum longitude of global map"),
	MAXLON(-999.0, "[deg] maximum longitude of global map"),
	MINLAT(-999.0, "[deg] minimum latitude of global map"),
	MAXLAT(-999.0, "[deg] maximum latitude of global map"),
	LLCLNG(-999.0, "[deg] lower left corner longitude"),
	LLCLAT(-999.0, "[deg] lower left corner latitude"),
	URCLNG(-999.0, "[deg] upper right corner longitude"),
	URCLAT(-999.0, "[deg] upper right corner latitude"),
	LRCLNG(-999.0, "[deg] lower right corner longitude"),
	LRCLAT(-999.0, "[deg] lower right corner latitude"),
	ULCLNG(-999.0, "[deg] upper left corner longitude"),
	ULCLAT(-999.0, "[deg] upper left corner latitude"),
	CNTR_V_X(-999.0, "[km] x component of vector to map center"),
	CNTR_V_Y(-999.0, "[km] y component of vector to map center"),
	CNTR_V_Z(-999.0, "[km] z component of vector to map center"),
	UX_X(-999.0, "x component of map x axis unit vector"),
	UX_Y(-999.0, "y component of map x axis unit vector"),
	UX_Z(-999.0, "z component of map x axis unit vector"),
	UY_X(-999.0, "x component of map y axis unit vector"),
	UY_Y(-999.0, "y component of map y axis unit vector"),
	UY_Z(-999.0, "z component of map y axis unit vector"),
	UZ_X(-999.0, "x component of map normal unit vector"),
	UZ_Y(-999.0, "y component of map normal unit vector"),
	UZ_Z(-999.0, "z component of map normal unit vector"),

	// product specific information
	GSD(-999.0, "[mm] grid spacing in units/pixel"),
	GSDI(-999.0, "[unk] ground sample distance integer"),
	GSDINDX(-999.0, "[mm] grid spacing of the indexed shape model"),
	GSDINDXI(-999.0, "[unk] grid spacing integer of the indexed shape model"),
	PXPERDEG(-999.0, "pixels per degree"),
	SIGMA(-999.0, "Global uncertainty of the data [m]"),
	SIG_DEF("unknown", "SIGMA uncertainty metric"),
	DSIG_DEF("unknown", "Defines uncertainty of the data column"),
	DQUAL_1(-999.0, "Data quality metric: reduced chi-squared"),
	DQUAL_2(-999.0, "Data quality metric: fraction of images used"),
	DENSITY(-999.0, "[g/cm^3] density of the body"),
	ROT_RATE(-999.0, "[rad/sec] rotation rate of the body"),
	REF_POT(-999.0, "[J/kg] reference potential of the body"),
	TILT_RAD(-999.0, "[m] radius of the tilt evaluation disk"),
	TILT_MAJ(-999.0, "[m] semi-major axis of the tilt ellipse"),
	TILT_MIN(-999.0, "[m] semi-minor axis of the tilt ellipse"),
	TILT_PA(-999.0, "[deg] position angle of the tilt ellipse"),

	// not a keyword: its comment marks a value that could not be worked out
	NOMATCH("N/A", "value could not be determined");

	/**
	 * Declared as Object so one field can hold both the String defaults and the boxed Double
	 * defaults.
	 */
	private final Object defValue;
	private final String comment;

	/**
	 * The constructor keeps its arguments as given, so a numeric constant's defValue() returns a
	 * Double and never a String.
	 */
	HeaderTag(Object defValue, String comment) {
		this.defValue = defValue;
		this.comment = comment;
	}

	/**
	 * Default value: a String, or a Double for numeric keywords.
	 */
	public Object defValue() {
		return defValue;
	}

	/**
	 * Gives the card comment text. PDSNamer.gsdMM reads the GSD unit from this text: "[mm]"
	 * contains none of "[cm]", "[m]" or "[km]", so a GSD card carrying this comment is taken as
	 * millimetres with no scaling.
	 */
	public String comment() {
		return comment;
	}
}
