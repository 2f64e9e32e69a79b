// Stand-in for NAIF JNISpice spice.basic.Ray: a vertex and a direction.
package spice.basic;

public class Ray {

  private final Vector3 vertex, direction;

  public Ray(Vector3 vertex, Vector3 direction) {
    this.vertex = vertex;
    this.direction = direction;
  }

  public Vector3 getVertex() {
    return vertex;
  }

  public Vector3 getDirection() {
    return direction;
  }
}
