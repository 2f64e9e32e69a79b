package fennebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import vtk.vtkPolyData;

/**
 * The sigma rule Shape2Tilt and SigmaToAncillaryFits rest on: the rows of a sigma file give one
 * scaled sigma per vertex, rows too short for the column (the SPC header line) are skipped, and a
 * row count that does not match the vertices is refused.
 */
public class ShapeGeometryTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sigmasNeedOneRowPerVertex() throws Exception {
    NativeLibraryLoader.loadVtkLibraries();
    File obj = tmp.newFile("octahedron.obj");
    Files.write(obj.toPath(), Arrays.asList("v 1 0 0", "v -1 0 0", "v 0 1 0", "v 0 -1 0", "v 0 0 1", "v 0 0 -1",
        "f 1 3 5", "f 3 2 5", "f 2 4 5", "f 4 1 5", "f 3 1 6", "f 2 3 6", "f 4 2 6", "f 1 4 6"));
    vtkPolyData octahedron = PolyDataUtil.loadOBJShapeModel(obj.getPath());
    List<float[]> rows = new ArrayList<>();
    rows.add(new float[] {3}); // header line of an SPC sigma file
    for (int i = 0; i < 6; i++) rows.add(new float[] {0, 0, 0, 0.5f * i});
    PolyDataUtil2.addSigmaToPolydata(octahedron, rows, 3, 2.0, 1.0);
    assertEquals(5.0f, PolyDataUtil2.getSigmasFromPolydata(octahedron).GetValue(5), 0);
    rows.remove(6);
    try {
      PolyDataUtil2.addSigmaToPolydata(octahedron, rows, 3, 2.0, 1.0);
      fail("five sigma rows for six vertices");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage().contains("5 sigma rows"));
    }
  }
}
