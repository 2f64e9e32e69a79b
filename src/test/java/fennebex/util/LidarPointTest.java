package fennebex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The OLA level-2 record format as LidarPoint and L2File read and write it. */
public class LidarPointTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void recordFieldsAndUnitsRoundTrip() throws Exception {
    double[] pt = {0.9, -0.2, 0.3};
    double[] sc = {1.4, -0.3, 0.5};
    byte[] raw = LidarTestData.record(1234.5, 1, 0.55, 0.042, pt, sc);
    assertEquals(raw.length, LidarPoint.getRecordSize());

    DataInputStream in = new DataInputStream(new ByteArrayInputStream(raw));
    LidarPoint lp = LidarPoint.nextRecord(in);
    assertNull(LidarPoint.nextRecord(in));

    assertEquals(1234.5, lp.getEt(), 0);
    assertEquals(1235.0, lp.getOlaTimeTag(), 0);
    assertEquals(0.25, lp.getMetOffset(), 0);
    assertEquals(7, lp.getPowerCycleCount());
    assertEquals(1, lp.getLaser());
    assertEquals(4, lp.getScanPattern());
    assertEquals(1, lp.getFlagStatus());
    assertEquals(0.55, lp.getRange(), 1e-12); // stored in mm
    assertEquals(1.5, lp.getAzimuth(), 0);
    assertEquals(-2.5, lp.getElevation(), 0);
    assertEquals(0.042, lp.getIntensityReceived(), 0);
    assertArrayEquals(pt, lp.getLidarPointXYZ(), 1e-12); // stored in m
    assertArrayEquals(sc, lp.getScPosXYZ(), 1e-12);
    assertEquals(Math.toDegrees(Math.atan2(-0.2, 0.9)), lp.getEastLongitude(), 1e-12);
    assertEquals("000000000000012340", lp.getMet());
    assertEquals("2020-01-01T00:20:34.5000", lp.getUtc());

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    lp.writeL2Record(new DataOutputStream(bytes));
    assertArrayEquals(raw, bytes.toByteArray());
  }

  @Test
  public void l2FileOrdersByTimeAndCutsInclusiveWindows() throws Exception {
    File f = tmp.newFile("t.dat");
    double[] p = {1, 0, 0};
    LidarTestData.write(f, Arrays.asList(LidarTestData.nadirRecord(30, 0, p), LidarTestData.nadirRecord(10, 0, p),
        LidarTestData.nadirRecord(20, 2, p), LidarTestData.nadirRecord(40, 0, p)));
    L2File l2 = new L2File(f.getPath());
    List<LidarPoint> all = l2.getRecordsAsList();
    assertEquals(4, all.size());
    assertEquals(10, all.get(0).getEt(), 0);
    assertEquals(40, all.get(3).getEt(), 0);
    assertEquals(3, l2.getRecords(20, 40).size());
    assertEquals(2, l2.getRecords(20, 40).first().getFlagStatus());
  }
}
