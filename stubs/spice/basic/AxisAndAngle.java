// Stand-in for NAIF JNISpice spice.basic.AxisAndAngle: a rotation given by an axis and an angle.
package spice.basic;

public class AxisAndAngle {

  private final Vector3 axis;
  private final double angle;

  /** angle in radians, right-handed about axis. */
  public AxisAndAngle(Vector3 axis, double angle) throws SpiceException {
    if (axis.norm() == 0)
      throw new SpiceErrorException("SPICE(ZEROVECTOR): rotation axis is the zero vector");
    this.axis = axis;
    this.angle = angle;
  }

  /** The matrix that rotates vectors by the angle about the axis. */
  public Matrix33 toMatrix() {
    return new Matrix33(axis, angle);
  }
}
