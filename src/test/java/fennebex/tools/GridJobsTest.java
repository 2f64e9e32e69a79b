package fennebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.util.BufferedFile;

import ucar.ma2.ArrayDouble;
import ucar.ma2.ArrayFloat;
import ucar.ma2.DataType;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFileWriter;
import ucar.nc2.Variable;

/** The [grids] jobs NetCDF2FITS, NetCDF2Raw, CompareImages, CentroidImage and PlotAnciFits. */
public class GridJobsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * A GMT-style grid: 1D double axes xName (cols) and yName (rows), and a float plane z(y, x)
   * holding z0 + 10 * row + col.
   */
  private File makeGrid(String name, String xName, String yName, double[] x, double[] y, float z0) throws Exception {
    return makeGrid(name, xName, yName, x, y, z0, false);
  }

  /** As above; colMajor stores the plane as z(x, y). */
  private File makeGrid(String name, String xName, String yName, double[] x, double[] y, float z0,
      boolean colMajor) throws Exception {
    File f = new File(tmp.getRoot(), name);
    NetcdfFileWriter w = NetcdfFileWriter.createNew(NetcdfFileWriter.Version.netcdf3, f.getPath());
    w.addDimension(null, xName, x.length);
    w.addDimension(null, yName, y.length);
    Variable xv = w.addVariable(null, xName, DataType.DOUBLE, xName);
    Variable yv = w.addVariable(null, yName, DataType.DOUBLE, yName);
    Variable zv = w.addVariable(null, "z", DataType.FLOAT, colMajor ? xName + " " + yName : yName + " " + xName);
    zv.addAttribute(new Attribute("long_name", "z"));
    w.create();
    ArrayDouble.D1 xa = new ArrayDouble.D1(x.length);
    ArrayDouble.D1 ya = new ArrayDouble.D1(y.length);
    ArrayFloat.D2 za = colMajor ? new ArrayFloat.D2(x.length, y.length) : new ArrayFloat.D2(y.length, x.length);
    for (int c = 0; c < x.length; c++) xa.set(c, x[c]);
    for (int r = 0; r < y.length; r++) {
      ya.set(r, y[r]);
      for (int c = 0; c < x.length; c++) {
        if (colMajor) za.set(c, r, z0 + 10 * r + c);
        else za.set(r, c, z0 + 10 * r + c);
      }
    }
    w.write(xv, xa);
    w.write(yv, ya);
    w.write(zv, za);
    w.close();
    return f;
  }

  @Test
  public void netCDF2FitsTurnsALatLonRadiusGridIntoSixPlanes() throws Exception {
    File nc = makeGrid("geo.nc", "lon", "lat", new double[] {10, 20, 30, 40}, new double[] {-20, -10, 0}, 100);
    File fits = new File(tmp.getRoot(), "geo.fits");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.NetCDF2FITS",
        "--ncFile", nc.getPath(), "--fitFile", fits.getPath());
    assertEquals(r.all(), 0, r.exitCode);

    try (Fits f = new Fits(fits)) {
      BasicHDU<?> hdu = f.getHDU(0);
      assertEquals("Latitude of vertices", hdu.getHeader().getStringValue("PLANE1"));
      assertEquals("Z coordinate of vertices", hdu.getHeader().getStringValue("PLANE6"));
      float[][][] d = (float[][][]) hdu.getKernel();
      assertEquals(6, d.length);
      assertEquals(3, d[0].length);
      assertEquals(4, d[0][0].length);
      assertEquals(-10, d[0][1][3], 0);  // lat follows the row
      assertEquals(40, d[1][1][3], 0);   // lon follows the column
      assertEquals(113, d[2][1][3], 0);  // radius is z
      // x = r cos(lat) cos(lon), z = r sin(lat) at lat -10, lon 40, r 113
      double lat = Math.toRadians(-10);
      double lon = Math.toRadians(40);
      assertEquals(113 * Math.cos(lat) * Math.cos(lon), d[3][1][3], 1e-3);
      assertEquals(113 * Math.sin(lat), d[5][1][3], 1e-3);
    }
  }

  @Test
  public void netCDF2RawWritesACartesianPlaneBackwardsAndItsSigmaSummary() throws Exception {
    // 2 rows by 3 columns: z = 1, 2, 3 / 11, 12, 13
    File nc = makeGrid("xy.nc", "x", "y", new double[] {0, 0.5, 1}, new double[] {0, 0.25}, 1);
    File raw = new File(tmp.getRoot(), "xy.raw");
    File sig = new File(tmp.getRoot(), "sig.txt");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.NetCDF2Raw",
        "--sigsum-file", sig.getPath(), nc.getPath(), raw.getPath());
    assertEquals(r.all(), 0, r.exitCode);

    assertEquals(6 * 4, raw.length());
    float[] expected = {13, 12, 11, 3, 2, 1};
    try (DataInputStream in = new DataInputStream(new FileInputStream(raw))) {
      for (float e : expected) assertEquals(e, in.readFloat(), 0);
    }
    // mean 7 km and median (3 + 11) / 2 = 7 km, in meters
    String[] lines = new String(Files.readAllBytes(sig.toPath())).trim().split("\\s+");
    assertEquals(2, lines.length);
    assertEquals(7000., Double.parseDouble(lines[0]), 1e-6);
    assertEquals(7000., Double.parseDouble(lines[1]), 1e-6);

    // the same plane stored column-major gives the same file
    makeGrid("yx.nc", "x", "y", new double[] {0, 0.5, 1}, new double[] {0, 0.25}, 1, true);
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.NetCDF2Raw", "yx.nc", "yx.raw");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(Arrays.equals(Files.readAllBytes(raw.toPath()), Files.readAllBytes(new File(tmp.getRoot(), "yx.raw").toPath())));
  }

  /** Grey shapes drawn through t: the identity for the comparison image. */
  private static BufferedImage scene(AffineTransform t) {
    BufferedImage im = new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_GRAY);
    Graphics2D g = im.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(new Color(60, 60, 60));
    g.fillRect(0, 0, 240, 240);
    g.transform(t);
    Random rand = new Random(7);
    for (int i = 0; i < 60; i++) {
      int v = 90 + rand.nextInt(166);
      g.setColor(new Color(v, v, v));
      double x = rand.nextInt(220);
      double y = rand.nextInt(220);
      double w = 6 + rand.nextInt(20);
      double h = 6 + rand.nextInt(20);
      g.fill(i % 2 == 0 ? new Ellipse2D.Double(x, y, w, h) : new Rectangle2D.Double(x, y, w, h));
    }
    g.dispose();
    return im;
  }

  @Test
  public void compareImagesRecoversRotationScaleAndShift() throws Exception {
    // the reference is the comparison image rotated by 2 degrees, scaled by 1.03 and moved (4, -3)
    AffineTransform t = new AffineTransform();
    t.translate(4, -3);
    t.rotate(Math.toRadians(2));
    t.scale(1.03, 1.03);
    File comp = new File(tmp.getRoot(), "comp.png");
    File ref = new File(tmp.getRoot(), "ref.png");
    ImageIO.write(scene(new AffineTransform()), "png", comp);
    ImageIO.write(scene(t), "png", ref);
    File out = new File(tmp.getRoot(), "out.png");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CompareImages",
        "-image", comp.getPath(), "-refImage", ref.getPath(), "-maxDist", "20", "-output", out.getPath(),
        "-outputKeypointImages", "kp.png");
    assertEquals(r.all(), 0, r.exitCode);

    String[] lines = r.out.trim().split("\n");
    int found = Integer.parseInt(lines[1].replaceAll("\\D", ""));
    assertTrue(r.out, found >= 10);
    String[] v = lines[lines.length - 1].split(",");
    // the matrix maps comparison to reference pixels: [s cos, -s sin; s sin, s cos], whose
    // angle atan2(m01, m00) is -2 degrees
    assertEquals(-2., Double.parseDouble(v[4]), 0.3);
    assertEquals(1.03, Double.parseDouble(v[5]), 0.01);
    assertEquals(1.03, Double.parseDouble(v[8]), 0.01);
    assertEquals(4., Double.parseDouble(v[9]), 0.7);
    assertEquals(-3., Double.parseDouble(v[10]), 0.7);
    BufferedImage warped = ImageIO.read(out);
    assertEquals(240, warped.getWidth());
    // the match arrows are drawn in colour (hue from their direction) on the comparison image
    BufferedImage kp = ImageIO.read(new File(tmp.getRoot(), "kp_image.png"));
    boolean colour = false;
    for (int x = 0; x < kp.getWidth(); x++)
      for (int y = 0; y < kp.getHeight(); y++) colour |= new Color(kp.getRGB(x, y)).getRed() != new Color(kp.getRGB(x, y)).getBlue();
    assertTrue(colour);

    // a flat image has no keypoints to match
    File flat = new File(tmp.getRoot(), "flat.png");
    ImageIO.write(new BufferedImage(240, 240, BufferedImage.TYPE_BYTE_GRAY), "png", flat);
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CompareImages", "-image", flat.getPath(), "-refImage", ref.getPath());
    assertTrue(r.all(), r.err.contains("No transformation found"));
  }

  @Test
  public void centroidImageAveragesPixelsStrictlyAboveTheThreshold() throws Exception {
    // an 11x5 blob (200, 0, 50) centred on (35, 52) and one pixel (10, 255, 255) at (5, 5)
    BufferedImage im = new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB);
    for (int x = 30; x <= 40; x++)
      for (int y = 50; y <= 54; y++) im.setRGB(x, y, new Color(200, 0, 50).getRGB());
    im.setRGB(5, 5, new Color(10, 255, 255).getRGB());
    File png = new File(tmp.getRoot(), "blob.png");
    ImageIO.write(im, "png", png);

    // an unknown channel falls back to red; red 10 is not above the default threshold 10
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CentroidImage",
        "-inputFile", png.getPath(), "-channel", "purple");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.err, r.err.contains("Invalid channel PURPLE, setting to RED"));
    assertTrue(r.out, r.out.trim().endsWith("35.000000, 52.000000"));

    // blue 50 and 255 are both above 40: (55 * (35, 52) + (5, 5)) / 56
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CentroidImage",
        "-inputFile", png.getPath(), "-channel", "BLUE", "-threshold", "40");
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out, r.out.trim().endsWith("34.464286, 51.160714"));

    // a file that cannot be read is a failure
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.CentroidImage", "-inputFile", "missing.png");
    assertEquals(r.all(), 1, r.exitCode);
  }

  /**
   * An ancillary FITS file: GSD and MAP_TYPE in the primary header, then a table of facet, lat,
   * lon, radius, "Facet Tilt" and FacetTiltDirection.
   */
  private File makeAnciFits(String name, boolean global) throws Exception {
    int n = global ? 18 * 36 : 400;
    int[] facet = new int[n];
    float[] lat = new float[n];
    float[] lon = new float[n];
    float[] rad = new float[n];
    float[] tilt = new float[n];
    float[] dir = new float[n];
    for (int k = 0; k < n; k++) {
      facet[k] = k;
      rad[k] = 1;
      if (global) {
        // 10-degree grid; tilt 30 in the north and 10 in the south
        lat[k] = -85 + 10 * (k / 36);
        lon[k] = 5 + 10 * (k % 36);
        tilt[k] = lat[k] > 0 ? 30 : 10;
      } else {
        // 20 x 20 samples 0.5 degrees apart near lat 10, lon 30; tilt is the column 0 to 19
        lat[k] = 5 + 0.5f * (k / 20);
        lon[k] = 25 + 0.5f * (k % 20);
        tilt[k] = k % 20;
      }
      dir[k] = lon[k];
      // global files hold longitudes in (-180, 180], as CreateAnciFits writes them
      if (lon[k] > 180) lon[k] -= 360;
    }
    FitsFactory.setUseAsciiTables(false);
    Fits fits = new Fits();
    BasicHDU<?> primary = FitsFactory.hduFactory(new float[0]);
    primary.getHeader().addValue("GSD", global ? 100000. : 8700., "[mm]");
    primary.getHeader().addValue("MAP_TYPE", global ? "global" : "local", "");
    fits.addHDU(primary);
    BinaryTableHDU table = (BinaryTableHDU) Fits.makeHDU(new Object[] {facet, lat, lon, rad, tilt, dir});
    String[] names = {"FACET", "LATITUDE", "LONGITUDE", "RADIUS", "Facet Tilt", "FacetTiltDirection"};
    for (int c = 0; c < names.length; c++) table.setColumnName(c, names[c], null);
    fits.addHDU(table);
    File f = new File(tmp.getRoot(), name);
    try (BufferedFile bf = new BufferedFile(f.getPath(), "rw")) {
      fits.write(bf);
    }
    return f;
  }

  @Test
  public void plotAnciFitsMapsAGlobalFieldAndItsSigma() throws Exception {
    File fits = makeAnciFits("glob.fits", true);
    File outDir = new File(tmp.getRoot(), "plots");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.PlotAnciFits", "-fits", fits.getPath(),
        "-field", "facet tilt", "-sigma", "FACETTILTDIRECTION", "-resolution", "10", "-outputDir", outDir.getPath());
    assertEquals(r.all(), 0, r.exitCode);

    String html = new String(Files.readAllBytes(new File(outDir, "glob_FACETTILT.html").toPath()));
    assertTrue(html, html.contains("<img src=\"glob_FACETTILT.png\">"));
    assertTrue(html, html.contains("<img src=\"glob_FACETTILTDIRECTION.png\">"));
    assertTrue(html, html.contains("n: 648<br>min: 10.0<br>max: 30.0<br>mean: 20.0<br>"));
    assertTrue(html, html.contains("min: 5.0<br>max: 355.0<br>mean: 180.0<br>"));
    BufferedImage map = ImageIO.read(new File(outDir, "glob_FACETTILT.png"));
    assertTrue(map.getWidth() > 360);
    // plot area x 90..890 for lon 0..360, y 70..470 for lat 90..-90: lat 45 at lon 90 and 270
    // has the north's color, lat -45 the south's
    assertEquals(map.getRGB(290, 170), map.getRGB(690, 170));
    assertEquals(map.getRGB(290, 370), map.getRGB(690, 370));
    assertFalse(map.getRGB(290, 170) == map.getRGB(290, 370));
    BufferedImage thumb = ImageIO.read(new File(outDir, "glob_FACETTILT_thumb.png"));
    assertEquals(128, thumb.getWidth());
    assertEquals(128, thumb.getHeight());
    assertTrue(new File(outDir, "glob_FACETTILTDIRECTION.png").length() > 0);

    // RADIUS is not a column of the table, but is plotted from the radii
    r = JobRunner.run(tmp.getRoot(), "fennebex.tools.PlotAnciFits", "-fits", fits.getPath(), "-field", "radius",
        "-resolution", "10", "-outputDir", outDir.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    html = new String(Files.readAllBytes(new File(outDir, "glob_RADIUS.html").toPath()));
    assertTrue(html, html.contains("n: 648<br>min: 1.0<br>max: 1.0<br>"));
  }

  @Test
  public void plotAnciFitsDrawsALocalFileAsTiles() throws Exception {
    File fits = makeAnciFits("loc.fits", false);
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.PlotAnciFits", "-fits", fits.getPath(),
        "-field", "FacetTilt", "-scaleUnits", "2");
    assertEquals(r.all(), 0, r.exitCode);

    String html = new String(Files.readAllBytes(new File(tmp.getRoot(), "loc_FACETTILT.html").toPath()));
    // scaled by 2: columns 0 to 19 become 0 to 38
    assertTrue(html, html.contains("n: 400<br>min: 0.0<br>max: 38.0<br>mean: 19.0<br>"));
    assertTrue(new File(tmp.getRoot(), "loc_FACETTILT.png").length() > 0);
  }

  @Test
  public void jobsStopOnHarmlessMistakes() throws Exception {
    File root = tmp.getRoot();
    File nc = makeGrid("geo.nc", "lon", "lat", new double[] {10, 20}, new double[] {0, 10}, 100);

    // no output file named
    JobRunner.Result r = JobRunner.run(root, "fennebex.tools.NetCDF2FITS", "--ncFile", nc.getPath());
    assertEquals(1, r.exitCode);
    assertTrue(r.err, r.err.contains("Error parsing --fitFile!"));

    // a missing .nc file is refused, not read
    r = JobRunner.run(root, "fennebex.tools.NetCDF2FITS", "--ncFile", "missing.nc", "--fitFile", "m.fits");
    assertTrue(r.err, r.err.contains("ERROR! File:missing.nc is not a valid Osiris-Rex NETCDF File!"));
    assertEquals(1, r.exitCode);

    // a grid with neither lat nor x axis is not a grid this code reads
    File odd = makeGrid("odd.nc", "u", "v", new double[] {1, 2}, new double[] {1, 2}, 0);
    File raw = new File(root, "odd.raw");
    r = JobRunner.run(root, "fennebex.tools.NetCDF2Raw", odd.getPath(), raw.getPath());
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("Could not find either lat nor x in netcdf file!"));
    assertFalse(raw.exists());

    r = JobRunner.run(root, "fennebex.tools.CompareImages", "-image", "a.png");
    assertTrue(r.out, r.out.startsWith("Missing required option: refImage"));

    File fits = makeAnciFits("glob.fits", true);
    r = JobRunner.run(root, "fennebex.tools.PlotAnciFits", "-fits", fits.getPath(), "-field", "slope");
    assertTrue(r.err, r.err.contains("Unknown field SLOPE\nValid values are\n"));
    assertTrue(r.err, r.err.contains("FACETTILTDIRECTION"));
    assertFalse(new File(root, "glob_SLOPE.html").exists());
  }
}
