// Stand-in for crucible.core.math.vectorspace.UnwritableVectorIJK (outside math library no
// registry serves): an immutable 3-vector, with only the members the project calls.
package crucible.core.math.vectorspace;

public class UnwritableVectorIJK {
  private final double i;
  private final double j;
  private final double k;

  public UnwritableVectorIJK(double i, double j, double k) {
    this.i = i;
    this.j = j;
    this.k = k;
  }

  public double getI() {
    return i;
  }

  public double getJ() {
    return j;
  }

  public double getK() {
    return k;
  }

  /**
   * @return the Euclidean distance between this vector and other
   */
  public double getSeparation(UnwritableVectorIJK other) {
    double di = i - other.i;
    double dj = j - other.j;
    double dk = k - other.k;
    return Math.sqrt(di * di + dj * dj + dk * dk);
  }
}
