// Stand-in for saaPlotLib.canvas.PlotCanvas (outside plotting library no registry serves): a page
// drawn with Java2D, holding a title, a framed plot area with axes and a colour bar.
package saaPlotLib.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import saaPlotLib.canvas.axis.AxisX;
import saaPlotLib.canvas.axis.AxisY;
import saaPlotLib.config.PlotConfig;
import saaPlotLib.util.ColorRamp;

public class PlotCanvas {
  protected final PlotConfig config;
  protected final BufferedImage image;
  protected final Graphics2D g;
  protected AxisX xAxis;
  protected AxisY yAxis;

  /** Makes a white page around the plot area and writes the title above it. */
  public PlotCanvas(PlotConfig config) {
    this.config = config;
    image = new BufferedImage(getPageWidth(), getPageHeight(), BufferedImage.TYPE_INT_RGB);
    g = image.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setColor(Color.WHITE);
    g.fillRect(0, 0, image.getWidth(), image.getHeight());

    g.setColor(Color.BLACK);
    g.setFont(config.getTitleFont());
    FontMetrics fm = g.getFontMetrics();
    String[] lines = config.getTitle().split("\n");
    int y = Math.max(fm.getAscent(), config.getTopMargin() - 10 - (lines.length - 1) * fm.getHeight() - fm.getDescent());
    for (String line : lines) {
      g.drawString(line, config.getLeftMargin() + (config.getWidth() - fm.stringWidth(line)) / 2, y);
      y += fm.getHeight();
    }
  }

  public int getPageWidth() {
    return config.getLeftMargin() + config.getWidth() + config.getRightMargin();
  }

  public int getPageHeight() {
    return config.getTopMargin() + config.getHeight() + config.getBottomMargin();
  }

  public BufferedImage getImage() {
    return image;
  }

  public void setAxes(AxisX xAxis, AxisY yAxis) {
    this.xAxis = xAxis;
    this.yAxis = yAxis;
  }

  /** Frames the plot area and draws the tick marks, tick labels and titles of both axes. */
  public void drawAxes() {
    int left = config.getLeftMargin();
    int top = config.getTopMargin();
    int w = config.getWidth();
    int h = config.getHeight();
    g.setColor(Color.BLACK);
    g.setStroke(new BasicStroke(1));
    g.drawRect(left, top, w, h);
    g.setFont(config.getAxisFont());
    FontMetrics fm = g.getFontMetrics();

    for (Map.Entry<Double, String> tick : xAxis.getTickLabels().entrySet()) {
      int x = left + (int) Math.round(xAxis.fraction(tick.getKey()) * w);
      g.drawLine(x, top + h, x, top + h + 5);
      g.drawString(tick.getValue(), x - fm.stringWidth(tick.getValue()) / 2, top + h + 7 + fm.getAscent());
    }
    String title = xAxis.getTitle();
    g.drawString(title, left + (w - fm.stringWidth(title)) / 2, top + h + 10 + fm.getHeight() + fm.getAscent());

    int labelWidth = 0;
    for (Map.Entry<Double, String> tick : yAxis.getTickLabels().entrySet()) {
      int y = top + (int) Math.round((1. - yAxis.fraction(tick.getKey())) * h);
      g.drawLine(left - 5, y, left, y);
      int sw = fm.stringWidth(tick.getValue());
      labelWidth = Math.max(labelWidth, sw);
      g.drawString(tick.getValue(), left - 7 - sw, y + fm.getAscent() / 2);
    }
    title = yAxis.getTitle();
    AffineTransform saved = g.getTransform();
    g.translate(Math.max(fm.getAscent(), left - 12 - labelWidth - fm.getDescent()), top + (h + fm.stringWidth(title)) / 2.);
    g.rotate(-Math.PI / 2);
    g.drawString(title, 0, 0);
    g.setTransform(saved);
  }

  /**
   * Fills the rectangle with the ramp, its minimum at the bottom, and writes nLabels evenly spaced
   * values beside it with the given format.
   */
  public void drawColorBar(Rectangle r, ColorRamp ramp, int nLabels, String format) {
    for (int i = 0; i < r.height; i++) {
      double frac = r.height > 1 ? (double) i / (r.height - 1) : 0.;
      g.setColor(ramp.getColor(ramp.getMin() + frac * (ramp.getMax() - ramp.getMin())));
      g.drawLine(r.x, r.y + r.height - 1 - i, r.x + r.width - 1, r.y + r.height - 1 - i);
    }
    g.setColor(Color.BLACK);
    g.setStroke(new BasicStroke(1));
    g.drawRect(r.x, r.y, r.width, r.height);
    g.setFont(config.getAxisFont());
    FontMetrics fm = g.getFontMetrics();
    for (int i = 0; i < nLabels; i++) {
      double frac = nLabels > 1 ? (double) i / (nLabels - 1) : 0.;
      int y = r.y + r.height - (int) Math.round(frac * r.height);
      g.drawLine(r.x + r.width, y, r.x + r.width + 3, y);
      g.drawString(String.format(format, ramp.getMin() + frac * (ramp.getMax() - ramp.getMin())), r.x + r.width + 5,
          y + fm.getAscent() / 2);
    }
  }

  /** Writes the image in the format named by the file's extension (PNG without one). */
  public static void writeImage(String filename, BufferedImage image) throws IOException {
    String name = new File(filename).getName();
    String format = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "png";
    ImageIO.write(image, format, new File(filename));
  }
}
