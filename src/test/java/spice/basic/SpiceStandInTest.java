package spice.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.util.SPICEUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The time conversion and the state and orientation interpolation that the SPICE jobs rest on,
 * checked against values worked out by hand.
 */
public class SpiceStandInTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File kernel(String name, String data) throws Exception {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), ("KPL\n\\begindata\n" + data + "\n\\begintext\n").getBytes());
    return f;
  }

  @BeforeClass
  public static void loadLeapSeconds() throws Exception {
    KernelDatabase.load(SPICEUtil.getLeapSecondFile());
  }

  @Test
  public void utcToTdb() throws Exception {
    // J2000 noon UTC: 32 leap seconds + 32.184 s + TDB-TT of 1.657e-3 sin(E) s
    assertEquals(64.18392728473108, new TDBTime("2000-01-01T12:00:00").getTDBSeconds(), 1e-9);
    assertEquals(64.18392728473108, new TDBTime("2000 JAN 01 12:00:00.000 UTC").getTDBSeconds(), 1e-9);
    // the leap second at the end of 2016 makes the last minute 61 s long
    TDBTime before = new TDBTime("2016-12-31T23:59:59"), leap = new TDBTime("2016-366T23:59:60.5");
    assertEquals(2.0, new TDBTime("2017-01-01T00:00:00").getTDBSeconds() - before.getTDBSeconds(), 1e-6);
    assertEquals("2016-12-31T23:59:60.500", leap.toUTCString("ISOC", 3));
    assertEquals("2016 DEC 31 23:59:60", new TDBTime(leap.getTDBSeconds() - 0.3).toUTCString("C", 0));
    assertEquals("2019-008T17:57:38.191", new TDBTime("2019 JAN 08 17:57:38.191").toUTCString("ISOD", 3));
    try {
      new TDBTime("2019-13-01T00:00:00");
      fail("month 13 was accepted");
    } catch (SpiceErrorException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("BADTIMESTRING"));
    }
  }

  @Test
  public void stateAndFrameInterpolation() throws Exception {
    // body 1001 circles 1000 (itself fixed to 10) at 100 km once a day; samples every 10 minutes
    double w = 2 * Math.PI / 86400;
    StringBuilder e = new StringBuilder(), s = new StringBuilder(), q = new StringBuilder();
    for (int i = 0; i <= 144; i++) {
      double t = 600 * i, a = w * t;
      e.append(' ').append(t);
      s.append(String.format(" %.15e %.15e 0 %.15e %.15e 0", 100 * Math.cos(a), 100 * Math.sin(a),
          -100 * w * Math.sin(a), 100 * w * Math.cos(a)));
      // frame 1001's z axis spins a full turn a day: quaternion of a rotation by -a about z
      q.append(String.format(" %.15e 0 0 %.15e", Math.cos(a / 2), -Math.sin(a / 2)));
    }
    KernelDatabase.load(kernel("tables.tk", "SPK_1001_CENTER = 1000\nSPK_1001_EPOCHS = (" + e + ")\n"
        + "SPK_1001_STATES = (" + s + ")\nSPK_1000_CENTER = 10\nSPK_1000_EPOCHS = ( 0 86400 )\n"
        + "SPK_1000_STATES = ( 5 0 0 0 0 0 5 0 0 0 0 0 )\nCK_-9_EPOCHS = (" + e + ")\nCK_-9_QUATERNIONS = (" + q + ")\n"
        + "FRAME_SPIN = -9000\nFRAME_-9000_NAME = 'SPIN'\nFRAME_-9000_CLASS = 3\nFRAME_-9000_CLASS_ID = -9\n"
        + "FRAME_-9000_CENTER = 1000").getPath());
    double t = 600 * 40.5, a = w * t;
    StateRecord sr = new StateRecord(new Body(1001), new TDBTime(t), new ReferenceFrame("J2000"),
        new AberrationCorrection("NONE"), new Body(10));
    // halfway between samples the cubic Hermite error is about (w h)^4 / 384 * 100 km = 1e-6 km
    assertEquals(5 + 100 * Math.cos(a), sr.getPosition().getElt(0), 1e-5);
    assertEquals(100 * Math.sin(a), sr.getPosition().getElt(1), 1e-5);
    assertEquals(100 * w, sr.getVelocity().norm(), 1e-7);
    assertEquals(Math.sqrt(Math.pow(5 + 100 * Math.cos(a), 2) + Math.pow(100 * Math.sin(a), 2)) / 299792.458,
        sr.getLightTime().getMeasure(), 1e-9);
    // in the spinning frame the body stands still on its x axis
    Matrix33 m = new ReferenceFrame("J2000").getPositionTransformation(new ReferenceFrame(-9000), new TDBTime(t));
    Vector3 r = m.mxv(new Vector3(Math.cos(a), Math.sin(a), 0));
    assertEquals(1, r.getElt(0), 1e-12);
    sr = new StateRecord(new Body(1001), new TDBTime(t), new ReferenceFrame("SPIN"), new AberrationCorrection("NONE"),
        new Body(1000));
    assertEquals(100, sr.getPosition().getElt(0), 1e-5);
    assertEquals(0, sr.getVelocity().norm(), 1e-6);
    // outside the tables there is no state, and an unknown frame is reported
    try {
      new StateRecord(new Body(1001), new TDBTime(-1), new ReferenceFrame("J2000"), new AberrationCorrection("NONE"),
          new Body(10));
      fail("state outside the table");
    } catch (SpiceErrorException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("SPKINSUFFDATA"));
    }
    try {
      new ReferenceFrame("NO_SUCH_FRAME").getPositionTransformation(new ReferenceFrame("J2000"), new TDBTime(t));
      fail("unknown frame");
    } catch (SpiceErrorException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("UNKNOWNFRAME"));
    }
  }

  @Test
  public void binaryKernelIsRefused() throws Exception {
    File daf = new File(tmp.getRoot(), "orbit.bsp");
    Files.write(daf.toPath(), "DAF/SPK \0\0\0\2".getBytes());
    try {
      KernelDatabase.load(daf.getPath());
      fail("binary kernel was loaded");
    } catch (SpiceErrorException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("BINARYKERNEL"));
    }
  }
}
