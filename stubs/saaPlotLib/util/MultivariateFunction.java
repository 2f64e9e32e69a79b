// Stand-in for saaPlotLib.util.MultivariateFunction (outside plotting library no registry
// serves): a function of a point, here {x, y} in axis units.
package saaPlotLib.util;

public interface MultivariateFunction {
  double value(double[] point);
}
