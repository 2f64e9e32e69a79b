/*
 * Runs the gravity command-line tools through JobRunner on the cube written in makeTable and
 * checks their outputs. Far-field values are checked against point-mass formulas built from GM,
 * and plate values against GravityModelWerner evaluated in this JVM. makeTable runs once before
 * every test and fills the static obj, table and rows in the class-wide folder. Each test reads
 * those shared values and writes only into its own per-test folder. gravityToAncillaryFits copies
 * the table before using it, so the shared table stays as makeTable wrote it.
 */
package fennebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.JobRunner;
import fennebex.util.FennebexDataType;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.gravity.GravityModelTest;
import fennebex.util.gravity.GravityModelWerner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.HeaderCard;
import vtk.vtkFloatArray;

/**
 * The [gravity] jobs run from their launchers on a cube of side 2 km and density 2 g/cm^3 made
 * here (GM = G * 2000 kg/m^3 * 8e9 m^3), with their outputs read back. DistributedGravity's table
 * of the cube is shared by the tools that read it.
 */
public class GravityJobsTest {

  /**
   * Lives for the whole class and holds cube.obj, the gravity table and the jobs folder with the
   * saved reference potential, which later tests read.
   */
  @ClassRule
  public static TemporaryFolder shared = new TemporaryFolder();

  /**
   * A fresh folder per test, so files a tool leaves behind cannot satisfy or spoil another test's
   * existence checks.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Must equal the --gravConst value passed to DistributedGravity in makeTable, or the table and
   * the expected values disagree.
   */
  private static final double G = 6.67408e-11;
  /**
   * 6.67408e-11 * 2000 * 8e9 = 6.67408e-11 * 1.6e13, about 1067.85 m^3/s^2.
   */
  private static final double GM = G * 2000 * 8e9;
  /** Scale from the model's units (G * density = 1, km) to J/kg. */
  private static final double P_SCALE = 1e6 * G * 2000;
  /**
   * Null until makeTable has run.
   */
  private static File obj, table;
  /**
   * Numeric table rows: 0-2 plate centre (km), 3-5 acceleration, 6 its magnitude, 7 potential, 8
   * elevation, 9 slope, as distributedGravity checks them.
   */
  private static List<double[]> rows;

