// Stand-in for saaPlotLib.canvas.projection.Projection (outside plotting library no registry
// serves): maps longitude and latitude (radians) to pixels of the plot area.
package saaPlotLib.canvas.projection;

import java.awt.geom.Point2D;

public abstract class Projection {
  protected final int width;
  protected final int height;

  protected Projection(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /**
   * @return the pixel position in the plot area (origin upper left), or null where the point
   *         cannot be seen
   */
  public abstract Point2D project(double lon, double lat);
}
