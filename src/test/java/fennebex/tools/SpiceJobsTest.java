/*
 * Runs the command-line tools through JobRunner.run on the synthetic kernels and shape model that
 * SpiceTestKernels writes into a JUnit temporary folder. It then reads the outputs back and checks
 * them against geometry computed directly from the same kernels through JNISpice. The outputs are
 * binary L2 lidar records, text tables, VTK points, a PNG mask and SQLite tables. Helpers write
 * and read L2 record streams through LidarPoint, build synthetic shots and FITS images, and parse
 * tool output. Every test builds a fresh SpiceTestKernels in tmp.getRoot() and ends with at least
 * one run that has missing arguments, checking its exit code or usage text.
 */
package fennebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.JobRunner;
import fennebex.util.LidarPoint;
import fennebex.util.LidarTestData;

import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsFactory;
import nom.tam.fits.Header;
import nom.tam.util.BufferedFile;
import spice.basic.AberrationCorrection;
import spice.basic.Body;
import spice.basic.KernelDatabase;
import spice.basic.ReferenceFrame;
import spice.basic.StateRecord;
import spice.basic.TDBTime;
import spice.basic.Vector3;

/**
 * The [spice] jobs run from their launchers on the kernels of SpiceTestKernels (a spacecraft on a
 * 1.5 km orbit about a 0.25 km sphere), with their outputs read back.
 */
public class SpiceJobsTest {

  /**
   * JUnit creates a new folder before each test and deletes it afterwards, so files written by one
   * test never reach another.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Reference ephemeris time of the test kernels; test times are offsets in seconds from it, such
   * as ET0 + 300.
   */
  private static final double ET0 = SpiceTestKernels.ET0;

  /**
   * Callers split the result on "\n"; String.split drops trailing empty strings, so a final
   * newline adds no element to the count.
   */
  private static String txt(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Returns the records in file order.
   */
  private static List<LidarPoint> readL2(File f) throws IOException {
    List<LidarPoint> list = new ArrayList<>();
    try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
      // The loop ends when nextRecord returns null at the end of the stream, so an empty file
      // gives an empty list.
      for (LidarPoint p = LidarPoint.nextRecord(in); p != null; p = LidarPoint.nextRecord(in))
        list.add(p);
    }
    return list;
  }

