package fennebex.util;

/**
 * Latitude, longitude and radius of a point. The angles are in radians or degrees as the caller
 * keeps them; toRadians() and toDegrees() return a converted copy and leave this object as it is.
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

    /** A copy with lat and lon converted from degrees to radians. */
    public LatLon toRadians() {
        return new LatLon(Math.toRadians(lat), Math.toRadians(lon), rad);
    }

    /** A copy with lat and lon converted from radians to degrees. */
    public LatLon toDegrees() {
        return new LatLon(Math.toDegrees(lat), Math.toDegrees(lon), rad);
    }
}
