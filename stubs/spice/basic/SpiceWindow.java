// Stand-in for NAIF JNISpice spice.basic.SpiceWindow: a set of disjoint, sorted time intervals.
package spice.basic;

import java.util.ArrayList;
import java.util.List;

public class SpiceWindow {

  private final List<double[]> intervals = new ArrayList<>();

  SpiceWindow() {
  }

  /** Adds [a, b], merging it with the intervals it overlaps. */
  void insert(double a, double b) {
    int i = 0;
    while (i < intervals.size() && intervals.get(i)[1] < a)
      i++;
    while (i < intervals.size() && intervals.get(i)[0] <= b) {
      a = Math.min(a, intervals.get(i)[0]);
      b = Math.max(b, intervals.get(i)[1]);
      intervals.remove(i);
    }
    intervals.add(i, new double[] {a, b});
  }

  public int card() {
    return intervals.size();
  }

  public double[] getInterval(int i) throws SpiceException {
    if (i < 0 || i >= intervals.size())
      throw new SpiceErrorException("SPICE(INDEXOUTOFRANGE): window interval " + i);
    return intervals.get(i).clone();
  }
}
