/*
 * Runs each pipeline job as its own launch through JobRunner, with the per-test temporary folder
 * as input and output root, and then checks what the job left behind: OBJ vertex and face counts,
 * FITS axes and header values, report HTML and console text. The static helpers build the inputs
 * first: an ICQ sphere, single-plane and eight-plane FITS files, and plain line files. PIPE_CONFIG
 * is the one piece of state shared across tests, and each test copies it into a new list before
 * changing any line. A few tests call FENNEBEXPipeline's static config methods directly instead of
 * launching a job.
 */
package fennebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.JobRunner;
import fennebex.pipeline.AltPipelnEnum;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nom.tam.fits.AsciiTable;
import nom.tam.fits.AsciiTableHDU;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The [pipeline] jobs run from their launchers on a small ICQ shape model, config files, FITS
 * files and folders made here; the outside programs they call (ICQ2PLT, ICQDUMBER, OBJ2DSK,
 * RunBigmap, maketilefile, BackPlanesGenerator, qsub) are the stand-ins in stubs/bin.
 */
public class PipelineJobsTest {

  /**
   * A new folder for every test, so outputs such as out/ or the report from one test are never
   * seen by another; every run and every path resolves against it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** ICQ model of a sphere of the given radius (km): q, then 6 cube faces of (q+1)^2 vertices. */
  static void writeIcq(File file, int q, double radius) throws IOException {
    // Creates the parent folders so nested targets such as in/SHAPEFILES/SHAPE.TXT can be written
    // into an empty folder.
    file.getParentFile().mkdirs();
    try (PrintWriter out = new PrintWriter(file, "UTF-8")) {
      // The header is q alone, right-aligned in ten characters; the vertex lines follow, face by
      // face, with i running fastest.
      out.printf("%10d%n", q);
      for (int f = 0; f < 6; f++)
        for (int j = 0; j <= q; j++)
          for (int i = 0; i <= q; i++) {
            // Maps grid indices 0..q onto -1..1; with q = 4 and i = 1, u = -0.5. s is +1 on even
            // faces and -1 on odd ones.
            double u = -1 + 2.0 * i / q, v = -1 + 2.0 * j / q, s = f % 2 == 0 ? 1 : -1;
            // Faces 0 and 1 fix x at s, faces 2 and 3 fix y, and faces 4 and 5 fix z, with u and v
            // filling the other two coordinates. Face borders repeat, so q = 4 writes 150 lines
            // holding 98 distinct points.
            double[] p = f < 2 ? new double[] { s, u, v } : f < 4 ? new double[] { u, s, v } : new double[] { u, v, s };
            double n = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
            // Dividing by n puts the cube point on the unit sphere, and the factor makes every
            // vertex lie exactly radius km from the origin; for example, corner (1, 1, 1) becomes
            // radius / √3 on each axis.
            out.printf("%15.6f %15.6f %15.6f%n", radius * p[0] / n, radius * p[1] / n, radius * p[2] / n);
          }
    }
  }

  /**
   * Writes each argument as one UTF-8 line, creating parent folders first, and returns the file so
   * that a call can be used as an argument, as configParsing does.
   */
  static File write(File file, String... lines) throws IOException {
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    return file;
  }

