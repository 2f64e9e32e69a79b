// Stand-in for NAIF JNISpice spice.basic.Vector3: an immutable 3-vector with the usual vector algebra.
package spice.basic;

public class Vector3 {

  private final double[] v = new double[3];

  public Vector3() {
  }

  public Vector3(double x, double y, double z) {
    v[0] = x;
    v[1] = y;
    v[2] = z;
  }

  public Vector3(double[] a) {
    this(a[0], a[1], a[2]);
  }

  public Vector3(Vector3 o) {
    this(o.v);
  }

  public double getElt(int i) throws SpiceException {
    if (i < 0 || i > 2)
      throw new SpiceErrorException("SPICE(INDEXOUTOFRANGE): Vector3 index " + i);
    return v[i];
  }

  public double[] toArray() {
    return v.clone();
  }

  public Vector3 add(Vector3 o) {
    return new Vector3(v[0] + o.v[0], v[1] + o.v[1], v[2] + o.v[2]);
  }

  public Vector3 sub(Vector3 o) {
    return new Vector3(v[0] - o.v[0], v[1] - o.v[1], v[2] - o.v[2]);
  }

  public Vector3 scale(double s) {
    return new Vector3(s * v[0], s * v[1], s * v[2]);
  }

  public Vector3 negate() {
    return scale(-1);
  }

  public double dot(Vector3 o) {
    return v[0] * o.v[0] + v[1] * o.v[1] + v[2] * o.v[2];
  }

  public Vector3 cross(Vector3 o) {
    return new Vector3(v[1] * o.v[2] - v[2] * o.v[1], v[2] * o.v[0] - v[0] * o.v[2],
        v[0] * o.v[1] - v[1] * o.v[0]);
  }

  public double norm() {
    return Math.sqrt(dot(this));
  }

  /** Distance between the points this and o. */
  public double dist(Vector3 o) {
    return sub(o).norm();
  }

  /** Unit vector along this one; the zero vector stays zero. */
  public Vector3 hat() {
    double n = norm();
    return n == 0 ? new Vector3() : scale(1 / n);
  }

  /** Angle in radians between this vector and o, 0 if either is zero. */
  public double sep(Vector3 o) {
    Vector3 a = hat(), b = o.hat();
    if (a.norm() == 0 || b.norm() == 0)
      return 0;
    // the half-angle forms keep precision near 0 and pi; perpendicular is exactly pi/2, as in vsep
    if (a.dot(b) == 0)
      return Math.PI / 2;
    if (a.dot(b) >= 0)
      return 2 * Math.asin(Math.min(1, a.sub(b).norm() / 2));
    return Math.PI - 2 * Math.asin(Math.min(1, a.add(b).norm() / 2));
  }

  @Override
  public String toString() {
    return String.format("(%.16e, %.16e, %.16e)", v[0], v[1], v[2]);
  }
}
