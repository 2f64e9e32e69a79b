package fennebex.pipeline;

import java.util.Map;

/**
 * The keys of the FENNEBEXPipeline configuration file, one "KEY:value" a line. Flag keys are on
 * when their value is a number above 0 (or "true"); see isTrue.
 */
public enum AltPipelnEnum {
	// run setup
	DATASOURCE(null),      // spc, ola or truth
	INDATADIR(null),       // folder with the input data (SHAPE.TXT, SPC files)
	OUTPUTDIR(null),       // folder receiving every product
	VERSION(null),         // product version; must equal the version in FITSCONFIGFILE
	FITSCONFIGFILE(null),  // FITS header configuration file
	LOCALPARALLEL(null),   // number of local cores; absent means grid engine submission
	GLOBALGRAVSLOTS(null), // grid slots per global DistributedGravity job
	LOCALGRAVSLOTS(null),  // grid slots per local DistributedGravity job
	DSKERNEL(null),        // metakernel path passed to the DSK tools (at most 80 characters)
	OLADBPATH(null),       // OLA sqlite database
	OBJCOMHEADER(null),    // file of comment lines added to the OBJ headers
	PDSNAMING(null),       // rename products to the PDS naming scheme
	DOGZIP(null),          // gzip the final OBJ files

	// global shape line
	GLOBALRES0(null),      // pixels per degree of the starting SHAPE.TXT
	DUMBERVALUES(null),    // comma-separated ICQDUMBER values, one per global resolution
	PXPERDEG(null),        // comma-separated pixels per degree, one per global resolution
	DOGLOBALSHAPE(null),
	OBJTOFITS(null),
	ADDOBJCOMMENTS(null),
	SKIPORIGINALSHP(null), // no products for the original (undumbed) shape model
	DOGLOBALTILT(null),
	DOGLOBALDSK(null),
	DOGLOBALGRAV_ANCI(null),
	DOGLOBALTILT_ANCI(null),
	DOGLOBALMISC_ANCI(null),
	ANCIGLOBAL(null),      // marks an ancillary product as global
	ANCITXTTABLE(null),    // ancillary FITS tables in ASCII
	FORCESIGMA_NAN(null),  // sigma planes written as NaN

	// gravity
	DOGRAVGLOBAL(null),
	DOGRAVLOCAL(null),
	GENLOCALGRAV(null),    // 1: compute local gravity; otherwise only copy existing results
	USEOLDGRAV(null),      // present: reuse gravity files from an earlier run
	GALGORITHM("WERNER"),  // WERNER or CHENG
	SMDENSITY("1.0"),      // density in g/cm^3
	SMRRATE("0.0"),        // rotation rate in rad/s
	GRAVCONST("6.67408e-11"),
	AVGGRAVPOTGLOBAL(null),
	AVGGRAVPOTLOCAL(null),

	// tilt radius (km) per product line
	GTILTMAJAXIS("0.0125"),
	L1TILTMAJAXIS("0.0125"),
	L2TILTMAJAXIS("0.0125"),

	// local product lines: two map sets and the tag sites
	DOLOCALMAP1(null),
	MAP1DIR(null),
	MAP1FILE(null),        // lat lon map centers
	MAP1SCALE(null),       // km per pixel
	MAP1HALFSZ(null),      // half size in pixels
	DOLOCALMAP2(null),
	MAP2DIR(null),
	MAP2FILE(null),
	MAP2SCALE(null),
	MAP2HALFSZ(null),
	DOLOCALTAG(null),
	TAGDIR(null),
	TAGSFILE(null),        // tag site centers and names
	TAGSCALE(null),
	TAGHALFSZ(null),
	DODTMFITSOBJ(null),
	DOLOCALTILT(null),
	DOLOCALANCI(null),
	DOLOCALDSK(null),
	USEBIGMAPS(null),      // 1: maplets by bigmap; otherwise by mapmaker
	USEOLDMAPLETS(null),   // 1: keep maplets from an earlier run
	INTSLOPE(null),        // 1: slope to height integration in bigmap
	USEGROTESQUE(null),    // 1: bigmap with the grotesque model

	// report
	DOREPORT(null),
	REPORTASHTML(null),    // .html report instead of .php
	REPORTBASENAME(null),
	REPORT1(null),         // section titles; a title containing "null" skips its section
	REPORT2(null),
	REPORTTAG(null);

	/**
	 * Keys every configuration file must have.
	 */
	public static final AltPipelnEnum[] reqTags = { DATASOURCE, INDATADIR, OUTPUTDIR, DUMBERVALUES, GLOBALRES0,
			DOGLOBALTILT, DOLOCALMAP1, DOLOCALMAP2, DOLOCALTAG };

	private final String defaultValue;

	private AltPipelnEnum(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The key named by a config line, ignoring case and surrounding blanks; null if none.
	 */
	public static AltPipelnEnum fromString(String name) {
		for (AltPipelnEnum key : values()) {
			if (key.name().equalsIgnoreCase(name.trim()))
				return key;
		}
		return null;
	}

	/**
	 * The value used when the key is absent from the config; null for keys without one.
	 */
	public static String getDefault(AltPipelnEnum key) {
		return key.defaultValue;
	}

	/**
	 * True when the key is present and its value is a number above 0 or "true".
	 */
	public static boolean isTrue(Map<AltPipelnEnum, String> pipeConfig, AltPipelnEnum key) {
		String value = pipeConfig.get(key);
		if (value == null)
			return false;
		value = value.trim();
		if (value.equalsIgnoreCase("true"))
			return true;
		try {
			return Double.parseDouble(value) > 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
