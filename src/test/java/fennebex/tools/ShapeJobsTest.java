/*
 * Integration tests that launch each shape tool through JobRunner and check the files and console
 * text it produces. makeModels builds three icosphere OBJ models and two FITS grids once for the
 * class. Every test then runs jobs inside the same temporary folder, writing outputs under names
 * of its own, and reads them back with the helpers lines, vertices, faces, table and cell.
 * Expected values come from the in-memory Ico geometry, and refused inputs are checked through an
 * exit code of 1.
 */
package fennebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.ShapeTestData;
import fennebex.util.ShapeTestData.Ico;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;

/**
 * The [shape] jobs run from their launchers on icospheres (radius 1 unless noted: 1, 2 and 3
 * subdivisions give 42/80, 162/320 and 642/1280 vertices/faces) and FITS grids made here; the
 * outputs are read back.
 */
public class ShapeJobsTest {

  /**
   * As a class rule the folder is created before makeModels runs and deleted only after the last
   * test, so every test sees the models written there.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  /**
   * These are set once in makeModels and only read afterwards; tests must not overwrite these
   * inputs, since later tests reuse them.
   */
  private static File dir, ico1, ico2, ico3, globalFits, localFits;
  /**
   * The same objects that write the models also supply expected values, such as vertex lists, face
   * lists, meanEdge and volume, so the expectations match the files exactly.
   */
  private static final Ico ICO1 = new Ico(1, 1.0), ICO2 = new Ico(2, 1.0), ICO3 = new Ico(3, 1.0);

  @BeforeClass
  public static void makeModels() throws Exception {
    dir = tmp.getRoot();
    ico1 = new File(dir, "ico1.obj");
    ico2 = new File(dir, "ico2.obj");
    ico3 = new File(dir, "ico3.obj");
    ICO1.writeObj(ico1);
    ICO2.writeObj(ico2);
    ICO3.writeObj(ico3);
    globalFits = new File(dir, "global.fits");
    ShapeTestData.writeGlobalFits(globalFits, 10.0);
    localFits = new File(dir, "local.fits");
    ShapeTestData.writeLocalFits(localFits);
  }

  /**
   * Prefixes the package, so "tools.OBJ2FITS" runs fennebex.tools.OBJ2FITS. Tests that pass
   * relative outputs such as "pds", "open.tab" or "again.obj" expect them to resolve under dir.
   */
  private static JobRunner.Result run(String job, String... args) {
    return JobRunner.run(dir, "fennebex." + job, args);
  }

  private static List<String> lines(File f) throws Exception {
    return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
  }

  /**
   * Only lines starting with "v " count, so "vn" and "vt" lines are skipped. "v 0 0 1" becomes {0,
   * 0, 1}, and any extra numbers on a line are kept as further elements.
   */
  private static List<double[]> vertices(File obj) throws Exception {
    return lines(obj).stream().filter(l -> l.startsWith("v ")).map(l -> Arrays.stream(l.substring(2).trim().split("\\s+"))
        .mapToDouble(Double::parseDouble).toArray()).collect(Collectors.toList());
  }

  /**
   * Counts face lines without parsing their indices.
   */
  private static long faces(File obj) throws Exception {
    return lines(obj).stream().filter(l -> l.startsWith("f ")).count();
  }

  /**
   * Uses only the first three components, so extra per-vertex values from vertices() are ignored.
   */
  private static double norm(double[] p) {
    return Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
  }

  /**
   * Returns the first binary table among all HDUs, skipping the primary image. It throws
   * AssertionError rather than returning null, so a missing table fails the test directly.
   */
  private static BinaryTableHDU table(File fits) throws Exception {
    // read from a stream so the whole table is loaded before the file is closed
    try (Fits f = new Fits(new FileInputStream(fits))) {
      for (BasicHDU<?> h : f.read())
        if (h instanceof BinaryTableHDU) return (BinaryTableHDU) h;
    }
    throw new AssertionError("no table in " + fits);
  }

