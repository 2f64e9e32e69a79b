/*
 * Defines every FENNEBEX product type with eight fixed properties, which the constructor sets and
 * plain getters read back. The static sets group three things: the tilt and gravity planes of a
 * data cube, the gravity products written as separate files, and all types that get an ancillary
 * table. getSigmaType pairs a product with its uncertainty type, and getFragDelim wraps a file
 * fragment for matching inside names. FennebexFits reads each product's column name, units,
 * description and fragment when it writes ancillary tables and names their files.
 */
package fennebex.util;

import fennebex.Fits.PlaneInfo;

import java.util.EnumSet;

/**
 * FENNEBEX data products. Each type has the fragment it adds to file names (getFileFrag), the
 * column name used in tilt/gravity/albedo text files (getHeaderValue, written with units by
 * getHeaderValueWithUnits), the value column name in its ancillary FITS table (getAnciColName),
 * the MAP_NAME description (getDesc), its units, the data cube plane it fills (getPlaneInfo, or
 * null) and its product ids in the global and local reports (-1 when it has none).
 */
public enum FennebexDataType {
	// shape products
	OBJ("obj", "OBJ", "OBJ", "Shape model", "km", null, 1, 101),
	/**
	 * Shape products fill no data cube plane, so their plane is null.
	 */
	DSK("dsk", "DSK", "DSK", "Shape model DSK", "km", null, 2, 102),
	DTM("dtm", "DTM", "DTM", "Digital Terrain Model", "km", null, 3, 103),
	/**
	 * Has only a local report id; the -1 marks that it has no global one.
	 */
	NFTDTM("nftdtm", "NFTDTM", "NFTDTM", "Natural Feature Digital Terrain Model", "km", null, -1, 104),

