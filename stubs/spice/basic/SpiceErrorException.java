// Stand-in for NAIF JNISpice spice.basic.SpiceErrorException: an error signalled by the SPICE toolkit itself
// (a bad kernel, an unknown name, missing data).
package spice.basic;

public class SpiceErrorException extends SpiceException {

  private static final long serialVersionUID = 1L;

  public SpiceErrorException(String message) {
    super(message);
  }
}
