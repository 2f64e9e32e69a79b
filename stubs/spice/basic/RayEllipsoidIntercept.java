// Stand-in for NAIF JNISpice spice.basic.RayEllipsoidIntercept: the first point where a ray meets an
// ellipsoid's surface.
package spice.basic;

public class RayEllipsoidIntercept {

  private final Vector3 intercept;

  public RayEllipsoidIntercept(Ray ray, Ellipsoid e) throws SpiceException {
    Vector3 d = ray.getDirection();
    if (d.norm() == 0)
      throw new SpiceErrorException("SPICE(ZEROVECTOR): ray direction is the zero vector");
    // scale to the unit sphere, then solve |p + t u|^2 = 1 for the smallest t >= 0
    double[] s = {1 / e.a, 1 / e.b, 1 / e.c};
    double[] p0 = ray.getVertex().toArray(), d0 = d.hat().toArray();
    double[] p = new double[3], u = new double[3];
    for (int i = 0; i < 3; i++) {
      p[i] = p0[i] * s[i];
      u[i] = d0[i] * s[i];
    }
    double qa = u[0] * u[0] + u[1] * u[1] + u[2] * u[2];
    double qb = 2 * (p[0] * u[0] + p[1] * u[1] + p[2] * u[2]);
    double qc = p[0] * p[0] + p[1] * p[1] + p[2] * p[2] - 1;
    double disc = qb * qb - 4 * qa * qc;
    Vector3 x = null;
    if (disc >= 0) {
      double sq = Math.sqrt(disc);
      double t = qc <= 0 ? (-qb + sq) / (2 * qa) : (-qb - sq) / (2 * qa);
      if (t >= 0)
        x = ray.getVertex().add(new Vector3(d0).scale(t));
    }
    intercept = x;
  }

  public Vector3 getIntercept() throws PointNotFoundException {
    if (intercept == null)
      throw new PointNotFoundException("SPICE(POINTNOTFOUND): the ray does not meet the ellipsoid");
    return intercept;
  }
}