	// ancillary products
	FACETRAD("rad", "Facet Radius", "RADIUS", "Facet radius", "km", null, 10, 110),
	/**
	 * Every uncertainty type shares the fragment "na" with NA and has no report ids, so
	 * getFragDelim gives "_na_" for each of them. They are reached through getSigmaType rather
	 * than by name.
	 */
	FACETRAD_UNCERTAINTY("na", "Facet Radius Uncertainty", "RADIUS_UNCERTAINTY", "Facet radius uncertainty", "km", null, -1, -1),
	VERTEX_ERROR("verr", "Vertex Radius Uncertainty", "VERTEX_ERROR", "Vertex radius uncertainty", "km", null, 11, 111),
	/**
	 * Fills a cube plane but has no report ids and is not in ancillaryTypes.
	 */
	SIGMA("sigma", "Sigma", "SIGMA", "Height uncertainty", "km", PlaneInfo.SIGMA, -1, -1),
	ALBEDO("alb", "Albedo", "ALBEDO", "Relative albedo", "unitless", PlaneInfo.ALBEDO, 12, 112),
	ALBEDO_UNCERTAINTY("na", "Albedo Uncertainty", "ALBEDO_UNCERTAINTY", "Relative albedo uncertainty", "unitless", null, -1, -1),
	INTENSITY("inty", "Intensity", "INTENSITY", "Lidar return intensity", "unitless", null, 13, 113),
	INTENSITY_UNCERTAINTY("na", "Intensity Uncertainty", "INTENSITY_UNCERTAINTY", "Lidar return intensity uncertainty", "unitless", null, -1, -1),
	AREA("area", "Facet Area", "AREA", "Facet area", "km^2", null, 14, 114),
	AREA_UNCERTAINTY("na", "Facet Area Uncertainty", "AREA_UNCERTAINTY", "Facet area uncertainty", "km^2", null, -1, -1),
	/**
	 * The three normal components share fragment, description and report ids because they go into
	 * one file. FennebexFits drops the last letter of NORMALX to get the prefix NORMAL, then
	 * appends X, Y and Z to name the value columns.
	 */
	NORMAL_VECTOR_X("nrm", "Normal Vector X", "NORMALX", "Facet normal vector", "unitless", null, 15, 115),
	NORMAL_VECTOR_Y("nrm", "Normal Vector Y", "NORMALY", "Facet normal vector", "unitless", null, 15, 115),
	NORMAL_VECTOR_Z("nrm", "Normal Vector Z", "NORMALZ", "Facet normal vector", "unitless", null, 15, 115),
	NORMALX_UNCERTAINTY("na", "Normal Vector X Uncertainty", "NORMAL_X_UNCERTAINTY", "Facet normal x uncertainty", "unitless", null, -1, -1),
	NORMALY_UNCERTAINTY("na", "Normal Vector Y Uncertainty", "NORMAL_Y_UNCERTAINTY", "Facet normal y uncertainty", "unitless", null, -1, -1),
	NORMALZ_UNCERTAINTY("na", "Normal Vector Z Uncertainty", "NORMAL_Z_UNCERTAINTY", "Facet normal z uncertainty", "unitless", null, -1, -1),
	/**
	 * The nine types from FACET_TILT to RELATIVE_HEIGHT each fill their own cube plane and make up
	 * tiltPlanes.
	 */
	FACET_TILT("tilt", "Facet Tilt", "TILT", "Facet tilt", "deg", PlaneInfo.TILT, 16, 116),
	FACET_TILT_DIRECTION("tiltd", "Facet Tilt Direction", "TILT_DIRECTION", "Facet tilt direction", "deg", PlaneInfo.TILT_DIRECTION, 17, 117),
	TILT_AVG("mtilt", "Mean Tilt", "MEAN_TILT", "Mean tilt", "deg", PlaneInfo.TILT_AVERAGE, 18, 118),
	TILT_VARIATION("tiltv", "Tilt Variation", "TILT_VARIATION", "Tilt variation", "deg", PlaneInfo.TILT_VARIATION, 19, 119),
	TILT_AVG_DIRECTION("mtiltd", "Mean Tilt Direction", "MEAN_TILT_DIRECTION", "Mean tilt direction", "deg", PlaneInfo.TILT_AVERAGE_DIRECTION, 20, 120),
	TILT_DIRECTION_VARIATION("tiltdv", "Tilt Direction Variation", "TILT_DIRECTION_VARIATION", "Tilt direction variation", "deg", PlaneInfo.TILT_DIRECTION_VARIATION, 21, 121),
	TILT_RELATIVE("rtilt", "Relative Tilt", "RELATIVE_TILT", "Relative tilt", "deg", PlaneInfo.TILT_RELATIVE, 22, 122),
	TILT_RELATIVE_DIRECTION("rtiltd", "Relative Tilt Direction", "RELATIVE_TILT_DIRECTION", "Relative tilt direction", "deg", PlaneInfo.TILT_RELATIVE_DIRECTION, 23, 123),
	RELATIVE_HEIGHT("rhgt", "Max Relative Height", "RELATIVE_HEIGHT", "Maximum relative height", "km", PlaneInfo.RELATIVE_HEIGHT, 24, 124),
	TILT_UNCERTAINTY("na", "Facet Tilt Uncertainty", "TILT_UNCERTAINTY", "Facet tilt uncertainty", "deg", null, -1, -1),
	TILT_DIRECTION_UNCERTAINTY("na", "Facet Tilt Direction Uncertainty", "TILT_DIRECTION_UNCERTAINTY", "Facet tilt direction uncertainty", "deg", null, -1, -1),
	TILT_AVG_UNCERTAINTY("na", "Mean Tilt Uncertainty", "MEAN_TILT_UNCERTAINTY", "Mean tilt uncertainty", "deg", null, -1, -1),
	TILT_AVG_DIRECTION_UNCERTAINTY("na", "Mean Tilt Direction Uncertainty", "MEAN_TILT_DIRECTION_UNCERTAINTY", "Mean tilt direction uncertainty", "deg", null, -1, -1),
	TILT_RELATIVE_UNCERTAINTY("na", "Relative Tilt Uncertainty", "RELATIVE_TILT_UNCERTAINTY", "Relative tilt uncertainty", "deg", null, -1, -1),
	TILT_RELATIVE_DIRECTION_UNCERTAINTY("na", "Relative Tilt Direction Uncertainty", "RELATIVE_TILT_DIRECTION_UNCERTAINTY", "Relative tilt direction uncertainty", "deg", null, -1, -1),
	RELATIVE_HEIGHT_UNCERTAINTY("na", "Max Relative Height Uncertainty", "RELATIVE_HEIGHT_UNCERTAINTY", "Maximum relative height uncertainty", "km", null, -1, -1),
	/**
	 * Like the normals, the gravity components share the fragment "grv" and the ids 25 and 125.
	 * Unlike the normals, each also fills its own cube plane.
	 */
	GRAVITY_VECTOR_X("grv", "Gravity Acc X", "GRAVITYX", "Gravity acceleration vector", "m/s^2", PlaneInfo.GRAV_VECTOR_X, 25, 125),
	GRAVITY_VECTOR_Y("grv", "Gravity Acc Y", "GRAVITYY", "Gravity acceleration vector", "m/s^2", PlaneInfo.GRAV_VECTOR_Y, 25, 125),
	GRAVITY_VECTOR_Z("grv", "Gravity Acc Z", "GRAVITYZ", "Gravity acceleration vector", "m/s^2", PlaneInfo.GRAV_VECTOR_Z, 25, 125),
	GRAVITATIONAL_MAGNITUDE("grm", "Gravitational Magnitude", "GRAV_MAGNITUDE", "Gravitational magnitude", "m/s^2", PlaneInfo.GRAV_MAG, 26, 126),
	GRAVITATIONAL_POTENTIAL("pot", "Gravitational Potential", "GRAV_POTENTIAL", "Gravitational potential", "J/kg", PlaneInfo.GRAV_POT, 27, 127),
	ELEVATION("elv", "Elevation", "ELEVATION", "Elevation", "m", PlaneInfo.ELEV, 28, 128),
	SLOPE("slp", "Slope", "SLOPE", "Slope", "deg", PlaneInfo.SLOPE, 29, 129),
	/**
	 * Has only a global report id, no cube plane, and is not in ancillaryTypes.
	 */
	FACET_MAP("fmap", "Facet Map", "COARSE_FACET", "Facet relation to a coarser shape model", "facet index", null, 30, -1),

