// Stand-in for NAIF JNISpice spice.basic.Matrix33: an immutable 3x3 matrix (rotations, frame transformations).
package spice.basic;

public class Matrix33 {

  final double[][] m = new double[3][3];

  Matrix33() {
  }

  public Matrix33(double[][] a) {
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        m[i][j] = a[i][j];
  }

  /** Rows are r0, r1, r2. */
  public Matrix33(Vector3 r0, Vector3 r1, Vector3 r2) {
    this(new double[][] {r0.toArray(), r1.toArray(), r2.toArray()});
  }

  /** The matrix that rotates vectors by angle (radians, right-handed) about axis. */
  public Matrix33(Vector3 axis, double angle) {
    double[] u = axis.hat().toArray();
    double c = Math.cos(angle), s = Math.sin(angle), t = 1 - c;
    m[0][0] = c + t * u[0] * u[0];
    m[0][1] = t * u[0] * u[1] - s * u[2];
    m[0][2] = t * u[0] * u[2] + s * u[1];
    m[1][0] = t * u[1] * u[0] + s * u[2];
    m[1][1] = c + t * u[1] * u[1];
    m[1][2] = t * u[1] * u[2] - s * u[0];
    m[2][0] = t * u[2] * u[0] - s * u[1];
    m[2][1] = t * u[2] * u[1] + s * u[0];
    m[2][2] = c + t * u[2] * u[2];
  }

  /**
   * The transformation to the frame whose axis indexA (1..3) lies along axisA and whose axis
   * indexB lies in the plane of axisA and axisB, on axisB's side. Its rows are the new axes.
   */
  public Matrix33(Vector3 axisA, int indexA, Vector3 axisB, int indexB) throws SpiceException {
    if (indexA < 1 || indexA > 3 || indexB < 1 || indexB > 3 || indexA == indexB)
      throw new SpiceErrorException("SPICE(BADINDEX): axis indices " + indexA + ", " + indexB);
    Vector3 a = axisA.hat();
    Vector3 c = a.cross(axisB);
    if (a.norm() == 0 || c.norm() == 0)
      throw new SpiceErrorException("SPICE(DEPENDENTVECTORS): the defining vectors are parallel or zero");
    int indexC = 6 - indexA - indexB;
    // (A, B, C) cyclic: C = A x B; otherwise C = B x A
    boolean cyclic = (indexB - indexA + 3) % 3 == 1;
    Vector3 vc = cyclic ? c.hat() : c.hat().negate();
    Vector3 vb = cyclic ? vc.cross(a) : a.cross(vc);
    double[][] rows = new double[3][];
    rows[indexA - 1] = a.toArray();
    rows[indexB - 1] = vb.hat().toArray();
    rows[indexC - 1] = vc.toArray();
    for (int i = 0; i < 3; i++)
      m[i] = rows[i];
  }

  public static Matrix33 identity() {
    return new Matrix33(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}});
  }

  public double getElt(int i, int j) throws SpiceException {
    if (i < 0 || i > 2 || j < 0 || j > 2)
      throw new SpiceErrorException("SPICE(INDEXOUTOFRANGE): Matrix33 index " + i + ", " + j);
    return m[i][j];
  }

  Matrix33 xpose() {
    Matrix33 t = new Matrix33();
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        t.m[i][j] = m[j][i];
    return t;
  }

  public double[][] toArray() {
    return new double[][] {m[0].clone(), m[1].clone(), m[2].clone()};
  }

  public Vector3 mxv(Vector3 v) {
    double[] a = v.toArray();
    return new Vector3(m[0][0] * a[0] + m[0][1] * a[1] + m[0][2] * a[2],
        m[1][0] * a[0] + m[1][1] * a[1] + m[1][2] * a[2],
        m[2][0] * a[0] + m[2][1] * a[1] + m[2][2] * a[2]);
  }

  /** Transpose of this matrix times v. */
  public Vector3 mtxv(Vector3 v) {
    return xpose().mxv(v);
  }

  public Matrix33 mxm(Matrix33 o) {
    Matrix33 p = new Matrix33();
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        p.m[i][j] = m[i][0] * o.m[0][j] + m[i][1] * o.m[1][j] + m[i][2] * o.m[2][j];
    return p;
  }

  /** Frame rotation by angle about coordinate axis (1..3): it rotates vectors by -angle. */
  static Matrix33 frameRotation(double angle, int axis) {
    double c = Math.cos(angle), s = Math.sin(angle);
    int i = axis % 3, j = (axis + 1) % 3, k = axis - 1;
    Matrix33 r = new Matrix33();
    r.m[k][k] = 1;
    r.m[i][i] = c;
    r.m[j][j] = c;
    r.m[i][j] = s;
    r.m[j][i] = -s;
    return r;
  }
}
