package fennebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.LidarTestData;
import fennebex.util.LidarTestData.Sphere;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.Fits;

/**
 * The [lidar] jobs run from their launchers on L2 record files, SQLite databases and a unit-sphere
 * shape model made here, with their outputs read back.
 */
public class LidarJobsTest {

  @ClassRule
  public static TemporaryFolder shared = new TemporaryFolder();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static final Sphere SPHERE = new Sphere();
  private static File obj, track, trackDb;
  /** Facet with three shots along its normal at heights 0.01, -0.01 and 0.02 km. */
  private static final int FACET = SPHERE.face(45, 95);
  private static final int GRID = 11;

  /**
   * Shared input: a track of 11 x 11 nadir shots around lat 0, lon 0 (0.021 km apart, on the
   * sphere) and three shots over FACET, stored by OLAL2SqlDatabaseGenerator.
   */
  @BeforeClass
  public static void makeTrackDatabase() throws Exception {
    File dir = shared.getRoot();
    obj = new File(dir, "sphere.obj");
    SPHERE.writeObj(obj);
    List<byte[]> records = new ArrayList<>();
    for (int i = 0; i < GRID; i++)
      for (int j = 0; j < GRID; j++) {
        double y = 0.021 * (i - 5), z = 0.021 * (j - 5);
        records.add(LidarTestData.nadirRecord(5000 + records.size(), 0, new double[] {Math.sqrt(1 - y * y - z * z), y, z}));
      }
    double[] c = SPHERE.center(FACET), n = SPHERE.normal(FACET);
    for (double h : new double[] {0.01, -0.01, 0.02})
      records.add(LidarTestData.nadirRecord(6000 + h, 0, new double[] {c[0] + h * n[0], c[1] + h * n[1], c[2] + h * n[2]}));
    track = new File(dir, "track.dat");
    LidarTestData.write(track, records);
    Files.write(new File(dir, "track.txt").toPath(), Arrays.asList(track.getPath()));
    trackDb = new File(dir, "track.db");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.OLAL2SqlDatabaseGenerator", "track.txt", obj.getPath(), trackDb.getPath());
    assertEquals(r.all(), 0, r.exitCode);
  }

  private static double[] add(double[] a, double s, double[] b) {
    return new double[] {a[0] + s * b[0], a[1] + s * b[1], a[2] + s * b[2]};
  }

