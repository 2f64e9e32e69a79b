/*
 * Runs the fits tools in their own processes on inputs made with FitsTestData and ShapeTestData.
 * Each test names its files relative to the temporary root and passes that root as the working
 * folder. Results are read back with FitsUtil.loadFits and the FitsTestData header helpers, or as
 * plain text for labels. Most tests also run a bad case, checking exit code 1, the message it
 * prints and, where it matters, that no output was written. In the cubes from FitsTestData.dtm,
 * plane 6 holds 600 + 10 * row + column plus the given offset.
 */
package fennebex.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.Fits.PlaneInfo;
import fennebex.JobRunner;
import fennebex.util.FennebexFits;
import fennebex.util.FitsTestData;
import fennebex.util.FitsUtil;
import fennebex.util.ShapeTestData;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.HeaderCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The [fits] tools run as their launchers run them, on cubes and tables made here.
 */
public class FitsJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File file(String name) {
    return new File(tmp.getRoot(), name);
  }

  @Test
  public void addFitsPlanesAppendsChosenPlane() throws Exception {
    File fits1 = FitsTestData.dtm(file("a.fits"), 7, false, 0.0);
    File fits2 = FitsTestData.dtm(file("b.fits"), 8, false, 0.5);
    // --addPlanes 7 takes plane index 7, the last of b.fits' 8 planes, and appends it to a.fits' 7
    // planes. The result has 8.
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.AddFitsPlanes", "--addPlanes", "7",
        "a.fits", "b.fits", "out.fits");
    assertEquals(r.all(), 0, r.exitCode);
    int[] axes = new int[3];
    double[][][] out = FitsUtil.loadFits(file("out.fits").getPath(), axes);
    // axes come back as planes, rows, columns: 8 planes of 3 rows by 4 columns.
    assertArrayEquals(new int[] {8, 3, 4}, axes);
    // plane 7 of b.fits: 0.5 + 700 + 10*row + col; plane 6 stays a.fits' height 600 + 10*row + col
    assertEquals(723.5, out[7][2][3], 1e-9);
    assertEquals(612.0, out[6][1][2], 1e-9);
    // Header plane keywords count from 1, so the appended plane 7 is described by PLANE8.
    assertEquals("Relative albedo", FitsTestData.value(file("out.fits"), "PLANE8"));
    // The header, PRODNAME included, comes from the first file.
    assertEquals("a.fits", FitsTestData.value(file("out.fits"), "PRODNAME"));

    // a plane beyond the planes of fits2 is refused
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.AddFitsPlanes", "--addPlanes", "8", "a.fits", "b.fits", "bad.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("greater than the max plane index"));
    assertFalse(file("bad.fits").exists());
    // The failed run removes neither input.
    assertTrue(fits1.exists() && fits2.exists());

    // a larger second cube, rows reversed: each point is found by its x, y, z (planes 3, 4, 5)
    FitsTestData.dtm(file("a6.fits"), 6, false, 0.0);
    double[][][] big = FitsTestData.cube(7, 5, 6, 0.5);
    // Reversing each plane's list of rows moves the first row last. Matching by index would
    // therefore pick the wrong points.
    for (double[][] plane : big) Collections.reverse(Arrays.asList(plane));
    List<PlaneInfo> planes = new ArrayList<>(PlaneInfo.first6HTags);
    // The first six plane tags plus HEIGHT make plane 6 the height plane, matching the plane index
    // asked for below.
    planes.add(PlaneInfo.HEIGHT);
    FennebexFits.saveDataCubeFits(big, planes, file("big.fits").getPath(), fits1.getPath(), false, true);
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.AddFitsPlanes", "--addPlanes", "6", "a6.fits", "big.fits", "o.fits");
    assertEquals(r.all(), 0, r.exitCode);
    out = FitsUtil.loadFits(file("o.fits").getPath(), axes);
    // The points are matched by x, y and z, so a6's row 0, column 0 gets 600 + 0.5. Row 2, column
    // 3 gets 600 + 20 + 3 + 0.5 = 623.5.
    assertEquals(600.5, out[6][0][0], 1e-9);
    assertEquals(623.5, out[6][2][3], 1e-9);
  }

  @Test
  public void blankAnciFitsWritesHeaderAndTemplate() throws Exception {
    // Each config line is KEY#value, with an optional #comment. BOGUS is not taken into the
    // header, as the assertion below checks.
    Files.write(file("cfg.txt").toPath(),
        Arrays.asList("DATASRC#OLA", "GSD#300.0", "MAP_VER#003", "TARGET#testbody#the target", "BOGUS#1",
            "CLAT#-12.34", "CLON#233.5"), StandardCharsets.UTF_8);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.BlankAnciFits", "--configFile", "cfg.txt",
        "blank.fits");
    assertEquals(r.all(), 0, r.exitCode);
    assertFalse(r.err, r.err.contains("ERROR"));
    BasicHDU<?>[] hdus = FitsTestData.read(file("blank.fits"));
    // Without --makeTemplate the file has only the primary HDU.
    assertEquals(1, hdus.length);
    assertEquals("testbody", hdus[0].getHeader().findCard("TARGET").getValue());
    assertEquals("the target", hdus[0].getHeader().findCard("TARGET").getComment());
    // Without --local the map is global, ROT_RATE gets -999 and no LLCLAT card is written.
    assertEquals("global", hdus[0].getHeader().getStringValue("MAP_TYPE"));
    assertEquals("blank.fits", hdus[0].getHeader().getStringValue("PRODNAME"));
    assertEquals(-999.0, hdus[0].getHeader().getDoubleValue("ROT_RATE"), 0.0);
    assertEquals(300.0, hdus[0].getHeader().getDoubleValue("GSD"), 0.0);
    assertFalse(hdus[0].getHeader().containsKey("BOGUS"));
    assertFalse(hdus[0].getHeader().containsKey("LLCLAT"));

    // a local template named by the convention, its table taken from a source table
    List<HeaderCard> srcHdr = new ArrayList<>();
    srcHdr.add(new HeaderCard("DATASRC", "SPC", null));
    FitsTestData.anci(file("src.fits"), srcHdr);
    // With --fennebexName the output name comes from the config, not from tmpl.fits. GSD 300.0
    // becomes 0030cm, DATASRC OLA becomes ola, CLAT -12.34 and CLON 233.5 become 1234s23350, and
    // MAP_VER 003 becomes v003.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.BlankAnciFits", "--local", "--makeTemplate", "--fennebexName",
        "--source-fits", "src.fits", "--configFile", "cfg.txt", "tmpl.fits");
    assertEquals(r.all(), 0, r.exitCode);
    File tmpl = file("l_0030cm_ola_tplt_1234s23350_v003.fits");
    assertTrue(r.out, tmpl.exists());
    hdus = FitsTestData.read(tmpl);
    assertEquals(tmpl.getName(), hdus[0].getHeader().getStringValue("PRODNAME"));
    assertEquals("FillMeIn", hdus[0].getHeader().getStringValue("DATASRCS"));
    assertEquals("local", hdus[0].getHeader().getStringValue("MAP_TYPE"));
    assertTrue(hdus[0].getHeader().containsKey("LLCLAT"));
    BinaryTableHDU table = (BinaryTableHDU) hdus[1];
    assertEquals(6, table.getNCols());
    assertEquals("VALUE", table.getColumnName(4));
    // TUNIT5 counts columns from 1, so it belongs to column 4, VALUE.
    assertEquals("TBDCOLUNITS", table.getHeader().getStringValue("TUNIT5"));
    assertEquals(8.0f, ((float[]) table.getColumn(4))[4], 0f);

    // a template needs its source table
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.BlankAnciFits", "--makeTemplate", "t2.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("Cannot create a template file"));
  }

  @Test
  public void combineFitsStopsAsWorkInProgress() throws Exception {
    FitsTestData.dtm(file("a.fits"), 6, false, 0.0);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CombineFits", "a.fits", "a.fits", "c.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Still a work in progress"));
    // The job exits before writing any output.
    assertFalse(file("c.fits").exists());
  }

  @Test
  public void fits2FennebexFitsRenamesAndUpdatesHeader() throws Exception {
    File in = FitsTestData.dtm(file("in.fits"), 7, false, 0.0);
    // The third field of MAP_VER is its comment, checked on the output below.
    Files.write(file("cfg.txt").toPath(), Arrays.asList("DATASRC#OLA", "MAP_VER#010#version", "NOTAKEY#1"),
        StandardCharsets.UTF_8);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Fits2FennebexFits", "--fitsFile", "in.fits",
        "--prodType", "dtm", "--configFile", "cfg.txt");
    assertEquals(r.all(), 0, r.exitCode);
    // The ola source and version 010 come from the config.
    File out = file("l_0025cm_ola_dtm_4500n09000_v010.fits");
    assertTrue(r.out, out.exists());
    assertEquals(out.getName(), FitsTestData.value(out, "PRODNAME"));
    assertEquals("in.fits", FitsTestData.value(out, "DATASRCF"));
    assertEquals("version", FitsTestData.header(out).findCard("MAP_VER").getComment());
    assertEquals("Height relative to the reference plane", FitsTestData.value(out, "PLANE7"));
    int[] axes = new int[3];
    assertEquals(623.0, FitsUtil.loadFits(out.getPath(), axes)[6][2][3], 1e-9);
    // A .crf file is written beside the input, named after it, and holds the new base name without
    // its extension.
    assertEquals("l_0025cm_ola_dtm_4500n09000_v010",
        new String(Files.readAllBytes(file("in.fits.crf").toPath()), StandardCharsets.UTF_8).trim());
    assertTrue(in.exists());

    // the renamed file, given by a relative name, keeps its name and is left as it is
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Fits2FennebexFits", "--fitsFile", out.getName(), "--prodType", "dtm");
    // A file that already has its final name is left alone, and no .crf file is written.
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.contains("new filename is same as old filename"));
    assertFalse(file(out.getName() + ".crf").exists());

    // global names from every file of a wildcard, printed only
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Fits2FennebexFits", "--fitsFile", "*.fits", "--prodType",
        "nftdtm", "--global", "--printOnly");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.contains("fennebexFilename:g_00250mm_spc_nftdtm_0000n00000_v002.fits"));
    assertTrue(r.out, r.out.contains("fennebexFilename:g_00250mm_ola_nftdtm_0000n00000_v010.fits"));

    // An unknown product type stops the run with exit code 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Fits2FennebexFits", "--fitsFile", "in.fits", "--prodType", "xyz");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("is not yet supported"));
  }

  @Test
  public void renameNFTFitsPutsFeatureIdInName() throws Exception {
    FitsTestData.dtm(file("l_00250mm_spc_nftdtm_4500n09000_v002.fits"), 6, false, 0.0);
    File outDir = tmp.newFolder("out");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameNFTFits", "--fragLength", "7",
        "--skipChar", "1", "--outputPath", "out", "l_00250mm_spc_nftdtm_4500n09000_v002.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // DATASRCF N123456_abc.map: id 123456, image 12 becomes C
    assertArrayEquals(new String[] {"l_00250mm_spc_nftdtm_C3456_v002.fits"}, outDir.list());
    // no --outputPath: the new file goes beside the input, here the working folder
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameNFTFits", "--fragLength", "7", "--skipChar", "1",
        "l_00250mm_spc_nftdtm_4500n09000_v002.fits");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(file("l_00250mm_spc_nftdtm_C3456_v002.fits").exists());

    // A fragment length of 3 is refused with exit code 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameNFTFits", "--fragLength", "3",
        "l_00250mm_spc_nftdtm_4500n09000_v002.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("less than 5 chars"));

    // DATASRCF of just N123456, as in the help text
    File nft = file("l_00250mm_spc_nftdtm_4500n09000_v002.fits");
    // The new quoted value is padded with blanks to the old value's 17 characters, so the card
    // stays 80 bytes and nothing after it moves. ISO-8859-1 maps each byte to one character and
    // back, so the binary data survives the round trip.
    Files.write(nft.toPath(), new String(Files.readAllBytes(nft.toPath()), StandardCharsets.ISO_8859_1)
        .replace("'N123456_abc.map'", "'N123456'        ").getBytes(StandardCharsets.ISO_8859_1));
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameNFTFits", "--fragLength", "7", "--skipChar", "1", "--test",
        nft.getName());
    assertEquals(r.all(), 0, r.exitCode);
    // --test only prints the new name, as a path in the input's folder.
    assertTrue(r.out, r.out.contains("new name:" + new File(tmp.getRoot(), "l_00250mm_spc_nftdtm_C3456_v002.fits")));
  }

  @Test
  public void renameGlobalGravFitsCopiesToFennebexName() throws Exception {
    File gravDir = tmp.newFolder("grav");
    File outDir = tmp.newFolder("dest");
    // The tool looks for <name>.obj.fits-gravity.fits in the gravity folder.
    FitsTestData.dtm(new File(gravDir, "shape0.obj.fits-gravity.fits"), 6, true, 0.0);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameGlobalGravFits", "grav", "dest", "shape0");
    assertEquals(r.all(), 0, r.exitCode);
    File out = new File(outDir, "g_00250mm_spc_dtm_0000n00000_v002.fits");
    assertTrue(Arrays.toString(outDir.list()), out.exists());
    assertEquals(out.getName(), FitsTestData.value(out, "PRODNAME"));
    // The .crf file is written in the destination folder and named <name>.dtm.crf.
    assertEquals("g_00250mm_spc_dtm_0000n00000_v002",
        new String(Files.readAllBytes(new File(outDir, "shape0.dtm.crf").toPath()), StandardCharsets.UTF_8).trim());

    // The names are split at commas, and shape1 has no gravity file, so the run exits with 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.RenameGlobalGravFits", "grav", "dest", "shape0,shape1");
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("shape1.obj.fits-gravity.fits does not exist"));
  }

  @Test
  public void createAnciFitsTemplate10IsAVectorTemplate() throws Exception {
    new ShapeTestData.Ico(1, 1.0).writeObj(file("ico.obj"));
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreateAnciFits", "-data", "TEMPLATE10", "-obj",
        "ico.obj", "-outFITS", "t10.fits");
    assertEquals(r.all(), 0, r.exitCode);
    BinaryTableHDU table = (BinaryTableHDU) FitsTestData.read(file("t10.fits"))[1];
    assertEquals(10, table.getNCols());
    // TEMPLATE10 gives a 10-column table, with 80 rows for the model in ico.obj.
    assertEquals(80, table.getNRows());

    // an output that cannot be written fails the run
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreateAnciFits", "-data", "TEMPLATE10", "-obj", "ico.obj",
        "-outFITS", "missing/t10.fits");
    assertEquals(r.all(), 1, r.exitCode);
  }

  /** The label names the data file and gives its size, the table's offset and its record count. */
  private void assertLabel(String xml, File data, long offset, long records) throws Exception {
    String label = new String(Files.readAllBytes(file(xml).toPath()), StandardCharsets.UTF_8);
    // These are substring checks: the label must contain each element with the exact value.
    assertTrue(label, label.contains("<file_name>" + data.getName() + "</file_name>"));
    assertTrue(label, label.contains(">" + data.length() + "</file_size>"));
    assertTrue(label, label.contains(">" + offset + "</offset>"));
    assertTrue(label, label.contains("<records>" + records + "</records>"));
  }

  @Test
  public void labelJobsWriteLabelsOfTheirFiles() throws Exception {
    // Each data line has the same length as pad: replacing one character with another keeps the
    // length.
    String pad = "    1.000000000000000000000, 2.0, 3.0";
    File grav = file("grav.txt");
    Files.write(grav.toPath(), Arrays.asList("gravity file made by a test", "density (g/cm^3)   2.0", pad,
        pad.replace('1', '4'), pad.replace('1', '7')), StandardCharsets.UTF_8);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreatePDS4GravityLabel", "grav.txt", "g.xml");
    assertEquals(r.all(), 0, r.exitCode);
    // The table is the last three lines, each pad.length() plus one newline byte. It therefore
    // starts 3 * (pad.length() + 1) bytes before the end of the file.
    assertLabel("g.xml", grav, grav.length() - 3 * (pad.length() + 1), 3);
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreatePDS4GravityLabel", "missing.txt", "g.xml");
    assertEquals(1, r.exitCode);
    assertTrue(r.err.contains("does not exist"));

    new ShapeTestData.Ico(1, 1.0).writeObj(file("ico.obj"));
    // cof.tab is written by the tool itself. Its label must give offset 0 and one record per line.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreatePDS4ShapeModelStatsLabel", "ico.obj", "cof.tab", "c.xml");
    assertEquals(r.all(), 0, r.exitCode);
    assertLabel("c.xml", file("cof.tab"), 0, Files.readAllLines(file("cof.tab").toPath()).size());
  }

  @Test
  public void anciFitsLabelPrintsTheTableSize() throws Exception {
    FitsTestData.anci(file("anci.fits"), new ArrayList<>());
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreatePDS4AnciFitsLabel", "anci.fits", "a.xml");
    assertEquals(r.all(), 0, r.exitCode);
    // The table from FitsTestData.anci has 5 records of 6 columns.
    assertTrue(r.out.contains("num table records:5"));
    assertTrue(r.out.contains("num table columns:6"));

    FitsTestData.dtm(file("dtm.fits"), 6, false, 0.0);
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CreatePDS4AnciFitsLabel", "dtm.fits", "a.xml");
    // A file with no table still exits with 0 and only reports its HDU count.
    assertEquals(0, r.exitCode);
    assertTrue(r.out.contains("Number of HDUS is:1"));
  }

  /** PDS4DTMFITSLabeler reads only its arguments: it writes no label and refuses a missing type. */
  @Test
  public void dtmFitsLabelerReadsItsArguments() throws Exception {
    FitsTestData.dtm(file("dtm.fits"), 6, false, 0.0);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.PDS4DTMFITSLabeler", "--fitsType", "DTMLOCALALTWG",
        "dtm.fits", "d.xml");
    assertEquals(r.all(), 0, r.exitCode);
    assertFalse(file("d.xml").exists());
    // Without --fitsType the usage text goes to stdout and the exit code is 1.
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.PDS4DTMFITSLabeler", "dtm.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: CreatePDS4DTMFITSLabel"));
  }
}
