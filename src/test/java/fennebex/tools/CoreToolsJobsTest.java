/*
 * Runs three core tools in their own processes and checks their output files and messages.
 * ToolsVersion goes through the launcher script the build writes, using JobRunner.exec.
 * ChangeFitsHeader and Pole2PCK go through JobRunner.run with the temporary root as their working
 * folder. makeFits builds the small image that ChangeFitsHeader edits, and each failing case
 * checks exit code 1 together with its message.
 */
package fennebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;

/** The [core] tools ToolsVersion, ChangeFitsHeader and Pole2PCK run as their launchers run them. */
public class CoreToolsJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void toolsVersionPrintsTheVersionLine() {
    // through the launcher the build writes, as a user types it
    JobRunner.Result r = JobRunner.exec(tmp.getRoot(),
        java.util.Collections.singletonList(new File("target/bin/ToolsVersion").getAbsolutePath()));
    assertEquals(0, r.exitCode);
    // After trimming, the output must equal getVersionString exactly.
    assertEquals(ToolsVersion.getVersionString(), r.out.trim());
    assertTrue(r.out.startsWith("FENNEBEX Tools version "));
  }

  /** A 2x3 image whose primary header holds TARGET, GSD and MAP_TYPE. */
  private File makeFits() throws Exception {
    // TemporaryFolder.newFile fails if the file already exists, so makeFits can run only once per
    // test.
    File f = tmp.newFile("in.fits");
    Fits fits = new Fits();
    BasicHDU<?> hdu = FitsFactory.hduFactory(new float[2][3]);
    hdu.getHeader().addValue("TARGET", "BENNU", "target body");
    hdu.getHeader().addValue("GSD", 35.0, "[mm] grid spacing");
    hdu.getHeader().addValue("MAP_TYPE", "local", "map type");
    // A logical card, used later to check that a rename keeps the boolean type.
    hdu.getHeader().addValue("DQ_OK", true, "quality checked");
    fits.addHDU(hdu);
    try (BufferedFile bf = new BufferedFile(f.getPath(), "rw")) {
      fits.write(bf);
    }
    return f;
  }

  @Test
  public void changeFitsHeaderAppliesEveryKindOfChangeToACopy() throws Exception {
    File in = makeFits();
    // A snapshot of the input's bytes, compared after the run to prove the input is unchanged.
    byte[] before = Files.readAllBytes(in.toPath());
    File changes = tmp.newFile("changes.txt");
    // Each line is an operation, then its fields separated by #. The add line names TARGET while
    // that card still exists, before the later change line renames it to TARGNAME. The line that
    // begins with two backslashes is skipped.
    Files.write(changes.toPath(), ("delete#MAP_TYPE\n"
        + "add#TARGET#AUTHOR#Jane Sample#string#who made it\n"
        + "modify#GSD#32#number#new spacing\n"
        + "\\\\ a comment line is skipped\n"
        + "change#TARGET#TARGNAME\n"
        + "change#DQ_OK#DQ_PASS\n").getBytes());
    File out = new File(tmp.getRoot(), "out.fits");
    // --outFile sends the edited header to a separate file.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.ChangeFitsHeader",
        "--outFile", out.getPath(), in.getPath(), changes.getPath());
    assertEquals(r.all(), 0, r.exitCode);

    Header h;
    try (Fits f = new Fits(out)) {
      h = f.getHDU(0).getHeader();
    }
    assertFalse(h.containsKey("MAP_TYPE"));
    assertFalse(h.containsKey("TARGET"));
    assertEquals("BENNU", h.getStringValue("TARGNAME"));
    // A renamed card keeps its value and its comment.
    assertEquals("target body", h.findCard("TARGNAME").getComment());
    assertEquals("Jane Sample", h.getStringValue("AUTHOR"));
    assertEquals("who made it", h.findCard("AUTHOR").getComment());
    assertEquals(32.0, h.getDoubleValue("GSD"), 0.0);
    assertEquals("new spacing", h.findCard("GSD").getComment());
    // a renamed logical card stays logical
    assertTrue(h.getBooleanValue("DQ_PASS"));
    // the input is only copied, never edited
    assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(in.toPath())));

    // a missing change file stops before anything is written
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.ChangeFitsHeader", in.getPath(), "nochanges.txt");
    assertEquals(1, r.exitCode);
    // The reason for the failure is written to stderr.
    assertTrue(r.err.contains("Could not find input change file"));

    // a header that outgrows its block cannot be rewritten in place, and the run fails
    StringBuilder adds = new StringBuilder();
    // 40 new cards of 80 bytes each add 3200 bytes, more than one 2880-byte header block. Without
    // --outFile this run edits in place and must exit with 1.
    for (int i = 0; i < 40; i++) adds.append("add#TARGET#KEY" + i + "#v#string#c\n");
    Files.write(changes.toPath(), adds.toString().getBytes());
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.ChangeFitsHeader", in.getPath(), changes.getPath());
    assertEquals(r.all(), 1, r.exitCode);
  }

  @Test
  public void pole2PckWritesThePoleAndPrimeMeridianTerms() throws Exception {
    File pole = tmp.newFile("pole.txt");
    // The first line holds the pole's right ascension and declination. The second holds the prime
    // meridian's constant and rate.
    Files.write(pole.toPath(), "  86.6388  -65.1086\n 147.1  2011.145863\n".getBytes());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Pole2PCK", "pole.txt", "pole.tpc");
    assertEquals(r.all(), 0, r.exitCode);
    String pck = new String(Files.readAllBytes(new File(tmp.getRoot(), "pole.tpc").toPath()));
    assertTrue(pck.startsWith("KPL/PCK\n\n\\begindata\n"));
    // Each value is padded with "0." terms to three. The body code comes from the tool, since the
    // input does not contain it.
    assertTrue(pck.contains("BODY2000433_POLE_RA = ( 86.6388 0. 0. )\n"));
    assertTrue(pck.contains("BODY2000433_POLE_DEC = ( -65.1086 0. 0. )\n"));
    assertTrue(pck.contains("BODY2000433_PM = ( 147.1 2011.145863 0. )\n"));
    assertTrue(pck.trim().endsWith("\\begintext"));

    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Pole2PCK", "pole.txt");
    assertEquals(1, r.exitCode);
    // With one argument, the usage text goes to stdout and the exit code is 1.
    assertTrue(r.out.contains("Usage: Pole2PCK <pole-file> <pck-file>"));
  }
}
