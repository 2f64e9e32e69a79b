// Stand-in for NAIF JNISpice spice.basic.Plane: a plane n.x = c with unit normal n.
package spice.basic;

public class Plane {

  private final Vector3 normal;
  private final double constant;

  /** The plane through point with the given normal. */
  public Plane(Vector3 normal, Vector3 point) throws SpiceException {
    if (normal.norm() == 0)
      throw new SpiceErrorException("SPICE(ZEROVECTOR): plane normal is the zero vector");
    this.normal = normal.hat();
    this.constant = this.normal.dot(point);
  }

  public Vector3 getNormal() {
    return normal;
  }

  /** Orthogonal projection of v onto the plane. */
  public Vector3 project(Vector3 v) throws SpiceException {
    return v.sub(normal.scale(normal.dot(v) - constant));
  }

  /** Two orthonormal vectors spanning the plane, with u1 x u2 along the normal. */
  public Vector3[] getSpanningVectors() {
    double[] n = normal.toArray();
    // start from the coordinate axis least aligned with the normal
    int k = 0;
    for (int i = 1; i < 3; i++)
      if (Math.abs(n[i]) < Math.abs(n[k]))
        k = i;
    double[] e = new double[3];
    e[k] = 1;
    Vector3 u1 = new Vector3(e).sub(normal.scale(n[k])).hat();
    return new Vector3[] {u1, normal.cross(u1)};
  }
}
