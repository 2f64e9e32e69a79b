/*
 * Tests fennebex.test programs that ignore their arguments and work on hard-coded paths. fixedDir
 * prepares such a folder and records in created what the test made, either the named files in an
 * existing folder or the top folder it had to create. removeFixedFiles deletes those entries after
 * every test, whether it passed or not. A failed Assume skips the test instead of failing it. Each
 * test writes its input into the fixed folder, runs the job with the temporary root as its working
 * folder, and reads the outputs back from the fixed folder. The lines and assertSample helpers do
 * that reading.
 */
package fennebex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.ShapeTestData;

import java.io.File;
import java.nio.file.Files;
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
 * The fennebex.test programs that read or write a fixed path named in their code and ignore their
 * arguments. Each test makes the input at that path (skipped when the folder cannot be created or
 * one of the files is already there), runs the job as its launcher does and removes what it made.
 */
public class FixedPathProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Holds what removeFixedFiles deletes. JUnit 4 makes a new instance for each test method, so the
   * list starts empty in every test.
   */
  private final List<File> created = new ArrayList<>();

  /** The fixed folder, made for this test unless there; the named files in it are removed afterwards. */
  private File fixedDir(String path, String... names) {
    File dir = new File(path);
    // For a folder that already exists, only the named files are recorded. The folder itself and
    // anything else in it stay.
    if (dir.exists()) {
      Assume.assumeTrue("cannot write to " + path, dir.canWrite());
      for (String n : names) {
        File f = new File(dir, n);
        // An existing file skips the test, so a test never overwrites, and later deletes, a file
        // it did not make.
        Assume.assumeTrue(f + " is already there", !f.exists());
        created.add(f);
      }
    } else {
      // Climbs to the highest ancestor that does not exist yet. For a/b/c where only a exists, top
      // becomes a/b, and deleting it later removes everything mkdirs creates here.
      File top = dir;
      while (top.getParentFile() != null && !top.getParentFile().exists()) {
        top = top.getParentFile();
      }
      // When mkdirs fails, for example without permission, the test is skipped.
      Assume.assumeTrue("cannot create " + path, dir.mkdirs());
      created.add(top);
    }
    return dir;
  }

  @After
  public void removeFixedFiles() {
    for (File f : created) {
      // deleteQuietly deletes folders recursively and ignores entries that are missing.
      FileUtils.deleteQuietly(f);
    }
  }

  private static String[] lines(File f) throws Exception {
    String s = new String(Files.readAllBytes(f.toPath()));
    // Every line must end with CRLF, including the last one. split then drops the trailing empty
    // string, leaving exactly one entry per line.
    assertTrue(s.endsWith("\r\n"));
    return s.split("\r\n");
  }

  /** Sample i of ShapeTestData's local patch: x, y, z and its Sigma plane value. */
  private static void assertSample(int i, String[] values, int from) {
    // Recomputes sample i from its position in the 5 x 5 grid. For i = 7 the column is 2 and the
    // row is 1, giving x = 0, y = -0.1, z = 1 and Sigma = 0.07.
    double[] p = { (i % 5 - 2) * 0.1, (i / 5 - 2) * 0.1, 1.0, 0.01 * i };
    for (int k = 0; k < 4; k++) {
      // The values are parsed from text, so they are compared with a 1e-7 tolerance.
      assertEquals(p[k], Double.parseDouble(values[from + k]), 1e-7);
    }
  }

  @Test
  public void fits2VtkPointsWritesTheTrianglesAndTheSamplesOfTheLocalModel() throws Exception {
    String base = "l_0030cm_spc_dtm_3000n10500_v999";
    File dir = fixedDir("/Users/someuser/projects/osirisRex/fennebex/sampleData/testData/maplets30",
        base + ".fits", base + ".vtk.txt", base + ".fits.txt");
    // 5 x 5 samples at z = 1, 0.1 apart; plane 7 is Sigma = 0.01 * (5 * row + column)
    ShapeTestData.writeLocalFits(new File(dir, base + ".fits"));
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.Fits2VtkPoints");
    assertEquals(r.all(), 0, r.exitCode);
    // 25 samples form 4 x 4 squares, and with two triangles per square that gives 32 cells.
    assertTrue(r.out.contains("thisArray size:25\nnumcells in polydata:32\n"));
    // two triangles per grid square: (0,1,6), (0,6,5) first, (18,24,23) last
    String[] cells = lines(new File(dir, base + ".vtk.txt"));
    assertEquals(32, cells.length);
    // Corner indices are 5 * row + column: the first square's two triangles, and the second
    // triangle of the last square, whose corners are rows 3 and 4, columns 3 and 4.
    int[][] corners = { { 0, 1, 6 }, { 0, 6, 5 }, { 18, 24, 23 } };
    String[][] rows = { cells[0].split(","), cells[1].split(","), cells[31].split(",") };
    for (int c = 0; c < 3; c++) {
      // Each cell line holds 12 values: 4 (x, y, z, Sigma) for each of its 3 corners. Corner k
      // therefore starts at field 4 * k.
      assertEquals(12, rows[c].length);
      for (int k = 0; k < 3; k++) {
        assertSample(corners[c][k], rows[c], 4 * k);
      }
    }
    String[] samples = lines(new File(dir, base + ".fits.txt"));
    // The samples come back one per line, in grid order.
    assertEquals(25, samples.length);
    for (int i = 0; i < 25; i++) {
      assertSample(i, samples[i].split(","), 0);
    }
  }

  @Test
  public void fitsLibModTestWritesTheAsciiTableWithItsCards() throws Exception {
    // Only the output file is registered, because FitsLibModTest builds its table itself.
    File dir = fixedDir("/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/ancillaryFits/testing",
        "testAnci_newLib2.fits");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.FitsLibModTest");
    assertEquals(r.all(), 0, r.exitCode);
    FitsFactory.setUseAsciiTables(true);
    try (Fits f = new Fits(new File(dir, "testAnci_newLib2.fits"))) {
      Header h0 = f.getHDU(0).getHeader();
      assertEquals("Alex", h0.getStringValue("CREATOR"));
      assertEquals("AlexMission", h0.getStringValue("MISSION"));
      assertEquals("AlexSource", h0.getStringValue("DATASRC"));
      assertEquals("2015-11-05T11:10:00", h0.getStringValue("DATEPRD"));
      AsciiTableHDU t = (AsciiTableHDU) f.getHDU(1);
      // The table must hold 11 rows, and its last row holds ele in the first column and 110 in the
      // longitude column.
      assertEquals(11, t.getNRows());
      assertEquals("FACET NUMBER", t.getColumnName(0));
      assertEquals("LONGITUDE", t.getColumnName(2));
      assertEquals("DEGREES", t.getHeader().getStringValue("TUNIT2"));
      assertEquals("ele", ((String[]) t.getColumn(0))[10]);
      assertEquals(4f, ((float[]) t.getColumn(1))[3], 0f);
      assertEquals(110f, ((float[]) t.getColumn(2))[10], 0f);
    }
  }

  @Test
  public void tiltParserTakesTheRadiusFromTheSecondLineOfTheTiltTable() throws Exception {
    String name = "g_21540mm_spc_dtm_0000n00000_v100.tilt";
    File dir = fixedDir("/Users/someuser/projects/osirisRex/fennebex/sampleData/dataProducts/tiltTests/shape2tilt", name);
    // the head of a table as TiltWriter writes it (lines padded to the column header width)
    String head = String.format("%-26s %-21s%20s\r\n%-26s %-21s%20s\r\n%-26s %-21s%20s\r\n", "Target", "Unknown", "",
        "Tilt Radius (meters)", "12.5", "", "Tilt Method:", "NOLAN", "");
    Files.write(new File(dir, name).toPath(), head.getBytes());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.TiltParser");
    assertEquals(r.all(), 0, r.exitCode);
    // Comparing all() exactly means the TILT_MAJ line, taken from the 12.5 on the second line, is
    // the only output on either stream.
    assertEquals("TILT_MAJ:12.5\n", r.all());
  }

  @Test
  public void ovirsFitsReaderPrintsEveryHduAndTheTableColumns() throws Exception {
    String name = "ovirs_sci_level2.7003.fits";
    File dir = fixedDir("/Users/exampleuser/projects/osirisRex/sbmt/sampleData/flight/ovirs", name);
    // HDU 0 a three-axis image, HDUs 1 to 5 small images, HDU 6 a table: sclk string, then lat in column 4
    FitsFactory.setUseAsciiTables(false);
    Fits fits = new Fits();
    // FITS lists axes fastest first, so a [2][3][4] array gives NAXIS1 = 4 and NAXIS3 = 2, which
    // the output must show.
    fits.addHDU(FitsFactory.hduFactory(new float[2][3][4]));
    for (int e = 1; e <= 6; e++) {
      // HDUs 1 to 5 are one-element images. HDU 6 is a five-column table with the sclk strings
      // first and the latitudes in its last column.
      BasicHDU<?> h = FitsFactory.hduFactory(e < 6 ? new double[] { e } : new Object[] {
          new String[] { "1/0012345.678", "1/0012345.912" }, new double[2], new double[2], new double[2],
          new double[] { -12.5, 33.25 } });
      h.getHeader().addValue("EXTNAME", e < 6 ? "EXT" + e : "GEOMETRY", "");
      fits.addHDU(h);
    }
    try (BufferedFile bf = new BufferedFile(new File(dir, name), "rw")) {
      fits.write(bf);
    }
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.OVIRSFitsReader");
    assertEquals(r.all(), 0, r.exitCode);
    // Nothing may be written to stderr.
    assertEquals("", r.err);
    assertTrue(r.out.startsWith("Number of HDUs found in fits file:7\nheader:0, numCards:8\n"));
    assertTrue(r.out.contains("fits keyword:NAXIS3, value:2\n"));
    assertTrue(r.out.contains("This HDU contains the UNK data\nheader:1, numCards:8\n"));
    assertTrue(r.out.contains("fits keyword:EXTNAME, value:EXT5\n"));
    assertTrue(r.out.contains("fits keyword:TFIELDS, value:5\n"));
    assertTrue(r.out.endsWith("This HDU contains the GEOMETRY data\nSclk:1/0012345.678\nSclk:1/0012345.912\n"
        + "latitude:-12.5\nlatitude:33.25\n"));
  }
}
