// Stand-in for crucible.core.math.coords.LatitudinalVector (outside math library no registry
// serves): radius, latitude and longitude, angles in radians.
package crucible.core.math.coords;

public class LatitudinalVector {
  private final double radius;
  private final double latitude;
  private final double longitude;

  public LatitudinalVector(double radius, double latitude, double longitude) {
    this.radius = radius;
    this.latitude = latitude;
    this.longitude = longitude;
  }

  public double getRadius() {
    return radius;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }
}
