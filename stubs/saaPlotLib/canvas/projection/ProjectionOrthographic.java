// Stand-in for saaPlotLib.canvas.projection.ProjectionOrthographic (outside plotting library no
// registry serves): a sphere seen from far away above a centre point.
package saaPlotLib.canvas.projection;

import java.awt.geom.Point2D;

import crucible.core.math.coords.LatitudinalVector;

public class ProjectionOrthographic extends Projection {
  private final double lat0;
  private final double lon0;
  private double radius = 0.5;

  public ProjectionOrthographic(int width, int height, LatitudinalVector center) {
    super(width, height);
    this.lat0 = center.getLatitude();
    this.lon0 = center.getLongitude();
  }

  /**
   * @param radius sphere radius in units of the smaller of the plot's width and height, so 0.5
   *          just fits the whole disc
   */
  public void setRadius(double radius) {
    this.radius = radius;
  }

  @Override
  public Point2D project(double lon, double lat) {
    double dLon = lon - lon0;
    double cosC = Math.sin(lat0) * Math.sin(lat) + Math.cos(lat0) * Math.cos(lat) * Math.cos(dLon);
    if (cosC < 0) return null;
    double x = Math.cos(lat) * Math.sin(dLon);
    double y = Math.cos(lat0) * Math.sin(lat) - Math.sin(lat0) * Math.cos(lat) * Math.cos(dLon);
    double r = radius * Math.min(width, height);
    return new Point2D.Double(width / 2. + x * r, height / 2. - y * r);
  }
}
