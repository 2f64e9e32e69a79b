// Stand-in for NAIF JNISpice spice.basic.Instrument: an instrument by NAIF ID; its name comes from
// NAIF_BODY_NAME / NAIF_BODY_CODE in the kernel pool.
package spice.basic;

import java.util.List;

public class Instrument {

  private final int id;

  public Instrument(int id) throws SpiceException {
    this.id = id;
  }

  public int getIDCode() {
    return id;
  }

  public String getName() throws SpiceException {
    List<Object> names = KernelDatabase.get("NAIF_BODY_NAME");
    double[] codes = KernelDatabase.getDoubles("NAIF_BODY_CODE");
    for (int i = names == null || codes == null ? -1 : Math.min(names.size(), codes.length) - 1; i >= 0; i--)
      if ((int) codes[i] == id)
        return String.valueOf(names.get(i));
    throw new SpiceErrorException("SPICE(NOTRANSLATION): no name for instrument ID " + id);
  }
}
