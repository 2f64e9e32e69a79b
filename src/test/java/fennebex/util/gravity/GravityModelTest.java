package fennebex.util.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fennebex.util.NativeLibraryLoader;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Both polyhedron models on a cube of side 2 km: at a corner the closed-form cube value (the
 * Werner form is singular there), and on a plate both agree.
 */
public class GravityModelTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static GravityModel werner, cheng;

  /** Writes a cube of half-size h centred on the origin, 12 outward-facing triangles. */
  public static void writeCube(File obj, double h) throws IOException {
    try (PrintWriter pw = new PrintWriter(obj)) {
      for (int i = 0; i < 8; i++)
        pw.printf("v %s %s %s%n", (i & 4) == 0 ? -h : h, (i & 2) == 0 ? -h : h, (i & 1) == 0 ? -h : h);
      int[] f = {2, 4, 3, 2, 3, 1, 5, 7, 8, 5, 8, 6, 1, 5, 6, 1, 6, 2, 4, 8, 7, 4, 7, 3, 3, 7, 5, 3, 5, 1, 2, 6, 8, 2, 8, 4};
      for (int i = 0; i < f.length; i += 3)
        pw.printf("f %d %d %d%n", f[i], f[i + 1], f[i + 2]);
    }
  }

  @BeforeClass
  public static void load() throws IOException {
    NativeLibraryLoader.loadVtkLibraries();
    File obj = tmp.newFile("cube.obj");
    writeCube(obj, 1.0);
    werner = new GravityModelWerner(obj.getPath());
    cheng = new GravityModelCheng(obj.getPath());
  }

  @Test
  public void cornerAndFaceCenter() {
    // Potential at a corner of a cube of side a is 1.1900386 a^2 (G * density = 1); the Werner
    // form is singular there, the plate-by-plate form is not.
    double[] acc = new double[3];
    assertEquals(-1.1900386 * 4, cheng.getGravity(new double[] {1, 1, 1}, acc), 1e-6);
    assertEquals(acc[0], acc[1], 1e-12);
    assertTrue(acc[0] < 0);
    assertTrue(Double.isNaN(werner.getGravity(new double[] {1, 1, 1}, acc)));
    // Both agree at a point on a plate, where the default evaluation (plate centers) takes place.
    double[] center = {1, 1.0 / 3, -1.0 / 3};
    double[] accW = new double[3];
    double[] accC = new double[3];
    assertEquals(werner.getGravity(center, accW), cheng.getGravity(center, accC), 1e-12);
    for (int i = 0; i < 3; i++)
      assertEquals(accW[i], accC[i], 1e-12);
    assertTrue(accW[0] < 0);
  }
}
