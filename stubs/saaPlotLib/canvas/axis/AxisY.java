// Stand-in for saaPlotLib.canvas.axis.AxisY (outside plotting library no registry serves): the
// vertical axis of a plot, drawn along its left edge, min at the bottom.
package saaPlotLib.canvas.axis;

import saaPlotLib.util.StringUtils.StringFunction;

public class AxisY extends Axis {

  public AxisY(double min, double max, String title, StringFunction format) {
    super(min, max, title, format);
  }
}
