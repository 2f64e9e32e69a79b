// Stand-in for saaPlotLib.canvas.projection.ProjectionRectangular (outside plotting library no
// registry serves): longitude and latitude map linearly onto the x and y axis ranges.
package saaPlotLib.canvas.projection;

import java.awt.geom.Point2D;

import saaPlotLib.canvas.axis.AxisX;
import saaPlotLib.canvas.axis.AxisY;

public class ProjectionRectangular extends Projection {
  private final AxisX xAxis;
  private final AxisY yAxis;
  private final double lonShift;

  /**
   * @param lonShift longitude (radians) added before mapping; longitudes are then wrapped by full
   *          turns into the x axis range when it spans a full turn
   */
  public ProjectionRectangular(int width, int height, AxisX xAxis, AxisY yAxis, double lonShift) {
    super(width, height);
    this.xAxis = xAxis;
    this.yAxis = yAxis;
    this.lonShift = lonShift;
  }

  @Override
  public Point2D project(double lon, double lat) {
    double x = lon + lonShift;
    double span = xAxis.getMax() - xAxis.getMin();
    if (span >= 2 * Math.PI - 1e-9) {
      while (x < xAxis.getMin()) x += 2 * Math.PI;
      while (x > xAxis.getMax()) x -= 2 * Math.PI;
    }
    return new Point2D.Double(xAxis.fraction(x) * width, (1. - yAxis.fraction(lat)) * height);
  }
}