  /**
   * A table cell comes back as an array even for a scalar column. Reflective Array.get boxes
   * element 0 from any primitive array, so int columns such as COARSE_FACET and double columns
   * both end up as double.
   */
  private static double cell(BinaryTableHDU t, int row, String column) throws Exception {
    Object o = t.getElement(row, t.findColumn(column));
    return ((Number) java.lang.reflect.Array.get(o, 0)).doubleValue();
  }

  @Test
  public void obj2fitsSamplesTheModelOnALatLonGrid() throws Exception {
    File out = new File(dir, "o2f.fits");
    // "1" is the sampling density, which the PXPERDEG header check below confirms.
    JobRunner.Result r = run("tools.OBJ2FITS", "1", ico3.getPath(), out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    try (Fits f = new Fits(out)) {
      BasicHDU<?> h = f.readHDU();
      double[][][] d = (double[][][]) h.getKernel();
      // The grid holds six planes of 181 latitude rows by 361 longitude columns: -90..90 and
      // 0..360 inclusive at one sample per degree. Plane 0 is latitude, 1 longitude, 2 radius, and
      // plane 4 matches the radius on the +y axis.
      assertEquals(6, d.length);
      assertEquals(181, d[0].length);
      assertEquals(361, d[0][0].length);
      assertEquals(-90, d[0][0][0], 1e-9);
      // The last row and column hold longitude 360, so the seam is sampled twice.
      assertEquals(360, d[1][180][360], 1e-9);
      // every ray hits the model: no NaN sample
      for (double[] row : d[2])
        for (double rad : row) assertTrue(rad > 0.98 && rad <= 1 + 1e-9);
      // lat 0, lon 90: the point lies on the +y axis
      assertEquals(d[2][90][90], d[4][90][90], 1e-9);
      assertEquals(1, h.getHeader().getDoubleValue("PXPERDEG"), 0);
      // The expected GSD header is the mean edge of the level-3 model times 1e6.
      assertEquals(ICO3.meanEdge() * 1e6, h.getHeader().getDoubleValue("GSD"), 1e-3);
    }
    // the output file is missing
    assertEquals(1, run("tools.OBJ2FITS", "1", ico3.getPath()).exitCode);
  }

  @Test
  public void fits2objTriangulatesGlobalAndLocalGrids() throws Exception {
    File g = new File(dir, "g.obj");
    assertEquals(0, run("tools.FITS2OBJ", globalFits.getPath(), g.getPath()).exitCode);
    // 19 x 37 samples: the 360 column joins column 0 and each pole row is one vertex
    assertEquals(17 * 36 + 2, vertices(g).size());
    // Of the 18 latitude bands, the 16 middle ones give two triangles per cell (2 * 36 * 16) and
    // the two polar fans give 36 each, for 2 * 36 * 17 in total.
    assertEquals(2 * 36 * 17, faces(g));
    // Every global vertex must lie on the unit sphere.
    for (double[] p : vertices(g)) assertEquals(1.0, norm(p), 1e-9);

    File l = new File(dir, "l.obj");
    assertEquals(0, run("tools.FITS2OBJ", "--local", localFits.getPath(), l.getPath()).exitCode);
    // The local grid is 5 x 5 samples: 25 vertices and 16 cells of two triangles each.
    assertEquals(25, vertices(l).size());
    assertEquals(32, faces(l));

    File b = new File(dir, "b.vtk");
    assertEquals(0, run("tools.FITS2OBJ", "--local", "--boundary", localFits.getPath(), b.getPath()).exitCode);
    // The boundary of a 5 x 5 grid has 4 * 5 - 4 = 16 points. The file is read as ISO-8859-1 so
    // binary VTK bytes still decode.
    assertTrue(new String(Files.readAllBytes(b.toPath()), StandardCharsets.ISO_8859_1).contains("POINTS 16 "));
  }

  @Test
  public void fits2asciiWritesOneLinePerSample() throws Exception {
    File out = new File(dir, "l.txt");
    assertEquals(0, run("tools.FITS2ASCII", "--local", "--xyz", "--additional", "7", localFits.getPath(), out.getPath()).exitCode);
    List<String> l = lines(out);
    assertEquals(25, l.size());
    // row 1, column 2: x 0, y -0.1, z 1, normal +z, sigma 0.07
    double[] v = Arrays.stream(l.get(7).trim().split("\\s+")).mapToDouble(Double::parseDouble).toArray();
    // The fields are position, normal, the row and column indices, and the sigma value.
    assertArrayEquals(new double[] {0, -0.1, 1, 0, 0, 1, 1, 2, 0.07}, v, 1e-6);
  }

  @Test
  public void obj2asciiSamplesEachModelWithAStrideOfItsVertexCountOver100() throws Exception {
    File list = new File(dir, "list.txt");
    // The list file names one model per line, and the job processes them in order.
    Files.write(list.toPath(), Arrays.asList(ico1.getPath(), ico3.getPath()));
    File out = new File(dir, "o2a.txt");
    assertEquals(0, run("tools.OBJ2ASCII", list.getPath(), out.getPath()).exitCode);
    List<String> l = lines(out);
    // 42 points with stride 1, then 642 points with stride 7: at most 100 points per model
    assertEquals(42 + 92, l.size());
    // The third field of every line is compared with the sphere radius 1.
    for (String line : l) assertEquals(1.0, Double.parseDouble(line.trim().split("\\s+")[2]), 1e-9);
    // a model that cannot be read fails the run
    Files.write(list.toPath(), Arrays.asList(ico1.getPath(), "missing.obj"));
    // A path that cannot be read in the list gives exit code 1 even though the first model is
    // valid.
    assertEquals(1, run("tools.OBJ2ASCII", list.getPath(), out.getPath()).exitCode);
  }

  @Test
  public void plt2objConvertsAndChecksItsArguments() throws Exception {
    File plt = new File(dir, "ico1.plt");
    ICO1.writePlt(plt);
    File out = new File(dir, "plt.obj");
    assertEquals(0, run("tools.PLT2OBJ", plt.getPath(), out.getPath()).exitCode);
    List<double[]> v = vertices(out);
    assertEquals(42, v.size());
    assertEquals(80, faces(out));
    // Comparing the last vertex checks that order is kept and nothing is dropped.
    assertArrayEquals(ICO1.v.get(41), v.get(41), 1e-9);
    // Without an output argument the job must exit with 1.
    assertEquals(1, run("tools.PLT2OBJ", plt.getPath()).exitCode);
  }

  @Test
  public void appendObjJoinsAndDecimates() throws Exception {
    File out = new File(dir, "app.obj");
    assertEquals(0, run("tools.AppendOBJ", out.getPath(), ico1.getPath(), ico2.getPath()).exitCode);
    // Both models are concatenated with no vertex merging.
    assertEquals(42 + 162, vertices(out).size());
    assertEquals(80 + 320, faces(out));
    // the first face of the second model refers to its own vertices, shifted by 42
    int[] f = ICO2.f.get(0);
    // Ico face indices are 0-based. Adding 1 for OBJ numbering plus 42 for the first model's
    // vertices gives 43. Whitespace is collapsed before comparing.
    assertTrue(lines(out).stream().anyMatch(l -> l.trim().replaceAll("\\s+", " ").equals(String.format("f %d %d %d", f[0] + 43, f[1] + 43, f[2] + 43))));

    File dec = new File(dir, "dec.obj");
    assertEquals(0, run("tools.AppendOBJ", "--decimate", "0.5", dec.getPath(), ico3.getPath()).exitCode);
    // A factor of 0.5 halves the 1280 faces of the level-3 model to 640.
    assertEquals(640, faces(dec));
  }

  @Test
  public void removeDuplicatePointsMergesRepeatedVertices() throws Exception {
    File soup = new File(dir, "soup.obj");
    ICO1.writeSoupObj(soup);
    File out = new File(dir, "rd.obj");
    JobRunner.Result r = run("tools.RemoveDuplicatePoints", soup.getPath(), out.getPath());
    // The soup repeats each corner per face: 80 * 3 = 240 vertices, of which 240 - 42 = 198 are
    // duplicates. The padding in the expected text must match exactly.
    assertTrue(r.out, r.out.contains("Total number of points removed:           198"));
    assertEquals(42, vertices(out).size());
    assertEquals(80, faces(out));
  }

  @Test
  public void printShapeModelStatistics() throws Exception {
    JobRunner.Result r = run("tools.PrintShapeModelStatistics", ico2.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out.contains("Number of vertices: 162"));
    assertTrue(r.out.contains("Number of plates: 320"));
    assertTrue(r.out.contains("Closed surface: yes"));
    // Only 22 characters are compared: the 15-character label plus the first seven characters of
    // the number. The final mantissa digits and the exponent may differ.
    assertTrue(r.out.contains(String.format("Volume (km^3): %.6e", ICO2.volume()).substring(0, 22)));
  }

  @Test
  public void createPds4ObjLabelAddsHeaderAndLabel() throws Exception {
    File obj = new File(dir, "lab.obj");
    // The job rewrites the OBJ in place to add header lines, so it works on a copy and leaves ico2
    // untouched.
    Files.copy(ico2.toPath(), obj.toPath());
    File xml = new File(dir, "lab.xml");
    JobRunner.Result r = run("tools.CreatePDS4OBJLabel", obj.getPath(), xml.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    List<String> l = lines(obj);
    assertEquals("# Number of vertices: 162", l.get(2));
    assertEquals("# Number of plates: 320", l.get(3));
    assertEquals(162, vertices(obj).size());
    String label = new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8);
    assertTrue(label.contains("<records>162</records>"));
    assertTrue(label.contains("<records>320</records>"));
    // The label's file size must equal the length of the OBJ after it was rewritten, so
    // obj.length() is read after the job.
    assertTrue(label.contains(">" + obj.length() + "</file_size>"));
  }

  @Test
  public void createPds4ShapeModelStatsLabelWritesVolumeAndRefusesOpenModels() throws Exception {
    File tab = new File(dir, "cof.tab");
    assertEquals(0, run("tools.CreatePDS4ShapeModelStatsLabel", ico2.getPath(), tab.getPath(), "cof.xml").exitCode);
    List<String> l = lines(tab);
    assertEquals(ICO2.volume(), Double.parseDouble(l.get(3).substring(18).trim()), 1e-9);
    assertEquals(0.0, Double.parseDouble(l.get(0).substring(18).trim()), 1e-12);

    File open = new File(dir, "open.obj");
    // A single triangle has open edges, so the job must refuse it with exit code 1 and a message.
    Files.write(open.toPath(), Arrays.asList("v 0 0 1", "v 1 0 1", "v 0 1 1", "f 1 2 3"));
    JobRunner.Result r = run("tools.CreatePDS4ShapeModelStatsLabel", open.getPath(), "open.tab", "open.xml");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("not a closed surface"));
  }

