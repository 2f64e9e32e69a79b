// Stand-in for the outside program lidar-optimize, which DistributedStripAdjustment runs once per window
// (launched by stubs/bin/lidar-optimize). It finds the rigid motion (a rotation about the window's
// centroid, then a translation; translation only with --translation-only) that best fits the window's
// lidar points to the shape model, by iterating closest-point matches (point-to-point ICP with the Kabsch
// fit), and writes it with the point-to-surface distance statistics before and after as JSON.
// Usage: lidar-optimize [--max-number-control-points N] [--end-fraction-to-ignore F] [--save LSK]
//          [--translation-only] <obj-shapemodel> <lidar-sqlite-db> <startIdx> <stopIdx> <output-json>
// startIdx and stopIdx count valid points (idvalid) and are inclusive. --save writes the window's points
// before and after (UTC from the leap-seconds kernel LSK, then x y z) to <output-json>-initial.txt and
// <output-json>-final.txt.
package lidaroptimize;

import fennebex.util.Database;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.json.simple.JSONObject;

import spice.basic.KernelDatabase;
import spice.basic.TDBTime;

public class LidarOptimize {

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    long maxControl = 0;
    double endFraction = 0;
    String lsk = null;
    boolean translationOnly = false;
    int k = 0;
    for (; k < args.length && args[k].startsWith("--"); k++) {
      if (args[k].equals("--max-number-control-points"))
        maxControl = Long.parseLong(args[++k]);
      else if (args[k].equals("--end-fraction-to-ignore"))
        endFraction = Double.parseDouble(args[++k]);
      else if (args[k].equals("--save"))
        lsk = args[++k];
      else if (args[k].equals("--translation-only"))
        translationOnly = true;
      else
        usage("unknown option " + args[k]);
    }
    if (args.length - k != 5)
      usage("five arguments are needed");
    String shape = args[k], sql = args[k + 1], out = args[k + 4];
    long start = Long.parseLong(args[k + 2]), stop = Long.parseLong(args[k + 3]);

    NativeLibraryLoader.loadVtkLibraries();
    SmallBodyModel sbm = new SmallBodyModel(PolyDataUtil.loadOBJShapeModel(shape));
    Class.forName("org.sqlite.JDBC");
    Database db = new Database(sql, true);
    List<Database.Record> window = new ArrayList<>();
    for (long i = 0; i <= stop; i++) {
      Database.Record r = db.get(i);
      if (r == null)
        break;
      if (i >= start)
        window.add(r);
    }
    db.close();
    int skip = (int) (endFraction * window.size());
    List<Database.Record> used = window.subList(skip, Math.max(skip, window.size() - skip));
    if (used.isEmpty())
      usage("no points in window " + start + " to " + stop);
    long step = maxControl > 0 && used.size() > maxControl ? (used.size() + maxControl - 1) / maxControl : 1;
    List<double[]> p = new ArrayList<>();
    for (int i = 0; i < used.size(); i += step)
      p.add(used.get(i).pt.clone());

