/*
 * Runs fennebex.test programs in their own process through JobRunner.run and checks their exit
 * codes, console output and the files they write. Each test builds its input inside the
 * TemporaryFolder root, either with nom.tam FITS calls or with the FitsTestData helpers. It passes
 * that root to the job as the working folder, so relative names in the arguments resolve there. It
 * then reads the results back with FitsUtil.loadFits, FitsTestData.value or a plain file read.
 * Some tests run a second job that must fail, often on the same inputs.
 */
package fennebex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.FennebexDataType;
import fennebex.util.FitsTestData;
import fennebex.util.FitsUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.HeaderCard;
import nom.tam.util.BufferedFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The [fits] programs of fennebex.test, run as their launchers run them.
 */
public class FitsTestProgramsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Resolves a name against the temporary root. This is the folder each job runs in, so the
   * relative name given to the job and this File name the same path.
   */
  private File file(String name) {
    return new File(tmp.getRoot(), name);
  }

  @Test
  public void asciiFitsTabKeepsEveryRowAcrossBlocks() throws Exception {
    // 100 rows of 128 bytes: row 23 runs into the second data block, row 45 ends it, row 50 holds
    // the text END
    String[] col = new String[100];
    // Each cell is padded to 127 characters, and the program writes each row back with a leading
    // space, which makes 128-byte lines. Index 49, the 50th row, holds WEEKEND4, whose text
    // contains END. Index 0 becomes "ROW1" followed by 123 blanks.
    for (int i = 0; i < 100; i++) col[i] = String.format("%-127s", i == 49 ? "WEEKEND4" : "ROW" + (i + 1));
    // With ASCII tables switched on, makeHDU below builds an ASCII table HDU rather than a binary
    // one.
    FitsFactory.setUseAsciiTables(true);
    Fits fits = new Fits();
    // An empty primary HDU makes the table the first extension, HDU 1, which the program reads.
    fits.addHDU(FitsFactory.hduFactory(new float[0]));
    fits.addHDU(Fits.makeHDU(new Object[] {col}));
    // a table header of two blocks with END in its first card names, then a longer second table
    for (int k = 0; k < 30; k++) fits.getHDU(1).getHeader().addValue("LEGEND" + k, k, "");
    // An integer HDU after the table gives the file data past the table's padding. The output must
    // still stop at the table's own rows.
    fits.addHDU(Fits.makeHDU(new Object[] {new int[200]}));
    try (BufferedFile bf = new BufferedFile(file("tab.fits").getPath(), "rw")) {
      fits.write(bf);
    }
    // JobRunner.run takes the working folder, the main class and its arguments. Its Result holds
    // exitCode, out and err, and all() serves as the failure message when the code is wrong.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.AsciiFitsTab", "tab.fits", "tab.txt");
    assertEquals(r.all(), 0, r.exitCode);
    // Rows are split on CRLF, so every row must end with a carriage return and a line feed.
    String[] rows = new String(Files.readAllBytes(file("tab.txt").toPath()), StandardCharsets.US_ASCII).split("\r\n");
    assertEquals(101, rows.length); // the rows, then the block's padding
    // Each row must match its cell exactly, with one leading space, including the row that holds
    // END.
    for (int i = 0; i < 100; i++) assertEquals(" " + col[i], rows[i]);
    // The piece after the last row is the table block's fill, made only of blanks.
    assertTrue(rows[100].trim().isEmpty());
  }

  @Test
  public void checkKeywordsWarnsOnEqualValuesAndStopsOnMissingKeyword() throws Exception {
    // Only the folder name is passed, and CheckKeywords checks every FITS file it finds there.
    File dir = tmp.newFolder("g");
    List<HeaderCard> same = new ArrayList<>();
    // ROT_RATE and REF_POT get the same value, 1.5, which must trigger the warning for g_a.fits.
    same.add(new HeaderCard("ROT_RATE", 1.5, null));
    same.add(new HeaderCard("REF_POT", 1.5, null));
    FitsTestData.anci(new File(dir, "g_a.fits"), same);
    FitsTestData.dtm(new File(dir, "g_b.fits"), 6, true, 0.0); // both -999: unknown, no warning
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.CheckKeywords", "g");
    assertEquals(r.all(), 0, r.exitCode);
    // The warning names the file by its base name, not its path.
    assertTrue(r.out.contains("WARNING: values are the same for file:g_a.fits"));
    assertFalse(r.out.contains("g_b.fits"));

    // An ancillary file with no extra cards has no ROT_RATE. Adding it beside the two files from
    // the first run makes the same job exit with 1.
    FitsTestData.anci(new File(dir, "g_c.fits"), new ArrayList<>());
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.CheckKeywords", "g");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("g_c.fits does not have keyword:ROT_RATE"));
  }

  @Test
  public void fitsFlipTestReversesRows() throws Exception {
    // A 7-plane cube. Plane 6 holds 600 + 10 * row + column, so row 0, column 3 holds 603.
    FitsTestData.dtm(file("in.fits"), 7, false, 0.0);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.FitsFlipTest", "in.fits", "flip.fits");
    assertEquals(r.all(), 0, r.exitCode);
    int[] axes = new int[3];
    // loadFits fills axes and returns the data indexed as [plane][row][column].
    double[][][] out = FitsUtil.loadFits(file("flip.fits").getPath(), axes);
    assertEquals(12.0, out[0][0][0], 0.0); // latitude of row 2 now first
    // The cube has three rows, so a row r moves to 2 - r. The 603 of row 0, column 3 therefore
    // ends up at row 2.
    assertEquals(603.0, out[6][2][3], 0.0); // height of row 0, col 3 now last
    // The plane descriptions in the header must be carried over to the flipped file.
    assertEquals("Height relative to the reference plane", FitsTestData.value(file("flip.fits"), "PLANE7"));
  }

  @Test
  public void fitsHeaderTestDeletesAndAddsCards() throws Exception {
    FitsTestData.dtm(file("in.fits"), 6, false, 0.0);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.FitsHeaderTest", "-infitsFile", "in.fits",
        "-outfitsFile", "out.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // The output loses MAP_NAME and gains AUTHOR, while the input keeps its MAP_NAME, as the
    // assertion below shows.
    assertNull(FitsTestData.value(file("out.fits"), "MAP_NAME"));
    assertEquals("Alex Sample", FitsTestData.value(file("out.fits"), "AUTHOR"));
    assertEquals("Digital Terrain Model", FitsTestData.value(file("in.fits"), "MAP_NAME"));

    // Without -infitsFile the program exits with 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.test.FitsHeaderTest", "-outfitsFile", "out.fits");
    assertEquals(1, r.exitCode);
  }

  @Test
  public void hayabusaCleanupChangesDataSourceAndObjNames() throws Exception {
    String name = "g_00250mm_spc_dtm_0000n00000_v002.fits";
    FitsTestData.dtm(file(name), 6, true, 0.0);
    // the cube's PRODNAME is its own name; an OBJ of the new source lies beside it
    Files.write(file("g_00250mm_sfm_dtm_0000n00000_v002.obj").toPath(), new byte[0]);
    // The new source, sfm, replaces spc in the product name. The OBJ file beside the input is
    // named by that new name.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.HayabusaFitsHdrCleanup", "--dataSrc", "sfm", name, "out.fits");
    assertEquals(r.all(), 0, r.exitCode);
    File out = file("out.fits");
    assertEquals("g_00250mm_sfm_dtm_0000n00000_v002.fits", FitsTestData.value(out, "PRODNAME"));
    assertEquals("sfm", FitsTestData.value(out, "DATASRC"));
    assertEquals("g_00250mm_sfm_dtm_0000n00000_v002.obj", FitsTestData.value(out, "OBJ_FILE"));
    assertEquals("g_00250mm_sfm_dtm_0000n00000_v002.obj", FitsTestData.value(out, "DATASRCF"));
    // Only the copy is edited: the input keeps DATASRC SPC.
    assertEquals("SPC", FitsTestData.value(file(name), "DATASRC"));
  }

  @Test
  public void listingProgramsPrintTheirTables() {
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.test.TestMakeNFTName");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out.contains("filename:003mm"));
    // The (?s) flag lets .* run across newlines, so the whole output must contain a line of
    // exactly 8 digits, T, 6 digits, S, 3 digits and Z.
    assertTrue(r.out, r.out.matches("(?s).*\ndateFile:\\d{8}T\\d{6}S\\d{3}Z\n.*"));

    r = JobRunner.run(tmp.getRoot(), "fennebex.test.FennebexProductList");
    assertEquals(r.all(), 0, r.exitCode);
    String[] lines = r.out.trim().split("\n");
    // The output has one line per FennebexDataType constant plus one more.
    assertEquals(FennebexDataType.values().length + 1, lines.length);
    assertTrue(r.out.contains("DTM,Digital Terrain Model,DTM\n"));
    assertTrue(r.out.contains("FACET_TILT,Facet tilt,TILT\n"));
  }
}