	// templates and "no type"
	TPLATEANCI("tplt", "Template", "VALUE", "Template ancillary product", "TBD", null, -1, -1),
	/**
	 * Both templates and NA use the generic column name VALUE and have no plane or report ids.
	 */
	TPLATEANCIVEC("tpltv", "Template Vector", "VALUE", "Template vector ancillary product", "TBD", null, -1, -1),
	/**
	 * NA is the fallback. getSigmaType returns it for types without an uncertainty, and
	 * saveDataCubeFits sets no MAP_NAME when a cube's product type is NA.
	 */
	NA("na", "NA", "VALUE", "Not applicable", "NA", null, -1, -1);

	/** Tilt planes, in the order they are appended to a data cube. */
	public static final EnumSet<FennebexDataType> tiltPlanes = EnumSet.of(FACET_TILT, FACET_TILT_DIRECTION,
			TILT_AVG, TILT_VARIATION, TILT_AVG_DIRECTION, TILT_DIRECTION_VARIATION, TILT_RELATIVE,
			TILT_RELATIVE_DIRECTION, RELATIVE_HEIGHT);

	/** Gravity planes, in the order they are appended to a data cube. */
	public static final EnumSet<FennebexDataType> gravityPlanes = EnumSet.of(GRAVITY_VECTOR_X, GRAVITY_VECTOR_Y,
			GRAVITY_VECTOR_Z, GRAVITATIONAL_MAGNITUDE, GRAVITATIONAL_POTENTIAL, ELEVATION, SLOPE);

	/** Ancillary files made from a gravity file; the vector is one file, named by its X type. */
	public static final EnumSet<FennebexDataType> anciGravitySet = EnumSet.of(GRAVITY_VECTOR_X,
			GRAVITATIONAL_MAGNITUDE, GRAVITATIONAL_POTENTIAL, ELEVATION, SLOPE);

	/** Every type that is written as an ancillary FITS table. */
	public static final EnumSet<FennebexDataType> ancillaryTypes = EnumSet.of(FACETRAD, VERTEX_ERROR, ALBEDO,
			INTENSITY, AREA, NORMAL_VECTOR_X, NORMAL_VECTOR_Y, NORMAL_VECTOR_Z, FACET_TILT, FACET_TILT_DIRECTION,
			TILT_AVG, TILT_VARIATION, TILT_AVG_DIRECTION, TILT_DIRECTION_VARIATION, TILT_RELATIVE,
			TILT_RELATIVE_DIRECTION, RELATIVE_HEIGHT, GRAVITY_VECTOR_X, GRAVITY_VECTOR_Y, GRAVITY_VECTOR_Z,
			GRAVITATIONAL_MAGNITUDE, GRAVITATIONAL_POTENTIAL, ELEVATION, SLOPE);

