// Stand-in for crucible.core.math.coords.CoordConverters (outside math library no registry
// serves): conversions between latitudinal and Cartesian coordinates.
package crucible.core.math.coords;

import crucible.core.math.vectorspace.UnwritableVectorIJK;

public class CoordConverters {

  private CoordConverters() {}

  public static UnwritableVectorIJK convert(LatitudinalVector lv) {
    double r = lv.getRadius();
    double lat = lv.getLatitude();
    double lon = lv.getLongitude();
    return new UnwritableVectorIJK(r * Math.cos(lat) * Math.cos(lon), r * Math.cos(lat) * Math.sin(lon), r * Math.sin(lat));
  }

  /**
   * Longitude is in (-pi, pi]; the zero vector gives latitude and longitude 0.
   */
  public static LatitudinalVector convertToLatitudinal(UnwritableVectorIJK v) {
    double r = Math.sqrt(v.getI() * v.getI() + v.getJ() * v.getJ() + v.getK() * v.getK());
    double lat = r > 0 ? Math.asin(v.getK() / r) : 0.;
    double lon = Math.atan2(v.getJ(), v.getI());
    return new LatitudinalVector(r, lat, lon);
  }
}
