// Stand-in for saaPlotLib.canvas.MapPlot (outside plotting library no registry serves): a
// PlotCanvas whose plot area shows longitude and latitude (radians) through a Projection.
package saaPlotLib.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.List;

import saaPlotLib.canvas.axis.AxisX;
import saaPlotLib.canvas.axis.AxisY;
import saaPlotLib.canvas.projection.Projection;
import saaPlotLib.config.PlotConfig;
import saaPlotLib.util.ColorRamp;
import saaPlotLib.util.MultivariateFunction;

public class MapPlot extends PlotCanvas {
  private final Projection projection;

  public MapPlot(PlotConfig config, Projection projection) {
    super(config);
    this.projection = projection;
  }

  private Rectangle plotArea() {
    return new Rectangle(config.getLeftMargin(), config.getTopMargin(), config.getWidth(), config.getHeight());
  }

  private Point2D toPage(double lon, double lat) {
    Point2D p = projection.project(lon, lat);
    if (p == null) return null;
    return new Point2D.Double(p.getX() + config.getLeftMargin(), p.getY() + config.getTopMargin());
  }

  /**
   * Fills the polygon whose vertices are {lon, lat} points with color. A polygon with a vertex
   * out of sight is skipped.
   */
  public void plot(Color color, ColorRamp ramp, List<Point2D> outline) {
    Path2D.Double path = new Path2D.Double();
    for (Point2D ll : outline) {
      Point2D p = toPage(ll.getX(), ll.getY());
      if (p == null) return;
      if (path.getCurrentPoint() == null) path.moveTo(p.getX(), p.getY());
      else path.lineTo(p.getX(), p.getY());
    }
    path.closePath();
    g.setClip(plotArea());
    g.setColor(color);
    g.fill(path);
    g.draw(path);
    g.setClip(null);
  }

  /**
   * Colours every pixel of the plot area by func at the axis values of the pixel centre, {x, y}.
   * Pixels where func is NaN are left as they are.
   */
  public void plot(MultivariateFunction func, ColorRamp ramp, AxisX xAxis, AxisY yAxis) {
    Rectangle r = plotArea();
    for (int j = 0; j < r.height; j++) {
      double y = yAxis.getMax() - (j + 0.5) / r.height * (yAxis.getMax() - yAxis.getMin());
      for (int i = 0; i < r.width; i++) {
        double x = xAxis.getMin() + (i + 0.5) / r.width * (xAxis.getMax() - xAxis.getMin());
        double value = func.value(new double[] {x, y});
        if (!Double.isNaN(value)) image.setRGB(r.x + i, r.y + j, ramp.getColor(value).getRGB());
      }
    }
  }

  /** Draws the circle of latitude lat, sampled every step radians of longitude. */
  public void drawLatitudeLine(double lat, double step) {
    int n = (int) Math.ceil(2 * Math.PI / step);
    drawLine(n, i -> new double[] {i * 2 * Math.PI / n, lat});
  }

  /** Draws the meridian lon from pole to pole, sampled every step radians of latitude. */
  public void drawLongitudeLine(double lon, double step) {
    int n = (int) Math.ceil(Math.PI / step);
    drawLine(n, i -> new double[] {lon, -Math.PI / 2 + i * Math.PI / n});
  }

  private void drawLine(int n, java.util.function.IntFunction<double[]> lonLat) {
    g.setClip(plotArea());
    g.setColor(Color.GRAY);
    g.setStroke(new BasicStroke(1));
    Point2D last = null;
    for (int i = 0; i <= n; i++) {
      double[] ll = lonLat.apply(i);
      Point2D p = toPage(ll[0], ll[1]);
      if (p != null && last != null && p.distance(last) < config.getWidth() / 2.)
        g.drawLine((int) Math.round(last.getX()), (int) Math.round(last.getY()), (int) Math.round(p.getX()),
            (int) Math.round(p.getY()));
      last = p;
    }
    g.setClip(null);
  }
}
