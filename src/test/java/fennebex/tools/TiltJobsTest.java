/*
 * Runs the tilt tools as separate jobs through JobRunner on tilted 5x5-vertex grids. It reads
 * their tables, FITS cubes, headers and console text back and checks them against values
 * recomputed from the grid geometry. One east-tilted grid, its uniform sigma file and its
 * Shape2Tilt table are made once in tiltTable and shared through the class-level temporary folder.
 * Later tests feed that OBJ and table to TiltToAncillaryFits, InterpolateFitsTilt and
 * GravAndTiltToAnciFits, so they rely on the setup run having written them. Most tests end by
 * running a job with a missing or bad argument and checking its exit code or message.
 */
package fennebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.ShapeTestData.Ico;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.Header;

/**
 * The [tilt] jobs run from their launchers on 5x5-vertex (32-facet) grids 10 km from the center,
 * tilted 20 degrees (TiltTestData); outputs are read back and compared with values worked out
 * from the grid geometry.
 */
public class TiltJobsTest {

  /**
   * One folder for the whole class, so the files made in tiltTable outlive each test; every test
   * therefore writes under names of its own.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Sigma given to every vertex of the shared sigma file, and reused in the expected NOLAN
   * uncertainty.
   */
  private static final double SIGMA = 0.001;
  /** At longitude 90, tilted toward the east. */
  private static final TiltTestData EAST = new TiltTestData(90, 90, false);
  private static File dir, obj, sigma, table;
  /**
   * Kept so that the first test, rather than the setup, asserts on the run's exit code and output.
   */
  private static JobRunner.Result shape2Tilt;

  @BeforeClass
  public static void tiltTable() throws Exception {
    dir = tmp.getRoot();
    obj = new File(dir, "east.obj");
    EAST.writeObj(obj, 0);
    sigma = new File(dir, "east-sigma.txt");
    double[] s = new double[EAST.pts.length];
    Arrays.fill(s, SIGMA);
    EAST.writeSigma(sigma, s);
    table = new File(dir, "east-tilt.txt");
    // The radius 0.015 is expected back as 15.0 in the table header and as TILT_MAJ/TILT_RAD in
    // FITS headers, i.e. scaled by 1000.
    shape2Tilt = JobRunner.run(dir, "fennebex.tools.Shape2Tilt", "--tilt-radius", "0.015", "--tilt-method", "NOLAN",
        "--obj-global", obj.getPath(), "--sigma-global", sigma.getPath(), table.getPath());
  }

  @Test
  public void shape2TiltGlobalGivesThePlaneTiltAndNolanUncertainty() throws Exception {
    assertEquals(shape2Tilt.all(), 0, shape2Tilt.exitCode);
    List<String> lines = Files.readAllLines(table.toPath());
    assertTrue(lines.get(1).contains("15.0"));
    assertTrue(lines.get(2).contains("NOLAN"));
    List<double[]> rows = TiltTestData.readTable(table);
    assertEquals(32, rows.size());
    double cos = Math.cos(Math.toRadians(TiltTestData.TILT));
    for (int f = 0; f < 32; f++) {
      double[] row = rows.get(f);
      double[] c = EAST.center(f);
      // Column 1 holds the facet centre's y coordinate.
      assertEquals(c[1], row[1], 1e-9);
      assertEquals(EAST.tiltAt(c), row[10], 1e-6);
      // tiltAt gives the exact value per facet; across the grid the radial direction shifts, so
      // tilts stay only within 0.15 of the nominal 20 degrees.
      assertEquals(20, row[10], 0.15);
      assertEquals(90, row[11], 0.2);
      // legs H/cos(tilt) and H
      assertEquals(TiltTestData.H * TiltTestData.H / (2 * cos), row[9], 1e-12);
      // one plane: the region mean is the facet itself
      assertEquals(row[10], row[12], 0.01);
      // With a single plane in every region, columns 13, 16 and 18 collapse to zero.
      assertEquals(0, row[13], 0.01);
      assertEquals(0, row[16], 0.01);
      assertEquals(0, row[18], 1e-6);
      // NOLAN: atan(2 sigma_r / mean edge), sigma_r = |c| sqrt(sum (sigma/|p_i|)^2)
      int[] v = EAST.faces.get(f);
      double sum = 0, edge = 0;
      for (int i = 0; i < 3; i++) {
        double p = TiltTestData.norm(EAST.pts[v[i]]);
        sum += SIGMA * SIGMA / (p * p);
        edge += TiltTestData.norm(TiltTestData.sub(EAST.pts[v[i]], EAST.pts[v[(i + 1) % 3]])) / 3;
      }
      // For vertices about 10 from the centre, sum ≈ 3 * 1e-6 / 100 and sigmaR ≈ 10 * sqrt(3e-8) ≈
      // 0.00173.
      double sigmaR = TiltTestData.norm(c) * Math.sqrt(sum);
      assertEquals(Math.toDegrees(Math.atan2(2 * sigmaR, edge)), row[19], 1e-5);
    }
  }

