/*
 * Checks the tilt rules directly and through the Shape2Tilt job. tilted builds normals with a
 * known 20-degree tilt and direction for the TiltUtil calls. A roof-shaped grid checks the region
 * statistics over a ridge. A single VTK triangle checks the facet radius uncertainty, and a config
 * map checks the command string the pipeline builds. The VTK libraries are loaded once before any
 * test, since the uncertainty test builds VTK objects.
 */
package fennebex.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import fennebex.JobRunner;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.TiltUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * The tilt rules: tilt and its direction, the region statistics over a ridge, the facet radius
 * uncertainty, and the Shape2Tilt command the pipeline builds.
 */
public class TiltRulesTest {

  /**
   * A fresh folder for each test, unlike the class-level folder in the job tests.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void loadVtk() {
    NativeLibraryLoader.loadVtkLibraries();
  }

  /**
   * The normal is cos 20 along radial r plus sin 20 along the azimuth in the east-north plane (e
   * east, k north); r, e and k are orthonormal, so n is a unit vector. Worked: lon 90, az 90 gives
   * r = (0, 1, 0), e = (-1, 0, 0) and n = (-sin 20, cos 20, 0).
   */
  private static double[] tilted(double lonDeg, double azDeg) {
    double lon = Math.toRadians(lonDeg), az = Math.toRadians(azDeg), th = Math.toRadians(20);
    double[] r = {Math.cos(lon), Math.sin(lon), 0};
    double[] e = {-Math.sin(lon), Math.cos(lon), 0};
    double[] k = {0, 0, 1};
    double[] n = new double[3];
    for (int i = 0; i < 3; i++)
      n[i] = Math.cos(th) * r[i] + Math.sin(th) * (Math.sin(az) * e[i] + Math.cos(az) * k[i]);
    return n;
  }

  @Test
  public void tiltIsFoldedToNinetyAndItsDirectionIsTheAzimuthFromNorth() {
    double[] p = {0, 10, 0};
    // p lies along +y, the radial direction at longitude 90, matching tilted(90, ...).
    assertEquals(20, TiltUtil.basicTiltDeg(p, tilted(90, 90)), 1e-9);
    // an inward normal gives the same tilt, not 160
    double[] in = tilted(90, 90);
    for (int i = 0; i < 3; i++) in[i] = -in[i];
    assertEquals(20, TiltUtil.basicTiltDeg(p, in), 1e-9);
    assertEquals(90, TiltUtil.basicTiltDir(90, tilted(90, 90)), 1e-9);
    assertEquals(0, TiltUtil.basicTiltDir(90, tilted(90, 0)), 1e-9);
    // Longitude 200 with azimuth 180 checks a direction measured on the far side of the x axis.
    assertEquals(180, TiltUtil.basicTiltDir(200, tilted(200, 180)), 1e-9);
    // west is 270, not -90
    assertEquals(270, TiltUtil.basicTiltDir(0, tilted(0, 270)), 1e-9);
  }

