/*
 * Builds a small tilted patch of terrain whose surface normal is known exactly, so that tilt
 * results can be checked against it. The constructor fixes the local frame and the normal first,
 * then places the 25 vertices and winds 32 triangles from them. Every writer and query afterwards
 * reads those same pts and faces and never changes them. The writers produce the inputs a tilt job
 * reads, and the static readers load the job's table and FITS outputs back for assertions.
 */
package fennebex.tools;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.fits.TableHDU;

/**
 * A 5x5 grid of vertices 0.01 km apart on the equator at a given longitude, 10 km from the center,
 * sloping so that its normal tilts 20 degrees toward an azimuth (0 north, 90 east); with ridge the
 * two halves slope down away from the middle north-south line. Writes it as OBJ, sigma file and
 * local FITS DTM, and reads tilt tables and FITS back.
 */
class TiltTestData {
  static final double R = 10, H = 0.01, TILT = 20;
  static final int N = 5;

  /**
   * r is the radial unit vector at the chosen longitude, e the east unit vector there and k the
   * north (z) axis; the three are orthonormal because the patch sits at latitude 0.
   */
  final double[] r, e, k = {0, 0, 1};
  final double[] normal;
  final double[][] pts = new double[N * N][];
  final List<int[]> faces = new ArrayList<>();

  TiltTestData(double lonDeg, double azDeg, boolean ridge) {
    double lon = Math.toRadians(lonDeg), az = Math.toRadians(azDeg), th = Math.toRadians(TILT);
    r = new double[] {Math.cos(lon), Math.sin(lon), 0};
    e = new double[] {-Math.sin(lon), Math.cos(lon), 0};
    // dir is the horizontal unit direction of the azimuth: az 0 gives k (north) and az 90 gives e
    // (east).
    double[] dir = add(scale(Math.sin(az), e), scale(Math.cos(az), k));
    normal = add(scale(Math.cos(th), r), scale(Math.sin(th), dir));
    for (int m = 0; m < N; m++) {
      for (int j = 0; j < N; j++) {
        // s is the east offset of row m and t the north offset of column j, each running from -2H
        // to 2H around the center R*r.
        double s = (m - 2) * H, t = (j - 2) * H;
        // The planar height keeps normal·p equal to R*cos(TILT) at every vertex, because cos(th)*h
        // cancels sin(th)*(s*sin(az)+t*cos(az)); for az 90 and m 4, s is 0.02 and h is about
        // -0.0073 km. The ridge height depends only on |s|, so both halves drop away from s = 0
        // while normal still holds the planar value.
        double h = ridge ? -Math.tan(th) * Math.abs(s) : -Math.tan(th) * (s * Math.sin(az) + t * Math.cos(az));
        pts[m * N + j] = add(add(scale(R + h, r), scale(s, e)), scale(t, k));
      }
    }
    // Each of the 4x4 cells a,b,c,d is split along its a-c diagonal into two triangles.
    for (int m = 0; m < N - 1; m++) {
      for (int j = 0; j < N - 1; j++) {
        int a = m * N + j, b = (m + 1) * N + j, c = (m + 1) * N + j + 1, d = m * N + j + 1;
        addFace(a, b, c);
        addFace(a, c, d);
      }
    }
  }

  private void addFace(int a, int b, int c) {
    // The patch lies about 10 km out along r, so a positive dot of the cross product with vertex a
    // means the face points away from the origin; otherwise b and c are swapped, which winds every
    // face outward.
    double[] n = cross(sub(pts[b], pts[a]), sub(pts[c], pts[a]));
    faces.add(dot(n, pts[a]) > 0 ? new int[] {a, b, c} : new int[] {a, c, b});
  }

  double[] center(int f) {
    int[] v = faces.get(f);
    return scale(1 / 3.0, add(add(pts[v[0]], pts[v[1]]), pts[v[2]]));
  }

  /** Angle in degrees between p and the plane normal. */
  double tiltAt(double[] p) {
    // The absolute value gives p and -p the same angle, keeping the result within 0..90; for p =
    // R*r the cosine is cos(TILT), giving 20.
    return Math.toDegrees(Math.acos(Math.abs(dot(p, normal)) / norm(p)));
  }

  /** Mean length of the distinct mesh edges. */
  double meanEdge() {
    // Edges shared by two triangles are keyed by their sorted vertex indices so each counts once:
    // 40 row and column edges plus 16 diagonals, 56 in all.
    List<String> seen = new ArrayList<>();
    double sum = 0;
    for (int[] f : faces) {
      for (int i = 0; i < 3; i++) {
        int a = Math.min(f[i], f[(i + 1) % 3]), b = Math.max(f[i], f[(i + 1) % 3]);
        if (seen.contains(a + "-" + b)) continue;
        seen.add(a + "-" + b);
        sum += norm(sub(pts[a], pts[b]));
      }
    }
    return sum / seen.size();
  }