  @BeforeClass
  public static void makeTable() throws Exception {
    // Loads the VTK natives before any code in this JVM touches VTK types, such as the
    // vtkFloatArray columns in tableFormatReadByTheTools.
    NativeLibraryLoader.loadVtkLibraries();
    File dir = shared.getRoot();
    obj = new File(dir, "cube.obj");
    GravityModelTest.writeCube(obj, 1.0);
    table = new File(dir, "cube-gravity.tab");
    // Two local jobs with the Werner method at plate centres, density 2.0 and rotation rate 0.0.
    // Relative paths resolve against dir, so the reference potential lands in shared/jobs.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.DistributedGravity", "--batch-type", "local", "--num-jobs", "2",
        "--werner", "--centers", "-d", "2.0", "-r", "0.0", "--gravConst", "6.67408e-11", "--output-folder", "jobs",
        "--save-ref-potential", "jobs/cube-ref-potential.tab", "cube.obj", "cube-gravity.tab");
    // r.all() is the failure message, so the job's output shows when it fails.
    assertEquals(r.all(), 0, r.exitCode);
    rows = new ArrayList<>();
    List<String> lines = Files.readAllLines(table.toPath());
    // Four header lines are followed by the column-name line that csv2vtkFloatArray reads after
    // skipping four. The data therefore starts at index 5.
    for (String line : lines.subList(5, lines.size())) {
      double[] row = Arrays.stream(line.split(",")).mapToDouble(s -> Double.parseDouble(s.trim())).toArray();
      rows.add(row);
    }
  }

  /**
   * Length of the three components starting at from: 0 for a position, 3 for a row's acceleration.
   */
  private static double norm(double[] v, int from) {
    return Math.sqrt(v[from] * v[from] + v[from + 1] * v[from + 1] + v[from + 2] * v[from + 2]);
  }

  /** Writes a DTM cube with the six planes Lat, Lon, Rad, X, Y, Z at the given points. */
  private static void writeDtm(File fits, double[][][] xyz) throws Exception {
    // Assumes a rectangular, non-empty grid and no point at the origin, where rad is 0 and the
    // latitude becomes NaN.
    int rowsN = xyz.length, cols = xyz[0].length;
    double[][][] data = new double[6][rowsN][cols];
    for (int i = 0; i < rowsN; i++)
      for (int j = 0; j < cols; j++) {
        double[] p = xyz[i][j];
        double rad = norm(p, 0);
        // Latitude asin(z/r) and longitude atan2(y, x) in degrees. For example, (0, 0, 12) gives
        // lat 90 and lon 0.
        data[0][i][j] = Math.toDegrees(Math.asin(p[2] / rad));
        data[1][i][j] = Math.toDegrees(Math.atan2(p[1], p[0]));
        data[2][i][j] = rad;
        for (int k = 0; k < 3; k++)
          data[3 + k][i][j] = p[k];
      }
    List<HeaderCard> cards = new ArrayList<>();
    PlaneInfo[] planes = {PlaneInfo.LAT, PlaneInfo.LON, PlaneInfo.RAD, PlaneInfo.X, PlaneInfo.Y, PlaneInfo.Z};
    // PLANE1..PLANE6 name the planes in order. The gravity tools append their own planes after
    // these, giving 13 in all.
    for (int k = 0; k < planes.length; k++)
      cards.add(new HeaderCard("PLANE" + (k + 1), planes[k].value(), planes[k].comment()));
    FitsUtil.saveFits(data, fits.getPath(), cards);
  }

  private static Map<String, HeaderCard> header(File fits) throws Exception {
    return FitsUtil.getFitsHeaderAsMap(fits.getPath());
  }

  /** Column of the binary table of an ancillary fits file. */
  private static float[] column(File fits, String name) throws Exception {
    try (Fits f = new Fits(fits)) {
      // HDU 1 is the first extension after the primary; the column is expected to be stored as
      // float.
      BinaryTableHDU t = (BinaryTableHDU) f.getHDU(1);
      return (float[]) t.getColumn(t.findColumn(name));
    }
  }

  @Test
  public void gravityFromShapeModel() throws Exception {
    File dir = tmp.getRoot();
    // Points 10, 12 and 7√3 ≈ 12.1 km from the centre, far enough that the cube matches a point
    // mass within the 1e-3 relative tolerance.
    double[][] pts = {{10, 0, 0}, {0, 0, -12}, {7, 7, 7}};
    // Same points as pts; the leading spaces check that the tool's parser skips whitespace.
    Files.write(new File(dir, "pts.txt").toPath(), Arrays.asList("10 0 0", "  0 0 -12", "7 7 7"));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GravityFromShapeModel", "-plateModel", obj.getPath(),
        "-evaluate", "FILE", "-filename", "pts.txt", "-density", "2", "-algorithm", "CHENG");
    assertEquals(r.all(), 0, r.exitCode);
    List<Double> pot = FileUtil.getFileLinesAsDoubleList(new File(dir, "cube.obj-potential.txt").getPath());
    List<double[]> acc = FileUtil.loadPointDataArray(new File(dir, "cube.obj-acceleration.txt").getPath(), 0);
    assertEquals(3, pot.size());
    for (int i = 0; i < 3; i++) {
      // Points are in km, so 1000 converts the distance to metres.
      double r_m = norm(pts[i], 0) * 1000;
      // For (10, 0, 0): -1067.85 / 10000 ≈ -0.1068 J/kg.
      assertEquals(-GM / r_m, pot.get(i), 1e-3 * GM / r_m);
      for (int k = 0; k < 3; k++)
        assertEquals(-GM / (r_m * r_m) * pts[i][k] * 1000 / r_m, acc.get(i)[k], 1e-3 * GM / (r_m * r_m));
    }
  }

  @Test
  public void distributedGravity() throws Exception {
    // Table: one row per plate, potentials as the model gives them, elevation relative to the
    // area-weighted mean potential and slope between plate normal and -g.
    List<String> lines = Files.readAllLines(table.toPath());
    assertTrue(lines.get(1).trim().endsWith(" 2.0"));
    // One row per triangle: 12 for the six faces.
    assertEquals(12, rows.size());
    double ref = Double.parseDouble(Files.readAllLines(shared.getRoot().toPath().resolve("jobs/cube-ref-potential.tab")).get(0));
    GravityModelWerner model = new GravityModelWerner(obj.getPath());
    double mean = 0;
    for (double[] row : rows) {
      double[] acc = new double[3];
      // getGravity returns the potential in model units and fills acc; P_SCALE turns both into SI.
      double u = P_SCALE * model.getGravity(Arrays.copyOf(row, 3), acc);
      assertEquals(u, row[7], 1e-9 * Math.abs(u));
      for (int k = 0; k < 3; k++)
        assertEquals(P_SCALE * 1e-3 * acc[k], row[3 + k], 1e-9 * row[6]);
      assertEquals(norm(row, 3), row[6], 1e-9 * row[6]);
      // Elevation is (U - ref) / |g|, in metres.
      assertEquals((row[7] - ref) / row[6], row[8], 1e-9);
      // A plate centre has a coordinate of exactly ±1 only on its own face. The other two
      // coordinates are interior values, so this finds the face axis.
      int axis = Math.abs(row[0]) == 1 ? 0 : Math.abs(row[1]) == 1 ? 1 : 2;
      // The face normal points along the sign of that coordinate, so its dot product with -g over
      // |g| is the cosine of the slope.
      double cos = -row[3 + axis] * Math.signum(row[axis]) / row[6];
      assertEquals(Math.toDegrees(Math.acos(cos)), row[9], 1e-9);
      // Equal weights give the area-weighted mean, because all 12 triangles have the same area.
      mean += row[7] / 12;
    }
    assertEquals(mean, ref, 1e-12);
    // A fixed number for the first plate catches an axis or sign error that the formula above
    // would share with the tool.
    assertEquals(14.3975, rows.get(0)[9], 1e-4);

    // --fits-local: far-away pixels of a DTM get point-mass gravity, the saved reference potential
    // and the gravity planes after the DTM's own planes.
    File dir = tmp.getRoot();
    File dtm = new File(dir, "far_dtm_1.fits");
    // Pixels 10 to about 13.1 km away ((-9, -9, 3) has r = √171), where point-mass gravity is the
    // expected answer.
    double[][][] xyz = {{{10, 0, 0}, {0, 10, 0}}, {{0, 0, 12}, {-9, -9, 3}}};
    writeDtm(dtm, xyz);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.DistributedGravity", "--tilt-radius", "0.001", "--batch-type",
        "local", "--werner", "--centers", "-d", "2.0", "-r", "0.0", "--output-folder", dir.getPath(), "--num-jobs", "3",
        "--ref-potential", shared.getRoot() + "/jobs/cube-ref-potential.tab", "--fits-local", dtm.getPath(), obj.getPath(),
        "far_dtm_1.fits-gravity.fits");
    assertEquals(r.all(), 0, r.exitCode);
    File out = new File(dir, "far_dtm_1.fits-gravity.fits");
    assertEquals(ref, header(out).get(HeaderTag.REF_POT.toString()).getValue(Double.class, 0.0), 1e-12);
    assertEquals(PlaneInfo.SLOPE.value(), header(out).get("PLANE13").getValue());
    double[][][] cube = FitsUtil.loadFits(out.getPath(), new int[3]);
    // The six DTM planes come first. Then 6-8 hold acceleration, 9 magnitude, 10 potential, 11
    // elevation and 12 slope.
    assertEquals(13, cube.length);
    for (int i = 0; i < 2; i++)
      for (int j = 0; j < 2; j++) {
        double r_m = norm(xyz[i][j], 0) * 1000;
        // The DTM's own X plane passes through unchanged.
        assertEquals(xyz[i][j][0], cube[3][i][j], 1e-12);
        assertEquals(GM / (r_m * r_m), cube[9][i][j], 1e-3 * GM / (r_m * r_m));
        assertEquals(-GM / r_m, cube[10][i][j], 1e-3 * GM / r_m);
        assertEquals((cube[10][i][j] - ref) / cube[9][i][j], cube[11][i][j], 1e-6 * Math.abs(cube[11][i][j]));
      }
    // Per-job text results must not be left in the output folder.
    assertEquals(0, dir.list((d, n) -> n.contains("-acceleration.txt") || n.contains("-potential.txt")).length);
  }

  @Test
  public void compileGravResults() throws Exception {
    File dir = tmp.getRoot();
    Files.write(dir.toPath().resolve("g-acceleration.txt_s0"), Arrays.asList("1 2 3", "4 5 6"));
    Files.write(dir.toPath().resolve("g-potential.txt_s0"), Arrays.asList("-0.5", "-0.25"));
    Files.write(dir.toPath().resolve("g-acceleration.txt_s1"), Arrays.asList("7 8 9"));
    Files.write(dir.toPath().resolve("g-potential.txt_s1"), Arrays.asList("-0.125"));
    // Folder, prefix g, shard separator _s, output file and shard count 2. Shards 0 and 1 are read
    // in order.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.CompileGravResults", dir.getPath(), "g", "_s", "all.csv", "2");
    assertEquals(r.all(), 0, r.exitCode);
    List<String> lines = Files.readAllLines(dir.toPath().resolve("all.csv"));
    // Each row names its two source files, then gives the acceleration and potential parsed as
    // doubles, hence 1.0 for "1".
    assertEquals(Arrays.asList("g-acceleration.txt_s0,g-potential.txt_s0,1.0,2.0,3.0,-0.5",
        "g-acceleration.txt_s0,g-potential.txt_s0,4.0,5.0,6.0,-0.25",
        "g-acceleration.txt_s1,g-potential.txt_s1,7.0,8.0,9.0,-0.125"), lines);
  }

  @Test
  public void gravityToAncillaryFits() throws Exception {
    File dir = tmp.getRoot();
    File tab = new File(dir, "cube-gravity.tab");
    // Works on a copy so the outputs land in this test's folder and the shared table is untouched.
    Files.copy(table.toPath(), tab.toPath());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GravityToAncillaryFits", obj.getPath(), tab.getPath(), "SPC");
    assertEquals(r.all(), 0, r.exitCode);
    for (String frag : new String[] {"grv", "grm", "pot", "elv", "slp"})
      assertTrue(frag, new File(dir, "cube-gravity_" + frag + ".fits").exists());
    File pot = new File(dir, "cube-gravity_pot.fits");
    float[] values = column(pot, "GRAV_POTENTIAL");
    float[] gz = column(new File(dir, "cube-gravity_grv.fits"), "GRAVITYZ");
    assertEquals(12, values.length);
    for (int i = 0; i < 12; i++) {
      // Float columns, so comparisons allow for float rounding.
      assertEquals(rows.get(i)[7], values[i], 1e-6);
      assertEquals(rows.get(i)[5], gz[i], 1e-9);
    }
    // DENSITY comes from the table's header value.
    assertEquals(2.0, header(pot).get("DENSITY").getValue(Double.class, 0.0), 0);
  }

  @Test
  public void interpolateFITSGravity() throws Exception {
    // A 3 x 3 DTM on the +z face; every plate of the cube has the same potential, so the
    // interpolated potential is that value everywhere.
    File dir = tmp.getRoot();
    double[][][] xyz = new double[3][3][];
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        xyz[i][j] = new double[] {0.5 * (j - 1), 0.5 * (i - 1), 1.0};
    File dtm = new File(dir, "top.fits");
    writeDtm(dtm, xyz);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.InterpolateFITSGravity", "top.fits", obj.getPath(), table.getPath(),
        "top-gravity.fits");
    assertEquals(r.all(), 0, r.exitCode);
    File out = new File(dir, "top-gravity.fits");
    double[][][] cube = FitsUtil.loadFits(out.getPath(), new int[3]);
    assertEquals(13, cube.length);
    assertEquals(PlaneInfo.GRAV_POT.value(), header(out).get("PLANE11").getValue());
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++) {
        // All pixels equal the potential of plate 0, since every plate shares it.
        assertEquals(rows.get(0)[7], cube[10][i][j], 1e-6 * Math.abs(rows.get(0)[7]));
        // Elevation is 0 because the reference is the mean of 12 equal potentials.
        assertEquals(0.0, cube[11][i][j], 1e-6);
      }
  }

  @Test
  public void gravAndTiltToAnciFits() throws Exception {
    File dir = tmp.getRoot();
    List<String> tilt = new ArrayList<>(Arrays.asList("Target                     Unknown",
        "Tilt Radius (meters)       5.0", FennebexDataType.FACET_TILT.getHeaderValueWithUnits()));
    for (int i = 0; i < 12; i++)
      tilt.add("45.0");
    Files.write(dir.toPath().resolve("cube.tilt"), tilt);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GravAndTiltToAnciFits", obj.getPath(), table.getPath(),
        "cube.tilt", "SPC");
    assertEquals(r.all(), 0, r.exitCode);
    float[] slope = column(new File(dir, "gravAndTilt_slp.fits"), "SLOPE");
    assertEquals(12, slope.length);
    for (int i = 0; i < 12; i++)
      assertEquals(rows.get(i)[9], slope[i], 1e-4);
  }

  @Test
  public void mistakesAreReported() throws Exception {
    File dir = tmp.getRoot();
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GravityFromShapeModel", "-plateModel", obj.getPath(),
        "-evaluate", "FILE");
    assertTrue(r.all(), r.exitCode != 0 && r.err.contains("-filename must be specified"));
    r = JobRunner.run(dir, "fennebex.tools.GravityFromShapeModel", "-plateModel", obj.getPath(), "-evaluate", "FILE",
        "-filename", "missing.txt");
    // The failed run must not create a potential file in the fresh folder.
    assertTrue(r.all(), r.exitCode != 0 && !new File(dir, "cube.obj-potential.txt").exists());
    r = JobRunner.run(dir, "fennebex.tools.DistributedGravity", "--batch-type", "local", obj.getPath());
    assertTrue(r.all(), r.exitCode == 1 && r.out.contains("A shape model and an output file are required"));
    r = JobRunner.run(dir, "fennebex.tools.CompileGravResults", dir.getPath(), "g", "_s", "all.csv");
    assertTrue(r.all(), r.exitCode == 1 && r.out.contains("Need to supply 5 arguments"));
    r = JobRunner.run(dir, "fennebex.tools.GravityToAncillaryFits", obj.getPath(), table.getPath());
    assertTrue(r.all(), r.exitCode == 1 && r.out.contains("Usage: GravityToAncillaryFits"));
    // A valid one-pixel DTM ensures that the failure below is about the missing obj file.
    writeDtm(new File(dir, "top.fits"), new double[][][] {{{0, 0, 1}}});
    r = JobRunner.run(dir, "fennebex.tools.InterpolateFITSGravity", "top.fits", "missing.obj", table.getPath(), "o.fits");
    assertTrue(r.all(), r.exitCode != 0 && r.err.contains("Could not find objfile:missing.obj"));
    r = JobRunner.run(dir, "fennebex.tools.GravAndTiltToAnciFits", obj.getPath(), table.getPath(), "SPC");
    assertTrue(r.all(), r.exitCode == 1 && r.out.contains("tilt file, and dataSource are required"));
  }

  @Test
  public void tableFormatReadByTheTools() throws Exception {
    // Header values for the fits header, columns found by name, table rows counted for the label.
    FitsHdr.FitsHdrBuilder builder = DistributedGravity.parseGravityHeader(table.getPath(), FitsHdr.getBuilder());
    assertEquals(2.0, builder.getCard(HeaderTag.DENSITY).getValue(Double.class, 0.0), 0);
    // The default 1.0 differs from the expected 0.0, so a missing card would fail here.
    assertEquals(0.0, builder.getCard(HeaderTag.ROT_RATE).getValue(Double.class, 1.0), 0);
    String refLine = Files.readAllLines(table.toPath()).get(3);
    assertEquals(Double.parseDouble(refLine.trim().replaceAll(".* ", "")),
        builder.getCard(HeaderTag.REF_POT).getValue(Double.class, 0.0), 0);

    int skip = InterpolateFITSGravity.tableHeaderSize(table.getPath());
    assertEquals(4, skip);
    Map<String, vtkFloatArray> columns = FileUtil.csv2vtkFloatArray(table.getPath(), skip);
    for (FennebexDataType type : FennebexDataType.gravityPlanes)
      assertEquals(type.toString(), 12, columns.get(type.getHeaderValue()).GetNumberOfTuples());
    // 12 records and 17 lines: the 5 lines before the data plus 12 rows.
    assertArrayEquals(new long[] {12, 17}, CreatePDS4GravityLabel.calcGravCsvRecs(table.getPath()));

    File cut = tmp.newFile("cut.tab");
    Files.write(cut.toPath(), Files.readAllLines(table.toPath()).subList(0, 3));
    // parseGravityHeader must throw an IOException that names REF_POT.
    try {
      DistributedGravity.parseGravityHeader(cut.getPath(), FitsHdr.getBuilder());
      fail("a table without its reference potential line was read");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("REF_POT"));
    }
  }
}