  private static List<long[]> query(File db, String sql) throws Exception {
    List<long[]> rows = new ArrayList<>();
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); ResultSet rs = c.createStatement().executeQuery(sql)) {
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        long[] row = new long[n];
        for (int i = 0; i < n; i++) row[i] = Math.round(rs.getDouble(i + 1) * 1000);
        rows.add(row);
      }
    }
    return rows;
  }

  @Test
  public void olal2SqlDatabaseGeneratorMarksNoise() throws Exception {
    File dir = tmp.getRoot();
    double[] c0 = SPHERE.center(SPHERE.face(5, 5)), n4 = SPHERE.normal(SPHERE.face(5, 45));
    double[] c4 = SPHERE.center(SPHERE.face(5, 45));
    double[] east = {-Math.sin(Math.toRadians(45)), Math.cos(Math.toRadians(45)), 0};
    double[] sc4 = add(c4, 0.5 * Math.cos(Math.toRadians(70)), n4);
    sc4 = add(sc4, 0.5 * Math.sin(Math.toRadians(70)), east);
    LidarTestData.write(new File(dir, "a.dat"), Arrays.asList(
        LidarTestData.nadirRecord(1000, 0, c0),
        LidarTestData.nadirRecord(1001, 1, SPHERE.center(SPHERE.face(5, 15))), // potentially valid: kept
        LidarTestData.nadirRecord(1002, 3, SPHERE.center(SPHERE.face(15, 5))), // invalid flag
        LidarTestData.record(1003, 0, 0.9, 0.2, c0, add(c0, 0.9 / LidarTestData.norm(c0), c0)), // range 900 m
        LidarTestData.record(1004, 0, 0.5, 0.2, c4, sc4), // emission 70 degrees
        LidarTestData.nadirRecord(1005, 0, c0))); // inside a noise time range
    LidarTestData.write(new File(dir, "b.dat"), Arrays.asList(
        LidarTestData.nadirRecord(1006, 0, SPHERE.center(SPHERE.face(-5, 5))),
        LidarTestData.nadirRecord(1007, 0, SPHERE.center(SPHERE.face(-15, 5)))));
    // the last listed file is missing: reading stops there
    Files.write(new File(dir, "list.txt").toPath(), Arrays.asList("a.dat", "b.dat", "missing.dat"));
    Files.write(new File(dir, "noise.txt").toPath(), Arrays.asList("1004.5  1005.5"));

    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.OLAL2SqlDatabaseGenerator", "--noise-time-ranges", "noise.txt",
        "--range-interval", "400,600", "--emission-interval", "0,60", "--dumpVTK", "valid.vtk", "list.txt", obj.getPath(), "a.db");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.contains("Error: file missing.dat is empty or does not exist"));

    File db = new File(dir, "a.db");
    List<long[]> rows = query(db, "select id, idvalid, noise, cubeid, et, xtarget, albedo from lidar order by id");
    assertEquals(8, rows.size());
    long[] noise = new long[8], idvalid = new long[8];
    for (int i = 0; i < 8; i++) {
      idvalid[i] = rows.get(i)[1] / 1000;
      noise[i] = rows.get(i)[2] / 1000;
      assertEquals(1000 + i, rows.get(i)[4] / 1000);
      assertEquals(noise[i] == 0, rows.get(i)[3] >= 0);
    }
    assertArrayEquals(new long[] {0, 0, 1, 1, 1, 1, 0, 0}, noise);
    assertArrayEquals(new long[] {0, 1, -1, -1, -1, -1, 2, 3}, idvalid);
    assertEquals(Math.round(c0[0] * 1000), rows.get(0)[5]); // km
    assertEquals(Math.round((0.1 + 0.06) * 1000), rows.get(6)[6]); // albedo = received intensity
    assertEquals(SPHERE.vertices.size(), query(db, "select * from shape_vertex").size());
    assertEquals(SPHERE.faces.size(), query(db, "select * from shape_face").size());
    assertTrue(new String(Files.readAllBytes(new File(dir, "valid.vtk").toPath()), "ISO-8859-1").contains("POINTS 4 float"));
  }

  /** Track of shots along the equator, y = 0.01 km apart. */
  private static byte[] trackRecord(double et, int flag, int i, double heightKm) {
    double y = 0.01 * i, x = Math.sqrt(1 - y * y) + heightKm;
    return LidarTestData.nadirRecord(et, flag, new double[] {x, y, 0});
  }

  @Test
  public void dumpOLALevel2ExtractsTimeWindowAndValidates() throws Exception {
    File dir = tmp.getRoot();
    List<byte[]> in = new ArrayList<>();
    for (int i = 0; i < 6; i++) in.add(trackRecord(100 + i, i == 2 ? 2 : 0, i, 0));
    LidarTestData.write(new File(dir, "a.dat"), in);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.DumpOLALevel2", "-l2file", "a.dat", "-extractCenter", "102",
        "-extractParameter", "3", "-outputFile", "out.dat");
    assertEquals(r.all(), 0, r.exitCode);
    // window [100.5, 103.5]; the flagged shot at 102 is left out without -keepnoise
    byte[] out = Files.readAllBytes(new File(dir, "out.dat").toPath());
    assertEquals(2 * LidarTestData.RECORD_SIZE, out.length);
    for (int k = 0; k < 2; k++) {
      byte[] rec = Arrays.copyOfRange(out, k * 186, (k + 1) * 186);
      byte[] orig = in.get(k == 0 ? 1 : 3);
      assertArrayEquals(Arrays.copyOf(orig, 114), Arrays.copyOf(rec, 114)); // header fields to intensity
      for (int off = 114; off < 186; off += 8)
        assertEquals("offset " + off, LidarTestData.getDouble(orig, off), LidarTestData.getDouble(rec, off), 1e-9);
    }

    // bounds of the kept shots: lat 0, lon 0 to asin(0.05) = 2.8660 degrees, 2.8660 degrees apart
    r = JobRunner.run(dir, "fennebex.tools.DumpOLALevel2", "-l2file", "a.dat", "-bounds");
    String[] lines = r.out.trim().split("\n");
    String[] bounds = lines[lines.length - 1].split(",");
    assertEquals(r.all(), 7, bounds.length);
    double[] expected = {0, 0, 0, 2.8660, 2.8660};
    for (int i = 0; i < 5; i++) assertEquals(expected[i], Double.parseDouble(bounds[i + 2]), 1e-4);

    // -inbounds on a 60 x 60 raster 0.2 degrees apart, which fills the whole 50 x 50 search grid:
    // the square grows until it runs off the grid; the last square inside it reaches 24 cells of
    // 11.8 / 49 degrees from the centre
    List<byte[]> raster = new ArrayList<>();
    for (int i = 0; i < 3600; i++) {
      double lon = Math.toRadians(0.2 * (i / 60 - 29.5)), lat = Math.toRadians(0.2 * (i % 60 - 29.5));
      raster.add(LidarTestData.nadirRecord(7000 + i, 0, new double[] {Math.cos(lat) * Math.cos(lon), Math.cos(lat) * Math.sin(lon), Math.sin(lat)}));
    }
    LidarTestData.write(new File(dir, "raster.dat"), raster);
    r = JobRunner.exec(dir, Arrays.asList("timeout", "120", "DumpOLALevel2", "-l2file", "raster.dat", "-inbounds"));
    assertEquals(r.all(), 0, r.exitCode);
    bounds = r.out.trim().replaceAll(".*\n", "").split(",");
    double d = 24 * 11.8 / 49;
    expected = new double[] {-d, -d, d, d};
    for (int i = 0; i < 4; i++) assertEquals(expected[i], Double.parseDouble(bounds[i + 2]), 1e-4);

    // the third of four shots has a range 0.1 km longer than its spacecraft-to-point distance
    List<byte[]> v = new ArrayList<>();
    for (int i = 0; i < 4; i++) {
      double y = 0.01 * i, x = Math.sqrt(1 - y * y);
      v.add(LidarTestData.record(6.0e8 + i, 0, i == 2 ? 0.6 : 0.5, 0.1, new double[] {x, y, 0}, new double[] {1.5 * x, 1.5 * y, 0}));
    }
    LidarTestData.write(new File(dir, "v.dat"), v);
    r = JobRunner.run(dir, "fennebex.tools.DumpOLALevel2", "-l2file", "v.dat", "-validate");
    assertEquals(r.all(), 1, r.exitCode);
    assertTrue(r.out, r.out.contains("Possible bad record in v.dat"));
    assertTrue(r.out, r.out.contains("Previous record is"));
    // so does a bad first record: ET 100 is too early
    LidarTestData.write(new File(dir, "one.dat"), in.subList(0, 1));
    r = JobRunner.run(dir, "fennebex.tools.DumpOLALevel2", "-l2file", "one.dat", "-validate");
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void flagOLALevel2FlagsSpike() throws Exception {
    File dir = tmp.getRoot();
    List<byte[]> in = new ArrayList<>();
    // a 0.05 km spike at shot 5; shot 8 comes in flagged 1
    for (int i = 0; i < 10; i++) in.add(trackRecord(200 + i, i == 8 ? 1 : 0, i, i == 5 ? 0.05 : 0));
    LidarTestData.write(new File(dir, "in.dat"), in);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FlagOLALevel2", "-l2In", "in.dat", "-l2Out", "out.dat", "-spikeFlagSTD", "2");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.contains("10 records."));
    byte[] out = Files.readAllBytes(new File(dir, "out.dat").toPath());
    assertEquals(10 * 186, out.length);
    short[] flags = new short[10];
    for (int i = 0; i < 10; i++) {
      flags[i] = LidarTestData.getShort(out, i * 186 + 72);
      assertEquals(200 + i, LidarTestData.getDouble(out, i * 186 + 50), 0);
    }
    // moving-average deviations: 1/30 km at the spike, 1/60 km beside it, mean 1/150, std 0.01165
    assertArrayEquals(new short[] {0, 0, 0, 0, 0, 2, 0, 0, 1, 0}, flags);
    // an output file that cannot be created fails the run
    r = JobRunner.run(dir, "fennebex.tools.FlagOLALevel2", "-l2In", "in.dat", "-l2Out", "no/out.dat");
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void sqlite2OLAL2WritesCorrectedRecordsAndLabel() throws Exception {
    File dir = tmp.getRoot();
    File db = new File(dir, "fixed.db");
    Files.copy(trackDb.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
    double[] moved = {1.01, 0.02, -0.03};
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        PreparedStatement ps = c.prepareStatement("update lidar set noise = ?, albedo = ?, xtarget = ?, ytarget = ?, ztarget = ? where id = ?")) {
      ps.setInt(1, 1);
      ps.setDouble(2, 0.77);
      for (int i = 0; i < 3; i++) ps.setDouble(3 + i, moved[i]);
      ps.setLong(6, 0);
      assertEquals(1, ps.executeUpdate());
    }
    File l2 = new File(dir, "track.dat");
    Files.copy(track.toPath(), l2.toPath());
    Files.write(new File(dir, "track.xml").toPath(), Arrays.asList("<Product>", "<title>OLA L2</title>",
        "<creation_date_time>2019-01-01T00:00:00Z</creation_date_time>", "</Product>"));
    Files.write(new File(dir, "list.txt").toPath(), Arrays.asList(l2.getPath()));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.Sqlite2OLAL2", "list.txt", db.getPath(), "out");
    assertEquals(r.all(), 0, r.exitCode);

    byte[] in = Files.readAllBytes(track.toPath());
    byte[] out = Files.readAllBytes(new File(dir, "out/track.dat").toPath());
    assertEquals(in.length, out.length);
    assertEquals(2, LidarTestData.getShort(out, 72)); // noise -> flag 2
    assertEquals(0.77, LidarTestData.getDouble(out, 106), 0);
    for (int i = 0; i < 3; i++) assertEquals(moved[i] * 1000, LidarTestData.getDouble(out, 114 + 8 * i), 1e-9);
    assertEquals(Math.toDegrees(Math.atan2(0.02, 1.01)), LidarTestData.getDouble(out, 138), 1e-9);
    assertEquals(LidarTestData.norm(moved), LidarTestData.getDouble(out, 154), 1e-9);
    assertEquals(LidarTestData.getDouble(in, 162), LidarTestData.getDouble(out, 162), 1e-9); // spacecraft kept
    // the other records keep their values
    assertEquals(0, LidarTestData.getShort(out, 186 + 72));
    assertArrayEquals(Arrays.copyOfRange(in, 186, 186 + 106), Arrays.copyOfRange(out, 186, 186 + 106));
    for (int off = 106; off < 186; off += 8)
      assertEquals(LidarTestData.getDouble(in, in.length - 186 + off), LidarTestData.getDouble(out, in.length - 186 + off), 1e-9);
    String label = new String(Files.readAllBytes(new File(dir, "out/track.xml").toPath()), "UTF-8");
    assertTrue(label, label.contains("<title>OLA LEVEL 2 LIDAR DATA OPTIMIZED</title>"));
    assertTrue(label, !label.contains("2019-01-01"));
  }

  @Test
  public void mapletReadsAndRewritesMap() throws Exception {
    File dir = tmp.getRoot();
    // 72-byte header (scale and vectors big-endian, halfsize little-endian), then 5 x 5 cells of
    // a big-endian height short and an albedo byte
    ByteBuffer b = ByteBuffer.allocate(72 + 75);
    b.position(6);
    b.putFloat(0.005f);
    b.put((byte) 2).put((byte) 0);
    b.position(15);
    for (float f : new float[] {1, 2, 3, 0, 1, 0, 0, 0, 1, 1, 0, 0, 0.5f}) b.putFloat(f);
    b.position(72);
    // negative heights and albedos 0.58 and 0.29, which are not exact in binary
    for (int i = 0; i < 25; i++) b.putShort((short) (-7 * i - 3)).put((byte) (i % 2 == 0 ? 58 : 29));
    Files.write(new File(dir, "in.MAP").toPath(), b.array());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.util.Maplet", "in.MAP");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.contains("scale: 0.005\nhalfsize: 2\nV: 1.000000 2.000000 3.000000 \nux: 0.000000 1.000000 0.000000"));
    assertTrue(r.out, r.out.contains("uz: 1.000000 0.000000 0.000000 \nhscale: 0.5\nscale: 0.005"));
    assertArrayEquals(b.array(), Files.readAllBytes(new File(dir, "tmp.map").toPath()));
  }

  @Test
  public void errorFromSQLStatisticsPerFacet() throws Exception {
    File dir = tmp.getRoot();
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.ErrorFromSQL", "-obj", obj.getPath(), "-database", trackDb.getPath(),
        "-output", "err.csv", "-searchRadius", "0.02", "-startIndex", "" + (FACET - 1), "-stopIndex", "" + (FACET + 2));
    assertEquals(r.all(), 0, r.exitCode);
    List<String[]> rows = new ArrayList<>();
    for (String line : Files.readAllLines(new File(dir, "err.csv").toPath()))
      if (!line.startsWith("#")) rows.add(line.trim().split("\\s*,\\s*"));
    assertEquals(3, rows.size());
    String[] row = rows.get(1);
    double[] c = SPHERE.center(FACET);
    for (int i = 0; i < 3; i++) assertEquals(c[i], Double.parseDouble(row[i]), 1e-7);
    assertEquals(FACET, Integer.parseInt(row[4]));
    assertEquals(3, Integer.parseInt(row[5]));
    // signed heights 0.01, -0.01, 0.02 km: mean 0.02/3, largest 0.02, std 0.0152753
    assertEquals(0.02 / 3, Double.parseDouble(row[6]), 1e-7);
    assertEquals(0.02, Double.parseDouble(row[7]), 1e-7);
    assertEquals(0.0152753, Double.parseDouble(row[8]), 1e-7);
    assertEquals(0.0152753 / Math.sqrt(3), Double.parseDouble(row[3]), 1e-7);
    assertEquals("0", rows.get(0)[5]);
    assertEquals("0", rows.get(2)[5]);
    // a database given in neither SQLite nor VTK form fails the run
    r = JobRunner.run(dir, "fennebex.tools.ErrorFromSQL", "-obj", obj.getPath(), "-database", "track.txt", "-output", "bad.csv");
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void createMapolaWritesMapAndFits() throws Exception {
    File dir = tmp.getRoot();
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.CreateMapola", "--xyz", "1,0,0", "--save-points-ascii",
        trackDb.getPath(), "out", "M", "5", "20");
    assertEquals(r.all(), 0, r.exitCode);
    checkMap(new File(dir, "out/M.MAP"), new double[] {1, 0, 0});
    // the inner 9 x 9 shots lie within the 0.2 km square, the outer ring 0.105 km out
    assertEquals(9 * 9, Files.readAllLines(new File(dir, "out/M.txt").toPath()).size());
    Fits fits = new Fits(new File(dir, "out/M.fits"));
    double[][][] cube = (double[][][]) fits.getHDU(0).getKernel();
    fits.close();
    assertEquals(10, cube.length);
    assertEquals(11, cube[0].length);
    assertEquals(11, cube[0][0].length);
    assertEquals(1.0, cube[3][5][5], 1e-5); // x at the center
    // heights: 0 at the center, the sphere falls (0.1^2 + 0.1^2) / 2 = 0.01 km by the corners
    assertEquals(0, cube[6][5][5], 1e-6);
    assertEquals(-0.01, cube[6][0][0], 5e-4);
    double n = 0;
    for (double[] row : cube[7]) for (double v : row) n += v;
    assertEquals(121, n, 0); // one shot in each 0.02 km cell
  }

  /** The .MAP header: scale (km) and V as big-endian floats, halfsize little-endian, uz near V. */
  private static void checkMap(File map, double[] v) throws Exception {
    byte[] b = Files.readAllBytes(map.toPath());
    assertEquals(504, b.length); // 72 + 3 * 11 * 11 bytes, padded to a multiple of 72
    ByteBuffer bb = ByteBuffer.wrap(b);
    assertEquals(0.02f, bb.getFloat(6), 1e-9);
    assertEquals(5, Short.reverseBytes(bb.getShort(10)));
    for (int i = 0; i < 3; i++) {
      assertEquals(v[i], bb.getFloat(15 + 4 * i), 1e-3);
      assertEquals(v[i], bb.getFloat(51 + 4 * i), 1e-2); // uz
    }
    // heights scaled so the largest magnitude (a corner) is 30000; about 0 at the center cell
    assertEquals(-30000, bb.getShort(72));
    assertEquals(0, bb.getShort(72 + 3 * (5 * 11 + 5)), 2);
  }

  @Test
  public void distributedCreateMapolasRunsCreateMapola() throws Exception {
    File dir = tmp.getRoot();
    Files.write(new File(dir, "centers.txt").toPath(), Arrays.asList("Latitude Longitude", "0.0 0.0"));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.DistributedCreateMapolas", "--mapCenters", "centers.txt",
        "--limit-cores", "1", trackDb.getPath(), new File(dir, "maps").getPath(), "10", "5", "20");
    assertEquals(r.all(), 0, r.exitCode);
    // SPC name: lat band [-10, 10) is N, lon band [0, 20) is A, first map there
    checkMap(new File(dir, "maps/NA0001.MAP"), new double[] {1, 0, 0});
    // the heights come back through Maplet2FITS and FITS2OBJ: every vertex lies on the unit sphere
    // (a flat patch would reach 1.00995 at the corners)
    for (String line : Files.readAllLines(new File(dir, "maps/NA0001.obj").toPath()))
      if (line.startsWith("v ")) {
        String[] f = line.trim().split("\\s+");
        double[] v = {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])};
        assertEquals(line, 1, LidarTestData.norm(v), 5e-4);
      }
  }

  /** Of two shots, the second lands about 760 pixels off the centre of the 1024 x 1024 detector. */
  @Test
  public void mapLidarToCameraMasksShotsOnTheDetector() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    double[] p = {0, 0, 1};
    LidarTestData.write(new File(dir, "ola.l2"), Arrays.asList(LidarTestData.nadirRecord(SpiceTestKernels.ET0 + 300, 0, p),
        LidarTestData.nadirRecord(SpiceTestKernels.ET0 + 600, 0, p)));
    Files.write(new File(dir, "cam.cfg").toPath(), Arrays.asList("spice.camera.id = -64361", "spice.camera.width = 1024",
        "spice.camera.height = 1024", "spice.camera.ifov = 67.675", "spice.lidar.id = -64402", "spice.lidar.spotSize = 200",
        "spice.spacecraft.id = -64", "spice.body = BENNU", "spice.frame = IAU_BENNU", "shapeModel = " + k.shape.getPath()));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.MapLidarToCamera", "-spice", k.meta.getPath(), "-config", "cam.cfg",
        "-cameraTime", "2019-01-05T22:43:50.816", "-l2File", "ola.l2", "-quiet", "-outPNG", "mask.png");
    assertEquals(r.all(), 0, r.exitCode);
    BufferedImage png = ImageIO.read(new File(dir, "mask.png"));
    int green = 0;
    for (int x = 0; x < 1024; x++)
      for (int y = 0; y < 1024; y++) green += png.getRGB(x, y) == 0xff00ff00 ? 1 : 0;
    assertEquals(1, green);
  }

  @Test
  public void simulateOLALevel2RasterScansWritesOneLinePerShot() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2RasterScans", "--half-size", "1", k.shape.getPath(), "scans/");
    assertEquals(r.all(), 0, r.exitCode);
    // one record a line for the 3 x 3 shots of a scan
    assertEquals(9, Files.readAllLines(new File(dir, "scans/ola-fake-l2-0007.txt").toPath()).size());
    // a folder named without a trailing separator gets the files inside it
    r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2RasterScans", "--half-size", "1", k.shape.getPath(), "plain");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(new File(dir, "plain/ola-fake-l2-0007.txt").isFile());
  }

  private static short[] flags(File f) throws Exception {
    byte[] b = Files.readAllBytes(f.toPath());
    short[] out = new short[b.length / 186];
    for (int i = 0; i < out.length; i++) out[i] = LidarTestData.getShort(b, i * 186 + 72);
    return out;
  }

  /** FlagOLALevel2's range and plane filters and its closest-shot selection, run in-process. */
  @Test
  public void flagFiltersRangePlaneAndClosestShot() throws Exception {
    File in = tmp.newFile("in.dat"), out = new File(tmp.getRoot(), "out.dat");
    List<byte[]> recs = new ArrayList<>();
    // ten shots on the plane x = 1; shot 6 lies 0.8 km from the spacecraft, the others 0.5 km;
    // shot 3 comes in flagged 1
    for (int i = 0; i < 10; i++) {
      double[] p = {1, 0.01 * i, 0.04 * (i % 3)};
      double range = i == 6 ? 0.8 : 0.5;
      recs.add(LidarTestData.record(100 + i, i == 3 ? 1 : 0, range, 0.1, p, new double[] {1 + range, p[1], p[2]}));
    }
    LidarTestData.write(in, recs);
    // ranges: mean 0.53, std 0.0949; the 0.8 km shot is 2.85 std out
    FlagOLALevel2 flagger = new FlagOLALevel2(in.getPath());
    flagger.flagRange(2);
    flagger.write(out.getPath());
    assertArrayEquals(new short[] {0, 0, 0, 1, 0, 0, 2, 0, 0, 0}, flags(out));

    // shot 8 raised 0.05 km off the plane: 0.0261 km from the fitted plane, 2.27 std out (next 0.74)
    double[] p8 = {1.05, 0.08, 0.08};
    recs.set(8, LidarTestData.record(108, 0, 0.5, 0.1, p8, new double[] {1.55, 0.08, 0.08}));
    LidarTestData.write(in, recs);
    flagger = new FlagOLALevel2(in.getPath());
    flagger.flagPlane(1.5);
    flagger.write(out.getPath());
    assertArrayEquals(new short[] {0, 0, 0, 1, 0, 0, 0, 0, 2, 0}, flags(out));

    flagger = new FlagOLALevel2(in.getPath());
    flagger.findClosestPoint(104.4);
    flagger.setFlag();
    flagger.write(out.getPath());
    assertArrayEquals(new short[] {0, 0, 0, 1, 2, 0, 0, 0, 0, 0}, flags(out));
  }
}