  void writeObj(File file, double shift) throws IOException {
    try (PrintWriter pw = new PrintWriter(file)) {
      for (double[] p : pts)
        pw.printf("v %.12f %.12f %.12f\n", p[0] + shift * r[0], p[1] + shift * r[1], p[2] + shift * r[2]);
      for (int[] f : faces)
        pw.printf("f %d %d %d\n", f[0] + 1, f[1] + 1, f[2] + 1);
    }
  }

  void writeSigma(File file, double[] sigma) throws IOException {
    try (PrintWriter pw = new PrintWriter(file)) {
      // sigma needs one entry per vertex in pts order; a shorter array throws.
      for (int i = 0; i < pts.length; i++)
        pw.printf("%.12f %.12f %.12f %.6f\n", pts[i][0], pts[i][1], pts[i][2], sigma[i]);
    }
  }

  /** Planes lat, lon, radius, x, y, z (and sigma 0.001 when withSigma), frame in the header. */
  void writeDtm(File file, boolean withSigma) throws Exception {
    int planes = withSigma ? 7 : 6;
    double[][][] cube = new double[planes][N][N];
    for (int m = 0; m < N; m++) {
      for (int j = 0; j < N; j++) {
        double[] p = pts[m * N + j];
        double rad = norm(p);
        double lon = Math.toDegrees(Math.atan2(p[1], p[0]));
        cube[0][m][j] = Math.toDegrees(Math.asin(p[2] / rad));
        // Negative longitudes are moved into 0..360, so -30 is stored as 330.
        cube[1][m][j] = lon < 0 ? lon + 360 : lon;
        cube[2][m][j] = rad;
        cube[3][m][j] = p[0];
        cube[4][m][j] = p[1];
        cube[5][m][j] = p[2];
        if (withSigma) cube[6][m][j] = 0.001;
      }
    }
    BasicHDU<?> hdu = FitsFactory.hduFactory(cube);
    Header h = hdu.getHeader();
    String[] names = {"Latitude of vertices", "Longitude of vertices", "Radius of vertices",
        "X coordinate of vertices", "Y coordinate of vertices", "Z coordinate of vertices", "Sigma"};
    for (int i = 0; i < planes; i++) h.addValue("PLANE" + (i + 1), names[i], null);
    // 10 mm matches the 0.01 km vertex spacing H.
    h.addValue("GSD", 10.0, "[mm] grid spacing");
    // The center vector is R*r, and UX, UY, UZ are east, north and radial; each vector becomes
    // three keywords such as UX_X, UX_Y and UX_Z.
    double[][] axes = {scale(R, r), e, k, r};
    String[] keys = {"CNTR_V", "UX", "UY", "UZ"};
    for (int i = 0; i < 4; i++) {
      h.addValue(keys[i] + "_X", axes[i][0], null);
      h.addValue(keys[i] + "_Y", axes[i][1], null);
      h.addValue(keys[i] + "_Z", axes[i][2], null);
    }
    try (Fits fits = new Fits()) {
      fits.addHDU(hdu);
      fits.write(file);
    }
  }

  /** Data rows of a Shape2Tilt table (after its four header lines). */
  static List<double[]> readTable(File file) throws IOException {
    List<String> lines = Files.readAllLines(file.toPath());
    List<double[]> rows = new ArrayList<>();
    // A file with fewer than four lines throws here, and any later line that is blank or not
    // comma-separated numbers fails in parseDouble.
    for (String line : lines.subList(4, lines.size())) {
      String[] parts = line.split(",");
      double[] row = new double[parts.length];
      for (int i = 0; i < parts.length; i++) row[i] = Double.parseDouble(parts[i].trim());
      rows.add(row);
    }
    return rows;
  }

  static Header primaryHeader(File file) throws Exception {
    try (Fits fits = new Fits(file)) {
      return fits.readHDU().getHeader();
    }
  }

  static double[][][] cube(File file) throws Exception {
    try (Fits fits = new Fits(file)) {
      // The cast holds only when the primary image is a three-axis array of doubles.
      return (double[][][]) fits.readHDU().getKernel();
    }
  }

  /** Column c of the first table extension, as doubles. */
  static double[] column(File file, int c) throws Exception {
    try (Fits fits = new Fits(file)) {
      // The primary HDU is read and dropped so that the next read returns the first extension.
      fits.readHDU();
      TableHDU<?> t = (TableHDU<?>) fits.readHDU();
      double[] out = new double[t.getNRows()];
      for (int i = 0; i < out.length; i++) {
        Object o = t.getElement(i, c);
        // Table cells can come back as one-element arrays; those yield their first element, and
        // plain numbers are used directly.
        out[i] = o.getClass().isArray() ? ((Number) Array.get(o, 0)).doubleValue() : ((Number) o).doubleValue();
      }
      return out;
    }
  }

  static double[] add(double[] a, double[] b) {
    return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]};
  }

  static double[] sub(double[] a, double[] b) {
    return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
  }

  static double[] scale(double s, double[] a) {
    return new double[] {s * a[0], s * a[1], s * a[2]};
  }

  static double dot(double[] a, double[] b) {
    return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
  }

  static double norm(double[] a) {
    return Math.sqrt(dot(a, a));
  }

  static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }
}
