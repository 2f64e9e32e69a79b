package fennebex.util;

/**
 * Latitude, longitude and radius of a point. The angles are in radians or degrees as the caller
 * keeps them; toRadians() and toDegrees() convert the angles in place and return this object, so
 * both "ll.toDegrees();" and "LatLon d = MathUtil.reclat(v).toDegrees();" work. The radius is not
 * changed by either.
 */
public class LatLon {

    public double lat;
    public double lon;
    public double rad;

    public LatLon() {
        this(0.0, 0.0, 1.0);
    }

    /** A point on the unit sphere. */
    public LatLon(double lat, double lon) {
        this(lat, lon, 1.0);
    }

    public LatLon(double lat, double lon, double rad) {
        this.lat = lat;
        this.lon = lon;
        this.rad = rad;
    }

    /** Converts lat and lon from degrees to radians in place. */
    public LatLon toRadians() {
        lat = Math.toRadians(lat);
        lon = Math.toRadians(lon);
        return this;
    }

    /** Converts lat and lon from radians to degrees in place. */
    public LatLon toDegrees() {
        lat = Math.toDegrees(lat);
        lon = Math.toDegrees(lon);
        return this;
    }
}
