// Stand-in for NAIF JNISpice spice.basic.PointNotFoundException: a geometric search (e.g. a ray-ellipsoid
// intercept) found no point.
package spice.basic;

public class PointNotFoundException extends SpiceException {

  private static final long serialVersionUID = 1L;

  public PointNotFoundException(String message) {
    super(message);
  }
}
