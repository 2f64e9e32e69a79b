// Stand-in for NAIF JNISpice spice.basic.SCLKTime: a reading of a spacecraft clock, kept as ticks.
package spice.basic;

public class SCLKTime {

  private final SCLK clock;
  private final double ticks;

  public SCLKTime(SCLK clock, String reading) throws SpiceException {
    this.clock = clock;
    ticks = clock.parse(reading);
  }

  public SCLKTime(SCLK clock, TDBTime t) throws SpiceException {
    this.clock = clock;
    ticks = clock.tdbToTicks(t.getTDBSeconds());
  }

  SCLK getClock() {
    return clock;
  }

  double getTicks() {
    return ticks;
  }
}
