// Stand-in for NAIF JNISpice spice.basic.EulerAngles: the angles a0, a1, a2 about axes[0..2] (1=x, 2=y,
// 3=z) of a rotation matrix m = [a0]axes[0] * [a1]axes[1] * [a2]axes[2], where [a]i is the frame rotation
// by a about axis i.
package spice.basic;

public class EulerAngles {

  private final double[] angles = new double[3];

  public EulerAngles(Matrix33 m, int[] axes) throws SpiceException {
    if (axes.length != 3)
      throw new SpiceErrorException("SPICE(BADAXISNUMBERS): three Euler axes are needed");
    int i = axes[0], j = axes[1], k = axes[2];
    if (i < 1 || i > 3 || j < 1 || j > 3 || k < 1 || k > 3 || i == j || j == k)
      throw new SpiceErrorException("SPICE(BADAXISNUMBERS): Euler axes must be 1..3, neighbours distinct");
    // A proper rotation p taking axis i to z and axis j to y turns the sequence into 3-2-3 (k == i) or
    // 3-2-1 with the last angle's sign set by where p takes axis k.
    int l = 6 - i - j;
    Matrix33 p = new Matrix33();
    p.m[2][i - 1] = 1;
    p.m[1][j - 1] = 1;
    p.m[0][l - 1] = (j - l + 3) % 3 == 1 ? 1 : -1; // keeps det(p) = +1
    double[][] a = p.mxm(m).mxm(p.xpose()).m;
    double b, c, d;
    if (k == i) {
      b = Math.acos(Math.max(-1, Math.min(1, a[2][2])));
      if (Math.sin(b) > 1e-12) {
        d = Math.atan2(a[1][2], -a[0][2]);
        c = Math.atan2(a[2][1], a[2][0]);
      } else {
        d = 0;
        c = a[2][2] > 0 ? Math.atan2(a[0][1], a[0][0]) : Math.atan2(-a[1][0], a[1][1]);
      }
    } else {
      b = Math.asin(Math.max(-1, Math.min(1, a[2][0])));
      if (Math.cos(b) > 1e-12) {
        d = Math.atan2(-a[1][0], a[0][0]);
        c = Math.atan2(-a[2][1], a[2][2]);
      } else {
        d = 0;
        c = Math.atan2(a[1][2], a[1][1]);
      }
      c *= p.m[0][k - 1];
    }
    angles[0] = d;
    angles[1] = b;
    angles[2] = c;
  }

  /** The three angles, a0 first. */
  public double[] getAngles(AngularUnits units) {
    return new double[] {angles[0] * units.perRadian, angles[1] * units.perRadian,
        angles[2] * units.perRadian};
  }
}
