// Stand-in for NAIF JNISpice spice.basic.Ellipsoid: a triaxial ellipsoid centred at the origin, aligned with
// the coordinate axes.
package spice.basic;

public class Ellipsoid {

  final double a, b, c;

  public Ellipsoid(double a, double b, double c) throws SpiceException {
    if (a <= 0 || b <= 0 || c <= 0)
      throw new SpiceErrorException("SPICE(INVALIDAXISLENGTH): ellipsoid semi-axes " + a + ", " + b + ", " + c);
    this.a = a;
    this.b = b;
    this.c = c;
  }
}
