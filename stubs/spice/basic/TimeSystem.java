// Stand-in for NAIF JNISpice spice.basic.TimeSystem: the time system a coverage window is given in.
package spice.basic;

public enum TimeSystem {
  TDB
}
