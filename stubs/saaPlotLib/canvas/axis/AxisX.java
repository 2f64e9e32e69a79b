// Stand-in for saaPlotLib.canvas.axis.AxisX (outside plotting library no registry serves): the
// horizontal axis of a plot, drawn along its lower edge.
package saaPlotLib.canvas.axis;

import saaPlotLib.util.StringUtils.StringFunction;

public class AxisX extends Axis {

  public AxisX(double min, double max, String title) {
    super(min, max, title, null);
  }

  public AxisX(double min, double max, String title, StringFunction format) {
    super(min, max, title, format);
  }
}
