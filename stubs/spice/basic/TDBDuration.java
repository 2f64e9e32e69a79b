// Stand-in for NAIF JNISpice spice.basic.TDBDuration: a duration in TDB seconds.
package spice.basic;

public class TDBDuration extends Duration {

  private final double seconds;

  public TDBDuration(double seconds) {
    this.seconds = seconds;
  }

  public double getMeasure() {
    return seconds;
  }

  @Override
  TDBTime addTo(TDBTime t, int sign) throws SpiceException {
    return new TDBTime(t.getTDBSeconds() + sign * seconds);
  }
}
