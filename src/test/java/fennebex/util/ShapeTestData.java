/*
 * Builds shape models with known geometry for tests. Ico projects the twelve icosahedron corners
 * onto the unit sphere and splits every triangle into four, n times. Each pass reuses the midpoint
 * of an edge shared by two faces through a map that lives for that pass only. It then scales the
 * points by r, and volume and meanEdge give reference numbers for that mesh. The three writers
 * serialise the same v and f lists. writeGlobalFits and writeLocalFits fill a plane-major cube
 * through fill, then hand it to write, which adds the header keys and saves the file.
 */
package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

/**
 * Shape models for the [shape] tests: a subdivided icosahedron (vertices on a sphere, faces
 * counter-clockwise seen from outside) written as OBJ or Gaskell PLT, and FITS cubes of planes
 * lat, lon, radius, x, y, z (+ extra planes) for a global sphere and a flat local patch.
 */
public class ShapeTestData {

  /** Icosphere: n subdivisions of the icosahedron, 10*4^n+2 vertices and 20*4^n faces. */
  public static class Ico {
    /**
     * Unit vectors until the constructor's last step scales them by r; mid appends to this list
     * while subdivision runs.
     */
    public final List<double[]> v = new ArrayList<>();
    /**
     * Faces as 0-based index triples into v; each subdivision pass replaces the whole list.
     */
    public final List<int[]> f = new ArrayList<>();

    public Ico(int n, double r) {
      // t is the golden ratio; (±1, ±t, 0) and its cyclic permutations are the icosahedron
      // corners, normalised by unit to radius 1.
      double t = (1 + Math.sqrt(5)) / 2;
      double[][] base = {{-1, t, 0}, {1, t, 0}, {-1, -t, 0}, {1, -t, 0}, {0, -1, t}, {0, 1, t}, {0, -1, -t},
          {0, 1, -t}, {t, 0, -1}, {t, 0, 1}, {-t, 0, -1}, {-t, 0, 1}};
      for (double[] p : base) v.add(unit(p));
      int[][] faces = {{0, 11, 5}, {0, 5, 1}, {0, 1, 7}, {0, 7, 10}, {0, 10, 11}, {1, 5, 9}, {5, 11, 4}, {11, 10, 2},
          {10, 7, 6}, {7, 1, 8}, {3, 9, 4}, {3, 4, 2}, {3, 2, 6}, {3, 6, 8}, {3, 8, 9}, {4, 9, 5}, {2, 4, 11},
          {6, 2, 10}, {8, 6, 7}, {9, 8, 1}};
      for (int[] face : faces) f.add(face);
      for (int k = 0; k < n; k++) {
        // Keyed by the sorted index pair, so both faces sharing an edge get the same midpoint
        // vertex, keeping the mesh closed; for n = 1 that is 12 + 30 edges = 42 vertices.
        Map<Long, Integer> mid = new HashMap<>();
        List<int[]> nf = new ArrayList<>();
        for (int[] a : f) {
          // Face (a0, a1, a2) becomes three corner triangles and the inner one, all with the
          // parent's winding, so outward orientation is kept; face i of the previous pass yields
          // children 4i to 4i+3.
          int ab = mid(mid, a[0], a[1]), bc = mid(mid, a[1], a[2]), ca = mid(mid, a[2], a[0]);
          // child 4i+3 is the middle one
          nf.add(new int[] {a[0], ab, ca});
          nf.add(new int[] {a[1], bc, ab});
          nf.add(new int[] {a[2], ca, bc});
          nf.add(new int[] {ab, bc, ca});
        }
        f.clear();
        f.addAll(nf);
      }
      // Scaling waits until after subdivision because mid normalises each midpoint to length 1.
      for (double[] p : v) for (int i = 0; i < 3; i++) p[i] *= r;
    }

    private int mid(Map<Long, Integer> mid, int a, int b) {
      // The key min*100000+max is unique only while every index stays below 100000, which holds up
      // to n = 6 (40962 vertices).
      long key = Math.min(a, b) * 100000L + Math.max(a, b);
      return mid.computeIfAbsent(key, k -> {
        // The normalised sum p+q is the edge midpoint pushed out onto the unit sphere; its index
        // is the list size minus one after the add.
        double[] p = v.get(a), q = v.get(b);
        v.add(unit(new double[] {p[0] + q[0], p[1] + q[1], p[2] + q[2]}));
        return v.size() - 1;
      });
    }

    /** Enclosed volume by signed tetrahedra from the origin. */
    public double volume() {
      // Each face and the origin form a tetrahedron of signed volume a·(b×c)/6; for a closed,
      // outward-wound mesh the sum is the enclosed volume, below 4/3·π·r³ for an icosphere.
      double vol = 0;
      for (int[] t : f) {
        double[] a = v.get(t[0]), b = v.get(t[1]), c = v.get(t[2]);
        vol += (a[0] * (b[1] * c[2] - b[2] * c[1]) - a[1] * (b[0] * c[2] - b[2] * c[0]) + a[2] * (b[0] * c[1] - b[1] * c[0])) / 6;
      }
      return vol;
    }

    /** Mean length of the (unique) edges. */
    public double meanEdge() {
      // Keyed like mid, so an edge seen from both of its faces is counted once.
      Map<Long, Double> edges = new HashMap<>();
      for (int[] t : f)
        for (int k = 0; k < 3; k++) {
          int a = t[k], b = t[(k + 1) % 3];
          edges.put(Math.min(a, b) * 100000L + Math.max(a, b), dist(v.get(a), v.get(b)));
        }
      return edges.values().stream().mapToDouble(Double::doubleValue).average().getAsDouble();
    }

