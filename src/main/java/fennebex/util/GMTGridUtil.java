package fennebex.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.EigenDecomposition;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Pair;

import spice.basic.SpiceException;
import spice.basic.Vector3;

/**
 * Regrids a field given at scattered points onto a regular grid in a local frame: origin at the
 * translation V, axes ux, uy, uz (the rows of the rotation). Grid node (i,j) lies at
 * ((i-(nX-1)/2)*gsd, (j-(nY-1)/2)*gsd) in the ux-uy plane, unless evaluation points are given, in
 * which case they are the nodes (listed with j varying fastest). Each node value is a weighted
 * least-squares plane through its nearest points in the ux-uy plane, so a field that varies
 * linearly is reproduced exactly. The surface through the points (their heights along uz) gives
 * the node positions. regridField returns the planes lat, lon, rad, x, y, z, field.
 */
public class GMTGridUtil {

  private static final int NEIGHBOURS = 10;

  private final int nX;
  private final int nY;
  private final double gsd;
  private double[] x, y, z;
  private double[] ex, ey, ez;
  private double[] field;
  private double[] translation;
  private double[][] rotation;
  // true when the frame part was derived from the points rather than set
  private boolean derivedTranslation, derivedRotation;

  // local coordinates of the points and, once built, the interpolation weights of every node
  private double[] px, py, ph;
  private int[][] nodeIds;
  private double[][] nodeWeights;
  private double[][] nodeXYZ;

  public GMTGridUtil(int nX, int nY, double gsd) {
    this.nX = nX;
    this.nY = nY;
    this.gsd = gsd;
  }

  /** Square grid of 2*halfSize+1 nodes a side, scaleKm apart. */
  public GMTGridUtil(int halfSize, double scaleKm) {
    this(2 * halfSize + 1, 2 * halfSize + 1, scaleKm);
  }

  /** Options a GMT surface run would take; the built-in gridder has none, so they are only reported. */
  public void setGMTArgs(String gmtArgs) {
    if (gmtArgs != null && !gmtArgs.trim().isEmpty())
      System.out.println("GMTGridUtil: gridding in Java, GMT arguments not used: " + gmtArgs.trim());
  }

  public void setXYZ(double[] x, double[] y, double[] z) {
    this.x = x;
    this.y = y;
    this.z = z;
    reset();
  }

  public void setEvaluationXYZ(double[] ex, double[] ey, double[] ez) {
    if (ex.length != nX * nY)
      throw new RuntimeException("GMTGridUtil: " + ex.length + " evaluation points for a " + nX + "x" + nY + " grid");
    this.ex = ex;
    this.ey = ey;
    this.ez = ez;
    reset();
  }

  public void setTranslation(double[] translation) {
    this.translation = translation.clone();
    derivedTranslation = false;
    reset();
  }

  /** Rows are ux, uy, uz. */
  public void setRotation(double[][] rotation) {
    this.rotation = new double[][] {rotation[0].clone(), rotation[1].clone(), rotation[2].clone()};
    derivedRotation = false;
    reset();
  }

  /** uy is the horizontal vector (-uz[1], uz[0], 0), ux = uy x uz, then uy = uz x ux. */
  public void setRotationFromUz(Vector3 uzVec) {
    double[] uz = uzVec.toArray();
    MathUtil.vhat(uz, uz);
    setRotation(axesFromUz(uz));
  }

  public void setField(double[] field) {
    this.field = field;
  }

  /** The field becomes the height of each point above the plane through V normal to uz. */
  public void setFieldToHeight() {
    build();
    this.field = ph.clone();
  }

  public double[][] getRotation() {
    build();
    return new double[][] {rotation[0].clone(), rotation[1].clone(), rotation[2].clone()};
  }

  public double[] getTranslation() {
    build();
    return translation.clone();
  }

  public double[][][] regridField() throws SpiceException, InterruptedException {
    build();
    if (field == null || field.length != x.length)
      throw new RuntimeException("GMTGridUtil: field must hold one value per point");
    double[][][] out = new double[7][nX][nY];
    for (int i = 0; i < nX; i++) {
      for (int j = 0; j < nY; j++) {
        int n = i * nY + j;
        double[] p = nodeXYZ[n];
        double r = MathUtil.vnorm(p);
        double lon = Math.toDegrees(Math.atan2(p[1], p[0]));
        if (lon < 0) lon += 360.0;
        out[0][i][j] = Math.toDegrees(Math.asin(p[2] / r));
        out[1][i][j] = lon;
        out[2][i][j] = r;
        out[3][i][j] = p[0];
        out[4][i][j] = p[1];
        out[5][i][j] = p[2];
        out[6][i][j] = apply(n, field);
      }
    }
    return out;
  }