  @Test
  public void obj2PdsNameCopiesUnderTheGsdName() throws Exception {
    Ico small = new Ico(3, 0.05);
    File obj = new File(dir, "small.obj");
    small.writeObj(obj);
    assertEquals(0, run("tools.Obj2PDSName", "-objFile", obj.getPath(), "-outPath", "pds", "-dataSource", "spc",
        "-version", "002").exitCode);
    // The name encodes meanEdge * 1e6 rounded to a multiple of ten. For example, 0.0123456 gives
    // 1234.56, which rounds to 1235 and becomes 12350, written as five zero-padded digits.
    long gsdMm = Math.round(small.meanEdge() * 100000) * 10;
    File named = new File(dir, String.format("pds/g_%05dmm_spc_obj_0000n00000_v002.obj", gsdMm));
    assertTrue(named.getPath(), named.exists());
    // A matching length shows the file was copied under its new name, not rewritten.
    assertEquals(obj.length(), named.length());
  }

  @Test
  public void objCommentsPrependsCommentsAndStatistics() throws Exception {
    File comments = new File(dir, "comments.txt");
    Files.write(comments.toPath(), Arrays.asList("# made for a test"));
    File out = new File(dir, "commented.obj");
    assertEquals(0, run("tools.ObjComments", ico1.getPath(), comments.getPath(), out.getPath()).exitCode);
    List<String> l = lines(out);
    assertEquals("# made for a test", l.get(0));
    // The statistic line has no space after '#', unlike the lines CreatePDS4OBJLabel writes.
    assertTrue(l.contains("#Number of vertices: 42"));
    assertEquals(42, vertices(out).size());
    assertEquals(80, faces(out));
    // a file that already starts with comments is left alone
    JobRunner.Result r = run("tools.ObjComments", out.getPath(), comments.getPath(), "again.obj");
    assertTrue(r.out.contains("already contains comments"));
    // Refusal must leave no output file behind.
    assertTrue(!new File(dir, "again.obj").exists());
  }