  static String read(File file) throws IOException {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * MULTILINE lets ^ match at every line start, so "^v " counts OBJ vertex lines; matches are
   * counted without overlap.
   */
  static int count(String text, String regex) {
    Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
    int n = 0;
    while (m.find())
      n++;
    return n;
  }

  /** A local DTM cube: planes lat, lon, rad, x, y, z, height, sigma of a flat n x n patch. */
  static void writeLocalDtm(File file, int n, double clat, double clon) throws Exception {
    // Indexed as [plane][row][col]; the plane order matches the PLANEn names below, so plane 2
    // holds the radius.
    float[][][] cube = new float[8][n][n];
    for (int r = 0; r < n; r++)
      for (int c = 0; c < n; c++) {
        // The patch sits at x = 0.25 km. y steps 0.001 km per column around column n / 2 (with
        // integer division, n = 5 gives y from -0.002 to 0.002), and z adds a bump of 0.0001 c² to
        // the row step, which is 0.0016 km at c = 4.
        double x = 0.25, y = 0.001 * (c - n / 2), z = 0.001 * (r - n / 2) + 0.0001 * c * c;
        double rad = Math.sqrt(x * x + y * y + z * z);
        // Latitude and longitude in degrees come from the point itself, the height plane repeats
        // the same 0.0001 c² bump, and sigma is a constant 0.0005.
        float[] v = { (float) Math.toDegrees(Math.asin(z / rad)), (float) Math.toDegrees(Math.atan2(y, x)), (float) rad,
            (float) x, (float) y, (float) z, (float) (0.0001 * c * c), 0.0005f };
        for (int p = 0; p < 8; p++)
          cube[p][r][c] = v[p];
      }
    BasicHDU<?> hdu = FitsFactory.hduFactory(cube);
    Header h = hdu.getHeader();
    String[] names = { "Latitude of vertices", "Longitude of vertices", "Radius of vertices", "X coordinate of vertices",
        "Y coordinate of vertices", "Z coordinate of vertices", "Height relative to the reference plane", "Sigma" };
    // Names each plane in a 1-based PLANEn keyword; the pipeline checks read names this way, for
    // example PLANE9 = "Sigma".
    for (int p = 0; p < 8; p++)
      h.addValue("PLANE" + (p + 1), names[p], null);
    // CLAT and CLON come from the arguments and are not derived from the cube, so callers choose
    // the centre that ends up in the report.
    h.addValue("CLAT", clat, null);
    h.addValue("GSD", 1000.0, "[mm]");
    // The DQUAL values start at -999 so that dataQualityCountsPicturesAndMapsOfEachMaplet can show
    // DataQuality overwriting them.
    h.addValue("DQUAL_1", -999.0, null);
    h.addValue("DQUAL_2", -999.0, null);
    // centre vector and local axes: east along y, north along z, up along x
    double[][] axes = { { 0.25, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 1, 0, 0 } };
    String[] axisNames = { "CNTR_V", "UX", "UY", "UZ" };
    // Produces keywords such as CNTR_V_X = 0.25, UX_Y = 1 and UZ_X = 1, taking the name prefix
    // from axisNames and the last letter from "XYZ".
    for (int a = 0; a < 4; a++)
      for (int k = 0; k < 3; k++)
        h.addValue(axisNames[a] + "_" + "XYZ".charAt(k), axes[a][k], null);
    h.addValue("CLON", clon, null);
    Fits fits = new Fits();
    fits.addHDU(hdu);
    // try-with-resources closes the BufferedFile even when the write throws.
    try (BufferedFile bf = new BufferedFile(file.getPath(), "rw")) {
      fits.write(bf);
    }
  }

  /**
   * The full global-plus-local configuration is shared by four tests. Index 3, OUTPUTDIR:out, is
   * the line configParsing overwrites. UNKNOWNKEY:7 is a key the loader drops, as NOTAKEY is
   * dropped in configParsing.
   */
  private static final String[] PIPE_CONFIG = { "# global products of a small SPC model", "DATASOURCE:spc",
      "INDATADIR:in", "OUTPUTDIR:out", "DUMBERVALUES:2", "GLOBALRES0:1", "DOGLOBALSHAPE:1", "OBJTOFITS:1", "PDSNAMING:1",
      "VERSION:001", "DOGLOBALDSK:1", "DSKERNEL:kernels.tm", "DOGZIP:1", "DOGLOBALTILT:1", "DOGRAVGLOBAL:1",
      "DOGLOBALTILT_ANCI:1", "DOLOCALMAP1:1",
      "MAP1DIR:map1", "MAP1FILE:centers.txt", "MAP1SCALE:0.5", "MAP1HALFSZ:4", "USEBIGMAPS:1", "USEOLDMAPLETS:0",
      "DODTMFITSOBJ:1", "DOLOCALMAP2:0", "DOLOCALTAG:0", "LOCALPARALLEL:2", "DOREPORT:1", "REPORTASHTML:1",
      "REPORTBASENAME:test", "REPORT1:Set 1", "REPORT2:null", "REPORTTAG:null", "UNKNOWNKEY:7", "DOGRAVLOCAL:1",
      "GENLOCALGRAV:1", "DOLOCALTILT:1", "DOLOCALANCI:1" };

  @Test
  public void fennebexPipelineMakesGlobalShapesDsksAndReport() throws Exception {
    File dir = tmp.getRoot();
    // q = 4 and radius 0.25 km: shape1 keeps all 98 vertices, and DUMBERVALUES:2 halves the grid
    // to q = 2 for shape0.
    writeIcq(new File(dir, "in/SHAPEFILES/SHAPE.TXT"), 4, 0.25);
    // The header line comes first, then two centres for local set 1 in latitude and longitude
    // degrees.
    write(new File(dir, "in/centers.txt"), "Latitude Longitude", "10.0 20.0", "-45.0 -30.0");
    write(new File(dir, "pipe.cfg"), PIPE_CONFIG);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FENNEBEXPipeline", "-configFile", "pipe.cfg");
    assertEquals(r.all(), 0, r.exitCode);
    // Also fails when a step prints a stack trace but the exit code still comes back as 0.
    assertTrue(r.all(), !r.all().contains("Exception"));

    // shape1 is SHAPE.TXT (q=4: 6*16+2 vertices, 6*16*2 plates); shape0 is it dumbed by 2 (q=2)
    String shape1 = read(new File(dir, "out/shape1.obj"));
    assertEquals(98, count(shape1, "^v "));
    assertEquals(192, count(shape1, "^f "));
    String shape0 = read(new File(dir, "out/shape0.obj"));
    // q = 2 gives 6 * 4 + 2 = 26 vertices and 6 * 4 * 2 = 48 plates.
    assertEquals(26, count(shape0, "^v "));
    assertEquals(48, count(shape0, "^f "));

    // one DSK per global OBJ, through the PDS names in shapeN.obj.crf; the OBJs were gzipped after.
    // The GSD in the names is the mean edge length in cm, as mm: 194.24 m for shape0 (72 edges).
    assertEquals("g_194240mm_spc_obj_0000n00000_v001", read(new File(dir, "out/shape0.obj.crf")).trim());
    // Filled in level order, 0 then 1, from the first line of each .bds file, so the expected list
    // is [26, 98].
    List<Integer> dskVertices = new ArrayList<>();
    for (int level = 0; level < 2; level++) {
      String pdsBase = read(new File(dir, "out/shape" + level + ".obj.crf")).trim();
      assertTrue(new File(dir, "out/" + pdsBase + ".obj.gz").exists());
      dskVertices.add(Integer.parseInt(Files.readAllLines(new File(dir, "out/" + pdsBase + ".bds").toPath()).get(0).trim()));
      // OBJ2FITS names its cube in shapeN.obj.fits.crf; gravity and then tilt planes make it the global DTM
      assertEquals(pdsBase, read(new File(dir, "out/shape" + level + ".obj.fits.crf")).trim());
      // The DTM name is the OBJ's PDS name with _obj_ replaced by _dtm_, for example
      // g_194240mm_spc_dtm_0000n00000_v001.
      String dtmBase = pdsBase.replace("_obj_", "_dtm_");
      assertEquals(dtmBase, read(new File(dir, "out/shape" + level + ".dtm.crf")).trim());
      try (Fits fits = new Fits(new File(dir, "out/" + dtmBase + ".fits"))) {
        Header h = fits.getHDU(0).getHeader();
        // There are 22 planes at each level, while the grid doubles: level 0 is 91 x 181 and level
        // 1 is 181 x 361.
        assertArrayEquals(new int[] { 22, 90 * (level + 1) + 1, 180 * (level + 1) + 1 }, fits.getHDU(0).getAxes());
        assertEquals("Gravity vector x", h.getStringValue("PLANE7"));
        assertEquals("Max relative height", h.getStringValue("PLANE22"));
      }
    }
    assertEquals(Arrays.asList(26, 98), dskVertices);

    // the report (in the working directory) has one row per level linking the OBJ and the DSK
    String report = read(new File(dir, "SPCtest-products.html"));
    // Each pattern should match exactly one link per global level, which makes 2.
    assertEquals(2, count(report, "<td><a href=\"out/g_[^\"]*\\.obj\\.gz\">"));
    assertEquals(2, count(report, "<td><a href=\"out/g_[^\"]*\\.bds\">"));
    assertEquals(2, count(report, "<td><a href=\"out/g_[^\"]*_dtm_[^\"]*\\.fits\">"));
    assertEquals(2, count(report, "<td><a href=\"out/g_[^\"]*_tilt_[^\"]*\\.fits\">"));

    // local set 1: a 9 x 9 maplet at each centre (bigmap), made into DTM and OBJ products; the DTM
    // holds its sigma, gravity and tilt planes, and the local gravity and tilt ancillary files,
    // named like the DTM, are linked in the report
    for (String site : new String[] { "1000n02000", "4500s33000" }) {
      // Site names come from the centres: latitude 10 becomes 1000n and longitude 20 becomes
      // 02000, while -45 becomes 4500s and -30 is taken as 330, giving 33000.
      File dtm = new File(dir, "out/map1/l_0050cm_spc_dtm_" + site + "_v001.fits");
      try (Fits fits = new Fits(dtm)) {
        Header h = fits.getHDU(0).getHeader();
        // 9 x 9 is 2 * 4 + 1 from MAP1HALFSZ:4, with 25 planes once sigma, gravity and tilt have
        // been added.
        assertArrayEquals(new int[] { 25, 9, 9 }, fits.getHDU(0).getAxes());
        assertEquals("Sigma", h.getStringValue("PLANE9"));
        assertEquals("Gravity vector x", h.getStringValue("PLANE10"));
        assertEquals("Facet tilt", h.getStringValue("PLANE17"));
        // the maplet's heights come back onto the sphere, out to its corner
        Object radii = ((Object[]) fits.getHDU(0).getKernel())[2];
        assertEquals(0.25, java.lang.reflect.Array.getDouble(((Object[]) radii)[0], 0), 1e-6);
      }
      assertTrue(new File(dir, "out/map1/l_0050cm_spc_dtm_" + site + "_v001.obj.gz").exists());
      for (String anci : new String[] { "grv", "slp", "tilt" })
        assertTrue(report, report.contains("<a href=\"out/map1/l_0050cm_spc_" + anci + "_" + site + "_v001.fits\">"));
    }
    // Latitude and longitude are printed with three decimals in the cells just before the DTM
    // link.
    assertTrue(report, report.contains("<td>10.000</td>\n  <td>20.000</td>\n  <td><a href=\"out/map1/l_0050cm_spc_dtm_1000n02000"));
    // the tilt step rewrites CLON from the centre vector, in -180 to 180
    assertTrue(report, report.contains("<td>-45.000</td>\n  <td>-30.000</td>\n  <td><a href=\"out/map1/l_0050cm_spc_dtm_4500s33000"));
  }

  @Test
  public void fennebexPipelineStopsOnAConfigMissingARequiredKey() throws Exception {
    File dir = tmp.getRoot();
    // Copying keeps PIPE_CONFIG itself unchanged for the other tests that use it.
    List<String> lines = new ArrayList<>(Arrays.asList(PIPE_CONFIG));
    lines.remove("DOLOCALTAG:0");
    write(new File(dir, "pipe.cfg"), lines.toArray(new String[0]));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FENNEBEXPipeline", "-configFile", "pipe.cfg");
    assertNotEquals(0, r.exitCode);
    assertTrue(r.all(), r.err.contains("missing keyword:DOLOCALTAG"));
    // No out folder means the keyword check stops the run before any product is written.
    assertTrue(!new File(dir, "out").exists());
  }

  @Test
  public void fennebexPipelineSkippingTheOriginalShapeKeepsTheScaleOfTheOthers() throws Exception {
    File dir = tmp.getRoot();
    writeIcq(new File(dir, "in/SHAPEFILES/SHAPE.TXT"), 4, 0.25);
    // DUMBERVALUES:2 together with SKIPORIGINALSHP:1 and every other step switched off leaves only
    // the dumbed model to convert.
    write(new File(dir, "pipe.cfg"), "DATASOURCE:spc", "INDATADIR:in", "OUTPUTDIR:out", "DUMBERVALUES:2", "GLOBALRES0:1",
        "DOGLOBALSHAPE:1", "OBJTOFITS:1", "SKIPORIGINALSHP:1", "PDSNAMING:0", "VERSION:001", "DOGLOBALDSK:0", "DOGZIP:0",
        "DOGLOBALTILT:0", "DOGRAVGLOBAL:0", "DOGLOBALTILT_ANCI:0", "DOLOCALMAP1:0", "DOLOCALMAP2:0", "DOLOCALTAG:0", "DOREPORT:0");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FENNEBEXPipeline", "-configFile", "pipe.cfg");
    assertEquals(r.all(), 0, r.exitCode);
    // only shape0, the model dumbed by 2, is made, at its own 0.5 pixel/deg
    String base = read(new File(dir, "out/shape0.obj.fits.crf")).trim();
    try (Fits fits = new Fits(new File(dir, "out/" + base + ".fits"))) {
      // Six planes on 91 x 181, the same grid as level 0 in the full run.
      assertArrayEquals(new int[] { 6, 91, 181 }, fits.getHDU(0).getAxes());
    }
  }

  @Test
  public void configParsing() throws Exception {
    // Covers the edge cases one per line: a value holding colons, a lower-case key with a space,
    // an unknown key, a line with no colon, "true" as a flag, and a comma list with spaces.
    File cfg = write(new File(tmp.getRoot(), "c.cfg"), "OUTPUTDIR:/a:b", "dolocaltag: 1", "NOTAKEY:1", "no colon",
        "DOGZIP:0", "PDSNAMING:true", "DUMBERVALUES:2, 4,8");
    Map<AltPipelnEnum, String> map = FENNEBEXPipeline.loadCfgFile(cfg.getPath());
    // Five keys survive: OUTPUTDIR, DOLOCALTAG, DOGZIP, PDSNAMING and DUMBERVALUES.
    assertEquals(5, map.size());
    // Only the text up to the next colon is kept, so "/a:b" loads as "/a".
    assertEquals("/a", map.get(AltPipelnEnum.OUTPUTDIR));
    assertTrue(AltPipelnEnum.isTrue(map, AltPipelnEnum.DOLOCALTAG));
    assertTrue(AltPipelnEnum.isTrue(map, AltPipelnEnum.PDSNAMING));
    assertTrue(!AltPipelnEnum.isTrue(map, AltPipelnEnum.DOGZIP));
    // A key missing from the file reads as false.
    assertTrue(!AltPipelnEnum.isTrue(map, AltPipelnEnum.DOREPORT));
    // A leading 0 is added before the listed levels, so "2, 4,8" becomes {0, 2, 4, 8}.
    assertArrayEquals(new int[] { 0, 2, 4, 8 }, FENNEBEXPipeline.parseDumber(map));
    assertEquals("0.0125", AltPipelnEnum.getDefault(AltPipelnEnum.GTILTMAJAXIS));

    // values the checks refuse: one local core, a slot count with no grid type
    for (String bad : new String[] { "LOCALPARALLEL:1", "GLOBALGRAVSLOTS:5" }) {
      List<String> lines = new ArrayList<>(Arrays.asList(PIPE_CONFIG));
      lines.add(bad);
      // The relative out is replaced by an absolute folder under tmp, so the check on the bad line
      // is the one that fails.
      lines.set(3, "OUTPUTDIR:" + new File(tmp.getRoot(), "out").getPath());
      File c = write(new File(tmp.getRoot(), "bad.cfg"), lines.toArray(new String[0]));
      try {
        // fail throws an AssertionError, which is not a RuntimeException, so the catch below
        // cannot hide a missing refusal.
        FENNEBEXPipeline.parseCfgFile(c.getPath());
        fail(bad + " must be refused");
      } catch (RuntimeException e) {
        // LOCALPARALLEL:1 must be named by key, and GLOBALGRAVSLOTS:5 by its "5 slots" count.
        assertTrue(e.getMessage(), e.getMessage().contains(bad.startsWith("LOCAL") ? "LOCALPARALLEL" : "5 slots"));
      }
    }
  }

  @Test
  public void pipelineTestReportsTheFailedBatchCommand() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "pipe.cfg"), PIPE_CONFIG);
    // A .tilt file with text content, which makes the one batch job built from it fail.
    write(new File(dir, "tilt/g_a_dtm_b.tilt"), "not a tilt table");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.test.PipelineTest", "--globalTiltPlanes", "--tempDir", "tilt",
        "pipe.cfg");
    assertEquals(r.all(), 1, r.exitCode);
    assertTrue(r.all(), r.all().contains("1 of 1 batch job(s) failed"));
    // The command's names are derived from g_a_dtm_b.tilt: the .fits name keeps dtm, and the OBJ
    // name swaps in obj.
    assertTrue(r.all(), r.all().contains("InterpolateFitsTilt --dataSrc input g_a_dtm_b.fits g_a_obj_b.obj"));
  }

  @Test
  public void reportLineListsExistingProducts() throws Exception {
    File dir = tmp.getRoot();
    File out = new File(dir, "out");
    // shape2.obj.crf names the level-2 OBJ that ReportLine links; no .bds file is written, so the
    // DSK cell has no file.
    write(new File(out, "shape2.obj.crf"), "g_0100cm_spc_obj_0000n00000_v001");
    write(new File(out, "g_0100cm_spc_obj_0000n00000_v001.obj"), "v 0 0 0");
    // The centre 12.6, 200.4 appears in the report rounded to whole degrees, 13.000 and 200.000.
    writeLocalDtm(new File(out, "l_0030cm_spc_dtm_1260n20040_v001.fits"), 5, 12.6, 200.4);
    write(new File(out, "l_0030cm_spc_dtm_1260n20040_v001.obj"), "v 0 0 0");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.pipeline.ReportLine", "out");
    assertEquals(r.all(), 0, r.exitCode);
    // ReportLine writes its report into the working folder, not into out.
    String report = read(new File(dir, "OLA-products.php"));
    // global row of level 2: its OBJ exists, its DSK does not
    assertTrue(report.contains("<td><a href=\"out/g_0100cm_spc_obj_0000n00000_v001.obj\">"));
    // local row: rounded centre, OBJ and DTM linked, DSK and maplet TBD
    assertTrue(report, report.contains("<td>13.000</td>\n  <td>200.000</td>\n"
        + "  <td><a href=\"out/l_0030cm_spc_dtm_1260n20040_v001.obj\">l_0030cm_spc_dtm_1260n20040_v001.obj</a></td>\n"
        + "  <td>TBD</td>\n  <td>TBD</td>\n  <td><a href=\"out/l_0030cm_spc_dtm_1260n20040_v001.fits\">"));
  }

  @Test
  public void fennebexDriverWritesTheReportOfAProductFolder() throws Exception {
    File dir = tmp.getRoot();
    File out = new File(dir, "prod");
    write(new File(out, "shape1.obj"), "v 0 0 0");
    // ZN0204 in mapolas32 has an OBJ and an -nft.fits DTM; mapolas10 and mapolas5 are present but
    // empty.
    write(new File(out, "mapolas32/ZN0204.obj"), "v 0 0 0");
    writeLocalDtm(new File(out, "mapolas32/ZN0204-nft.fits"), 3, 10.5, 20.25);
    new File(out, "mapolas10").mkdirs();
    new File(out, "mapolas5").mkdirs();
    write(new File(dir, "drv.cfg"), "spcDir:spc", "spcOutputDir:prod");
    // --report-only builds the page from the prod folder given by spcOutputDir.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FENNEBEXDriver", "--report-only", "--configFile=drv.cfg", "spc");
    assertEquals(r.all(), 0, r.exitCode);
    String report = read(new File(dir, "spc-products.html"));
    // The map row shows the name and the CLAT and CLON values unrounded, as writeLocalDtm wrote
    // them.
    assertTrue(report, report.contains("<td>ZN0204</td>\n  <td>10.5</td>\n  <td>20.25</td>"));
    // Four global level rows, 0 to 3, each link their shapeN.obj, even though only shape1.obj
    // exists.
    assertEquals(4, count(report, "<td>Global Shape Level [0-3]</td>\n  <td><a href=\"prod/shape[0-3]\\.obj\""));
  }

  @Test
  public void fennebexDriverReportsAProductFolderWithoutMapFolders() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "prod/shape1.obj"), "v 0 0 0");
    write(new File(dir, "drv.cfg"), "spcDir:spc", "spcOutputDir:prod");
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.FENNEBEXDriver", "--report-only", "--configFile=drv.cfg", "spc");
    assertEquals(r.all(), 0, r.exitCode);
    String report = read(new File(dir, "spc-products.html"));
    // With no mapolas folders at all, the 5 cm section is still written and the page still ends
    // with a closed html tag.
    assertTrue(report, report.contains("<h3>5 cm Maps</h3>") && report.endsWith("</html>\n"));
    // the tilt mean column links the tilt mean product, not the tilt
    assertTrue(report, report.contains("<a href=\"prod/shape1-gravity-tiltmean.fits\">"));
  }

  @Test
  public void tileShapeModelWithBigmapsMakesMapletsAndTileFile() throws Exception {
    File spc = tmp.getRoot();
    writeIcq(new File(spc, "SHAPEFILES/SHAPE.TXT"), 4, 0.25);
    write(new File(spc, "centers.txt"), "Latitude Longitude", "10.0 20.0", "-45.0 -30.0");
    JobRunner.Result r = JobRunner.run(spc, "fennebex.tools.TileShapeModelWithBigmaps", "--mapCenters", "centers.txt",
        "--run-local", "2", "0.5", "3");
    assertEquals(r.all(), 0, r.exitCode);
    // names from the centres in steps of 5 deg, lon -30 taken as 330
    for (String name : new String[] { "ZN0204", "ZS0966" }) {
      // Names come from the centre in 5-degree steps: 10 / 5 = 2 and 20 / 5 = 4 give ZN0204, while
      // -45 gives 09 and -30, taken as 330, gives 330 / 5 = 66, so ZS0966. DataInputStream reads
      // big-endian, so the halfsize short has to be byte-reversed.
      try (DataInputStream in = new DataInputStream(new FileInputStream(new File(spc, "BIGMAP/" + name + ".MAP")))) {
        in.skipBytes(6);
        // The 0.5 argument comes out as 0.0005 in the header.
        assertEquals(0.0005f, in.readFloat(), 1e-9f);   // km per pixel
        // The halfsize is the last argument, 3.
        assertEquals(3, Short.reverseBytes(in.readShort()));
      }
    }
    List<String> tiles = Files.readAllLines(new File(spc, "TILEFILE.TXT").toPath());
    // The first line holds the number of maps, and each following line holds a name and its
    // centre.
    assertEquals("2", tiles.get(0).trim());
    assertTrue(tiles.get(1), tiles.get(1).matches("ZN0204 +10\\.0+ +20\\.0+ .*"));
  }

  @Test
  public void tileShapeModelWithBigmapsReadsWholeDegreeCenters() throws Exception {
    File spc = tmp.getRoot();
    writeIcq(new File(spc, "SHAPEFILES/SHAPE.TXT"), 4, 0.25);
    // Whole-degree centres with no decimal point are still read: 5 / 5 = 1 and 20 / 5 = 4 give
    // ZN0104.
    write(new File(spc, "centers.txt"), "Latitude Longitude", "5 20");
    JobRunner.Result r = JobRunner.run(spc, "fennebex.tools.TileShapeModelWithBigmaps", "--mapCenters", "centers.txt",
        "--run-local", "2", "0.5", "3");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(new File(spc, "BIGMAP/ZN0104.MAP").exists());
  }

  @Test
  public void tileShapeModelWithBigmapsNamesMapsInStepsOfTheMapSpacing() throws Exception {
    File spc = tmp.getRoot();
    writeIcq(new File(spc, "SHAPEFILES/SHAPE.TXT"), 4, 0.25);
    // With a spacing of 4, 82 / 4 = 20.5 becomes 21 and 78 / 4 = 19.5 becomes 20; with a spacing
    // of 5, 16.4 and 15.6 would both give 16.
    write(new File(spc, "centers.txt"), "Latitude Longitude", "-82 0", "-78 0");
    JobRunner.Result r = JobRunner.run(spc, "fennebex.tools.TileShapeModelWithBigmaps", "--mapCenters", "centers.txt",
        "--mapSpacing", "4", "--run-local", "2", "0.5", "3");
    assertEquals(r.all(), 0, r.exitCode);
    // in 5 deg steps both would be ZS1600
    assertTrue(new File(spc, "BIGMAP/ZS2100.MAP").exists() && new File(spc, "BIGMAP/ZS2000.MAP").exists());
  }

  @Test
  public void dataQualityCountsPicturesAndMapsOfEachMaplet() throws Exception {
    File maps = tmp.newFolder("maps");
    write(new File(maps, "ZN0204.MAP"), "maplet");
    // The .fits.crf file links the maplet ZN0204 to the DTM whose DQUAL keywords are rewritten.
    write(new File(maps, "ZN0204.fits.crf"), "l_0030cm_spc_dtm_1000n02000_v001");
    File dtm = new File(maps, "l_0030cm_spc_dtm_1000n02000_v001.fits");
    writeLocalDtm(dtm, 3, 10, 20);
    // One header line and four pictures; the maps file below has a header and two maps.
    write(new File(maps, "USEDPICS_ZN0204.TXT"), "header", "P1", "P2", "P3", "P4");
    write(new File(maps, "USEDMAPS_ZN0204.TXT"), "header", "M1", "M2");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.DataQuality", "--mapsDir", "maps");
    assertEquals(r.all(), 0, r.exitCode);
    try (Fits fits = new Fits(dtm)) {
      Header h = fits.getHDU(0).getHeader();
      // The header lines are not counted, so DQUAL_1 = 4 and DQUAL_2 = 2 replace the -999 values
      // from writeLocalDtm.
      assertEquals(4.0, h.getDoubleValue("DQUAL_1"), 0);
      assertEquals(2.0, h.getDoubleValue("DQUAL_2"), 0);
    }
  }

  @Test
  public void sigmaToAnciFitsLocalPrintsOneCommandPerLocalDtm() throws Exception {
    File dir = tmp.getRoot();
    // Each file holds only the text "x", so the job picks files by name alone; only the two
    // l_..._dtm_ names qualify, not the global DTM or the local obj.
    for (String name : new String[] { "l_0030cm_spc_dtm_1000n02000_v001.fits", "l_0030cm_spc_dtm_2000n02000_v001.fits",
        "g_0100cm_spc_dtm_0000n00000_v001.fits", "l_0030cm_spc_obj_1000n02000_v001.fits" })
      write(new File(dir, "dtms/" + name), "x");
    write(new File(dir, "pipe.cfg"), PIPE_CONFIG);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.test.SigmaToAnciFitsLocal", "dtms", "pipe.cfg");
    assertEquals(r.all(), 0, r.exitCode);
    assertEquals(2, count(r.out, "^cmd:SigmaToAncillaryFits --fennebexName --fits-local .*/dtms/l_0030cm_spc_dtm_[12]000n02000_v001\\.fits "
        + "--onlyFacetRadius "));
    // Without the config argument the job exits non-zero and prints its usage error.
    r = JobRunner.run(dir, "fennebex.test.SigmaToAnciFitsLocal", "dtms");
    assertNotEquals(0, r.exitCode);
    assertTrue(r.err.contains("need search path"));
  }

  @Test
  public void nftDtmDriverNeedsItsTwoFolders() {
    // A single argument is refused with exit code 1.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.NFTDTMDriver", "onlyone");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("ERROR! Needs 2args!"));
  }

  @Test
  public void formatFitsTableFormatsAFolderThroughTheGrid() throws Exception {
    File dir = tmp.newFolder("tables");
    // Each table has an int index column 0..2 and a double column, making three rows.
    for (String name : new String[] { "a.fits", "b.fits" }) {
      AsciiTable t = new AsciiTable();
      t.addColumn(new int[] { 0, 1, 2 });
      t.addColumn(new double[] { 1.5, 2.5, 3.5 });
      Fits f = new Fits();
      f.addHDU(new AsciiTableHDU(AsciiTableHDU.manufactureHeader(t), t));
      try (BufferedFile bf = new BufferedFile(new File(dir, name).getPath(), "rw")) {
        f.write(bf);
      }
    }
    String before = new String(Files.readAllBytes(new File(dir, "a.fits").toPath()), StandardCharsets.US_ASCII);
    // NAXIS1 is the row length in bytes before formatting, and both later runs are measured
    // against it.
    Matcher width = Pattern.compile("NAXIS1  = +(\\d+)").matcher(before);
    assertTrue(width.find());
    int rowLength = Integer.parseInt(width.group(1));
    // another output folder gets the formatted files and the inputs stay as they were
    File formatted = tmp.newFolder("formatted");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.FormatFitsTable", "-inFile", "tables", "-outFile",
        "formatted", "--inputDir");
    assertEquals(r.all(), 0, r.exitCode);
    // Writing to a separate folder leaves the input bytes unchanged.
    assertTrue(before.equals(read(new File(dir, "a.fits"))));
    assertTrue(read(new File(formatted, "a.fits")).contains(String.format("NAXIS1  = %20d", rowLength + 2)));
    // This run writes the tables back in place, over their own inputs, and uses the grid.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.FormatFitsTable", "-inFile", "tables", "-outFile",
        "tables", "--inputDir", "--useGrid");
    assertEquals(r.all(), 0, r.exitCode);
    for (String name : new String[] { "a.fits", "b.fits" }) {
      String fits = new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.US_ASCII);
      // each row now ends in \r\n, and NAXIS1 counts those two bytes
      assertTrue(fits.contains(String.format("NAXIS1  = %20d", rowLength + 2)));
      // A row is a space, the index, a space, rowLength - 3 more characters and \r\n, which totals
      // rowLength + 2 bytes.
      assertEquals(3, count(fits, "^ [0-2] .{" + (rowLength - 3) + "}\r\n"));
    }
  }

  @Test
  public void formatFitsTableTakesATableWithoutARowIndex() throws Exception {
    // One double column and no index column, with two rows.
    AsciiTable t = new AsciiTable();
    t.addColumn(new double[] { 10.5, 20.25 });
    Fits f = new Fits();
    f.addHDU(new AsciiTableHDU(AsciiTableHDU.manufactureHeader(t), t));
    try (BufferedFile bf = new BufferedFile(new File(tmp.getRoot(), "t.fits").getPath(), "rw")) {
      f.write(bf);
    }
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.FormatFitsTable", "-inFile", "t.fits", "-outFile", "o.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // Each row starts with a space and a decimal number, followed by padding and \r\n.
    assertEquals(2, count(read(new File(tmp.getRoot(), "o.fits")), "^ \\d+\\.\\d+ *\r\n"));
  }

  @Test
  public void distributedMauiTestSplitsTheIndicesOverGridJobs() throws Exception {
    File dir = tmp.getRoot();
    write(new File(dir, "model.obj"), "v 0 0 0");
    // Three grid jobs share the index range of the model.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.test.DistributedMauiTest", "--num-jobs", "3", "--batch-type", "grid",
        "model.obj", "out.txt");
    assertEquals(r.all(), 0, r.exitCode);
    // each MauiTestJob writes its start and end index to model.obj<count>
    assertEquals(Arrays.asList("0", "33333"), Files.readAllLines(new File(dir, "model.obj0").toPath()));
    assertEquals(Arrays.asList("33333", "66666"), Files.readAllLines(new File(dir, "model.obj1").toPath()));
    assertEquals(Arrays.asList("66666", "100000"), Files.readAllLines(new File(dir, "model.obj2").toPath()));

    // An unrecognised grid type ends the run with exit code 1.
    r = JobRunner.run(dir, "fennebex.test.DistributedMauiTest", "--grid-type", "PBS", "model.obj", "out.txt");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Unknown grid type:PBS"));
    // a job that cannot write its output fails the run
    r = JobRunner.run(dir, "fennebex.test.DistributedMauiTest", "--output-folder", "nodir", "model.obj", "out.txt");
    // The job cannot write into the folder nodir, so the whole run fails with exit 1.
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void gridTestChecksItsFolderAndSubmits() throws Exception {
    // The current folder "." passes the directory check.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.GridTest", "--procType", "SUNOPENGRID",
        "--slotsPerJob", "4", ".", "0");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out.contains("Done with grid test!"));
    // A path that is not a folder fails with exit 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.GridTest", "nofolder", "2");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("nofolder is not a directory"));
  }

  @Test
  public void batchShape2TiltTiltsEveryFits() throws Exception {
    File in = tmp.newFolder("in");
    File out = tmp.newFolder("out");
    writeLocalDtm(new File(in, "a_height.fits"), 5, 0, 0);
    // The non-FITS file produces no command, so exactly one line is expected.
    write(new File(in, "notes.txt"), "not a fits");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.BatchShape2Tilt", "in", "out");
    assertEquals(r.all(), 0, r.exitCode);
    // The output name drops _height from a_height.fits, and the tilt radius matches the 0.0125
    // default of GTILTMAJAXIS.
    assertEquals(1, count(r.out, "^Shape2Tilt --fits-local .*/in/a_height\\.fits --tilt-radius 0\\.0125 .*/out/a\\.fits$"));
    assertTrue(r.all(), new File(out, "a.fits").exists());
  }

  @Test
  public void batchGenBackPlanesSubmitsInBatches() throws Exception {
    File in = tmp.newFolder("images");
    File out = tmp.newFolder("planes");
    for (String name : new String[] { "I1.FIT", "I2.FIT", "I3.FIT", "skip.fits" }) {
      Fits f = new Fits();
      // Each image is a 4 x 6 array of shorts, which the labels report as LINES = 4 and SAMPLES =
      // 6.
      f.addHDU(FitsFactory.hduFactory(new short[4][6]));
      try (BufferedFile bf = new BufferedFile(new File(in, name).getPath(), "rw")) {
        f.write(bf);
      }
    }
    // The last argument, 2, caps each batch, so three images run as a batch of 2 and then a batch
    // of 1.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.BatchGenBackPlanes", "-r", "1", "-f", "EROS",
        "images", "planes", "2");
    assertEquals(r.all(), 0, r.exitCode);
    // 3 images in batches of at most 2
    assertEquals(2, count(r.out, "^Running [12] command\\(s\\)"));
    for (String image : new String[] { "I1", "I2", "I3" }) {
      String lbl = read(new File(out, image + "_res1_backplanes.lbl"));
      // BODY comes from the -f argument, and the line and sample counts come from the image
      // arrays.
      assertTrue(lbl, lbl.contains("BODY = EROS\n") && lbl.contains("LINES = 4\nSAMPLES = 6\n") && lbl.contains("FORMAT = FITS"));
    }
    // Exactly one label per .FIT image; skip.fits, with its lower-case extension, produces none.
    assertEquals(3, out.list().length);
  }
}