  /**
   * Residuals of the point heights from heightGrid (bilinear between nodes), grouped by the node
   * nearest each point. Points beyond the grid are left out.
   */
  public HashMap<Pair<Integer, Integer>, DescriptiveStatistics> getStats(double[][] heightGrid) {
    build();
    HashMap<Pair<Integer, Integer>, DescriptiveStatistics> stats = new HashMap<>();
    for (int k = 0; k < px.length; k++) {
      double fi = px[k] / gsd + (nX - 1) / 2.0;
      double fj = py[k] / gsd + (nY - 1) / 2.0;
      int i = (int) Math.round(fi);
      int j = (int) Math.round(fj);
      if (i < 0 || j < 0 || i >= nX || j >= nY) continue;
      int i0 = Math.max(0, Math.min(nX - 2, (int) Math.floor(fi)));
      int j0 = Math.max(0, Math.min(nY - 2, (int) Math.floor(fj)));
      double h;
      if (nX < 2 || nY < 2) {
        h = heightGrid[i][j];
      } else {
        double a = fi - i0, b = fj - j0;
        h = (1 - a) * (1 - b) * heightGrid[i0][j0] + a * (1 - b) * heightGrid[i0 + 1][j0]
            + (1 - a) * b * heightGrid[i0][j0 + 1] + a * b * heightGrid[i0 + 1][j0 + 1];
      }
      stats.computeIfAbsent(Pair.create(i, j), key -> new DescriptiveStatistics()).addValue(ph[k] - h);
    }
    return stats;
  }

  private void reset() {
    px = null;
    nodeIds = null;
    if (derivedTranslation) translation = null;
    if (derivedRotation) rotation = null;
    derivedTranslation = false;
    derivedRotation = false;
  }

  /** Fills in a missing frame from the points, then the local coordinates and node weights. */
  private void build() {
    if (nodeIds != null) return;
    if (x == null || x.length == 0)
      throw new RuntimeException("GMTGridUtil: no points to grid");
    int n = x.length;
    if (translation == null) {
      derivedTranslation = true;
      translation = new double[3];
      for (int k = 0; k < n; k++) {
        translation[0] += x[k] / n;
        translation[1] += y[k] / n;
        translation[2] += z[k] / n;
      }
    }
    if (rotation == null) {
      derivedRotation = true;
      rotation = axesFromUz(fittedNormal());
    }

    px = new double[n];
    py = new double[n];
    ph = new double[n];
    for (int k = 0; k < n; k++) {
      double[] d = {x[k] - translation[0], y[k] - translation[1], z[k] - translation[2]};
      px[k] = MathUtil.vdot(d, rotation[0]);
      py[k] = MathUtil.vdot(d, rotation[1]);
      ph[k] = MathUtil.vdot(d, rotation[2]);
    }

    int numNodes = nX * nY;
    double[] nx = new double[numNodes];
    double[] ny = new double[numNodes];
    for (int i = 0; i < nX; i++) {
      for (int j = 0; j < nY; j++) {
        int m = i * nY + j;
        if (ex != null) {
          double[] d = {ex[m] - translation[0], ey[m] - translation[1], ez[m] - translation[2]};
          nx[m] = MathUtil.vdot(d, rotation[0]);
          ny[m] = MathUtil.vdot(d, rotation[1]);
        } else {
          nx[m] = (i - (nX - 1) / 2.0) * gsd;
          ny[m] = (j - (nY - 1) / 2.0) * gsd;
        }
      }
    }

    Buckets buckets = new Buckets();
    nodeIds = new int[numNodes][];
    nodeWeights = new double[numNodes][];
    nodeXYZ = new double[numNodes][];
    for (int m = 0; m < numNodes; m++) {
      nodeIds[m] = buckets.nearest(nx[m], ny[m], Math.min(NEIGHBOURS, n));
      nodeWeights[m] = weights(nx[m], ny[m], nodeIds[m]);
      if (ex != null) {
        nodeXYZ[m] = new double[] {ex[m], ey[m], ez[m]};
      } else {
        double h = apply(m, ph);
        nodeXYZ[m] = new double[3];
        for (int c = 0; c < 3; c++)
          nodeXYZ[m][c] = translation[c] + nx[m] * rotation[0][c] + ny[m] * rotation[1][c] + h * rotation[2][c];
      }
    }
  }

