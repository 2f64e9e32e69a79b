package fennebex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Test inputs for the lidar jobs: OLA level-2 records built byte by byte (186 bytes, little-endian,
 * vectors in meters, range in mm) and a unit sphere shape model (km) in OBJ format.
 */
public class LidarTestData {

  public static final int RECORD_SIZE = 186;

  /** One L2 record; lon/lat/rad fields are worked out from pt, the spare fields hold fixed values. */
  public static byte[] record(double et, int flag, double rangeKm, double intensity, double[] ptKm, double[] scKm) {
    ByteBuffer b = ByteBuffer.allocate(RECORD_SIZE).order(ByteOrder.LITTLE_ENDIAN);
    b.put(text(String.format("%018d", (long) et * 10), 18));
    b.putDouble(0.25); // MET offset
    b.put(text(String.format("2020-01-01T00:%02d:%07.4f", (long) et / 60 % 60, et % 60), 24));
    b.putDouble(et);
    b.putDouble(et + 0.5); // OLA time tag
    b.putShort((short) 7); // power cycle
    b.putShort((short) 1); // laser
    b.putShort((short) 4); // scan pattern
    b.putShort((short) flag);
    b.putDouble(rangeKm * 1.0e6);
    b.putDouble(1.5); // azimuth
    b.putDouble(-2.5); // elevation
    b.putDouble(3.0e-3); // outgoing intensity
    b.putDouble(intensity);
    for (double v : ptKm) b.putDouble(v * 1000.0);
    double r = Math.sqrt(ptKm[0] * ptKm[0] + ptKm[1] * ptKm[1] + ptKm[2] * ptKm[2]);
    b.putDouble(Math.toDegrees(Math.atan2(ptKm[1], ptKm[0])));
    b.putDouble(Math.toDegrees(Math.asin(ptKm[2] / r)));
    b.putDouble(r);
    for (double v : scKm) b.putDouble(v * 1000.0);
    return b.array();
  }

  /** A record seen from straight above: the spacecraft 0.5 km out along the radial. */
  public static byte[] nadirRecord(double et, int flag, double[] ptKm) {
    double r = norm(ptKm);
    double[] sc = {ptKm[0] * (r + 0.5) / r, ptKm[1] * (r + 0.5) / r, ptKm[2] * (r + 0.5) / r};
    return record(et, flag, 0.5, 0.1 + et % 10 / 100.0, ptKm, sc);
  }

  public static void write(File f, List<byte[]> records) throws IOException {
    try (FileOutputStream os = new FileOutputStream(f)) {
      for (byte[] r : records) os.write(r);
    }
  }

  private static byte[] text(String s, int n) {
    byte[] out = new byte[n];
    byte[] in = s.getBytes(StandardCharsets.US_ASCII);
    System.arraycopy(in, 0, out, 0, Math.min(n, in.length));
    return out;
  }

  /** Reads a little-endian double at a byte offset of a record. */
  public static double getDouble(byte[] data, int offset) {
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getDouble(offset);
  }

  public static short getShort(byte[] data, int offset) {
    return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getShort(offset);
  }

  public static double norm(double[] v) {
    return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
  }

  /**
   * Unit sphere with a vertex every 10 degrees of latitude and longitude (one at lat 0, lon 0),
   * faces wound counter-clockwise seen from outside.
   */
  public static class Sphere {
    public final List<double[]> vertices = new ArrayList<>();
    public final List<int[]> faces = new ArrayList<>();

    public Sphere() {
      int nLat = 18, nLon = 36;
      vertices.add(new double[] {0, 0, 1});
      for (int i = 1; i < nLat; i++) {
        double lat = Math.toRadians(90 - 10.0 * i);
        for (int j = 0; j < nLon; j++) {
          double lon = Math.toRadians(10.0 * j);
          vertices.add(new double[] {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)});
        }
      }
      vertices.add(new double[] {0, 0, -1});
      int south = vertices.size() - 1;
      for (int j = 0; j < nLon; j++) {
        int j1 = (j + 1) % nLon;
        faces.add(new int[] {0, 1 + j, 1 + j1});
        for (int i = 1; i < nLat - 1; i++) {
          int a = 1 + (i - 1) * nLon + j, b = 1 + (i - 1) * nLon + j1;
          int c = 1 + i * nLon + j, d = 1 + i * nLon + j1;
          faces.add(new int[] {a, c, d});
          faces.add(new int[] {a, d, b});
        }
        faces.add(new int[] {south, 1 + (nLat - 2) * nLon + j1, 1 + (nLat - 2) * nLon + j});
      }
    }

    public void writeObj(File f) throws IOException {
      try (PrintWriter pw = new PrintWriter(f)) {
        for (double[] v : vertices) pw.printf("v %.10f %.10f %.10f%n", v[0], v[1], v[2]);
        for (int[] t : faces) pw.printf("f %d %d %d%n", t[0] + 1, t[1] + 1, t[2] + 1);
      }
    }

    /** Index of the face that holds the given latitude/longitude (degrees) on its lower left. */
    public int face(double latDeg, double lonDeg) {
      int ring = (int) ((90 - latDeg) / 10);
      int j = (int) (lonDeg / 10);
      return j * 34 + 1 + (ring - 1) * 2;
    }

    public double[] center(int face) {
      double[] c = new double[3];
      for (int k : faces.get(face))
        for (int i = 0; i < 3; i++) c[i] += vertices.get(k)[i] / 3.0;
      return c;
    }

    public double[] normal(int face) {
      int[] t = faces.get(face);
      double[] a = vertices.get(t[0]), b = vertices.get(t[1]), c = vertices.get(t[2]);
      double[] u = {b[0] - a[0], b[1] - a[1], b[2] - a[2]}, v = {c[0] - a[0], c[1] - a[1], c[2] - a[2]};
      double[] n = {u[1] * v[2] - u[2] * v[1], u[2] * v[0] - u[0] * v[2], u[0] * v[1] - u[1] * v[0]};
      double len = norm(n);
      return new double[] {n[0] / len, n[1] / len, n[2] / len};
    }
  }
}
