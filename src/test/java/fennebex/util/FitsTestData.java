package fennebex.util;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

/**
 * Test inputs for the FITS jobs: small DTM cubes (rows x cols, latitude 10+row, longitude 20+col,
 * radius 1, x/y/z from those, extra planes holding extra + 100*plane + 10*row + col) and
 * ancillary tables, plus a reader for primary headers.
 */
public class FitsTestData {

  public static final PlaneInfo[] EXTRA = {PlaneInfo.HEIGHT, PlaneInfo.ALBEDO, PlaneInfo.SIGMA};

  public static double[][][] cube(int planes, int rows, int cols, double extra) {
    double[][][] d = new double[planes][rows][cols];
    for (int r = 0; r < rows; r++) {
      for (int c = 0; c < cols; c++) {
        double lat = Math.toRadians(10 + r);
        double lon = Math.toRadians(20 + c);
        d[0][r][c] = 10 + r;
        d[1][r][c] = 20 + c;
        d[2][r][c] = 1.0;
        d[3][r][c] = Math.cos(lat) * Math.cos(lon);
        d[4][r][c] = Math.cos(lat) * Math.sin(lon);
        d[5][r][c] = Math.sin(lat);
        for (int p = 6; p < planes; p++) d[p][r][c] = extra + 100 * p + 10 * r + c;
      }
    }
    return d;
  }

  /**
   * A DTM cube of 3x4 pixels written by FennebexFits, DATASRC SPC, MAP_VER 002, DATASRCF
   * N123456_abc.map, GSD 250.4 mm; the local one has its center vector at lat 45, lon 90.
   */
  public static File dtm(File file, int planes, boolean global, double extra) throws Exception {
    List<PlaneInfo> planeList = new ArrayList<>(PlaneInfo.first6HTags);
    for (int p = 6; p < planes; p++) planeList.add(EXTRA[p - 6]);
    FitsHdr.FitsHdrBuilder b = FitsHdr.getBuilder();
    b.setVbyHeaderTag(HeaderTag.DATASRC, "SPC");
    b.setVbyHeaderTag(HeaderTag.MAP_VER, "002");
    b.setVbyHeaderTag(HeaderTag.DATASRCF, "N123456_abc.map");
    FitsData fd = new FitsData.FitsDataBuilder(cube(planes, 3, 4, extra), global).setAltProdType(FennebexDataType.DTM)
        .setV(new double[] {0, 1, 1}).setGSD(250.4).build();
    FennebexFits.saveDataCubeFits(fd, planeList, file.getPath(), b,
        global ? FitsHeaderType.DTMGLOBALALTWG : FitsHeaderType.DTMLOCALALTWG, false);
    return file;
  }

  /** A local scalar ancillary table of 5 rows: facet i, lat i, lon 10+i, radius 1, value 2i, sigma 0.1i. */
  public static File anci(File file, List<HeaderCard> header) throws Exception {
    int n = 5;
    int[] id = new int[n];
    float[] la = new float[n], lo = new float[n], r = new float[n], v = new float[n], s = new float[n];
    for (int i = 0; i < n; i++) {
      id[i] = i;
      la[i] = i;
      lo[i] = 10 + i;
      r[i] = 1;
      v[i] = 2 * i;
      s[i] = 0.1f * i;
    }
    FennebexFits.saveAncillaryFits(new Object[] {id, la, lo, r, v, s}, header, file.getPath(), false, "VALUE", "m",
        "m", false);
    return file;
  }

  /** Every HDU of the file, data loaded. */
  public static BasicHDU<?>[] read(File file) throws Exception {
    try (Fits f = new Fits(file)) {
      BasicHDU<?>[] hdus = f.read();
      for (BasicHDU<?> hdu : hdus) hdu.getKernel();
      return hdus;
    }
  }

  public static Header header(File file) throws Exception {
    return read(file)[0].getHeader();
  }

  public static String value(File file, String key) throws Exception {
    HeaderCard card = header(file).findCard(key);
    return card == null ? null : card.getValue();
  }
}
