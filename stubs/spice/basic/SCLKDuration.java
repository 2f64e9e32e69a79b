// Stand-in for NAIF JNISpice spice.basic.SCLKDuration: a duration in ticks of a spacecraft clock.
package spice.basic;

public class SCLKDuration extends Duration {

  private final SCLK clock;
  private final double ticks;

  public SCLKDuration(SCLK clock, double ticks) {
    this.clock = clock;
    this.ticks = ticks;
  }

  @Override
  TDBTime addTo(TDBTime t, int sign) throws SpiceException {
    return new TDBTime(clock.ticksToTDB(clock.tdbToTicks(t.getTDBSeconds()) + sign * ticks));
  }
}
