// Stand-in for NAIF JNISpice spice.basic.LatitudinalCoordinates: radius, longitude and latitude (radians).
package spice.basic;

public class LatitudinalCoordinates {

  private final double radius, longitude, latitude;

  public LatitudinalCoordinates(double radius, double longitude, double latitude) {
    this.radius = radius;
    this.longitude = longitude;
    this.latitude = latitude;
  }

  public Vector3 toRectangular() {
    double c = Math.cos(latitude);
    return new Vector3(radius * c * Math.cos(longitude), radius * c * Math.sin(longitude),
        radius * Math.sin(latitude));
  }
}
