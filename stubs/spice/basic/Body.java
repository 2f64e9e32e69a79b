// Stand-in for NAIF JNISpice spice.basic.Body: a body (or any ephemeris object) by NAIF ID or name. Names
// come from NAIF_BODY_NAME / NAIF_BODY_CODE in the kernel pool; constants from BODY<id>_<item>. Its
// ephemeris comes from the stand-in's SPK tables (SPK_<id>_CENTER, _EPOCHS, _STATES; see
// KernelDatabase): the newest loaded table whose epochs span the time is interpolated with cubic
// Hermite polynomials on positions and velocities, and states are chained through the centers.
package spice.basic;

import java.util.List;
import java.util.Map;

public class Body {

  final int id;

  public Body(int id) throws SpiceException {
    this.id = id;
  }

  public Body(String name) throws SpiceException {
    id = idOf(name);
  }

  /** The NAIF ID of a name (or of an integer string). */
  static int idOf(String name) throws SpiceErrorException {
    String n = name.trim().replaceAll("\\s+", " ");
    if (n.matches("[+-]?\\d+"))
      return Integer.parseInt(n);
    List<Object> names = KernelDatabase.get("NAIF_BODY_NAME");
    double[] codes = KernelDatabase.getDoubles("NAIF_BODY_CODE");
    // later assignments take precedence
    for (int i = names == null || codes == null ? -1 : Math.min(names.size(), codes.length) - 1; i >= 0; i--)
      if (String.valueOf(names.get(i)).trim().replaceAll("\\s+", " ").equalsIgnoreCase(n))
        return (int) codes[i];
    throw new SpiceErrorException("SPICE(IDCODENOTFOUND): no NAIF ID for body name '" + name + "'");
  }

  /** BODY<id>_<item>, e.g. RADII. */
  public double[] getValues(String item) throws SpiceException {
    double[] v = KernelDatabase.getDoubles("BODY" + id + "_" + item);
    if (v == null)
      throw new SpiceErrorException("SPICE(KERNELVARNOTFOUND): BODY" + id + "_" + item);
    return v;
  }

  /**
   * J2000 state (km, km/s) of body id relative to the last center its SPK tables reach at et; the
   * center is returned in root[0].
   */
  static double[] stateFromRoot(int id, double et, int[] root) throws SpiceErrorException {
    double[] state = new double[6];
    int body = id;
    for (int depth = 0; depth < 100; depth++) {
      String p = "SPK_" + body + "_";
      Map<String, List<Object>> file = KernelDatabase.tableAt(p, et);
      if (file == null) {
        root[0] = body;
        return state;
      }
      double[] epochs = KernelDatabase.toDoubles(file.get(p + "EPOCHS"), p + "EPOCHS");
      double[] states = KernelDatabase.toDoubles(file.get(p + "STATES"), p + "STATES");
      double[] c = KernelDatabase.toDoubles(file.get(p + "CENTER"), p + "CENTER");
      if (states == null || c == null || states.length != 6 * epochs.length)
        throw new SpiceErrorException("SPICE(BADSPKTABLE): " + p + "STATES needs 6 values per epoch and "
            + p + "CENTER a center");
      double[] seg = hermite(epochs, states, et);
      for (int i = 0; i < 6; i++)
        state[i] += seg[i];
      body = (int) c[0];
    }
    throw new SpiceErrorException("SPICE(BADSPKTABLE): SPK centers of body " + id + " form a loop");
  }

  private static double[] hermite(double[] t, double[] s, double et) {
    int found = java.util.Arrays.binarySearch(t, et);
    int k = Math.max(0, Math.min(t.length - 2, found >= 0 ? found : -found - 2));
    double[] out = new double[6];
    if (t.length == 1 || t[k + 1] == t[k]) {
      System.arraycopy(s, 6 * k, out, 0, 6);
      return out;
    }
    double h = t[k + 1] - t[k], u = (et - t[k]) / h, u2 = u * u, u3 = u2 * u;
    double h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u, h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
    double d00 = 6 * u2 - 6 * u, d10 = 3 * u2 - 4 * u + 1, d01 = -6 * u2 + 6 * u, d11 = 3 * u2 - 2 * u;
    int a = 6 * k, b = 6 * (k + 1);
    for (int i = 0; i < 3; i++) {
      double p0 = s[a + i], v0 = s[a + 3 + i], p1 = s[b + i], v1 = s[b + 3 + i];
      out[i] = h00 * p0 + h10 * h * v0 + h01 * p1 + h11 * h * v1;
      out[i + 3] = (d00 * p0 + d10 * h * v0 + d01 * p1 + d11 * h * v1) / h;
    }
    return out;
  }
}
