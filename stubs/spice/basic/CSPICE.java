// Stand-in for NAIF JNISpice spice.basic.CSPICE: the two CSPICE-style calls the project makes.
package spice.basic;

public class CSPICE {

  public static void furnsh(String file) throws SpiceErrorException {
    KernelDatabase.load(file);
  }

  public static String et2utc(double et, String format, int precision) throws SpiceErrorException {
    return new TDBTime(et).toUTCString(format, precision);
  }
}