  @Test
  public void shape2TiltLocalFitsAppendsTiltPlanes() throws Exception {
    // A second grid at longitude 0, tilted toward the west (direction 270).
    TiltTestData west = new TiltTestData(0, 270, false);
    File dtm = new File(dir, "west-dtm.fits");
    // true writes the DTM with an uncertainty plane; the refusal case below uses false.
    west.writeDtm(dtm, true);
    File out = new File(dir, "west-tilt.fits");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.Shape2Tilt", "--tilt-radius", "0.015", "--fits-local",
        dtm.getPath(), out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    Header h = TiltTestData.primaryHeader(out);
    // Header plane numbers start at 1, so PLANE8 is cube[7] and PLANE16 is cube[15].
    assertEquals("Facet tilt", h.getStringValue("PLANE8"));
    assertEquals("Max relative height", h.getStringValue("PLANE16"));
    assertEquals(15.0, h.getDoubleValue("TILT_MAJ"), 1e-9);
    double[][][] cube = TiltTestData.cube(out);
    // Sixteen planes are expected: index 3 carries x, 7 the tilt, 8 the direction and 15 the max
    // relative height.
    assertEquals(16, cube.length);
    for (int m = 0; m < TiltTestData.N; m++) {
      for (int j = 0; j < TiltTestData.N; j++) {
        // Pixel (m, j) corresponds to vertex m * N + j, i.e. the grid is stored row by row.
        assertEquals(west.pts[m * TiltTestData.N + j][0], cube[3][m][j], 1e-12);
        assertEquals(west.tiltAt(west.pts[m * TiltTestData.N + j]), cube[7][m][j], 0.01);
        assertEquals(270, cube[8][m][j], 0.01);
        assertEquals(0, cube[15][m][j], 1e-6);
      }
    }
    // The job also writes a facet table next to the cube, with one row per facet.
    assertEquals(32, TiltTestData.readTable(new File(out.getPath() + ".tilttab")).size());

    // a DTM without a SIGMA or HEIGHT_STDERR plane is refused
    File bare = new File(dir, "bare-dtm.fits");
    west.writeDtm(bare, false);
    File out2 = new File(dir, "bare-tilt.fits");
    r = JobRunner.run(dir, "fennebex.tools.Shape2Tilt", "--fits-local", bare.getPath(), out2.getPath());
    assertTrue(r.all(), r.err.contains("must include either a HEIGHT_STDERR plane or a SIGMA plane"));
    assertEquals(1, r.exitCode);
    // The refusal happens before any output file is created.
    assertFalse(out2.exists());
  }