  private double apply(int node, double[] values) {
    double v = 0;
    for (int k = 0; k < nodeIds[node].length; k++)
      v += nodeWeights[node][k] * values[nodeIds[node][k]];
    return v;
  }

  /**
   * Weights w such that sum(w*f) is the value at (x0,y0) of the plane f = a + b*dx + c*dy fitted
   * with weights 1/(d^2 + (gsd/100)^2). Too few or collinear points give the weighted mean.
   */
  private double[] weights(double x0, double y0, int[] ids) {
    int k = ids.length;
    double eps = gsd > 0 ? gsd * gsd * 1e-4 : 1e-12;
    double[] w = new double[k];
    double[] dx = new double[k];
    double[] dy = new double[k];
    double wsum = 0;
    double[][] ata = new double[3][3];
    for (int i = 0; i < k; i++) {
      dx[i] = px[ids[i]] - x0;
      dy[i] = py[ids[i]] - y0;
      w[i] = 1.0 / (dx[i] * dx[i] + dy[i] * dy[i] + eps);
      wsum += w[i];
      double[] row = {1, dx[i], dy[i]};
      for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++)
          ata[r][c] += w[i] * row[r] * row[c];
    }
    double[] out = new double[k];
    double det = ata[0][0] * (ata[1][1] * ata[2][2] - ata[1][2] * ata[2][1])
        - ata[0][1] * (ata[1][0] * ata[2][2] - ata[1][2] * ata[2][0])
        + ata[0][2] * (ata[1][0] * ata[2][1] - ata[1][1] * ata[2][0]);
    // det is at most the product of the diagonal, reached for well spread points
    double diag = ata[0][0] * ata[1][1] * ata[2][2];
    if (k < 3 || !(diag > 0) || !(det > 1e-9 * diag)) {
      for (int i = 0; i < k; i++) out[i] = w[i] / wsum;
      return out;
    }
    // first row of the inverse of ata, then w_i * (inv row) . (1, dx, dy)
    double i00 = (ata[1][1] * ata[2][2] - ata[1][2] * ata[2][1]) / det;
    double i01 = -(ata[0][1] * ata[2][2] - ata[0][2] * ata[2][1]) / det;
    double i02 = (ata[0][1] * ata[1][2] - ata[0][2] * ata[1][1]) / det;
    for (int i = 0; i < k; i++) out[i] = w[i] * (i00 + i01 * dx[i] + i02 * dy[i]);
    return out;
  }

  /** Unit normal of the plane fitted to the points, on the side of the points' mean. */
  private double[] fittedNormal() {
    int n = x.length;
    double[][] cov = new double[3][3];
    for (int k = 0; k < n; k++) {
      double[] d = {x[k] - translation[0], y[k] - translation[1], z[k] - translation[2]};
      for (int r = 0; r < 3; r++)
        for (int c = 0; c < 3; c++)
          cov[r][c] += d[r] * d[c];
    }
    EigenDecomposition eig = new EigenDecomposition(new Array2DRowRealMatrix(cov));
    double[] values = eig.getRealEigenvalues();
    int min = 0;
    for (int i = 1; i < 3; i++) if (values[i] < values[min]) min = i;
    double[] normal = eig.getEigenvector(min).toArray();
    MathUtil.vhat(normal, normal);
    if (MathUtil.vdot(normal, translation) < 0) MathUtil.vminus(normal, normal);
    return normal;
  }

  private static double[][] axesFromUz(double[] uz) {
    double[] ux = new double[3];
    double[] uy;
    if (Math.abs(uz[2]) > .9998) {
      uy = new double[] {0, 1, 0};
    } else {
      uy = new double[] {-uz[1], uz[0], 0};
      MathUtil.vhat(uy, uy);
    }
    MathUtil.vcrssHat(uy, uz, ux);
    MathUtil.vcrssHat(uz, ux, uy);
    return new double[][] {ux, uy, uz.clone()};
  }

  /** Square buckets over the local points for nearest-neighbour search. */
  private class Buckets {
    private final double xmin, ymin, size;
    private final int cols, rows;
    private final List<List<Integer>> cells = new ArrayList<>();

    Buckets() {
      double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
      for (int k = 0; k < px.length; k++) {
        x0 = Math.min(x0, px[k]);
        x1 = Math.max(x1, px[k]);
        y0 = Math.min(y0, py[k]);
        y1 = Math.max(y1, py[k]);
      }
      // about four points a bucket
      double area = Math.max((x1 - x0) * (y1 - y0), 1e-30);
      double s = Math.max(Math.sqrt(4 * area / px.length), Math.max(x1 - x0, y1 - y0) / 1024);
      if (!(s > 0)) s = 1e-12;
      xmin = x0;
      ymin = y0;
      size = s;
      cols = (int) ((x1 - x0) / s) + 1;
      rows = (int) ((y1 - y0) / s) + 1;
      for (int c = 0; c < cols * rows; c++) cells.add(new ArrayList<>());
      for (int k = 0; k < px.length; k++) cells.get(index(col(px[k]), row(py[k]))).add(k);
    }

    private int col(double v) {
      return Math.max(0, Math.min(cols - 1, (int) ((v - xmin) / size)));
    }

    private int row(double v) {
      return Math.max(0, Math.min(rows - 1, (int) ((v - ymin) / size)));
    }

    private int index(int c, int r) {
      return r * cols + c;
    }

    /** Ids of the k points nearest (x0,y0), searching rings of buckets outward. */
    int[] nearest(double x0, double y0, int k) {
      int c0 = col(x0), r0 = row(y0);
      List<Integer> found = new ArrayList<>();
      for (int ring = 0; ; ring++) {
        for (int c = c0 - ring; c <= c0 + ring; c++) {
          for (int r = r0 - ring; r <= r0 + ring; r++) {
            if (Math.max(Math.abs(c - c0), Math.abs(r - r0)) != ring) continue;
            if (c < 0 || r < 0 || c >= cols || r >= rows) continue;
            found.addAll(cells.get(index(c, r)));
          }
        }
        double reach = unsearchedDistance(x0, y0, c0 - ring, c0 + ring + 1, r0 - ring, r0 + ring + 1);
        if (found.size() >= k) {
          // any point not yet found lies at least reach away
          double[] d2 = sortedDistances(found, x0, y0);
          if (d2[k - 1] <= reach * reach) return take(found, d2, k, x0, y0);
        }
      }
    }

    /**
     * Distance from (x0,y0) to the buckets outside columns [c0,c1) and rows [r0,r1); infinite
     * when there are none.
     */
    private double unsearchedDistance(double x0, double y0, int c0, int c1, int r0, int r1) {
      double gx0 = xmin, gx1 = xmin + cols * size, gy0 = ymin, gy1 = ymin + rows * size;
      double sx0 = xmin + c0 * size, sx1 = xmin + c1 * size, sy0 = ymin + r0 * size, sy1 = ymin + r1 * size;
      double d = Double.POSITIVE_INFINITY;
      if (c0 > 0) d = Math.min(d, rectDistance(x0, y0, gx0, sx0, gy0, gy1));
      if (c1 < cols) d = Math.min(d, rectDistance(x0, y0, sx1, gx1, gy0, gy1));
      if (r0 > 0) d = Math.min(d, rectDistance(x0, y0, gx0, gx1, gy0, sy0));
      if (r1 < rows) d = Math.min(d, rectDistance(x0, y0, gx0, gx1, sy1, gy1));
      return d;
    }

    private double rectDistance(double x0, double y0, double ax, double bx, double ay, double by) {
      double dx = Math.max(0, Math.max(ax - x0, x0 - bx));
      double dy = Math.max(0, Math.max(ay - y0, y0 - by));
      return Math.sqrt(dx * dx + dy * dy);
    }

    private double[] sortedDistances(List<Integer> ids, double x0, double y0) {
      double[] d2 = new double[ids.size()];
      for (int i = 0; i < d2.length; i++) {
        int id = ids.get(i);
        d2[i] = (px[id] - x0) * (px[id] - x0) + (py[id] - y0) * (py[id] - y0);
      }
      Arrays.sort(d2);
      return d2;
    }

    private int[] take(List<Integer> ids, double[] sorted, int k, double x0, double y0) {
      double limit = sorted[k - 1];
      int[] out = new int[k];
      int m = 0;
      for (int id : ids) {
        double d = (px[id] - x0) * (px[id] - x0) + (py[id] - y0) * (py[id] - y0);
        if (d < limit && m < k) out[m++] = id;
      }
      for (int id : ids) {
        double d = (px[id] - x0) * (px[id] - x0) + (py[id] - y0) * (py[id] - y0);
        if (d == limit && m < k) out[m++] = id;
      }
      return out;
    }
  }
}
