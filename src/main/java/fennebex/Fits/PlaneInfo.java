package fennebex.Fits;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Planes of a FENNEBEX data cube. Each plane is written to the header as a PLANEn card whose
 * value is value() and whose comment is comment() (the units); FennebexFits.planesFromFits reads
 * the planes back by value.
 */
public enum PlaneInfo {
	LAT("Latitude of vertices", "[deg]"),
	LON("Longitude of vertices", "[deg]"),
	RAD("Radius of vertices", "[km]"),
	X("X coordinate of vertices", "[km]"),
	Y("Y coordinate of vertices", "[km]"),
	Z("Z coordinate of vertices", "[km]"),
	HEIGHT("Height relative to the reference plane", "[km]"),
	ALBEDO("Relative albedo", "[unitless]"),
	SIGMA("Sigma", "[km]"),
	NUMPOINTS("Number of points used in fit", "[count]"),
	HEIGHT_RESIDUAL("Mean of residual of height fit", "[km]"),
	HEIGHT_STDERR("Standard error of height fit", "[km]"),
	TILT("Facet tilt", "[deg]"),
	TILT_DIRECTION("Facet tilt direction", "[deg]"),
	TILT_AVERAGE("Mean tilt", "[deg]"),
	TILT_VARIATION("Tilt variation", "[deg]"),
	TILT_AVERAGE_DIRECTION("Mean tilt direction", "[deg]"),
	TILT_DIRECTION_VARIATION("Tilt direction variation", "[deg]"),
	TILT_RELATIVE("Relative tilt", "[deg]"),
	TILT_RELATIVE_DIRECTION("Relative tilt direction", "[deg]"),
	RELATIVE_HEIGHT("Max relative height", "[km]"),
	GRAV_VECTOR_X("Gravity vector x", "[m/s^2]"),
	GRAV_VECTOR_Y("Gravity vector y", "[m/s^2]"),
	GRAV_VECTOR_Z("Gravity vector z", "[m/s^2]"),
	GRAV_MAG("Gravitational magnitude", "[m/s^2]"),
	GRAV_POT("Gravitational potential", "[J/kg]"),
	ELEV("Elevation", "[m]"),
	SLOPE("Slope", "[deg]");

	/** The geometry planes every FENNEBEX cube starts with, in order. */
	public static final List<PlaneInfo> first6HTags =
			Collections.unmodifiableList(Arrays.asList(LAT, LON, RAD, X, Y, Z));

	private final String value;
	private final String comment;

	PlaneInfo(String value, String comment) {
		this.value = value;
		this.comment = comment;
	}

	public String value() {
		return value;
	}

	public String comment() {
		return comment;
	}

	/**
	 * The tilt planes that follow TILT and TILT_DIRECTION in a tilt cube, in the order Shape2Tilt
	 * fills them.
	 */
	public static List<PlaneInfo> coreTiltPlanes() {
		return Arrays.asList(TILT_AVERAGE, TILT_VARIATION, TILT_AVERAGE_DIRECTION, TILT_DIRECTION_VARIATION,
				TILT_RELATIVE, TILT_RELATIVE_DIRECTION, RELATIVE_HEIGHT);
	}

	/**
	 * @return the plane whose value() matches (case-insensitive), or null
	 */
	public static PlaneInfo fromValue(String value) {
		for (PlaneInfo plane : values()) {
			if (plane.value.equalsIgnoreCase(value.trim())) return plane;
		}
		return null;
	}
}