  @Test
  public void sigmaToAncillaryFitsWritesFacetRadiusAndVertexError() throws Exception {
    File sig = new File(dir, "varied-sigma.txt");
    double[] s = new double[EAST.pts.length];
    // Sigmas cycle through 0.001, 0.002 and 0.003, so a mix-up of vertex order would show in the
    // per-vertex output.
    for (int i = 0; i < s.length; i++) s[i] = 0.001 * (1 + i % 3);
    EAST.writeSigma(sig, s);
    File out = new File(dir, "sigma-out");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.SigmaToAncillaryFits", "--obj-global", obj.getPath(),
        "--sigma-global", sig.getPath(), "--outPrefix", "pl", out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    // In these ancillary FITS tables column 4 is the value and column 5 its sigma.
    double[] rad = TiltTestData.column(new File(out, "pl_rad.fits"), 4);
    double[] radSigma = TiltTestData.column(new File(out, "pl_rad.fits"), 5);
    assertEquals(32, rad.length);
    for (int f = 0; f < 32; f++) {
      double[] c = EAST.center(f);
      double sum = 0;
      for (int v : EAST.faces.get(f)) {
        double p = TiltTestData.norm(EAST.pts[v]);
        sum += s[v] * s[v] / (p * p);
      }
      assertEquals(TiltTestData.norm(c), rad[f], 1e-5);
      // Same quadrature rule as the NOLAN check, now with per-vertex sigmas.
      assertEquals(TiltTestData.norm(c) * Math.sqrt(sum), radSigma[f], 1e-8);
    }
    double[] vertexError = TiltTestData.column(new File(out, "pl_verr.fits"), 4);
    // The vertex-error file has one row per vertex (5 x 5 = 25), each matching the input sigma.
    assertEquals(25, vertexError.length);
    for (int i = 0; i < 25; i++) assertEquals(s[i], vertexError[i], 1e-9);

    // an unknown sigma file type is refused before anything is written
    File out2 = new File(dir, "sigma-out2");
    r = JobRunner.run(dir, "fennebex.tools.SigmaToAncillaryFits", "--obj-global", obj.getPath(), "--sigma-global",
        sig.getPath(), "--sigmaFileType", "csv", out2.getPath());
    // Only a non-zero exit is required here, not a particular code.
    assertNotEquals(0, r.exitCode);
    assertTrue(r.all(), r.err.contains("Could not parse sigma filetype from:csv"));
    assertFalse(out2.exists());
  }

  @Test
  public void tiltToAncillaryFitsSplitsTheTiltTable() throws Exception {
    File copy = new File(dir, "anci.txt");
    Files.copy(table.toPath(), copy.toPath());
    // The table is copied to anci.txt so that output names start with anci_ and DATASRCF can be
    // checked.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.TiltToAncillaryFits", obj.getPath(), copy.getPath(), "spc");
    assertEquals(r.all(), 0, r.exitCode);
    // The listing counts every anci_*.fits file in the shared folder, so no other test may create
    // names with that prefix.
    File[] made = dir.listFiles((d, n) -> n.startsWith("anci_") && n.endsWith(".fits"));
    assertEquals(Arrays.toString(made), 11, made.length);
    File tilt = new File(dir, "anci_tilt.fits");
    List<double[]> rows = TiltTestData.readTable(table);
    double[] values = TiltTestData.column(tilt, 4);
    double[] sigmas = TiltTestData.column(tilt, 5);
    for (int f = 0; f < 32; f++) {
      // The tilt values come from table column 10 and their sigmas from column 19.
      assertEquals(rows.get(f)[10], values[f], 1e-5);
      assertEquals(rows.get(f)[19], sigmas[f], 1e-5);
    }
    Header h = TiltTestData.primaryHeader(tilt);
    assertEquals(15.0, h.getDoubleValue("TILT_RAD"), 1e-9);
    // The source argument "spc" is expected upper-cased in DATASRC.
    assertEquals("SPC", h.getStringValue("DATASRC"));
    assertEquals("anci.txt", h.getStringValue("DATASRCF"));
    // GSD is the OBJ's mean edge length times 1e6.
    assertEquals(EAST.meanEdge() * 1e6, h.getDoubleValue("GSD"), 1e-6);

    // the source argument is missing
    r = JobRunner.run(dir, "fennebex.tools.TiltToAncillaryFits", obj.getPath(), copy.getPath());
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: TiltToAncillaryFits <obj-file> <tilt-file> <source>"));
  }

