// Stand-in for NAIF JNISpice spice.basic.AberrationCorrection: NONE, LT, LT+S, CN, CN+S and the
// transmission forms XLT, XLT+S, XCN, XCN+S.
package spice.basic;

public class AberrationCorrection {

  final boolean lightTime, converged, stellar, transmission;

  public AberrationCorrection(String name) throws SpiceException {
    String n = name.replaceAll("\\s", "").toUpperCase();
    transmission = n.startsWith("X");
    if (transmission)
      n = n.substring(1);
    stellar = n.endsWith("+S");
    if (stellar)
      n = n.substring(0, n.length() - 2);
    converged = n.equals("CN");
    lightTime = converged || n.equals("LT");
    if (!lightTime && !(n.equals("NONE") && !stellar && !transmission))
      throw new SpiceErrorException("SPICE(INVALIDOPTION): aberration correction '" + name + "'");
  }
}
