package fennebex.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * The geometry rules the shape jobs rest on, on the octahedron |x|+|y|+|z| = 1 (faces facing out)
 * and icospheres: ray hits and misses, closest point/cell/vertex, lat/lon lookups, per-cell
 * geometry, statistics, plane fits and format round trips.
 */
public class ShapeGeometryTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static vtkPolyData octahedron;
  private static SmallBodyModel model;
  private static final double S3 = Math.sqrt(3);

  @BeforeClass
  public static void load() throws Exception {
    NativeLibraryLoader.loadVtkLibraries();
    File obj = tmp.newFile("octahedron.obj");
    Files.write(obj.toPath(), Arrays.asList("# octahedron", "v 1 0 0", "v -1 0 0", "v 0 1 0", "v 0 -1 0", "v 0 0 1",
        "v 0 0 -1", "f 1 3 5", "f 3 2 5", "f 2 4 5", "f 4 1 5", "f 3 1 6", "f 2 3 6", "f 4 2 6", "f 1 4 6"));
    octahedron = PolyDataUtil.loadOBJShapeModel(obj.getPath());
    model = new SmallBodyModel(octahedron);
  }

  @Test
  public void rayIntersectionHitsTheFirstFaceAndMisses() {
    double[] hit = new double[3];
    assertEquals(0, model.computeRayIntersection(new double[] {2, 0.2, 0.1}, new double[] {-3, 0, 0}, hit));
    assertArrayEquals(new double[] {0.7, 0.2, 0.1}, hit, 1e-12);
    // from the far side the first face met is the -x one
    assertEquals(1, model.computeRayIntersection(new double[] {-2, 0.2, 0.1}, new double[] {1, 0, 0}, hit));
    assertArrayEquals(new double[] {-0.7, 0.2, 0.1}, hit, 1e-12);
    // beside the model, and pointing away from it
    assertEquals(-1, model.computeRayIntersection(new double[] {2, 0.8, 0.8}, new double[] {-1, 0, 0}, hit));
    assertEquals(-1, model.computeRayIntersection(new double[] {2, 0.2, 0.1}, new double[] {1, 0, 0}, hit));
  }

  @Test
  public void closestPointLiesOnAFaceAnEdgeOrAVertex() {
    double[] closest = new double[3];
    assertEquals(0, model.findClosestCell(new double[] {1, 1, 1}, closest));
    assertArrayEquals(new double[] {1 / 3.0, 1 / 3.0, 1 / 3.0}, closest, 1e-12);
    assertArrayEquals(new double[] {0.5, 0.5, 0}, model.findClosestPoint(new double[] {1, 1, 0}), 1e-12);
    assertArrayEquals(new double[] {1, 0, 0}, model.findClosestPoint(new double[] {3, 0.1, -0.1}), 1e-12);
    assertArrayEquals(new double[] {0, 0, -1}, model.findClosestVertex(new double[] {0.1, 0.2, -0.6}), 0);
    // a point inside finds the nearest face too
    assertEquals(6, model.findClosestCell(new double[] {-0.1, -0.1, -0.2}));
  }

  @Test
  public void latLonLookupAndNormals() {
    double[] p = new double[3];
    assertEquals(0, model.getPointAndCellIdFromLatLon(Math.asin(1 / S3), Math.toRadians(45), p));
    assertArrayEquals(new double[] {1 / 3.0, 1 / 3.0, 1 / 3.0}, p, 1e-12);
    model.getPointAndCellIdFromLatLon(0, Math.toRadians(180), p);
    assertArrayEquals(new double[] {-1, 0, 0}, p, 1e-12);
    assertArrayEquals(new double[] {1 / S3, 1 / S3, -1 / S3}, model.getNormalAtPoint(new double[] {1, 1, -1}), 1e-7);
    assertArrayEquals(new double[] {-1 / S3, 1 / S3, 1 / S3}, model.getCellNormals().GetTuple3(1), 1e-7);
  }

  @Test
  public void cellInfoAndStatistics() {
    CellInfo ci = CellInfo.getCellInfo(octahedron, 0, new vtkIdList());
    assertEquals(S3 / 2, ci.area, 1e-12);
    assertArrayEquals(new double[] {1 / S3, 1 / S3, 1 / S3}, ci.normal, 1e-12);
    assertEquals(Math.toDegrees(Math.asin(1 / S3)), ci.latitude, 1e-9);
    assertEquals(45, ci.longitude, 1e-9);
    assertEquals(0, ci.tiltDeg, 1e-6);
    // circumscribed circle of the equilateral face with side sqrt(2)
    assertEquals(Math.sqrt(2) / S3, ci.getCircumscribingRadius(), 1e-12);
    assertEquals(315, CellInfo.getCellInfo(octahedron, 7, new vtkIdList()).longitude, 1e-9);

    PolyDataStatistics stats = new PolyDataStatistics(octahedron);
    assertTrue(stats.isClosed());
    assertEquals(4 / 3.0, stats.getVolume(), 1e-12);
    assertEquals(Math.sqrt(2), stats.getMeanEdgeLength(), 1e-12);
    assertArrayEquals(new double[3], stats.getCentroid(), 1e-12);
    String area = stats.getShapeModelStats().get(2);
    assertEquals(4 * S3, Double.parseDouble(area.substring(area.indexOf(':') + 1)), 1e-12);

    vtkPolyData open = new vtkPolyData();
    open.DeepCopy(octahedron);
    open.DeleteCell(7);
    open.RemoveDeletedCells();
    assertFalse(new PolyDataStatistics(open).isClosed());
  }

  @Test
  public void cylinderCheckAndPlaneFit() {
    double[] center = {0, 0, 0};
    double[] axis = {0, 0, 5};
    PointInCylinderChecker checker = new PointInCylinderChecker(center, axis, 1.0);
    center[0] = 10; // the checker keeps its own copy
    assertTrue(checker.checkPointIsInRegion(new double[] {0.5, 0.5, 100}));
    assertFalse(checker.checkPointIsInRegion(new double[] {1, 1, 0}));

    vtkPoints points = new vtkPoints();
    for (double[] p : new double[][] {{0, 0, 2}, {1, 0, 2}, {0, 1, 2}, {1, 1, 2}, {0.5, 3, 2}}) points.InsertNextPoint(p);
    vtkPolyData plane = new vtkPolyData();
    plane.SetPoints(points);
    double[] pointOnPlane = new double[3];
    Rotation rot = PolyDataUtil2.fitPlaneToPolyData(plane, pointOnPlane);
    double[][] m = rot.getMatrix();
    assertArrayEquals(new double[] {0, 0, 1}, new double[] {m[0][2], m[1][2], m[2][2]}, 1e-9);
    assertArrayEquals(new double[] {0.5, 1, 2}, pointOnPlane, 1e-12);
  }

  @Test
  public void formatRoundTrips() throws Exception {
    ShapeTestData.Ico ico = new ShapeTestData.Ico(2, 0.5);
    File plt = tmp.newFile("ico.plt");
    ico.writePlt(plt);
    vtkPolyData fromPlt = PolyDataUtil.loadPDSShapeModel(plt.getPath());
    File obj = tmp.newFile("ico.obj");
    PolyDataUtil.saveShapeModelAsOBJ(fromPlt, obj.getPath());
    vtkPolyData back = PolyDataUtil.loadOBJShapeModel(obj.getPath());
    assertEquals(162, back.GetNumberOfPoints());
    assertEquals(320, back.GetNumberOfCells());
    for (int i = 0; i < 162; i += 7) assertArrayEquals(ico.v.get(i), back.GetPoint(i), 1e-9);
    vtkIdList ids = new vtkIdList();
    back.GetCellPoints(319, ids);
    assertEquals(ico.f.get(319)[2], ids.GetId(2));

    File fits = tmp.newFile("global.fits");
    ShapeTestData.writeGlobalFits(fits, 30.0);
    vtkPolyData global = PolyDataUtil2.loadGlobalFitsLLRModel(fits.getPath());
    // 7 x 13 samples: 5 rows of 12 distinct points plus the two poles
    assertEquals(62, global.GetNumberOfPoints());
    PolyDataStatistics stats = new PolyDataStatistics(global);
    assertTrue(stats.isClosed());
    assertTrue(stats.getVolume() > 0);

    File local = tmp.newFile("local.fits");
    ShapeTestData.writeLocalFits(local);
    List<vtk.vtkFloatArray> planes = new ArrayList<>();
    vtkPolyData patch = PolyDataUtil2.loadLocalFitsLLRModel(local.getPath(), planes);
    assertEquals(2, planes.size());
    assertEquals("Sigma", planes.get(0).GetName());
    assertEquals(0.24f, planes.get(0).GetValue(24), 1e-7);
    assertArrayEquals(new double[] {0.2, 0.2, 1}, patch.GetPoint(24), 1e-12);
  }

  @Test
  public void sigmasNeedOneRowPerVertex() {
    vtkPolyData copy = new vtkPolyData();
    copy.DeepCopy(octahedron);
    List<float[]> rows = new ArrayList<>();
    rows.add(new float[] {3}); // header line of an SPC sigma file
    for (int i = 0; i < 6; i++) rows.add(new float[] {0, 0, 0, 0.5f * i});
    PolyDataUtil2.addSigmaToPolydata(copy, rows, 3, 2.0, 1.0);
    assertEquals(5.0f, PolyDataUtil2.getSigmasFromPolydata(copy).GetValue(5), 0);
    rows.remove(6);
    try {
      PolyDataUtil2.addSigmaToPolydata(copy, rows, 3, 2.0, 1.0);
      fail("five sigma rows for six vertices");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("5 sigma rows"));
    }
  }
}
