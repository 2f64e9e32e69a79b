// Stand-in for NAIF JNISpice spice.basic.SpiceException: the checked exception every SPICE call may throw.
package spice.basic;

public class SpiceException extends Exception {

  private static final long serialVersionUID = 1L;

  public SpiceException(String message) {
    super(message);
  }
}