    public void writeObj(File file) throws IOException {
      try (PrintWriter out = new PrintWriter(file)) {
        for (double[] p : v) out.printf("v %.12f %.12f %.12f%n", p[0], p[1], p[2]);
        // OBJ indices are 1-based, hence the +1.
        for (int[] t : f) out.printf("f %d %d %d%n", t[0] + 1, t[1] + 1, t[2] + 1);
      }
    }

    /** Each face with its own three vertices (the same points repeated). */
    public void writeSoupObj(File file) throws IOException {
      try (PrintWriter out = new PrintWriter(file)) {
        // Corner k of face i becomes vertex 3i+k+1, giving 3*f.size() vertices with coincident
        // points repeated.
        for (int[] t : f) for (int k : t) out.printf("v %.12f %.12f %.12f%n", v.get(k)[0], v.get(k)[1], v.get(k)[2]);
        for (int i = 0; i < f.size(); i++) out.printf("f %d %d %d%n", 3 * i + 1, 3 * i + 2, 3 * i + 3);
      }
    }

    public void writePlt(File file) throws IOException {
      try (PrintWriter out = new PrintWriter(file)) {
        // Vertex ids and plate ids are written 1-based, and plate vertices refer to those ids.
        out.println(v.size());
        for (int i = 0; i < v.size(); i++) out.printf("%d %.10f %.10f %.10f%n", i + 1, v.get(i)[0], v.get(i)[1], v.get(i)[2]);
        out.println(f.size());
        for (int i = 0; i < f.size(); i++) out.printf("%d %d %d %d%n", i + 1, f.get(i)[0] + 1, f.get(i)[1] + 1, f.get(i)[2] + 1);
      }
    }
  }

  /** Unit sphere sampled every step degrees: rows lat -90..90, columns lon 0..360. */
  public static void writeGlobalFits(File file, double step) throws Exception {
    // Both ends are included: step 30 gives 7 rows and 13 columns, so column 360 repeats column 0
    // and each pole row holds one point cols times.
    int rows = (int) Math.round(180 / step) + 1, cols = (int) Math.round(360 / step) + 1;
    double[][][] d = new double[6][rows][cols];
    for (int r = 0; r < rows; r++)
      for (int c = 0; c < cols; c++) {
        double lat = -90 + step * r, lon = step * c;
        // latrec takes radians and radius 1, while planes 0 and 1 keep degrees; they are set after
        // fill, which writes only planes 2 to 5.
        fill(d, r, c, MathUtil.latrec(new LatLon(Math.toRadians(lat), Math.toRadians(lon), 1.0)));
        d[0][r][c] = lat;
        d[1][r][c] = lon;
      }
    write(file, d, null);
  }

  /**
   * A flat 5 x 5 patch at z = 1, 0.1 apart (x along columns, y along rows), with plane 7 Sigma =
   * 0.01 * index and plane 8 Relative albedo = index (index = 5 * row + column), and UZ = (0,0,1).
   */
  public static void writeLocalFits(File file) throws Exception {
    double[][][] d = new double[8][5][5];
    for (int r = 0; r < 5; r++)
      for (int c = 0; c < 5; c++) {
        // Index (2,2) is the centre at (0, 0, 1); the corners are at (±0.2, ±0.2, 1).
        double[] p = {(c - 2) * 0.1, (r - 2) * 0.1, 1.0};
        fill(d, r, c, p);
        LatLon llr = MathUtil.reclat(p).toDegrees();
        d[0][r][c] = llr.lat;
        d[1][r][c] = llr.lon;
        // For example, row 1, column 3 has index 8, so sigma is 0.08 and albedo is 8.
        d[6][r][c] = 0.01 * (5 * r + c);
        d[7][r][c] = 5 * r + c;
      }
    write(file, d, new double[] {0, 0, 1});
  }

  private static void fill(double[][][] d, int r, int c, double[] p) {
    d[2][r][c] = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    for (int k = 0; k < 3; k++) d[3 + k][r][c] = p[k];
  }

  private static void write(File file, double[][][] d, double[] uz) throws Exception {
    String[] names = {"Latitude of vertices", "Longitude of vertices", "Radius of vertices", "X coordinate of vertices",
        "Y coordinate of vertices", "Z coordinate of vertices", "Sigma", "Relative albedo"};
    Fits fits = new Fits();
    BasicHDU<?> hdu = FitsFactory.hduFactory(d);
    // PLANE keys are numbered from 1 and named only for the d.length planes present, at most
    // eight.
    for (int i = 0; i < d.length; i++) hdu.getHeader().addValue("PLANE" + (i + 1), names[i], "");
    // Only writeLocalFits passes uz, so the global file carries no UZ keys.
    if (uz != null) {
      hdu.getHeader().addValue("UZ_X", uz[0], "");
      hdu.getHeader().addValue("UZ_Y", uz[1], "");
      hdu.getHeader().addValue("UZ_Z", uz[2], "");
    }
    fits.addHDU(hdu);
    try (BufferedFile bf = new BufferedFile(file, "rw")) {
      fits.write(bf);
    }
  }

  static double[] unit(double[] p) {
    // Returns a new array scaled by the Euclidean norm; the input is left unchanged.
    double n = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
    return new double[] {p[0] / n, p[1] / n, p[2] / n};
  }

  public static double dist(double[] a, double[] b) {
    return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
  }
}
