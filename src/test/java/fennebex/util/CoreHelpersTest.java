package fennebex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.JobRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vtk.vtkFloatArray;

/** The FennebexSQL job, and the rules of the core helpers the other jobs rest on. */
public class CoreHelpersTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** FennebexSQL's main uses a fixed database path; the folder is made here and removed after. */
  @Test
  public void fennebexSqlStoresOneProductRow() throws Exception {
    File dir = new File("/Users/jdoe/projects/osirisRex/fennebex/sampleData/dataProducts");
    File top = dir;
    while (top.getParentFile() != null && !top.getParentFile().exists()) {
      top = top.getParentFile();
    }
    Assume.assumeFalse(dir.exists());
    Assume.assumeTrue(dir.mkdirs());
    try {
      JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.util.FennebexSQL");
      assertEquals(r.all(), 0, r.exitCode);
      assertTrue(r.out.contains("created fennebexProducts"));
      try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(dir, "fennebexPipeline.db"));
          Statement s = c.createStatement();
          ResultSet rs = s.executeQuery("select uniqID, oldName, pdsName, cDTime from fennebexProducts")) {
        assertTrue(rs.next());
        assertEquals(1, rs.getInt(1));
        assertEquals("shape0", rs.getString(2));
        assertEquals("shape0new", rs.getString(3));
        assertEquals("20150915T000000", rs.getString(4));
        assertFalse(rs.next());
      }
    } finally {
      FileUtils.deleteDirectory(top);
    }
  }

  @Test
  public void fileNamesBaseNamesAndExtensions() {
    assertEquals("x.fits", FileUtil.getBaseName("/a/b/x.fits.crf"));
    assertEquals("B", FileUtil.getBaseName("B"));
    assertEquals("g1", FileUtil.getBaseName(Paths.get("/d/g1.obj")));
    assertEquals("/a/x", FileUtil.getBaseFname(new File("/a/x.MAP")));
    assertEquals("crf", FileUtil.getFExt("dir.v2/x.fits.crf"));
    assertEquals("", FileUtil.getFExt("dir.v2/noext"));
    assertEquals("/a/b/d.fits", FileUtil.path1ToFile2("/a/b/c.crf", "d.fits"));
    assertTrue(FileUtil.isChild(Paths.get("/a/b"), Paths.get("/a/b/c/../d.fits")));
    assertFalse(FileUtil.isChild(Paths.get("/a/b"), Paths.get("/a/bc/d.fits")));
  }

  @Test
  public void searchesByGlobInOneFolderAndByFragmentBelowIt() throws Exception {
    File root = tmp.getRoot();
    new File(root, "sub").mkdir();
    for (String name : new String[] { "shape1.obj", "shape0.obj", "g_shape.obj", "sub/shape2.obj",
        "sub/x_ffi_1.fits", "y_ffi_2.fits" }) {
      new File(root, name).createNewFile();
    }
    List<Path> objs = FileUtil.findByGlob("shape*.obj", root.toPath());
    assertEquals(Arrays.asList(root.toPath().resolve("shape0.obj"), root.toPath().resolve("shape1.obj")), objs);
    assertTrue(FileUtil.findByGlob("*.obj", new File(root, "none").toPath()).isEmpty());
    List<File> ffi = FileUtil.findByFrag("_ffi_", root);
    assertEquals(Arrays.asList(new File(root, "sub/x_ffi_1.fits"), new File(root, "y_ffi_2.fits")), ffi);
    assertTrue(FileUtil.delFragFromDir(root, ".obj"));
    assertFalse(new File(root, "shape1.obj").exists());
    assertTrue(new File(root, "sub/shape2.obj").exists());
    assertFalse(FileUtil.delFragFromDir(new File(root, "none"), ".obj"));
  }

  @Test
  public void tablesAreReadByColumnNameWithUnitsDropped() throws Exception {
    NativeLibraryLoader.loadVtkLibraries();
    File f = tmp.newFile("grav.csv");
    Files.write(f.toPath(), ("header line\nDensity = 1.2\n"
        + "Potential (J/kg), Acceleration Magnitude (m/s^2)\n"
        + "-1.5, 2.0e-5\nnot a row\n-2.5,3.0e-5\n").getBytes());
    LinkedHashMap<String, vtkFloatArray> data = FileUtil.csv2vtkFloatArray(f.getPath(), 2);
    assertEquals(Arrays.asList("Potential", "Acceleration Magnitude"), Arrays.asList(data.keySet().toArray()));
    vtkFloatArray pot = data.get("Potential");
    assertEquals(2, pot.GetNumberOfTuples());
    assertEquals(-2.5, pot.GetValue(1), 0.0);
    assertEquals(3.0e-5, data.get("Acceleration Magnitude").GetValue(1), 1e-12);

    File pts = tmp.newFile("pts.csv");
    Files.write(pts.toPath(), "x,y,z,sigma\n1, 2, 3, 0.5\n\n4 5 6 0.25\n".getBytes());
    List<double[]> rows = FileUtil.loadPointDataArray(pts.getPath(), 1);
    assertEquals(2, rows.size());
    assertArrayEquals(new double[] { 4, 5, 6, 0.25 }, rows.get(1), 0.0);
    assertEquals(0.25, FileUtil.asciiFile2vtkArray(pts.getPath(), Arrays.asList("x", "y", "z", "sigma"), 1)
        .get("sigma").GetValue(1), 0.0);
  }

  @Test
  public void doublesAreStoredLittleEndian() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    FileUtil.writeDoubleAndSwap(new DataOutputStream(bytes), 1.0);
    assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, (byte) 0xF0, 0x3F }, bytes.toByteArray());
    File f = tmp.newFile("d.bin");
    Files.write(f.toPath(), bytes.toByteArray());
    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
      assertEquals(1.0, FileUtil.readDoubleAndSwap(in), 0.0);
    }
    assertEquals((short) 0x0201, MathUtil.swap((short) 0x0102));
  }

  @Test
  public void safeParsingGivesNaNOrThrowsOnRequest() {
    assertEquals(2.5, StringUtil.parseSafeD(" 2.5 "), 0.0);
    assertTrue(Double.isNaN(StringUtil.parseSafeD("abc")));
    assertTrue(Double.isNaN(StringUtil.parseSafeD(null)));
    assertTrue(Double.isNaN(StringUtil.parseSafeDException("1,5", false)));
    try {
      StringUtil.parseSafeDException("1,5", true);
      fail("no exception");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("1,5"));
    }
    assertEquals(12, StringUtil.parseSafeInt("12"));
    assertEquals("ab   ", StringUtil.padRightToN("ab", 5));
    assertEquals("abcdef", StringUtil.padRightToN("abcdef", 5));
    assertEquals("1,a,2.5", StringUtil.concatStringsWSep(Arrays.asList(1, "a", 2.5), ","));
  }

  @Test
  public void latLonAndRectangularRoundTrip() {
    LatLon ll = new LatLon(-30.0, 200.0, 2.0).toRadians();
    double[] xyz = MathUtil.latrec(ll);
    assertEquals(2.0, MathUtil.vnorm(xyz), 1e-12);
    assertEquals(-1.0, xyz[2], 1e-12);
    LatLon back = MathUtil.reclat(xyz).toDegrees();
    assertEquals(-30.0, back.lat, 1e-12);
    assertEquals(200.0 - 360.0, back.lon, 1e-12);
    assertEquals(2.0, back.rad, 1e-12);
    assertEquals(90.0, MathUtil.vsepDeg(new double[] { 1, 0, 0 }, new double[] { 0, 0, 3 }), 1e-12);
    assertEquals(Math.PI, MathUtil.vsep(new double[] { 1, 1e-9, 0 }, new double[] { -1, 0, 0 }), 1e-8);
  }

  @Test
  public void quaternionsTurnTheFrameAndTransformPointsAboutACenter() {
    // the quaternion for +90 degrees about z expresses the east direction at longitude 90 as +y
    double[] q = MathUtil.quatFromV(new double[] { 0, 0, 2 }, 90.0);
    double[] out = new double[3];
    MathUtil.applyRotationToVector(new double[] { -1, 0, 0 }, q[0], q[1], q[2], q[3], out);
    assertArrayEquals(new double[] { 0, 1, 0 }, out, 1e-12);

    MathUtil.transformPoint(new double[] { 2, 0, 0 }, new double[] { 0, 0, 1 }, q, new double[] { 1, 0, 0 }, out);
    assertArrayEquals(new double[] { 1, 1, 1 }, out, 1e-12);
    assertEquals(Math.PI / 2, MathUtil.decomposeQuaternion(q).getFirst(), 1e-12);
    assertArrayEquals(new double[] { 0, 0, 1 }, MathUtil.decomposeQuaternion(q).getSecond(), 1e-12);
  }

  @Test
  public void triangleRules() {
    double[] a = { 0, 0, 1 }, b = { 1, 0, 1 }, c = { 0, 2, 1 };
    double[] n = new double[3];
    MathUtil.triangleNormal(a, b, c, n);
    assertArrayEquals(new double[] { 0, 0, 1 }, n, 0.0);
    assertEquals(1.0, MathUtil.triangleArea(a, b, c), 1e-15);
    // barycentric: value at a corner, and at a point above the plane the projected value
    assertEquals(7.0, MathUtil.interpolateWithinTriangle(b, a, b, c, 3, 7, 11), 1e-12);
    assertEquals(3 * 0.5 + 7 * 0.25 + 11 * 0.25,
        MathUtil.interpolateWithinTriangle(new double[] { 0.25, 0.5, 5 }, a, b, c, 3, 7, 11), 1e-12);
    // the tilt error gradient is perpendicular to the normal and 1/|normal| long
    double[] g = MathUtil.getUncertainty(new double[] { 0, 0, 5 }, new double[] { 0, 1, 1 });
    assertEquals(0.0, MathUtil.vdot(g, new double[] { 0, 1, 1 }), 1e-15);
    assertEquals(1 / Math.sqrt(2), MathUtil.vnorm(g), 1e-15);
    double[] p = new double[3];
    MathUtil.vprjp(new double[] { 3, 4, 9 }, new double[] { 0, 0, 2 }, c, p);
    assertArrayEquals(new double[] { 3, 4, 1 }, p, 0.0);
  }
}
