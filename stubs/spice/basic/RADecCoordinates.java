// Stand-in for NAIF JNISpice spice.basic.RADecCoordinates: right ascension in [0, 2 pi) and declination
// (radians) of a rectangular vector.
package spice.basic;

public class RADecCoordinates {

  private final double ra, dec;

  public RADecCoordinates(Vector3 v) {
    double[] a = v.toArray();
    double r = Math.atan2(a[1], a[0]);
    ra = r < 0 ? r + 2 * Math.PI : r;
    dec = Math.atan2(a[2], Math.hypot(a[0], a[1]));
  }

  public double getRightAscension() {
    return ra;
  }

  public double getDeclination() {
    return dec;
  }
}
