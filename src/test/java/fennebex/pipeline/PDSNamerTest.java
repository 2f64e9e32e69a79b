package fennebex.pipeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.Fits.HeaderTag;
import fennebex.util.FennebexDataType;
import fennebex.util.FitsHdr;

import org.junit.Test;

/**
 * The FENNEBEX naming convention: region_gsd_source_product_center_version, lower case.
 */
public class PDSNamerTest {

  @Test
  public void namesFromArgumentsAndFromHeader() throws Exception {
    assertEquals("g_01230mm_spc_obj_0000n00000_v001",
        PDSNamer.fennebexBaseName("G", "01230mm", "SPC", "OBJ", "0000N00000", "001"));

    FitsHdr.FitsHdrBuilder b = FitsHdr.getBuilder();
    b.setVCbyHeaderTag(HeaderTag.GSD, 25.04, "[cm] grid spacing");
    b.setVbyHeaderTag(HeaderTag.DATASRC, "OLA");
    b.setVbyHeaderTag(HeaderTag.MAP_VER, "020");
    b.setVbyHeaderTag(HeaderTag.CLAT, -12.34);
    b.setVbyHeaderTag(HeaderTag.CLON, -126.5);
    // 25.04 cm is 25 cm locally and 250 mm globally; latitude in hundredths of a degree with
    // hemisphere, east longitude
    assertEquals("l_0025cm_ola_tilt_1234s23350_v020", PDSNamer.fennebexBaseName(b, FennebexDataType.FACET_TILT, false));
    assertEquals("g_00250mm_ola_dtm_0000n00000_v020",
        PDSNamer.basenameFromFitsHdr(true, FennebexDataType.DTM, b.build()));
    assertEquals(250.4, PDSNamer.gsdFromHdr(b), 1e-9);

    // a header without GSD gives no GSD and an unknown local center gives the global one
    FitsHdr.FitsHdrBuilder empty = FitsHdr.getBuilder();
    assertTrue(Double.isNaN(PDSNamer.gsdFromHdr(empty)));
    assertEquals("l_xxxxcm_unknown_dtm_0000n00000_v001", PDSNamer.fennebexBaseName(empty, FennebexDataType.DTM, false));
  }
}
