// Stand-in for NAIF JNISpice spice.basic.AngularUnits: the units EulerAngles reports its angles in.
package spice.basic;

public enum AngularUnits {
  DEGREES(180.0 / Math.PI);

  /** Units per radian. */
  final double perRadian;

  AngularUnits(double perRadian) {
    this.perRadian = perRadian;
  }
}