  @Test
  public void albedoToAncillaryFitsWritesAlbedoPerFacet() throws Exception {
    File csv = new File(dir, "albedo.csv");
    StringBuilder sb = new StringBuilder();
    // Rows are facet index, albedo and sigma; facet 31, for example, gets 0.1 + 0.31 = 0.410.
    for (int f = 0; f < 32; f++) sb.append(String.format("%d,%.3f,0.005\n", f, 0.1 + 0.01 * f));
    Files.write(csv.toPath(), sb.toString().getBytes());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.AlbedoToAncillaryFits", obj.getPath(), csv.getPath(), "SPC");
    assertEquals(r.all(), 0, r.exitCode);
    File fits = new File(dir, "albedo_alb.fits");
    double[] albedo = TiltTestData.column(fits, 4);
    double[] sigmas = TiltTestData.column(fits, 5);
    assertEquals(32, albedo.length);
    for (int f = 0; f < 32; f++) {
      assertEquals(0.1 + 0.01 * f, albedo[f], 1e-6);
      assertEquals(0.005, sigmas[f], 1e-9);
    }
    Header h = TiltTestData.primaryHeader(fits);
    assertEquals(EAST.meanEdge() * 1e6, h.getDoubleValue("GSD"), 1e-6);
    // GSDI is GSD rounded to a whole number.
    assertEquals(Math.round(EAST.meanEdge() * 1e6), h.getDoubleValue("GSDI"), 1e-9);
    assertEquals("east.obj", h.getStringValue("OBJ_FILE"));

    // the data source is missing
    r = JobRunner.run(dir, "fennebex.tools.AlbedoToAncillaryFits", obj.getPath(), csv.getPath());
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("ERROR! objFile, albedoFile and dataSource are required!"));
  }

  @Test
  public void interpolateFitsTiltAddsTiltPlanesToTheDtm() throws Exception {
    File dtm = new File(dir, "east-dtm.fits");
    EAST.writeDtm(dtm, true);
    File out = new File(dir, "east-interp.fits");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.InterpolateFitsTilt", dtm.getPath(), obj.getPath(),
        table.getPath(), out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    double[][][] in = TiltTestData.cube(dtm);
    double[][][] cube = TiltTestData.cube(out);
    assertEquals(16, cube.length);
    for (int m = 0; m < TiltTestData.N; m++) {
      for (int j = 0; j < TiltTestData.N; j++) {
        // Plane 2 must pass through unchanged, hence the zero tolerance.
        assertEquals(in[2][m][j], cube[2][m][j], 0);
        assertEquals(90, cube[8][m][j], 0.2);
      }
    }
    // the center vertex is the mean of six facets placed symmetrically around it
    assertEquals(EAST.tiltAt(EAST.pts[12]), cube[7][2][2], 1e-3);
    Header h = TiltTestData.primaryHeader(out);
    assertEquals("Facet tilt", h.getStringValue("PLANE8"));
    assertEquals(15.0, h.getDoubleValue("TILT_MAJ"), 1e-9);

    // The output path is left off, so the job prints its usage and exits with 1.
    r = JobRunner.run(dir, "fennebex.tools.InterpolateFitsTilt", dtm.getPath(), obj.getPath(), table.getPath());
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: InterpolateFitsTilt"));
  }

  @Test
  public void surfaceRoughnessIsZeroForElevationLinearOnAPlane() throws Exception {
    // elevation (m) = 300 * z (km) of each facet center, so elevation/1000 = 0.3 z
    File elev = new File(dir, "elevation.txt");
    StringBuilder sb = new StringBuilder();
    for (int f = 0; f < 32; f++) sb.append(String.format("%.12f\n", 300 * EAST.center(f)[2]));
    Files.write(elev.toPath(), sb.toString().getBytes());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.SurfaceRoughnessFromShape", "-shapeFile", obj.getPath(),
        "-baseline", "0.01", "-elevationFile", elev.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    String[] lines = r.out.trim().split("\n");
    assertEquals(32, lines.length);
    for (String line : lines) {
      String[] p = line.split(",");
      // Column 3 is expected to be 0.3 times column 2, and the roughness in column 4 to be zero.
      assertEquals(0.3 * Double.parseDouble(p[2]), Double.parseDouble(p[3]), 1e-8);
      assertEquals(0, Double.parseDouble(p[4]), 1e-6);
    }

    // Only the message is checked here, not the exit code.
    r = JobRunner.run(dir, "fennebex.tools.SurfaceRoughnessFromShape", "-shapeFile", obj.getPath(), "-baseline", "0.01");
    assertTrue(r.out.contains("Missing required option: elevationFile"));
    r = JobRunner.run(dir, "fennebex.tools.SurfaceRoughnessFromShape", "-shapeFile", obj.getPath(), "-baseline", "0.01",
        "-elevationFile", "missing.txt");
    // A missing elevation file makes the job exit with 1.
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void reflectShapeMirrorsTheFarSide() throws Exception {
    // a frustum from x=-1 (0.5 x 0.3 face) to x=2 (1 x 1 face), reflected about the plane x=0
    File frustum = new File(dir, "frustum.obj");
    Files.write(frustum.toPath(), String.join("\n", "v -1 -0.5 -0.3", "v -1 0.5 -0.3", "v -1 0.5 0.3", "v -1 -0.5 0.3",
        "v 2 -1 -1", "v 2 1 -1", "v 2 1 1", "v 2 -1 1", "f 1 3 2", "f 1 4 3", "f 5 6 7", "f 5 7 8", "f 1 2 6",
        "f 1 6 5", "f 4 8 7", "f 4 7 3", "f 1 5 8", "f 1 8 4", "f 2 3 7", "f 2 7 6", "").getBytes());
    File out = new File(dir, "reflected.obj");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.ReflectShape", "-obj", frustum.getPath(), "-lat", "0",
        "-lon", "0", "-output", out.getPath());
    // On this frustum the near side (x = 2) is left as it is, while the far-side vertices keep
    // their y and z and move to x = -2.
    assertEquals(r.all(), 0, r.exitCode);
    List<double[]> v = vertices(out);
    assertEquals(8, v.size());
    double[][] expected = {{-2, -0.5, -0.3}, {-2, 0.5, -0.3}, {-2, 0.5, 0.3}, {-2, -0.5, 0.3}, {2, -1, -1}, {2, 1, -1},
        {2, 1, 1}, {2, -1, 1}};
    for (int i = 0; i < 8; i++)
      for (int c = 0; c < 3; c++)
        assertEquals(expected[i][c], v.get(i)[c], 1e-6);

    // an ellipsoid symmetric about x=0 is its own reflection, the vertices on the plane included
    Ico ell = new Ico(2, 1.0);
    // Stretching x and z turns the icosphere into an ellipsoid with semi-axes 1.5, 1 and 0.7,
    // still symmetric about x = 0.
    for (double[] p : ell.v) { p[0] *= 1.5; p[2] *= 0.7; }
    File ellipsoid = new File(dir, "ellipsoid.obj");
    ell.writeObj(ellipsoid);
    r = JobRunner.run(dir, "fennebex.tools.ReflectShape", "-obj", ellipsoid.getPath(), "-lat", "0", "-lon", "0",
        "-output", out.getPath());
    v = vertices(out);
    // Vertices are compared in file order, so the job must keep the input vertex order.
    for (int i = 0; i < ell.v.size(); i++)
      for (int c = 0; c < 3; c++)
        assertEquals(ell.v.get(i)[c], v.get(i)[c], 1e-6);

    // The -output option is left off to trigger the missing-option message.
    r = JobRunner.run(dir, "fennebex.tools.ReflectShape", "-obj", frustum.getPath(), "-lat", "0", "-lon", "0");
    assertTrue(r.out.contains("Missing required option: output"));
  }

  /**
   * Reads only the lines starting with "v ", in file order, and takes the first three numbers of
   * each.
   */
  private static List<double[]> vertices(File obj) throws Exception {
    List<double[]> v = new ArrayList<>();
    for (String line : Files.readAllLines(obj.toPath())) {
      if (!line.startsWith("v ")) continue;
      String[] p = line.trim().split("\\s+");
      v.add(new double[] {Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3])});
    }
    return v;
  }

  @Test
  public void gravAndTiltToAnciFitsTakesTheSlopeSigmaFromTheTiltTable() throws Exception {
    // a gravity table (name, density, rotation rate, reference potential, columns) of slope only
    List<String> gravity = new ArrayList<>(Arrays.asList("Shape Model east.obj", "Density (g/cm^3) 2.0",
        "Rotation Rate (rad/s) 0.0", "Reference Potential (J/kg) -1.0", "Slope (deg)"));
    // Facet f gets slope f, so the value column must equal the facet index exactly.
    for (int f = 0; f < 32; f++) gravity.add(Integer.toString(f));
    File grav = new File(dir, "east-gravity.tab");
    Files.write(grav.toPath(), gravity);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GravAndTiltToAnciFits", obj.getPath(), grav.getPath(),
        table.getPath(), "SPC");
    assertEquals(r.all(), 0, r.exitCode);
    File slope = new File(dir, "gravAndTilt_slp.fits");
    double[] values = TiltTestData.column(slope, 4);
    double[] sigmas = TiltTestData.column(slope, 5);
    List<double[]> rows = TiltTestData.readTable(table);
    for (int f = 0; f < 32; f++) {
      assertEquals(f, values[f], 0);
      // The slope sigma is checked against tilt table column 19.
      assertEquals(rows.get(f)[19], sigmas[f], 1e-5);
    }
  }

  @Test
  public void computeSpectralCorrelationGridsBothModels() throws Exception {
    File shifted = new File(dir, "east-shifted.obj");
    EAST.writeObj(shifted, 0.002);
    File work = tmp.newFolder("csc");
    // A separate JVM with its own java.io.tmpdir ensures that the only run folder it leaves in
    // work belongs to this run; the native path lets that JVM load the libraries it needs.
    List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.io.tmpdir=" + work.getPath(), "-Djava.library.path=" + JobRunner.nativePath(), "-cp",
        System.getProperty("java.class.path"), "fennebex.tools.ComputeSpectralCorrelation", "-npts", "4", "-output",
        "spectrum.txt", obj.getPath(), shifted.getPath()));
    JobRunner.Result r = JobRunner.exec(dir, cmd);
    File[] runs = work.listFiles((d, n) -> n.startsWith("ComputeSpectralCorrelation-"));
    assertEquals(r.all(), 1, runs.length);
    // node spacing: half the diagonal of the shifted model's bounding box over npts
    double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (double[] p : EAST.pts) {
      for (int c = 0; c < 3; c++) {
        // The shifted file moves every vertex by 0.002 along EAST.r, so the box is computed from
        // the moved points.
        lo[c] = Math.min(lo[c], p[c] + 0.002 * EAST.r[c]);
        hi[c] = Math.max(hi[c], p[c] + 0.002 * EAST.r[c]);
      }
    }
    // Half the box diagonal divided by npts (4).
    double res = TiltTestData.norm(TiltTestData.sub(hi, lo)) / 2 / 4;
    for (String grid : new String[] {"grid0.txt", "grid1.txt"}) {
      List<String> lines = Files.readAllLines(new File(runs[0], grid).toPath());
      assertTrue(lines.size() >= 9);
      for (String line : lines) {
        String[] p = line.trim().split("\\s+");
        double x = Double.parseDouble(p[0]) / res, y = Double.parseDouble(p[1]) / res;
        // Every node's x and y must be a whole multiple of res.
        assertEquals(Math.rint(x), x, 1e-6);
        assertEquals(Math.rint(y), y, 1e-6);
        // both models are planes, so every height above the fitted plane is zero
        assertEquals(0, Double.parseDouble(p[2]), 1e-6);
      }
    }
    String script = new String(Files.readAllBytes(new File(runs[0], "grdfft.bash").toPath()));
    // The expected surface command carries res formatted as %.3e.
    assertTrue(script, script.contains(String.format("gmt surface grid0.txt -T0.85 -Ggrid0.grd -I%.3e", res)));
    assertTrue(script, script.contains("gmt grdfft -Ew grid0.grd grid2.grd -G" + dir.getCanonicalPath()));
    // The exit code and the spectrum are only checked where the gmt executable exists; the grids
    // and the script are checked regardless.
    if (new File("/usr/bin/gmt").canExecute()) {
      assertEquals(r.all(), 0, r.exitCode);
      assertTrue(new File(dir, "spectrum.txt").length() > 0);
    }
  }

  @Test
  public void vectorTestPrintsTheTiltOfItsPoint() {
    JobRunner.Result r = JobRunner.run(dir, "fennebex.test.VectorTest");
    assertEquals(r.all(), 0, r.exitCode);
    // acos(p.n / |p||n|) for the point and normal in VectorTest
    assertEquals(19.576385457477134, Double.parseDouble(r.out.trim().replace("tilt is:", "")), 1e-9);
  }
}