  @Test
  public void compareLidarAndObjAveragesDistances() throws Exception {
    File db = new File(dir, "lidar.db");
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath()); Statement s = c.createStatement()) {
      s.executeUpdate("create table lidar(id bigint PRIMARY KEY, idvalid bigint, et real, noise tinyint, cubeid int, "
          + "xtarget real, ytarget real, ztarget real, xsc real, ysc real, zsc real, albedo real)");
      // 1.1 and 1.2 times two vertices of the convex model: distances 0.1 and 0.2
      double[] a = ICO2.v.get(0), b = ICO2.v.get(100);
      // Only the id, the valid id and the target position vary; the other columns are fixed, with
      // cubeid set to -1.
      var ps = c.prepareStatement("insert into lidar values(?,?,0,0,-1,?,?,?,0,0,0,0)");
      for (int i = 0; i < 2; i++) {
        double[] v = i == 0 ? a : b;
        ps.setInt(1, i);
        ps.setInt(2, i);
        // Scaling a unit vertex by 1.1 and 1.2 places the targets at distances 0.1 and 0.2. The
        // mean is 0.15 and the mean square is (0.01 + 0.04) / 2 = 0.025.
        for (int k = 0; k < 3; k++) ps.setDouble(3 + k, (i == 0 ? 1.1 : 1.2) * v[k]);
        ps.executeUpdate();
      }
    }
    JobRunner.Result r = run("tools.CompareLidarAndOBJ", db.getPath(), ico2.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    assertEquals(0.15, value(r.out, "Mean Distance:"), 1e-9);
    assertEquals(0.025, value(r.out, "Mean Square Distance:"), 1e-9);
  }

  /**
   * Takes the first line that starts with key and parses the first token after it. It throws if no
   * line matches, so missing output fails the test.
   */
  private static double value(String out, String key) {
    for (String line : out.split("\n"))
      if (line.startsWith(key)) return Double.parseDouble(line.substring(key.length()).trim().split("\\s+")[0]);
    throw new AssertionError(key + " not in " + out);
  }

  @Test
  public void adjustShapeModelMovesVerticesOntoTheOtherModel() throws Exception {
    File to = new File(dir, "ico3r2.obj");
    // A level-3 sphere of radius 2 is the target.
    new Ico(3, 2.0).writeObj(to);
    File out = new File(dir, "adjusted.obj");
    assertEquals(0, run("tools.AdjustShapeModelToOtherShapeModel", ico2.getPath(), to.getPath(), out.getPath()).exitCode);
    List<double[]> v = vertices(out);
    assertEquals(162, v.size());
    // every vertex of ico2 is also a vertex (direction) of ico3
    for (double[] p : v) assertEquals(2.0, norm(p), 1e-8);
  }

  @Test
  public void facetDataToVertexAveragesTheFacetsOfEachVertex() throws Exception {
    File csv = new File(dir, "facets.csv");
    List<String> rows = new ArrayList<>();
    // Each row holds the facet index, a value equal to the index, and a sigma of 0.5. A vertex's
    // expected value is therefore the mean index of the faces that contain it.
    for (int i = 0; i < 80; i++) rows.add(i + "," + i + ",0.5");
    Files.write(csv.toPath(), rows);
    File out = new File(dir, "vertices.csv");
    JobRunner.Result r = run("tools.FacetDataToVertex", "--colNames", "facet,value,sigma", ico1.getPath(), csv.getPath(), out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    List<String> l = lines(out);
    assertEquals(42, l.size());
    for (int k : new int[] {0, 20, 41}) {
      double sum = 0;
      int n = 0;
      for (int i = 0; i < 80; i++)
        if (Arrays.stream(ICO1.f.get(i)).anyMatch(x -> x == k)) {
          sum += i;
          n++;
        }
      String[] cols = l.get(k).split(",");
      // Column 0 holds the vertex x and column 3 the averaged value.
      assertEquals(ICO1.v.get(k)[0], Double.parseDouble(cols[0]), 1e-5);
      assertEquals(sum / n, Double.parseDouble(cols[3]), 1e-3);
    }

    // --outCols picks the sigma column instead
    r = run("tools.FacetDataToVertex", "--colNames", "facet,value,sigma", "--outCols", "2", ico1.getPath(), csv.getPath(),
        out.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    // Every sigma is 0.5, so any vertex averages to 0.5.
    assertEquals(0.5, Double.parseDouble(lines(out).get(20).split(",")[3]), 1e-6);
  }

  @Test
  public void facetRelationMapsFineFacetsToTheirCoarseParents() throws Exception {
    File out = new File(dir, "relation.fits");
    assertEquals(0, run("tools.FacetRelationAnciFITS", "-coarseOBJ", ico2.getPath(), "-fineOBJ", ico3.getPath(),
        "-facetRelation", "10cmTo20cm", "-outFITS", out.getPath()).exitCode);
    BinaryTableHDU t = table(out);
    // One row per fine facet: 1280 for the level-3 model.
    assertEquals(1280, t.getNRows());
    // the middle child 4k+3 of coarse face k lies over it
    for (int k = 0; k < 320; k += 37) assertEquals(k, (int) cell(t, 4 * k + 3, "COARSE_FACET"));
    // PlotAnciFits reads its int column
    JobRunner.Result r = run("tools.PlotAnciFits", "-fits", out.getPath(), "-field", "COARSE_FACET", "-outputDir", dir.getPath());
    // The page is named from the FITS base name and the field. A minimum of 0 and maximum of 319
    // show all 320 coarse faces appear.
    assertTrue(r.all(), Files.readString(new File(dir, "relation_COARSE_FACET.html").toPath()).contains("n: 1280<br>min: 0.0<br>max: 319.0"));
    // reversed inputs are refused
    assertEquals(1, run("tools.FacetRelationAnciFITS", "-coarseOBJ", ico3.getPath(), "-fineOBJ", ico2.getPath(),
        "-facetRelation", "x", "-outFITS", "reversed.fits").exitCode);
    // an output folder that does not exist fails the run
    assertEquals(1, run("tools.FacetRelationAnciFITS", "-coarseOBJ", ico2.getPath(), "-fineOBJ", ico3.getPath(),
        "-facetRelation", "x", "-outFITS", new File(dir, "none/relation.fits").getPath()).exitCode);
  }

  @Test
  public void createAnciFitsWritesCsvValuesPerFacet() throws Exception {
    File csv = new File(dir, "anci.csv");
    // The leading '#' line is a header; only facets 0 and 3 get values.
    Files.write(csv.toPath(), Arrays.asList("# facet,value,sigma", "0,5.5,0.5", "3,7.25,0.25"));
    File out = new File(dir, "anci.fits");
    JobRunner.Result r = run("tools.CreateAnciFits", "-data", csv.getPath(), "-obj", ico1.getPath(), "-outFITS",
        out.getPath(), "-dataName", "HEIGHT");
    assertEquals(r.all(), 0, r.exitCode);
    BinaryTableHDU t = table(out);
    assertEquals(80, t.getNRows());
    assertEquals(5.5, cell(t, 0, "HEIGHT"), 1e-6);
    assertEquals(0.25, cell(t, 3, "SIGMA"), 1e-6);
    // Facets missing from the CSV get 0.
    assertEquals(0.0, cell(t, 1, "HEIGHT"), 0);
    double[] c = new double[3];
    // The RADIUS column is the distance from the origin to the facet centroid, built here as the
    // mean of its three corners.
    for (int k : ICO1.f.get(3)) for (int i = 0; i < 3; i++) c[i] += ICO1.v.get(k)[i] / 3;
    assertEquals(norm(c), cell(t, 3, "RADIUS"), 1e-6);
  }

  @Test
  public void fits2AncillaryFitsWritesTheExtraPlanes() throws Exception {
    // "loc" is a prefix, giving the loc_alb.fits and loc_verr.fits files read below.
    JobRunner.Result r = run("tools.FITS2AncillaryFits", localFits.getPath(), "loc");
    assertEquals(r.all(), 0, r.exitCode);
    BinaryTableHDU alb = table(new File(dir, "loc_alb.fits"));
    assertEquals(32, alb.getNRows());
    // facet 0 joins samples 0, 1 and 6; facet 1 joins 0, 6 and 5
    assertEquals(7 / 3.0, cell(alb, 0, "ALBEDO"), 1e-5);
    assertEquals(11 / 3.0, cell(alb, 1, "ALBEDO"), 1e-5);
    BinaryTableHDU verr = table(new File(dir, "loc_verr.fits"));
    // The vertex error table has one row per sample (25), not per facet.
    assertEquals(25, verr.getNRows());
    assertEquals(0.12, cell(verr, 12, "VERTEX_ERROR"), 1e-6);
  }

  @Test
  public void createFakeSigmasWritesEveryVertex() throws Exception {
    File out = new File(dir, "sigma.txt");
    assertEquals(0, run("test.CreateFakeSigmas", ico1.getPath(), "0.25", out.getPath()).exitCode);
    List<String> l = lines(out);
    // One header line plus one line per vertex: 1 + 42 = 43.
    assertEquals(43, l.size());
    assertEquals("1", l.get(0)); // (int) (sqrt(42 / 6) - 1)
    String[] cols = l.get(42).trim().split("\\s+");
    assertEquals(ICO1.v.get(41)[2], Double.parseDouble(cols[2]), 1e-5);
    assertEquals(0.25, Double.parseDouble(cols[3]), 0);
    // A model that cannot be read gives exit code 1.
    assertEquals(1, run("test.CreateFakeSigmas", "missing.obj", "0.25", "x.txt").exitCode);
  }

  @Test
  public void vtkPointsToFitsPrintsCellSigmasFromPointSigmas() throws Exception {
    File csv = new File(dir, "points.csv");
    List<String> rows = new ArrayList<>();
    rows.add("x,y,z,sigma");
    // Each point's sigma equals its index, so a cell's sigma is the mean of its corner indices.
    for (int i = 0; i < 42; i++) rows.add(String.format("%f,%f,%f,%d", ICO1.v.get(i)[0], ICO1.v.get(i)[1], ICO1.v.get(i)[2], i));
    Files.write(csv.toPath(), rows);
    JobRunner.Result r = run("test.VtkPointsToFits", ico1.getPath(), csv.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    int[] f = ICO1.f.get(0);
    // Face 0's expected sigma is the mean of its three vertex indices, formatted as %10.6f.
    assertTrue(r.out, r.out.contains(String.format("sigma center: %10.6f", (f[0] + f[1] + f[2]) / 3.0)));
    assertNotEquals(-1, r.out.indexOf("cell:4"));
  }
}