    double[] c = centroid(p);
    double[][] rot = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    double[] t = new double[3];
    for (int iter = 0; iter < 100; iter++) {
      List<double[]> now = new ArrayList<>(), near = new ArrayList<>();
      for (double[] x : p) {
        double[] y = apply(rot, t, c, x);
        now.add(y);
        near.add(sbm.findClosestPoint(y));
      }
      double[] pc = centroid(now), qc = centroid(near);
      double[][] d = {{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
      if (!translationOnly && now.size() > 2)
        d = kabsch(now, near, pc, qc);
      // new points d (y - pc) + qc, so rot' = d rot and c + t' = d (c + t - pc) + qc
      double[] m = new double[3];
      for (int i = 0; i < 3; i++)
        m[i] = c[i] + t[i] - pc[i];
      double change = 0;
      for (int i = 0; i < 3; i++) {
        double ti = d[i][0] * m[0] + d[i][1] * m[1] + d[i][2] * m[2] + qc[i] - c[i];
        change += Math.abs(ti - t[i]) + Math.abs(1 - d[i][i]);
        t[i] = ti;
      }
      rot = multiply(d, rot);
      if (change < 1e-12)
        break;
    }

    JSONObject json = new JSONObject();
    json.put("translation", list(t));
    json.put("rotation", list(quaternion(rot)));
    json.put("centerOfRotation", list(c));
    putStats(json, "Before", sbm, p, null, null, null);
    putStats(json, "After", sbm, p, rot, t, c);
    try (FileWriter w = new FileWriter(out)) {
      w.write(json.toJSONString());
    }
    if (lsk != null) {
      KernelDatabase.load(lsk);
      for (String which : new String[] {"initial", "final"})
        try (PrintWriter w = new PrintWriter(out + "-" + which + ".txt")) {
          for (Database.Record r : window) {
            double[] x = which.equals("initial") ? r.pt : apply(rot, t, c, r.pt);
            w.printf("%s %.9f %.9f %.9f%n", new TDBTime(r.et).toUTCString("ISOC", 3), x[0], x[1], x[2]);
          }
        }
    }
  }

  private static void usage(String why) {
    System.err.println("lidar-optimize: " + why + "\nUsage: lidar-optimize [--max-number-control-points N] "
        + "[--end-fraction-to-ignore F] [--save LSK] [--translation-only] <obj> <db> <startIdx> <stopIdx> <out>");
    System.exit(1);
  }

  private static double[] apply(double[][] r, double[] t, double[] c, double[] x) {
    double[] y = new double[3];
    for (int i = 0; i < 3; i++)
      y[i] = r[i][0] * (x[0] - c[0]) + r[i][1] * (x[1] - c[1]) + r[i][2] * (x[2] - c[2]) + c[i] + t[i];
    return y;
  }

  private static double[] centroid(List<double[]> pts) {
    double[] c = new double[3];
    for (double[] x : pts)
      for (int i = 0; i < 3; i++)
        c[i] += x[i] / pts.size();
    return c;
  }

  /** The rotation d minimising |d (a - ac) - (b - bc)|. */
  private static double[][] kabsch(List<double[]> a, List<double[]> b, double[] ac, double[] bc) {
    double[][] h = new double[3][3];
    for (int n = 0; n < a.size(); n++)
      for (int i = 0; i < 3; i++)
        for (int j = 0; j < 3; j++)
          h[i][j] += (a.get(n)[i] - ac[i]) * (b.get(n)[j] - bc[j]);
    SingularValueDecomposition svd = new SingularValueDecomposition(new Array2DRowRealMatrix(h));
    RealMatrix v = svd.getV(), ut = svd.getUT();
    double det = new org.apache.commons.math3.linear.LUDecomposition(v.multiply(ut)).getDeterminant();
    RealMatrix s = new Array2DRowRealMatrix(new double[][] {{1, 0, 0}, {0, 1, 0}, {0, 0, det < 0 ? -1 : 1}});
    return v.multiply(s).multiply(ut).getData();
  }

  private static double[][] multiply(double[][] a, double[][] b) {
    return new Array2DRowRealMatrix(a).multiply(new Array2DRowRealMatrix(b)).getData();
  }

  /** Scalar-first quaternion of a rotation matrix. */
  private static double[] quaternion(double[][] m) {
    double tr = m[0][0] + m[1][1] + m[2][2];
    double[] q;
    if (tr > 0) {
      double s = 2 * Math.sqrt(1 + tr);
      q = new double[] {s / 4, (m[2][1] - m[1][2]) / s, (m[0][2] - m[2][0]) / s, (m[1][0] - m[0][1]) / s};
    } else {
      int i = m[0][0] > m[1][1] && m[0][0] > m[2][2] ? 0 : m[1][1] > m[2][2] ? 1 : 2, j = (i + 1) % 3, l = (i + 2) % 3;
      double s = 2 * Math.sqrt(1 + m[i][i] - m[j][j] - m[l][l]);
      q = new double[4];
      q[0] = (m[l][j] - m[j][l]) / s;
      q[i + 1] = s / 4;
      q[j + 1] = (m[j][i] + m[i][j]) / s;
      q[l + 1] = (m[l][i] + m[i][l]) / s;
    }
    return q;
  }

  private static List<Double> list(double[] a) {
    List<Double> l = new ArrayList<>();
    for (double x : a)
      l.add(x);
    return l;
  }

  @SuppressWarnings("unchecked")
  private static void putStats(JSONObject json, String when, SmallBodyModel sbm, List<double[]> pts, double[][] r,
      double[] t, double[] c) {
    DescriptiveStatistics s = new DescriptiveStatistics();
    double sumSq = 0;
    for (double[] x : pts) {
      double[] y = r == null ? x : apply(r, t, c, x), q = sbm.findClosestPoint(y);
      double e = MathUtil.distanceBetween(y, q);
      s.addValue(e);
      sumSq += e * e;
    }
    json.put("minError" + when, s.getMin());
    json.put("maxError" + when, s.getMax());
    json.put("rms" + when, Math.sqrt(sumSq / pts.size()));
    json.put("meanError" + when, s.getMean());
    json.put("std" + when, pts.size() > 1 ? s.getStandardDeviation() : 0.0);
  }
}
