/*
 * Checks the FITS helpers through files and builders: a DTM cube written by FennebexFits and read
 * back, the keyword rules of the header builder and its config file, the keyword sets of the
 * ancillary header layouts, the error array picked for a data type, and the printed summary of the
 * AnciFits job. Each test builds its inputs in a temporary folder through FitsTestData.
 */
package fennebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.JobRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The header, plane and table rules the FITS jobs rest on, and the AnciFits job.
 */
public class FitsProductsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void anciFitsReadsColumnsGsdAndMapType() throws Exception {
    List<HeaderCard> hdr = new ArrayList<>();
    // GSD is given in mm and printed in km, so 250 mm appears as 0.000250.
    hdr.add(new HeaderCard("GSD", 250.0, "[mm]"));
    hdr.add(new HeaderCard("MAP_TYPE", "global", null));
    FitsTestData.anci(new File(tmp.getRoot(), "a.fits"), hdr);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.util.AnciFits", "a.fits");
    assertEquals(r.all(), 0, r.exitCode);
    // VALUE and SIGMA are the column names of the test table, each printed on its own line.
    assertTrue(r.out.contains("VALUE\n"));
    assertTrue(r.out.contains("SIGMA\n"));
    assertTrue(r.out.contains("GSD 0.000250"));
    assertTrue(r.out.contains("isGlobal true"));
  }

  @Test
  public void dtmCubeHeaderAndPlanesRoundTrip() throws Exception {
    File f = FitsTestData.dtm(new File(tmp.getRoot(), "l.fits"), 8, false, 0.0);
    Header h = FitsTestData.header(f);
    // corners from planes 0 (lat 10+row) and 1 (lon 20+col) of the 3x4 grid, center from V=(0,1,1)
    assertEquals(10.0, h.getDoubleValue("LLCLAT"), 0.0);
    assertEquals(23.0, h.getDoubleValue("URCLNG"), 0.0);
    assertEquals(12.0, h.getDoubleValue("ULCLAT"), 0.0);
    // V = (0,1,1) has longitude atan2(1,0) = 90 degrees and latitude asin(1/sqrt(2)) = 45 degrees.
    assertEquals(45.0, h.getDoubleValue("CLAT"), 1e-9);
    assertEquals(90.0, h.getDoubleValue("CLON"), 1e-9);
    assertEquals(250.4, h.getDoubleValue("GSD"), 0.0);
    // GSDI holds the GSD rounded to whole mm: 250.4 gives 250, and 12.6 in the builder test gives
    // 13.
    assertEquals(250, h.getIntValue("GSDI"));
    assertEquals("[mm] ground sample distance integer", h.findCard("GSDI").getComment());
    assertEquals("local", h.getStringValue("MAP_TYPE"));
    assertEquals("Digital Terrain Model", h.getStringValue("MAP_NAME"));
    // Eight planes are the six coordinate planes followed by EXTRA[0] and EXTRA[1], so index 7 is
    // the albedo plane.
    List<PlaneInfo> planes = new ArrayList<>(PlaneInfo.first6HTags);
    planes.add(PlaneInfo.HEIGHT);
    planes.add(PlaneInfo.ALBEDO);
    assertEquals(planes, FennebexFits.planesFromFits(f.getPath()));
    assertEquals("Relative albedo", FennebexFits.getFitsPlaneNames(f.getPath()).get(7));

    // a global cube is centered at 0,0 unless its header says otherwise, and has no center vector
    Header g = FitsTestData.header(FitsTestData.dtm(new File(tmp.getRoot(), "g.fits"), 6, true, 0.0));
    assertEquals("global", g.getStringValue("MAP_TYPE"));
    assertEquals(0.0, g.getDoubleValue("CLAT"), 0.0);
    assertFalse(g.containsKey("CNTR_V_X"));
    assertTrue(g.containsKey("PXPERDEG"));

    // fewer plane names than planes is refused before anything is written
    FitsData fd = new FitsData.FitsDataBuilder(FitsTestData.cube(7, 2, 2, 0), false).build();
    try {
      FennebexFits.saveDataCubeFits(fd, PlaneInfo.first6HTags, new File(tmp.getRoot(), "bad.fits").getPath(),
          FitsHdr.getBuilder(), FitsHeaderType.DTMLOCALALTWG, false);
      fail("7 planes with 6 names");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("6 plane names for 7 planes"));
    }
    assertFalse(new File(tmp.getRoot(), "bad.fits").exists());
  }

  @Test
  public void headerBuilderRules() throws Exception {
    File cfg = tmp.newFile("cfg.txt");
    // Config lines are KEY#value with an optional #comment; lines starting with # and blank lines
    // are skipped, and keywords unknown to HeaderTag are dropped.
    Files.write(cfg.toPath(), Arrays.asList("# comment", "ROT_RATE#4.06e-4", "MAP_VER#001", "TARGET#body#my comment",
        "UNKNOWNKEY#3", "", "CNTR_V_X#0", "CNTR_V_Y#-1", "CNTR_V_Z#0"), StandardCharsets.UTF_8);
    FitsHdr.FitsHdrBuilder b = FitsHdr.configHdrBuilder(cfg.getPath(), FitsHdr.getBuilder());
    // A value that parses as a number is stored unquoted, while 001 stays a string so its leading
    // zeros survive.
    assertFalse(b.getCard(HeaderTag.ROT_RATE).isStringValue());
    assertEquals(4.06e-4, Double.parseDouble(b.getCard(HeaderTag.ROT_RATE).getValue()), 1e-12);
    // Without a third field the card keeps the default comment of its tag.
    assertEquals(HeaderTag.ROT_RATE.comment(), b.getCard(HeaderTag.ROT_RATE).getComment());
    assertTrue(b.getCard(HeaderTag.MAP_VER).isStringValue());
    assertEquals("001", b.getCard(HeaderTag.MAP_VER).getValue());
    assertEquals("my comment", b.getCard(HeaderTag.TARGET).getComment());
    assertFalse(b.containsKey("UNKNOWNKEY"));
    // MISSION was never set, so the builder holds no card for it until build fills in the default.
    assertNull(b.getCard(HeaderTag.MISSION));

    // local center from the center vector; unset keywords give their defaults
    FitsHdr.FitsHdrBuilder.checkLocalLatLon(b.setGSD(12.6));
    FitsHdr hdr = b.build();
    assertEquals(0.0, Double.parseDouble(hdr.getHeaderCard(HeaderTag.CLAT).getValue()), 1e-9);
    assertEquals(-90.0, Double.parseDouble(hdr.getHeaderCard(HeaderTag.CLON).getValue()), 1e-9);
    assertEquals("13.0", hdr.getHeaderCard(HeaderTag.GSDI).getValue());
    assertEquals("unknown", hdr.getHeaderCard(HeaderTag.MISSION).getValue());
    assertEquals(-999.0, Double.parseDouble(hdr.getHeaderCard(HeaderTag.DENSITY).getValue()), 0.0);
    // The given GSD text is kept apart from the rounded GSDI.
    assertEquals("12.6", hdr.gsd.getV());

    FitsHdr.FitsHdrBuilder global = FitsHdr.FitsHdrBuilder.checkGlobalLatLon(FitsHdr.getBuilder());
    assertEquals("360.0", global.getCard(HeaderTag.MAXLON).getValue());
    assertEquals("-90.0", global.getCard(HeaderTag.MINLAT).getValue());
  }

  @Test
  public void anciHeaderLayouts() throws Exception {
    FitsHdr hdr = FitsHdr.getBuilder().setVbyHeaderTag(HeaderTag.DATASRC, "OLA").build();
    Map<FitsHeaderType, List<String>> keys = new HashMap<>();
    for (FitsHeaderType type : Arrays.asList(FitsHeaderType.ANCIGLOBALALTWG, FitsHeaderType.ANCILOCALALTWG,
        FitsHeaderType.ANCIGLOBALGENERIC, FitsHeaderType.ANCIG_FACETRELATION_FENNEBEX)) {
      List<String> k = new ArrayList<>();
      for (HeaderCard card : FitsHeaderFactory.getAnciHeader(hdr, type).createFitsHeader()) {
        // Only MAP_TYPE gets its value appended, so one list shows both the keywords of a layout
        // and whether it is global or local.
        k.add(card.getKey() + (card.getKey().equals("MAP_TYPE") ? "=" + card.getValue() : ""));
      }
      keys.put(type, k);
    }
    List<String> global = keys.get(FitsHeaderType.ANCIGLOBALALTWG);
    assertTrue(global.containsAll(Arrays.asList("MAP_TYPE=global", "ROT_RATE", "REF_POT", "MINLAT", "TILT_RAD")));
    assertFalse(global.contains("LLCLAT"));
    // Keyword order is part of the layout.
    assertTrue(global.indexOf("DATASRC") < global.indexOf("PRODNAME"));
    List<String> local = keys.get(FitsHeaderType.ANCILOCALALTWG);
    assertTrue(local.containsAll(Arrays.asList("MAP_TYPE=local", "LLCLAT", "UZ_Z", "CNTR_V_X")));
    assertFalse(local.contains("MINLAT"));
    assertFalse(keys.get(FitsHeaderType.ANCIGLOBALGENERIC).contains("ROT_RATE"));
    assertTrue(keys.get(FitsHeaderType.ANCIG_FACETRELATION_FENNEBEX).containsAll(Arrays.asList("OBJINDX", "GSDINDX")));
    try {
      FitsHeaderFactory.getAnciHeader(hdr, FitsHeaderType.DTMLOCALALTWG);
      fail("a DTM layout is not an ancillary layout");
    } catch (IllegalArgumentException e) {
      assertTrue(e.getMessage().contains("DTMLOCALALTWG"));
    }
  }

  @Test
  public void errorColumnOfEachDataType() {
    Map<FennebexDataType, float[]> cellData = new HashMap<>();
    cellData.put(FennebexDataType.FACET_TILT, new float[] {5f, 7f});
    cellData.put(FennebexDataType.TILT_UNCERTAINTY, new float[] {0.5f, 0.7f});
    // For FACET_TILT the error array is the TILT_UNCERTAINTY array, so index 1 gives 0.7; with the
    // flag set, NaN comes back instead.
    assertEquals(0.7f, FennebexCalcErrors.errorForDataType(cellData, FennebexDataType.FACET_TILT, false)[1], 0f);
    assertTrue(Float.isNaN(FennebexCalcErrors.errorForDataType(cellData, FennebexDataType.FACET_TILT, true)[0]));
    try {
      // A type with no array in cellData throws rather than returning null.
      FennebexCalcErrors.errorForDataType(cellData, FennebexDataType.ALBEDO, false);
      fail("no albedo data");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("ALBEDO is not contained"));
    }
  }
}
