// Stand-in for NAIF JNISpice spice.basic.Duration: a length of time that can be added to a TDBTime.
package spice.basic;

public abstract class Duration {

  /** t plus sign times this duration. */
  abstract TDBTime addTo(TDBTime t, int sign) throws SpiceException;
}
