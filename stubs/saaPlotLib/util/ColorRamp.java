// Stand-in for saaPlotLib.util.ColorRamp (outside plotting library no registry serves): maps a
// value range onto colours.
package saaPlotLib.util;

import java.awt.Color;

public class ColorRamp {
  private final double min;
  private final double max;
  private final boolean hue;

  private ColorRamp(double min, double max, boolean hue) {
    this.min = min;
    this.max = max;
    this.hue = hue;
  }

  /** A rainbow from blue at min through cyan, green and yellow to red at max. */
  public static ColorRamp createLinear(double min, double max) {
    return new ColorRamp(min, max, false);
  }

  /** A full turn of the hue wheel from min to max, so both ends share a colour (for angles). */
  public static ColorRamp createHue(double min, double max) {
    return new ColorRamp(min, max, true);
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  /**
   * Values outside the range get the colour of the nearer end; NaN gives a transparent colour.
   * With min equal to max every value gets the middle colour.
   */
  public Color getColor(double value) {
    if (Double.isNaN(value)) return new Color(0, 0, 0, 0);
    double frac = max > min ? (value - min) / (max - min) : 0.5;
    frac = Math.max(0., Math.min(1., frac));
    if (hue) return Color.getHSBColor((float) frac, 1.f, 1.f);
    return Color.getHSBColor((float) ((1. - frac) * 2. / 3.), 1.f, 1.f);
  }
}
