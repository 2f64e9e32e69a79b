// Stand-in for NAIF JNISpice spice.basic.SCLK: a spacecraft clock. It reads a type 1 SCLK text kernel
// (SCLK01_N_FIELDS_n, SCLK01_MODULI_n, SCLK01_OFFSETS_n, SCLK_PARTITION_START_n / _END_n,
// SCLK01_COEFFICIENTS_n as (ticks, parallel time, seconds per most significant count) triples and
// SCLK01_TIME_SYSTEM_n, 1 = TDB, 2 = TDT; n is minus the spacecraft ID) and maps clock readings to TDB
// by interpolating that table linearly.
package spice.basic;

public class SCLK {

  private final int id;

  public SCLK(int spacecraftID) {
    id = spacecraftID;
  }

  private double[] var(String name, boolean required) throws SpiceErrorException {
    double[] v = KernelDatabase.getDoubles(name + "_" + (-id));
    if (v == null && required)
      throw new SpiceErrorException("SPICE(KERNELVARNOTFOUND): " + name + "_" + (-id)
          + " (no SCLK kernel loaded for spacecraft " + id + ")");
    return v;
  }

  /** Ticks of the least significant field per count of field i. */
  private double[] weights() throws SpiceErrorException {
    double[] moduli = var("SCLK01_MODULI", true);
    int n = (int) var("SCLK01_N_FIELDS", true)[0];
    double[] w = new double[n];
    w[n - 1] = 1;
    for (int i = n - 2; i >= 0; i--)
      w[i] = w[i + 1] * moduli[i + 1];
    return w;
  }

  /** Continuous ticks since the start of the first partition of a clock string like 1/0123456789.12345. */
  double parse(String clock) throws SpiceErrorException {
    double[] w = weights(), moduli = var("SCLK01_MODULI", true), offsets = var("SCLK01_OFFSETS", false);
    double[] start = var("SCLK_PARTITION_START", true), end = var("SCLK_PARTITION_END", true);
    String s = clock.trim();
    int partition = 0;
    int slash = s.indexOf('/');
    try {
      if (slash >= 0) {
        partition = Integer.parseInt(s.substring(0, slash).trim());
        s = s.substring(slash + 1).trim();
      }
      String[] fields = s.split("[.:\\-, ]+");
      if (fields.length > w.length || s.isEmpty())
        throw new NumberFormatException();
      double count = 0;
      for (int i = 0; i < fields.length; i++) {
        double f = Double.parseDouble(fields[i]) - (offsets == null ? 0 : offsets[i]);
        if (f < 0 || (i > 0 && f >= moduli[i]))
          throw new NumberFormatException();
        count += f * w[i];
      }
      if (partition == 0)
        for (int p = 0; p < start.length && partition == 0; p++)
          if (count >= start[p] && count <= end[p])
            partition = p + 1;
      if (partition < 1 || partition > start.length || count < start[partition - 1]
          || count > end[partition - 1])
        throw new SpiceErrorException("SPICE(TIMEOUTOFBOUNDS): clock reading " + clock
            + " is in no partition of spacecraft " + id);
      double ticks = count - start[partition - 1];
      for (int p = 0; p < partition - 1; p++)
        ticks += end[p] - start[p];
      return ticks;
    } catch (NumberFormatException e) {
      throw new SpiceErrorException("SPICE(INVALIDSCLKSTRING): '" + clock + "' for spacecraft " + id);
    }
  }

  double ticksToTDB(double ticks) throws SpiceErrorException {
    double[] c = var("SCLK01_COEFFICIENTS", true);
    int i = 0;
    while (i + 3 < c.length && c[i + 3] <= ticks)
      i += 3;
    double t = c[i + 1] + (ticks - c[i]) * c[i + 2] / weights()[0];
    return isTDT() ? TDBTime.ttToTDB(t) : t;
  }

  double tdbToTicks(double et) throws SpiceErrorException {
    double[] c = var("SCLK01_COEFFICIENTS", true);
    double t = isTDT() ? TDBTime.tdbToTT(et) : et;
    int i = 0;
    while (i + 3 < c.length && c[i + 4] <= t)
      i += 3;
    return c[i] + (t - c[i + 1]) * weights()[0] / c[i + 2];
  }

  private boolean isTDT() throws SpiceErrorException {
    double[] system = var("SCLK01_TIME_SYSTEM", false);
    return system != null && system[0] == 2;
  }
}