  /**
   * Closing the stream in try-with-resources flushes the buffer, so the file is complete before a
   * tool reads it.
   */
  private static void writeL2(File f, List<LidarPoint> points) throws IOException {
    try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)))) {
      for (LidarPoint p : points)
        p.writeL2Record(os);
    }
  }

  /**
   * The range is the Euclidean distance from the spacecraft to the point. For example, pt (0, 0,
   * 0.25) and sc (0, 0, 1.5) give d = (0, 0, -1.25) and a range of 1.25.
   */
  private static LidarPoint point(double et, double[] pt, double[] sc) {
    double[] d = {pt[0] - sc[0], pt[1] - sc[1], pt[2] - sc[2]};
    return new LidarPoint("2019-005T22:40:00.000000", et, pt, sc, (short) 0, 0, 0, 0.25,
        Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]));
  }

  /** Position of target seen from observer in IAU_BENNU as the jobs get it from the kernels (LT+S). */
  private static double[] bodyFixed(SpiceTestKernels k, int target, int observer, double et) throws Exception {
    // Loads the meta-kernel before each query, so the helper does not depend on a test having
    // loaded it in this JVM.
    KernelDatabase.load(k.meta.getPath());
    // The returned array holds the position part of the state, in the kernels' units (km in these
    // tests).
    return new StateRecord(new Body(target), new TDBTime(et), new ReferenceFrame("IAU_BENNU"),
        new AberrationCorrection("LT+S"), new Body(observer)).getPosition().toArray();
  }

  /**
   * Same argument order as bodyFixed: body -64 as target, seen from 2101955.
   */
  private static double[] scBodyFixed(SpiceTestKernels k, double et) throws Exception {
    return bodyFixed(k, -64, 2101955, et);
  }

  private static double dist(double[] a, double[] b) {
    return new Vector3(a).dist(new Vector3(b));
  }

  private static double norm(double[] a) {
    return new Vector3(a).norm();
  }

  @Test
  public void simulateOLALevel2() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    File ck = k.write("ola_short.tc", SpiceTestKernels.table("CK_-64401", "REFERENCE = 'J2000'",
        SpiceTestKernels::nadir, "QUATERNIONS", ET0 + 300, 0.05, 2));
    // The first run only dumps a configuration to stdout. It is saved as ola.cfg and passed back
    // with --config, so the simulation runs from the tool's own defaults.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2", "--dumpConfig", "DS");
    Files.write(new File(dir, "ola.cfg").toPath(), r.out.getBytes(StandardCharsets.UTF_8));
    r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2", "--spice", k.meta.getPath(), "--obj",
        k.shape.getPath(), "--output", "sim.l2", "--ck", ck.getPath(), "--config", "ola.cfg");
    // Passing r.all() as the message puts all of the tool's output into a failure report.
    assertEquals(r.all(), 0, r.exitCode);
    // HIGH laser: 100 shots a second over the 0.05 s of CK coverage
    List<LidarPoint> shots = readL2(new File(dir, "sim.l2"));
    // At 100 Hz, 0.05 s spans 5 intervals, so there are 5 or 6 shots depending on whether both
    // ends of the window fire.
    assertTrue(r.all(), shots.size() >= 5 && shots.size() <= 6);
    // The text log must have exactly one line more than there are shots.
    assertEquals(shots.size() + 1, txt(new File(dir, "SimulateOLALevel2.txt")).split("\n").length);
    for (LidarPoint p : shots) {
      // A tolerance of 0.06 s covers the whole 0.05 s window after ET0 + 300.
      assertEquals(ET0 + 300, p.getEt(), 0.06);
      // nadir from 1.5 km over a 0.25 km sphere, with up to ~0.3 m of simulated noise
      assertEquals(1.5, norm(p.getScPosXYZ()), 1e-3);
      assertEquals(1.25, p.getRange(), 3e-3);
      // The separation of the intercept and spacecraft vectors, seen from the body centre, must be
      // under 0.1 degrees: the spot lies beneath the spacecraft.
      assertEquals(0, Math.toDegrees(new Vector3(p.getLidarPointXYZ()).sep(new Vector3(p.getScPosXYZ()))), 0.1);
      // The UTC field is compared after trim, so padding in the record is allowed.
      assertEquals(new TDBTime(p.getEt()).toUTCString("ISOD", 6), p.getUtc().trim());
    }
    // Without --ck the tool must exit with 1 and report the missing option on stderr.
    r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2", "--spice", k.meta.getPath(), "--obj",
        k.shape.getPath(), "--output", "x.l2", "--config", "ola.cfg");
    assertEquals(1, r.exitCode);
    assertTrue(r.err, r.err.contains("Need to specify --ck"));
  }

  @Test
  public void perturbOLALevel2() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // the same orbit 10 m further along J2000 x
    File spk = k.write("shifted.tsp", SpiceTestKernels.table("SPK_-64", "CENTER = 2101955", t -> {
      double[] s = SpiceTestKernels.scState(t);
      // 0.01 km is the 10 m shift.
      s[0] += 0.01;
      return s;
    }, "STATES"));
    List<LidarPoint> in = new ArrayList<>();
    // Three shots at ET0 + 100, 200 and 300, with spacecraft positions that are not on the orbit;
    // the tool must replace them.
    for (int i = 0; i < 3; i++)
      in.add(point(ET0 + 100 * (i + 1), new double[] {0.25, 0.01 * i, 0}, new double[] {1.4, 0.5, 0.1 * i}));
    writeL2(new File(dir, "in.l2"), in);
    // This tool takes single-dash options, unlike SimulateOLALevel2.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.PerturbOLALevel2", "-spice", k.meta.getPath(),
        "-l2in", "in.l2", "-l2out", "out.l2", "-spk", spk.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    List<LidarPoint> out = readL2(new File(dir, "out.l2"));
    assertEquals(3, out.size());
    for (int i = 0; i < 3; i++) {
      LidarPoint a = in.get(i), b = out.get(i);
      // A 10 m shift in J2000 stays 10 m after rotation into IAU_BENNU, so the new position must
      // be 0.01 km from the unshifted kernel position.
      assertEquals(0.01, dist(b.getScPosXYZ(), scBodyFixed(k, a.getEt())), 1e-6);
      // the intercept moves with the spacecraft, so the line of sight and range stay
      for (int j = 0; j < 3; j++)
        assertEquals(a.getLidarPointXYZ()[j] - a.getScPosXYZ()[j], b.getLidarPointXYZ()[j] - b.getScPosXYZ()[j], 1e-9);
      assertEquals(a.getRange(), b.getRange(), 1e-9);
      // The radius must be recomputed as the length of the moved intercept.
      assertEquals(norm(b.getLidarPointXYZ()), b.getRad(), 1e-9);
    }
    // Without -spk the usage text goes to stdout and the exit code is 1.
    r = JobRunner.run(dir, "fennebex.tools.PerturbOLALevel2", "-spice", k.meta.getPath(), "-l2in", "in.l2",
        "-l2out", "x.l2");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("usage: PerturbOLALevel2"));
  }

  private static void fits(File f, String dateObs, String sclk, int filter) throws Exception {
    // A 4 by 4 image of shorts carries the header. Only DATE_OBS, SCLK_STR and MTR_POS (the
    // filter) vary between calls; the rest are fixed.
    BasicHDU<?> hdu = FitsFactory.hduFactory(new short[4][4]);
    Header h = hdu.getHeader();
    h.addValue("DATE_OBS", dateObs, "");
    h.addValue("SCLK_STR", sclk, "");
    h.addValue("INSTRUME", "MAPCAM", "");
    h.addValue("CAMERAID", 0, "");
    h.addValue("MTR_POS", filter, "");
    h.addValue("EXPTIME", 100.0, "");
    h.addValue("NCCHTEMP", 3, "");
    Fits fits = new Fits();
    fits.addHDU(hdu);
    // The file is opened read-write and closed by try-with-resources once the HDU has been
    // written.
    try (BufferedFile bf = new BufferedFile(f.getPath(), "rw")) {
      fits.write(bf);
    }
  }

  @Test
  public void processFits() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // mid-exposure (100 ms) times ET0+300 and ET0+600
    fits(new File(dir, "m1.fits"), "2019-01-05T22:43:50.766", "1/0100000300.00000", 2);
    fits(new File(dir, "m2.fits"), "2019-01-05T22:48:50.766", "1/0100000600.65000", 0);
    // m2.fits is processed twice, yet two lines are expected below, so a repeated file must not
    // add a second record.
    for (String f : new String[] {"m1.fits", "m2.fits", "m2.fits"})
      assertEquals(0, JobRunner.run(dir, "fennebex.tools.ProcessFits", k.lsk.getPath(), f).exitCode);
    String[] lines = txt(new File(dir, "make_sumfiles.in")).split("\n");
    assertEquals(2, lines.length);
    // half the exposure is 3277 clock ticks of 1/65536 s; 65000 + 3277 carries into the seconds
    assertEquals(String.format("%12s%28s%5d%5d%5d%10d%10d%65s", "M600000300F2", "1/0100000300.03277", 1, 1, 1, 3, 0,
        "m1.fits"), lines[0]);
    // With half exposure 3277 ticks, m1 goes from fraction 00000 to 03277. For m2, 65000 + 3277 =
    // 68277, which is at least 65536, so the second rises from 600 to 601 and the fraction becomes
    // 68277 - 65536 = 2741.
    assertTrue(lines[1], lines[1].startsWith("M600000600F0          1/0100000601.02741    1"));
    // With only the FITS argument, the lsk file is missing, so the tool prints usage and exits
    // with 1.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.ProcessFits", "m1.fits");
    assertEquals(1, r.exitCode);
    assertTrue(r.out, r.out.contains("Usage: ProcessFits lskFile fitsFile"));
  }

  private static double[] numbers(String line) {
    // Leading spaces are trimmed and any tokens after the third, such as labels like SCOBJ or CZ,
    // are ignored.
    String[] p = line.trim().split("\\s+");
    return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])};
  }

  /** A make_sumfiles.in record in the columns ProcessFits writes. */
  private static String rec(String name, String clock, int binning, String fits) {
    // The binning fills the third of the five integer columns; the others are fixed at 1, 1, 3 and
    // 0, the values processFits expects.
    return String.format("%12s%28s%5d%5d%5d%10d%10d%65s%n", name, clock, 1, 1, binning, 3, 0, fits);
  }

  @Test
  public void makeSumFile() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // The kernel path entry names the temporary folder, and meta.tm is listed between KERNELS and
    // END_KRNLS.
    Files.write(new File(dir, "make_sumfiles.txt").toPath(), String.join("\n", "1  NCAM", "'ORX_OCAMS_MAPCAM'",
        "1024 1024", "125.2 512.5 512.5", "117.647, 0, 0, 0, 117.647, 0", "1, 2, 3", "0, 4095", "1  NSC", "-64",
        "1.d-3,1.d-3,1.d-3", "2.d-3,2.d-3,2.d-3", "2101955", "'IAU_BENNU'", "'LT+S'", "'" + dir.getPath() + "'",
        "KERNELS", "meta.tm", "END_KRNLS", "").getBytes());
    // one image by UTC (as ProcessFits writes it without SCLK_STR), one by spacecraft clock (TDT 6e8+600) with binning 2
    Files.write(new File(dir, "make_sumfiles.in").toPath(),
        (rec("M600000300F0", "2019 JAN 05 22:43:50.816", 1, "a.fits") + rec("M600000600F0", "1/0100000600.00000", 2,
            "b.fits")).getBytes());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.MakeSumFile", "make_sumfiles.in", "make_sumfiles.txt");
    assertEquals(r.all(), 0, r.exitCode);
    // Expected ephemeris times, in the same order as the images in make_sumfiles.in.
    double[] ets = {ET0 + 300, ET0 + 600};
    String[] names = {"M600000300F0", "M600000600F0"};
    String[] randv = txt(new File(dir, "RandV.TXT")).split("\n");
    String[] iframe = txt(new File(dir, "IFRAME.TXT")).split("\n");
    for (int i = 0; i < 2; i++) {
      // One SUM file is written per image under SUMFILES, named after the image.
      String[] sum = txt(new File(dir, "SUMFILES/" + names[i] + ".SUM")).split("\n");
      assertEquals(names[i], sum[0]);
      // The second line is the image time as UTC in SPICE "C" format with 3 decimals.
      assertEquals(new TDBTime(ets[i]).toUTCString("C", 3), sum[1]);
      assertEquals(i == 0 ? 1024 : 512, (int) numbers(sum[2])[0]);
      // SCOBJ is the body centre seen from the spacecraft; the camera looks straight at it
      double[] scobj = numbers(sum[4]), cz = numbers(sum[7]);
      assertEquals(0, dist(scobj, bodyFixed(k, 2101955, -64, ets[i])), 1e-6);
      // A dot product of 1 with the unit SCOBJ means CZ is a unit vector pointing exactly along
      // SCOBJ.
      assertEquals(1, new Vector3(cz).dot(new Vector3(scobj).hat()), 1e-9);
      assertTrue(new File(dir, "NOMINALS/" + names[i] + ".NOM").isFile());
      // RandV: TDB seconds, range, speed (1.5 km * 2 pi / 7200 s)
      String[] rv = randv[i].trim().split("\\s{2,}");
      assertEquals(ets[i], Double.parseDouble(rv[2]), 1e-3);
      assertEquals(1.5, Double.parseDouble(rv[3]), 1e-4);
      // 1.5 * 2π / 7200 ≈ 0.0013090 km/s.
      assertEquals(1.5 * 2 * Math.PI / 7200, Double.parseDouble(rv[4]), 1e-7);
      // IFRAME: the boresight RA/DEC is the direction of SCOBJ in J2000, the Sun's that of -Bennu
      String[] f = iframe[2 + i].trim().split("\\s+");
      double[] w0 = {Double.parseDouble(f[5]), Double.parseDouble(f[6]), Double.parseDouble(f[7])};
      // Right ascension is atan2(y, x) of the vector in columns 5 to 7, in degrees.
      assertEquals(Math.toDegrees(Math.atan2(w0[1], w0[0])), Double.parseDouble(f[8]), 1e-4);
      // Declination is asin(z / |w|), in degrees.
      assertEquals(Math.toDegrees(Math.asin(w0[2] / norm(w0))), Double.parseDouble(f[9]), 1e-4);
      assertEquals(187.59, Double.parseDouble(f[11]), 0.01);
    }
    // a rerun keeps the SUM files of earlier runs and the RandV records of images it does not redo
    File sum = new File(dir, "SUMFILES/M600000600F0.SUM");
    List<String> edited = new ArrayList<>(Files.readAllLines(sum.toPath()));
    edited.set(4, "edited SCOBJ");
    Files.write(sum.toPath(), edited);
    // The rerun input lists only the second image.
    Files.write(new File(dir, "make_sumfiles.in").toPath(), rec("M600000600F0", "1/0100000600.00000", 2, "b.fits").getBytes());
    assertEquals(0, JobRunner.run(dir, "fennebex.tools.MakeSumFile", "make_sumfiles.in", "make_sumfiles.txt").exitCode);
    // The edited line survives, so the rerun left the existing SUM file untouched.
    assertEquals("edited SCOBJ", Files.readAllLines(sum.toPath()).get(4));
    // The first image, not in this run's input, keeps its RandV record.
    assertTrue(txt(new File(dir, "RandV.TXT")).contains("M600000300F0"));
    // With the config file argument missing, the usage text goes to stdout and the exit code is 1.
    r = JobRunner.run(dir, "fennebex.tools.MakeSumFile", "make_sumfiles.in");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: MakeSumFile make_sumfiles.in make_sumfiles.txt"));
  }

  @Test
  public void mapLidarToCamera() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    List<LidarPoint> shots = new ArrayList<>();
    for (int i = 0; i < 3; i++)
      shots.add(point(ET0 + 300 + 0.1 * i, new double[] {0, 0, 0.25}, new double[] {0, 0, 1.5}));
    writeL2(new File(dir, "ola.l2"), shots);
    Files.write(new File(dir, "cam.cfg").toPath(), String.join("\n", "spice.camera.id = -64361",
        "spice.camera.width = 1024", "spice.camera.height = 1024", "spice.camera.ifov = 67.675",
        "spice.lidar.id = -64402", "spice.lidar.spotSize = 200", "spice.spacecraft.id = -64", "spice.body = BENNU",
        "spice.frame = IAU_BENNU", "shapeModel = " + k.shape.getPath(), "").getBytes());
    // The camera time is the first shot's time in ISO calendar form to the millisecond.
    String camTime = new TDBTime(ET0 + 300).toUTCString("ISOC", 3);
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.MapLidarToCamera", "-spice", k.meta.getPath(), "-config",
        "cam.cfg", "-cameraTime", camTime, "-l2File", "ola.l2", "-quiet", "-outPNG", "mask.png");
    assertEquals(r.all(), 0, r.exitCode);
    List<String> rows = new ArrayList<>();
    // Only lines that start with the shots' UTC prefix are data rows; three are expected, one per
    // shot.
    for (String line : r.out.split("\n"))
      if (line.startsWith("2019-"))
        rows.add(line);
    assertEquals(r.out, 3, rows.size());
    // camera and lidar both look at the body centre; the lidar sits 0.5 m off the spacecraft centre
    String[] f = rows.get(0).split(",\\s*");
    double px = Double.parseDouble(f[6]), py = Double.parseDouble(f[7]);
    // 511.5 is the centre of a 1024-pixel axis with pixel centres at whole numbers: (1024 - 1) /
    // 2.
    assertEquals(511.5, px, 3);
    assertEquals(511.5, py, 3);
    assertEquals(1.25, Double.parseDouble(f[8]), 0.002);
    BufferedImage png = ImageIO.read(new File(dir, "mask.png"));
    assertEquals(1024, png.getWidth());
    int green = 0;
    // Counts opaque pure-green pixels (ARGB 0xff00ff00) in the 13 by 13 block from 505 to 517
    // around the centre. Between one and three are allowed.
    for (int x = 505; x < 518; x++)
      for (int y = 505; y < 518; y++)
        green += png.getRGB(x, y) == 0xff00ff00 ? 1 : 0;
    assertTrue(green > 0 && green <= 3);
    // a SUM file with the camera 2 km up the z axis aimed at the first lidar spot puts it at the centre
    double[] spot = {Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3])};
    // For a spot at (0, 0, 0.25), cz = (0, 0, -1) and cx = cz × (0, 1, 0) = (1, 0, 0), which
    // completes the frame with the CY of 0 1 0 written below.
    Vector3 cz = new Vector3(spot).sub(new Vector3(0, 0, 2)).hat();
    Vector3 cx = cz.cross(new Vector3(0, 1, 0)).hat();
    // The regex strips brackets and commas from Vector3's text, so CX and CZ are written as plain
    // space-separated numbers.
    Files.write(new File(dir, "cam.SUM").toPath(), String.format("CAM%n%s%n 1024 1024 0 4095%n 125 512.5 512.5%n"
        + " 0.0D+00 0.0D+00 -2.0D+00  SCOBJ%n %s  CX%n 0 1 0  CY%n %s  CZ%n", camTime,
        cx.toString().replaceAll("[(),]", " "), cz.toString().replaceAll("[(),]", " ")).getBytes());
    r = JobRunner.run(dir, "fennebex.tools.MapLidarToCamera", "-spice", k.meta.getPath(), "-config", "cam.cfg",
        "-cameraTime", camTime, "-l2File", "ola.l2", "-quiet", "-sumFile", "cam.SUM");
    assertEquals(r.all(), 0, r.exitCode);
    // With the camera aimed straight at the spot, the pixel must be exactly 511.50, 511.50.
    assertTrue(r.out, r.out.contains("   511.50,   511.50, "));
    // Both missing options are named in one message on stdout.
    r = JobRunner.run(dir, "fennebex.tools.MapLidarToCamera", "-spice", k.meta.getPath(), "-config", "cam.cfg");
    assertTrue(r.out, r.out.startsWith("Missing required options: cameraTime, l2File"));
  }

  /** Points of a binary legacy VTK polydata file. */
  private static double[][] vtkPoints(File f) throws IOException {
    byte[] b = Files.readAllBytes(f.toPath());
    // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets; the binary data
    // is read from eol + 1.
    String s = new String(b, StandardCharsets.ISO_8859_1);
    int at = s.indexOf("POINTS ");
    int eol = s.indexOf('\n', at);
    // The header line reads "POINTS n type": head[1] is the point count and head[2] the scalar
    // type.
    String[] head = s.substring(at, eol).trim().split("\\s+");
    int n = Integer.parseInt(head[1]);
    // ByteBuffer reads big-endian by default, the byte order of binary legacy VTK data.
    ByteBuffer buf = ByteBuffer.wrap(b, eol + 1, b.length - eol - 1);
    double[][] p = new double[n][3];
    for (int i = 0; i < n; i++)
      for (int j = 0; j < 3; j++)
        p[i][j] = head[2].equals("float") ? buf.getFloat() : buf.getDouble();
    return p;
  }

  @Test
  public void globalStripAdjust() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // The L2 files sit in their own folder, passed to the tool with -l2dir.
    File l2dir = tmp.newFolder("l2");
    // one record is kept from each file: its first
    writeL2(new File(l2dir, "a.l2"), List.of(point(ET0 + 100, new double[] {0.25, 0, 0}, new double[] {1.5, 0, 0}),
        point(ET0 + 101, new double[] {0.25, 0, 0}, new double[] {1.5, 0.1, 0})));
    writeL2(new File(l2dir, "b.l2"), List.of(point(ET0 + 700, new double[] {0, 0.25, 0}, new double[] {0, 1.5, 0})));
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.GlobalStripAdjust", "-l2dir", l2dir.getPath(), "-spice",
        k.meta.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    double[][] eph = vtkPoints(new File(dir, "ephemeris.vtk")), adj = vtkPoints(new File(dir, "adjusted.vtk"));
    // the first point comes twice
    assertEquals(3, eph.length);
    assertEquals(3, adj.length);
    // Index 1 is the first record of a.l2 at ET0 + 100 and index 2 the record of b.l2 at ET0 +
    // 700. The record at ET0 + 101 does not appear.
    assertEquals(0, dist(eph[1], scBodyFixed(k, ET0 + 100)), 1e-5);
    assertEquals(0, dist(eph[2], scBodyFixed(k, ET0 + 700)), 1e-5);
    // The adjusted points equal the spacecraft positions written into the kept records.
    assertEquals(0, dist(adj[1], new double[] {1.5, 0, 0}), 1e-5);
    assertEquals(0, dist(adj[2], new double[] {0, 1.5, 0}), 1e-5);
    // Without -spice the tool names that option at the start of stdout.
    r = JobRunner.run(dir, "fennebex.tools.GlobalStripAdjust", "-l2dir", l2dir.getPath());
    assertTrue(r.out, r.out.startsWith("Missing required option: spice"));
  }

  @Test
  public void adjustL2WithSmoothTrajectory() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // Loaded in this JVM to compute the true positions below.
    KernelDatabase.load(k.meta.getPath());
    ReferenceFrame j2000 = new ReferenceFrame("J2000"), bennu = new ReferenceFrame("IAU_BENNU");
    // 40 shots over 117 s, the spacecraft positions off the orbit by +-10 m
    List<LidarPoint> in = new ArrayList<>();
    List<double[]> truth = new ArrayList<>();
    for (int i = 0; i < 40; i++) {
      // For i from 0 to 39 this gives ET0 + 200 to ET0 + 317, which is 117 s.
      double et = ET0 + 200 + 3 * i;
      // The J2000 orbit position is rotated into IAU_BENNU at the same time, with no light-time
      // correction.
      double[] sc = j2000.getPositionTransformation(bennu, new TDBTime(et))
          .mxv(new Vector3(SpiceTestKernels.scState(et))).toArray();
      truth.add(sc);
      // Each axis gets up to 0.01 km of deterministic noise from sines and cosines of integer
      // multiples of i.
      double[] noisy = {sc[0] + 0.01 * Math.sin(7 * i), sc[1] + 0.01 * Math.cos(5 * i), sc[2] - 0.01 * Math.sin(3 * i)};
      // The spot is the point on the 0.25 sphere directly below the true position.
      in.add(point(et, new Vector3(sc).hat().scale(0.25).toArray(), noisy));
    }
    File l2 = new File(dir, "track.l2");
    writeL2(l2, in);
    // The list holds one L2 path per line, here a single absolute path.
    Files.write(new File(dir, "l2.list").toPath(), (l2.getPath() + "\n").getBytes());
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.AdjustL2WithSmoothTrajectory", "-degree", "3", "-frame",
        "IAU_BENNU", "-pck", k.pck.getPath(), "-lsk", k.lsk.getPath(), "-l2List", "l2.list", "-outputDir", "out",
        "-writePositions", "pos.csv");
    assertEquals(r.all(), 0, r.exitCode);
    List<LidarPoint> out = readL2(new File(dir, "out/track.l2"));
    assertEquals(40, out.size());
    double worst = 0;
    for (int i = 0; i < 40; i++) {
      LidarPoint a = in.get(i), b = out.get(i);
      worst = Math.max(worst, dist(b.getScPosXYZ(), truth.get(i)));
      // Each shot's spot-minus-spacecraft vector must be unchanged, so the spot moves with the
      // corrected position.
      for (int j = 0; j < 3; j++)
        assertEquals(a.getLidarPointXYZ()[j] - a.getScPosXYZ()[j], b.getLidarPointXYZ()[j] - b.getScPosXYZ()[j], 1e-9);
    }
    // 0.005 km is half the noise amplitude.
    assertTrue("largest distance from the orbit " + worst, worst < 0.005);
    // The positions file has one line per shot plus one more.
    assertEquals(41, txt(new File(dir, "pos.csv")).split("\n").length);
    // a positions file that cannot be opened fails the run
    r = JobRunner.run(dir, "fennebex.tools.AdjustL2WithSmoothTrajectory", "-degree", "3", "-frame", "IAU_BENNU",
        "-pck", k.pck.getPath(), "-lsk", k.lsk.getPath(), "-l2List", "l2.list", "-outputDir", "out2",
        "-writePositions", "no/pos.csv");
    assertEquals(r.all(), 1, r.exitCode);
    r = JobRunner.run(dir, "fennebex.tools.AdjustL2WithSmoothTrajectory", "-degree", "3", "-frame", "IAU_BENNU",
        "-pck", k.pck.getPath(), "-l2List", "l2.list", "-outputDir", "out");
    assertTrue(r.out, r.out.startsWith("Missing required option: lsk"));
  }

  @Test
  public void simulateOLALevel2RasterScans() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // Half-size 1 gives scans 2 * 1 + 1 = 3 points on a side.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2RasterScans", "--half-size", "1",
        k.shape.getPath(), "scans/");
    assertEquals(r.all(), 0, r.exitCode);
    // one 3 x 3 scan per face of a thrice subdivided icosahedron
    assertEquals(2560, new File(dir, "scans").list().length);
    List<LidarPoint> scan = readL2(new File(dir, "scans/ola-fake-l2-0007.tab"));
    assertEquals(9, scan.size());
    for (int i = 0; i < 9; i++) {
      LidarPoint p = scan.get(i);
      // Scan 7 starts 7 * 2700 s after the fixed base time, and its nine shots are 0.1 ms apart.
      assertEquals(6.0276966718493E08 + 7 * 2700 + i * 1e-4, p.getEt(), 1e-6);
      // Unlike SimulateOLALevel2, the UTC must match without trimming.
      assertEquals(new TDBTime(p.getEt()).toUTCString("ISOD", 6), p.getUtc());
      assertEquals(1, norm(p.getScPosXYZ()), 1e-6);
      // The range must equal the spacecraft-to-spot distance.
      assertEquals(dist(p.getLidarPointXYZ(), p.getScPosXYZ()), p.getRange(), 1e-6);
    }
    // With the OBJ file missing, the usage text goes to stdout and the exit code is 1.
    r = JobRunner.run(dir, "fennebex.tools.SimulateOLALevel2RasterScans", "scans/");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: SimulateRasterScan <input-obj-file> <output-folder>"));
  }

  private static double[] xTargets(File db) throws Exception {
    // Indexed by lidar id, so ids must be 0 to 191; an id outside that range throws
    // ArrayIndexOutOfBoundsException and an absent id leaves 0.
    double[] x = new double[192];
    try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath());
        ResultSet rs = c.createStatement().executeQuery("select id, xtarget from lidar order by id")) {
      while (rs.next())
        x[rs.getInt(1)] = rs.getDouble(2);
    }
    return x;
  }

  @Test
  public void distributedStripAdjustment() throws Exception {
    File dir = tmp.getRoot();
    SpiceTestKernels k = new SpiceTestKernels(dir);
    // 192 shots, one a second, on facet centres of the model, all 5 m off along x
    LidarTestData.Sphere sphere = new LidarTestData.Sphere();
    List<byte[]> shots = new ArrayList<>();
    // 12 longitudes times 8 latitudes times 2 halves gives 192 shots.
    for (int lon = 0; lon < 120; lon += 10)
      for (int lat = -40; lat < 40; lat += 10)
        for (int half = 0; half < 2; half++) {
          double[] c = sphere.center(sphere.face(lat, lon) + half);
          // The spot is the facet centre on the 0.25 sphere, moved +0.005 km in x.
          double[] p = {0.25 * c[0] + 0.005, 0.25 * c[1], 0.25 * c[2]};
          // f scales p so that |f p| = |p| + 0.5, which puts the spacecraft 0.5 km further out
          // along the same ray.
          double f = (norm(p) + 0.5) / norm(p);
          // Using the list size as the time offset gives one shot a second from ET0.
          shots.add(LidarTestData.record(ET0 + shots.size(), 0, 0.5, 0.1, p, new double[] {f * p[0], f * p[1], f * p[2]}));
        }
    LidarTestData.write(new File(dir, "track.dat"), shots);
    Files.write(new File(dir, "list.txt").toPath(), "track.dat\n".getBytes());
    // Builds track.db from the files named in list.txt and the shape model.
    JobRunner.Result r = JobRunner.run(dir, "fennebex.tools.OLAL2SqlDatabaseGenerator", "list.txt", k.shape.getPath(),
        "track.db");
    assertEquals(r.all(), 0, r.exitCode);
    // The work folder is created before the run that names it as its last argument.
    tmp.newFolder("work");
    // windows of shots 0-99 and 100-191, each moved back onto the model by lidar-optimize
    r = JobRunner.run(dir, "fennebex.tools.DistributedStripAdjustment", "--min-window-number-points", "50",
        "--max-window-number-points", "100", "--window-separation", "100", "--translation-only", "--save-windows",
        "track.db", k.shape.getPath(), "out.db", "err.csv", "work");
    assertEquals(r.all(), 0, r.exitCode);
    // A header and one row per window are expected.
    String[] rows = txt(new File(dir, "err.csv")).split("\n");
    assertEquals(3, rows.length);
    for (int i = 1; i < 3; i++) {
      String[] f = rows[i].split(",");
      // Column 2 must show the -0.005 x translation that undoes the shift, and column 3 no y
      // translation.
      assertEquals(-0.005, Double.parseDouble(f[2]), 1e-4);
      assertEquals(0, Double.parseDouble(f[3]), 1e-4);
      assertTrue(rows[i], Double.parseDouble(f[7]) > 1e-3 && Double.parseDouble(f[12]) < 1e-5);
      // Column 18 is the window's first shot time: ET0 for row 1 and ET0 + 100 for row 2.
      assertEquals(new TDBTime(ET0 + 100 * (i - 1)).toUTCString("ISOD", 4), f[18]);
    }
    double[] before = xTargets(new File(dir, "track.db")), after = xTargets(new File(dir, "out.db"));
    // Every shot's x target must be moved back by 0.005.
    for (int i = 0; i < 192; i++)
      assertEquals(before[i] - 0.005, after[i], 1e-4);
    // Without the work folder argument, the usage text is printed and the exit code is 1.
    r = JobRunner.run(dir, "fennebex.tools.DistributedStripAdjustment", "track.db", k.shape.getPath(), "out.db", "err.csv");
    assertEquals(1, r.exitCode);
    assertTrue(r.out.contains("Usage: DistributedStripAdjustment [options] <lidar-sqlite-db> <obj-shapemodel>"));
  }
}
