/*
 * Runs each program as its own process through JobRunner, prepares its input first, and then
 * checks its output, files and exit status. Inputs are built in a JUnit temporary folder, either
 * as FITS files written with the nom.tam library or as a SQLite database, or are placed at the
 * fixed paths the programs read. makeDir records the highest folder it had to create, and
 * removeFixedDirs deletes those folders after every test. Assume turns a missing permission or an
 * already existing file into a skipped test rather than a failure.
 */
package fennebex.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.AsciiTableHDU;
import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

/**
 * The [core] programs in fennebex.test, run as their launchers run them. Several read or write a
 * fixed path named in their code (e.g. /Users/exampleuser/...); those tests create that folder,
 * skip when they cannot (or when the file is already there), and remove what they created.
 */
public class CoreTestProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new instance for each test, so this list starts empty in every test. A non-empty
   * list therefore means this test created the fixed folder.
   */
  private final List<File> created = new ArrayList<>();

  /** Makes the fixed folder unless it is there (removed after the test); false when it cannot. */
  private boolean makeDir(String path) {
    File dir = new File(path);
    File top = dir;
    // Climbs to the highest ancestor that does not exist yet, so deleting it later removes every
    // folder mkdirs creates and nothing that was there before. For a/b/c where only a exists, top
    // ends as a/b.
    while (top.getParentFile() != null && !top.getParentFile().exists()) {
      top = top.getParentFile();
    }
    // A folder that already exists is not recorded and so is never deleted, but the method still
    // returns true.
    if (!dir.exists()) {
      // Nothing is recorded when mkdirs fails, for example without write permission on the nearest
      // existing ancestor.
      if (!dir.mkdirs()) {
        return false;
      }
      created.add(top);
    }
    return true;
  }

  /** The fixed folder, made for this test; the test is skipped when that is not possible. */
  private File fixedDir(String path) {
    // A false assumption ends the test as skipped, not failed.
    Assume.assumeTrue("cannot create " + path, makeDir(path));
    return new File(path);
  }

  @After
  public void removeFixedDirs() throws Exception {
    for (File f : created) {
      // deleteDirectory removes the whole tree, including any files the programs wrote into it.
      FileUtils.deleteDirectory(f);
    }
  }

  private static void write(File f, Fits fits) throws Exception {
    // The file is opened in rw mode for writing. Try-with-resources closes it before the program
    // under test reads it.
    try (BufferedFile bf = new BufferedFile(f.getPath(), "rw")) {
      fits.write(bf);
    }
  }

  /** Ancillary table: int facet and float lat, lon, radius, value, sigma; value = row + offset. */
  private File anciFits(String name, float offset) throws Exception {
    // Twelve rows. Latitude cycles through 0, 10 and 20, longitude is 30 times the row, and radius
    // is 0.25 throughout. For example, row 4 has lat 10, lon 120 and value 4 + offset.
    int n = 12;
    int[] facet = new int[n];
    float[] lat = new float[n], lon = new float[n], rad = new float[n], val = new float[n], sig = new float[n];
    for (int i = 0; i < n; i++) {
      facet[i] = i;
      lat[i] = 10f * (i % 3);
      lon[i] = 30f * i;
      rad[i] = 0.25f;
      val[i] = i + offset;
      sig[i] = 0.5f;
    }
    // The table mode is a static setting of the library, so each test sets the mode it needs
    // before it builds or reads a table.
    FitsFactory.setUseAsciiTables(false);
    Fits fits = new Fits();
    // An empty primary array comes first, because FITS allows tables only as extensions.
    fits.addHDU(FitsFactory.hduFactory(new float[0]));
    fits.addHDU(FitsFactory.hduFactory(new Object[] { facet, lat, lon, rad, val, sig }));
    File f = new File(tmp.getRoot(), name);
    write(f, fits);
    return f;
  }

  @Test
  public void asciiFitsTabWritesTheTableRowsCrLfDelimited() throws Exception {
    // ASCII mode, so the table extension built below is an ASCII table, whose rows AsciiFitsTab
    // prints.
    FitsFactory.setUseAsciiTables(true);
    Fits fits = new Fits();
    fits.addHDU(FitsFactory.hduFactory(new float[0]));
    fits.addHDU(Fits.makeHDU(new Object[] { new int[] { 1, 2, 3 }, new double[] { 1.5, 2.5, 3.5 } }));
    File in = new File(tmp.getRoot(), "tab.fits");
    write(in, fits);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.AsciiFitsTab", "tab.fits", "tab.txt");
    assertEquals(r.all(), 0, r.exitCode);
    String[] rows = new String(Files.readAllBytes(new File(tmp.getRoot(), "tab.txt").toPath())).split("\r\n");
    // three 36-byte rows, then the padding of the 2880-byte block as one blank entry
    assertEquals(4, rows.length);
    for (int i = 0; i < 3; i++) {
      assertEquals(36, rows[i].length());
      String[] cols = rows[i].trim().split("\\s+");
      assertEquals(i + 1, Integer.parseInt(cols[0]));
      assertEquals(i + 1.5, Double.parseDouble(cols[1]), 1e-12);
    }
    // 2880 - 3 * 36 = 2772 characters of blank padding.
    assertEquals(2880 - 3 * 36, rows[3].length());
    assertTrue(rows[3].trim().isEmpty());

    // With one argument instead of two, the program prints its usage and exits with status 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.AsciiFitsTab", "tab.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: AsciiFitsTab"));
  }

  @Test
  public void testFitsTableWritesItsSampleAsciiTable() throws Exception {
    File dir = fixedDir("/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/ancillaryFits/testing");
    File out = new File(dir, "testAnci.fits");
    // Skips when the output file existed before the test, so a file the test did not make is never
    // taken as its result. When created is non-empty, this test made the folder, so any file in it
    // is new.
    Assume.assumeTrue(created.size() > 0 || !out.exists());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.TestFitsTable");
    assertEquals(r.all(), 0, r.exitCode);
    FitsFactory.setUseAsciiTables(true);
    // Column 0 holds strings, column 2 floats and column 4 doubles, so each cell is cast to the
    // array type of its column.
    try (Fits f = new Fits(out)) {
      Header h0 = f.getHDU(0).getHeader();
      assertEquals("VAL8", h0.getStringValue("KEY8"));
      AsciiTableHDU t = (AsciiTableHDU) f.getHDU(1);
      assertEquals(10, t.getNRows());
      assertEquals("LATITUDE", t.getColumnName(1));
      assertEquals("DEGREES", t.getHeader().getStringValue("TUNIT3"));
      assertEquals("thr", ((String[]) t.getColumn(0))[2]);
      assertEquals(100f, ((float[]) t.getColumn(2))[9], 0f);
      assertEquals(-0.5, ((double[]) t.getColumn(4))[4], 0.0);
    }
  }

  @Test
  public void compareAnciFitsReportsTheDifferenceOfTheDataColumn() throws Exception {
    // The same 12 rows are written twice, the second time with values 0.5 higher. Every data
    // difference is then -0.5, while lat, lon, radius and sigma agree.
    anciFits("a1.fits", 0f);
    anciFits("a2.fits", 0.5f);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.CompareAnciFits", "a1.fits", "a2.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // Cuts the output to the part between the data and sigma headers, so the mean and maximum
    // checked belong to the data column.
    String data = r.out.substring(r.out.indexOf("Comparing data values:"), r.out.indexOf("Comparing sigma values:"));
    // Row 1 prints 1.0 from the first file and 1.5 from the second.
    assertTrue(data.contains("1.000000 1.500000\n"));
    assertTrue(data.contains("9.000000 9.500000\n"));
    assertTrue(data.contains("mean:-0.5\n"));
    assertTrue(data.contains("abs(maximum difference):0.5\n"));
    String lat = r.out.substring(r.out.indexOf("Comparing lat values:"), r.out.indexOf("Comparing lon values:"));
    assertTrue(lat.contains("abs(maximum difference):0.0\n"));
    // No latitude differs, so the reported index is -1.
    assertTrue(lat.contains("index of maximum diff:-1.0"));

    r = JobRunner.run(tmp.getRoot(), "fennebex.test.CompareAnciFits", "a1.fits");
    assertEquals(1, r.exitCode);
    // With a single file the message goes to standard error.
    assertTrue(r.err.contains("Should have two anci fits files"));
  }

  @Test
  public void haversineFindsTheLongitudeStepShortOf25() {
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.Haversine");
    assertEquals(r.all(), 0, r.exitCode);
    // R = 263.772 at latitude 10: 5 degrees of longitude are 22.6685, 6 degrees are over 25
    assertTrue(r.out.contains("Distance is  22.668530 meters"));
    assertTrue(r.out.contains("Max lon separation is:      5.000"));
  }

  @Test
  public void readAnciFitsPrintsTheFirstTenRowsAsRectangularPoints() throws Exception {
    anciFits("a.fits", 0f);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.ReadAnciFits", "a.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // The file has twelve rows but only the first ten are printed, one x,y,z line each.
    String[] lines = r.out.trim().split("\n");
    assertEquals(10, lines.length);
    for (int i = 0; i < 10; i++) {
      String[] xyz = lines[i].split(",");
      // The expected point comes from radius 0.25 and the row's lat and lon, converted from
      // degrees to radians: x = r cos lat cos lon, y = r cos lat sin lon, z = r sin lat. Row 0
      // gives (0.25, 0, 0).
      double lat = Math.toRadians(10 * (i % 3)), lon = Math.toRadians(30 * i);
      assertEquals(0.25 * Math.cos(lat) * Math.cos(lon), Double.parseDouble(xyz[0]), 1e-7);
      assertEquals(0.25 * Math.cos(lat) * Math.sin(lon), Double.parseDouble(xyz[1]), 1e-7);
      assertEquals(0.25 * Math.sin(lat), Double.parseDouble(xyz[2]), 1e-7);
    }

    // -help exits with status 0 and prints the usage line followed by an options list.
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.ReadAnciFits", "-help");
    assertEquals(0, r.exitCode);
    assertTrue(r.out.contains("Usage: ReadAnciFits <ancifitsfile>"));
    assertTrue(r.out.contains("Options:\n    -help"));
  }

  @Test
  public void checkPointsInFileStopsAtTheFirstBadNumber() throws Exception {
    File dir = fixedDir("/Users/exampleuser/projects/osirisRex/fennebex/sampleData/dataProducts/dtm/local/problem");
    File in = new File(dir, "l_0010cm_spc_dtm_0000n19500_v100.fits-gravity.fits.ascii");
    // Same guard as above: the test skips rather than overwrite a file it did not create.
    Assume.assumeTrue(created.size() > 0 || !in.exists());
    // Two lines, the second holding four numbers. A clean run prints nothing.
    Files.write(in.toPath(), " 1.0 2.0 3.0\n4 5 6 7\n".getBytes());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.CheckPointsinFile");
    assertEquals(r.all(), 0, r.exitCode);
    assertEquals("", r.out);

    // The x on the second line must stop the program with status 1. The message gives line number
    // 1 and token1 for the second token, so both counts start at zero.
    Files.write(in.toPath(), " 1.0 2.0 3.0\n4 x 6\n".getBytes());
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.CheckPointsinFile");
    assertEquals(1, r.exitCode);
    assertEquals("1:Error at line number:1\ntoken1:x\n", r.out);
  }

  @Test
  public void checkXmlFillsTheObjLabelTemplate() throws Exception {
    File dir = fixedDir("/Users/exampleuser/projects/OSIRIS_REX/temp");
    File out = new File(dir, "objtest.xml");
    Assume.assumeTrue(created.size() > 0 || !out.exists());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.CheckXML");
    assertEquals(r.all(), 0, r.exitCode);
    // The label is read as UTF-8.
    String xml = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    assertTrue(xml.contains("<start_date_time>2014-09-22T15:00:00</start_date_time>"));
    assertTrue(xml.contains("<stop_date_time>2014-09-22T16:13:31</stop_date_time>"));
    assertTrue(xml.contains("<file_name>TestFilename</file_name>"));
    assertTrue(xml.contains(">200</file_size>"));
    assertTrue(xml.contains("<creation_date_time>2014-09-12T19:11:00</creation_date_time>"));
    // two tables: 100 records at offset 0, then 200 records after 100 records of 60 bytes
    String[] tables = xml.split("<Table_Character>");
    // Three pieces: the text before the first table and one piece for each table.
    assertEquals(3, tables.length);
    assertTrue(tables[1].contains(">0</offset>") && tables[1].contains("<records>100</records>"));
    // 100 records times 60 bytes gives the offset of 6000.
    assertTrue(tables[2].contains(">6000</offset>") && tables[2].contains("<records>200</records>"));
  }

  @Test
  public void statisticsTestsPrintsTheStandardDeviationOfItsVariance() {
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.StatisticsTests");
    assertEquals(r.all(), 0, r.exitCode);
    // The whole output must match exactly. The square root of 0.05 and the stdev agree to the last
    // digit.
    assertEquals("variance:0.05\nsqrt variance:0.22360679774997896\nstdev:0.22360679774997896\n", r.out);
  }

  @Test
  public void rotationsTestGivesTheVectorBack() {
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.RotationsTest");
    assertEquals(r.all(), 0, r.exitCode);
    // uz is the third column, so the inverse rotation takes it to +z
    assertTrue(r.out.contains("vnew: 0.000000, -0.000000, 1.000000\n"));
    // Rotating back must restore the original vector to six decimals.
    assertTrue(r.out.contains("vnew rotated back: -0.654878, -0.627372, -0.421353\n"));
  }

  @Test
  public void testSqlite2OLAL2WritesTheReplacedLabel() throws Exception {
    File old = new File("/tmp/orx_ola_scil2_t00000_06124_v01.XML");
    File replaced = new File("/tmp/orx_ola_scil2_t00000_06124_v01-replaced.XML");
    // The test skips if either fixed file exists, so the finally block never deletes a file it did
    // not make.
    Assume.assumeFalse(old.exists() || replaced.exists());
    try {
      Files.write(old.toPath(), "<title>OLA L2</title>\n".getBytes(StandardCharsets.UTF_8));
      JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.TestSqlite2OLAL2");
      assertEquals(r.all(), 0, r.exitCode);
      // Only the title text is replaced. The rest of the line is kept.
      assertEquals("<title>OLA LEVEL 2 LIDAR DATA OPTIMIZED</title>\n",
          new String(Files.readAllBytes(replaced.toPath()), StandardCharsets.UTF_8));
    } finally {
      old.delete();
      replaced.delete();
    }
  }

  /** The job then stays alive a minute: its three lines are read and it is stopped. */
  @Test
  public void volumeMountTestReportsWhetherEachFolderIsVisible() throws Exception {
    String top = "/project/osiris/fennebex";
    // The return value is ignored: the expected lines below follow whatever exists, so the test
    // holds whether or not the folder could be made.
    makeDir(top);
    // Started directly so its output can be read line by line while it still runs, since
    // JobRunner.exec returns only after the process ends.
    Process p = new ProcessBuilder(new File("target/bin/VolumeMountTest").getAbsolutePath()).start();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
      for (String dir : new String[] { top, top + "/pipeline/processing", top + "/pipeline/processing/fennebexDev" }) {
        // Each expected line is built from this JVM's view of the folder, so both processes must
        // agree on whether it exists.
        assertEquals(dir + (new File(dir).exists() ? " exists!" : " not exist!"), in.readLine());
      }
    } finally {
      // destroy followed by waitFor ends the job before the test returns, so it does not outlive
      // the test.
      p.destroy();
      p.waitFor();
    }
  }

  @Test
  public void testTempTableSelectsTheCubesBothWays() throws Exception {
    File dir = fixedDir("/Users/someuser/projects/osirisRex/fennebex/software/fennebex/sql");
    File db = new File(dir, "ola.sqlite.db");
    Assume.assumeTrue(created.size() > 0 || !db.exists());
    // One lidar row plus the cubeid index that the program's query names. SQLite rejects an
    // INDEXED BY clause whose index does not exist.
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        Statement s = c.createStatement()) {
      s.executeUpdate("create table lidar(id integer primary key, idvalid integer, et real, noise integer,"
          + " cubeid integer, xtarget real, ytarget real, ztarget real, xsc real, ysc real, zsc real)");
      s.executeUpdate("create index cubeid_index on lidar(cubeid)");
      s.executeUpdate("insert into lidar values (1, 1, 10.0, 0, 5, 0.1, 0.2, 0.3, 1, 2, 3)");
    }
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.TestTempTable");
    assertEquals(r.all(), 0, r.exitCode);
    // The printed query ORs cube ids 0 through 399 and keeps rows with idvalid at least 0.
    assertTrue(r.out.contains("from lidar indexed by cubeid_index where (  cubeid=0 or cubeid=1 or"));
    assertTrue(r.out.contains(" or cubeid=399 ) and ( idvalid >= 0 );"));
    assertTrue(r.out.contains("Total processing time using temp table:"));
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        Statement s = c.createStatement();
        ResultSet rs = s.executeQuery("select count(*), min(tempidInt), max(tempidInt) from idTable")) {
      // The program leaves idTable in the database with 400 ids, from 0 to 399.
      assertArrayEquals(new int[] { 400, 0, 399 }, new int[] { rs.getInt(1), rs.getInt(2), rs.getInt(3) });
    }
  }
}
