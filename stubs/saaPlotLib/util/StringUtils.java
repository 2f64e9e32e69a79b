// Stand-in for saaPlotLib.util.StringUtils (outside plotting library no registry serves): tick
// label formatters that take angles in radians and show degrees.
package saaPlotLib.util;

public class StringUtils {

  /** Turns an axis value into a tick label. */
  public interface StringFunction {
    String value(double x);
  }

  private StringUtils() {}

  /**
   * @return a formatter showing radians as east longitude in [0, 360) degrees, e.g. "45E"
   */
  public static StringFunction toDegreesELon(String format) {
    return x -> {
      double deg = Math.toDegrees(x) % 360.;
      if (deg < 0) deg += 360.;
      return String.format(format, deg) + "E";
    };
  }

  /**
   * @return a formatter showing radians as latitude in degrees, e.g. "30N", "30S" or "0"
   */
  public static StringFunction toDegreesLat(String format) {
    return x -> {
      double deg = Math.toDegrees(x);
      String s = String.format(format, Math.abs(deg));
      if (Double.parseDouble(s) == 0.) return s;
      return s + (deg > 0 ? "N" : "S");
    };
  }
}
