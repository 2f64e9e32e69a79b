// Stand-in for NAIF JNISpice spice.basic.StateVector: a position (km) and velocity (km/s).
package spice.basic;

public class StateVector {

  Vector3 position = new Vector3();
  Vector3 velocity = new Vector3();

  public StateVector() {
  }

  public Vector3 getPosition() {
    return position;
  }

  public Vector3 getVelocity() {
    return velocity;
  }
}
