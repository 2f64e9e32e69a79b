// Part of the stand-in for the saaPlotLib axes (outside plotting library no registry serves):
// what AxisX and AxisY share, a value range, a title and tick labels.
package saaPlotLib.canvas.axis;

import java.util.NavigableMap;
import java.util.TreeMap;

import saaPlotLib.util.StringUtils.StringFunction;

public class Axis {
  private final double min;
  private final double max;
  private final String title;
  private final StringFunction format;
  private NavigableMap<Double, String> tickLabels;

  Axis(double min, double max, String title, StringFunction format) {
    this.min = min;
    this.max = max;
    this.title = title;
    this.format = format;
  }

  public double getMin() {
    return min;
  }

  public double getMax() {
    return max;
  }

  public String getTitle() {
    return title;
  }

  /** Labels keyed by axis value; they replace the default ticks. */
  public void setTickLabels(NavigableMap<Double, String> tickLabels) {
    this.tickLabels = tickLabels;
  }

  /**
   * @return the labels set, or else five evenly spaced ticks from min to max, formatted by the
   *         axis formatter (or %g without one)
   */
  public NavigableMap<Double, String> getTickLabels() {
    if (tickLabels != null) return tickLabels;
    NavigableMap<Double, String> ticks = new TreeMap<>();
    for (int i = 0; i < 5; i++) {
      double v = min + i * (max - min) / 4.;
      ticks.put(v, format == null ? String.format("%g", v) : format.value(v));
    }
    return ticks;
  }

  /** @return the fraction of the way from min to max of value */
  public double fraction(double value) {
    return (value - min) / (max - min);
  }
}