  @Test
  public void ridgeRegionAveragesBothSlopes() throws Exception {
    // true builds a roof whose two slopes meet at a ridge.
    TiltTestData roof = new TiltTestData(0, 0, true);
    File obj = new File(tmp.getRoot(), "roof.obj");
    roof.writeObj(obj, 0);
    File table = new File(tmp.getRoot(), "roof.txt");
    JobRunner.Result r = JobRunner.run(tmp.getRoot(), "fennebex.tools.Shape2Tilt", "--tilt-radius", "0.1",
        "--tilt-method", "MAX", "--obj-global", obj.getPath(), table.getPath());
    assertEquals(r.all(), 0, r.exitCode);
    assertTrue(r.out.contains("No sigma file passed by user!"));
    List<double[]> rows = TiltTestData.readTable(table);
    assertEquals(32, rows.size());
    // vertex heights -tan(20)|s| for s = 0, +-0.01, +-0.02 average -tan(20)*0.012; facet centers
    // lie at |s| = 0.01/3 .. 0.05/3, the farthest from that mean being 0.012 - 0.01/3
    double maxHeight = Math.tan(Math.toRadians(20)) * (0.012 - 0.01 / 3);
    for (int f = 0; f < 32; f++) {
      double[] row = rows.get(f);
      double[] c = roof.center(f);
      // Facets with negative y slope toward the west (270), the rest toward the east (90).
      assertEquals(c[1] < 0 ? 270 : 90, row[11], 1e-6);
      // the mean normal of the two slopes is radial (1,0,0)
      assertEquals(Math.toDegrees(Math.acos(c[0] / TiltTestData.norm(c))), row[12], 0.01);
      // Column 16 reaches the 20-degree slope of the ridge.
      assertEquals(20, row[16], 0.01);
      assertEquals(maxHeight, row[18], 1e-6);
      // no sigmas: every uncertainty is zero
      assertEquals(0, row[19], 0);
      assertEquals(0, row[24], 0);
      assertEquals(0, row[26], 0);
    }
  }

  @Test
  public void facetRadiusUncertaintyAddsRelativeSigmasInQuadrature() {
    vtkPoints points = new vtkPoints();
    points.SetDataTypeToDouble();
    points.InsertNextPoint(1, 0, 0);
    points.InsertNextPoint(0, 1, 0);
    points.InsertNextPoint(0, 0, 1);
    vtkCellArray cells = new vtkCellArray();
    cells.InsertNextCell(3);
    for (int i = 0; i < 3; i++) cells.InsertCellPoint(i);
    vtkPolyData poly = new vtkPolyData();
    poly.SetPoints(points);
    poly.SetPolys(cells);
    vtkFloatArray sigma = new vtkFloatArray();
    sigma.SetNumberOfTuples(3);
    for (int i = 0; i < 3; i++) sigma.SetValue(i, 0.01f);
    // |center| = 1/sqrt(3); radial sigmas: (1/sqrt(3)) * sqrt(3 * 0.01^2) = 0.01
    float[] radial = SigmaToAncillaryFits.calcFacetUncertainty(poly, sigma, new double[3]);
    assertEquals(0.01, radial[0], 1e-8);
    // sigmas along the facet normal (1,1,1)/sqrt(3) are sqrt(3) times longer along each vertex
    double s = 1 / Math.sqrt(3);
    float[] normal = SigmaToAncillaryFits.calcFacetUncertainty(poly, sigma, new double[] {s, s, s});
    // This is the radial value 0.01 times sqrt(3).
    assertEquals(0.01 * Math.sqrt(3), normal[0], 1e-8);
  }

  @Test
  public void shape2TiltCommandTakesTheRadiusOfItsMap() {
    Map<AltPipelnEnum, String> config = new HashMap<>();
    // Only the level-1 radius is set, so DOLOCALMAP2 falls back to the level-2 default.
    config.put(AltPipelnEnum.L1TILTMAJAXIS, "0.02");
    assertEquals("Shape2Tilt --tilt-radius 0.02 --fits-local in.fits out.fits",
        Shape2Tilt.getShape2TiltCmd(config, "in.fits", "out.fits", AltPipelnEnum.DOLOCALMAP1));
    assertEquals("Shape2Tilt --tilt-radius " + AltPipelnEnum.getDefault(AltPipelnEnum.L2TILTMAJAXIS)
        + " --fits-local in.fits out.fits",
        Shape2Tilt.getShape2TiltCmd(config, "in.fits", "out.fits", AltPipelnEnum.DOLOCALMAP2));
    try {
      // Types other than the two local maps are expected to throw a RuntimeException naming the
      // invalid type.
      Shape2Tilt.getShape2TiltCmd(config, "in.fits", "out.fits", AltPipelnEnum.DOREPORT);
      fail("DOREPORT is no tilt type");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("is not a valid tiltType"));
    }
  }
}