	/**
	 * All eight fields are final and set once by the constructor, so a constant's properties never
	 * change at run time.
	 */
	private final String fileFrag;
	private final String headerValue;
	private final String anciColName;
	private final String desc;
	private final String units;
	/**
	 * Null for every type that fills no data cube plane.
	 */
	private final PlaneInfo plane;
	/**
	 * A value of -1 means the type has no id in that report.
	 */
	private final int globalSpocID;
	private final int localSpocID;

	FennebexDataType(String fileFrag, String headerValue, String anciColName, String desc, String units,
			PlaneInfo plane, int globalSpocID, int localSpocID) {
		this.fileFrag = fileFrag;
		this.headerValue = headerValue;
		this.anciColName = anciColName;
		this.desc = desc;
		this.units = units;
		this.plane = plane;
		this.globalSpocID = globalSpocID;
		this.localSpocID = localSpocID;
	}

	public String getFileFrag() {
		return fileFrag;
	}

	public String getHeaderValue() {
		return headerValue;
	}

	/**
	 * e.g. "Facet Tilt (deg)"; readers strip the parenthesised units again.
	 */
	public String getHeaderValueWithUnits() {
		// For GRAVITATIONAL_MAGNITUDE this gives "Gravitational Magnitude (m/s^2)".
		return headerValue + " (" + units + ")";
	}

	public String getAnciColName() {
		return anciColName;
	}

	public String getDesc() {
		return desc;
	}

	public String getUnits() {
		return units;
	}

	public PlaneInfo getPlaneInfo() {
		return plane;
	}

	public int getGlobalSpocID() {
		return globalSpocID;
	}

	public int getLocalSpocID() {
		return localSpocID;
	}

	/**
	 * @return the type holding this type's uncertainty, or NA when it has none
	 */
	public FennebexDataType getSigmaType() {
		// Only the listed types map to an uncertainty type. Shape products, vertex error, SIGMA,
		// the two variation types, gravity, elevation, the facet map, the templates and the
		// uncertainty types themselves all fall through to NA.
		switch (this) {
		case FACETRAD: return FACETRAD_UNCERTAINTY;
		case ALBEDO: return ALBEDO_UNCERTAINTY;
		case INTENSITY: return INTENSITY_UNCERTAINTY;
		case AREA: return AREA_UNCERTAINTY;
		case NORMAL_VECTOR_X: return NORMALX_UNCERTAINTY;
		case NORMAL_VECTOR_Y: return NORMALY_UNCERTAINTY;
		case NORMAL_VECTOR_Z: return NORMALZ_UNCERTAINTY;
		case FACET_TILT: return TILT_UNCERTAINTY;
		case FACET_TILT_DIRECTION: return TILT_DIRECTION_UNCERTAINTY;
		case TILT_AVG: return TILT_AVG_UNCERTAINTY;
		case TILT_AVG_DIRECTION: return TILT_AVG_DIRECTION_UNCERTAINTY;
		case TILT_RELATIVE: return TILT_RELATIVE_UNCERTAINTY;
		case TILT_RELATIVE_DIRECTION: return TILT_RELATIVE_DIRECTION_UNCERTAINTY;
		case RELATIVE_HEIGHT: return RELATIVE_HEIGHT_UNCERTAINTY;
		// Slope has no uncertainty type of its own and shares the one for facet tilt.
		case SLOPE: return TILT_UNCERTAINTY;
		default: return NA;
		}
	}

	/**
	 * The file fragment between underscores, e.g. "_dtm_", as it stands inside a FENNEBEX name.
	 */
	public static String getFragDelim(FennebexDataType type) {
		// For FACET_TILT this gives "_tilt_", which is not a substring of "_mtilt_" or "_tiltd_".
		// The underscores keep fragments that contain one another apart.
		return "_" + type.getFileFrag() + "_";
	}
}
