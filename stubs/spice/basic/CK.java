// Stand-in for NAIF JNISpice spice.basic.CK: a C-kernel opened for reading. The stand-in's CK is a text
// kernel of orientation tables (CK_<id>_REFERENCE / _EPOCHS / _QUATERNIONS, see KernelDatabase); each
// table is one segment covering its first to last epoch.
package spice.basic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CK {

  /** Each segment as {object ID, start TDB, stop TDB}. */
  private final List<double[]> segments = new ArrayList<>();

  private CK(String file) throws SpiceErrorException {
    Map<String, List<Object>> vars = KernelDatabase.read(file);
    for (String name : vars.keySet())
      if (name.startsWith("CK_") && name.endsWith("_EPOCHS")) {
        double[] e = KernelDatabase.toDoubles(vars.get(name), name);
        try {
          int id = Integer.parseInt(name.substring(3, name.length() - 7));
          if (e.length > 0)
            segments.add(new double[] {id, e[0], e[e.length - 1]});
        } catch (NumberFormatException ex) {
          throw new SpiceErrorException("SPICE(BADCKTABLE): " + name + " does not name a CK ID");
        }
      }
  }

  public static CK openForRead(String file) throws SpiceException {
    return new CK(file);
  }

  public int countSegments() {
    return segments.size();
  }

  /**
   * Coverage of the instrument's object in TDB seconds, one interval per segment (overlaps merged).
   * The angular-velocity flag, level and tolerance do not change the result here.
   */
  public SpiceWindow getCoverage(Instrument instrument, boolean needAngularVelocity, String level,
      SCLKDuration tolerance, TimeSystem timeSystem, int size) throws SpiceException {
    SpiceWindow w = new SpiceWindow();
    for (double[] s : segments)
      if ((int) s[0] == instrument.getIDCode())
        w.insert(s[1], s[2]);
    return w;
  }
}
