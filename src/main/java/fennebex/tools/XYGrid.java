package fennebex.tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkOBBTree;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * Heights of a shape model above a plane, sampled on a square grid of that plane. The x and y axes
 * are the plane's spanning vectors; a node keeps the height (along the plane normal) of the
 * surface crossing nearest to it, and nodes the surface does not cross are left out. xmin, xmax,
 * ymin and ymax bound the nodes kept.
 */
public class XYGrid
{
    public double xmin;
    public double xmax;
    public double ymin;
    public double ymax;

    private final Plane plane;
    private final double resolution;
    private final double length;
    private final vtkPolyData polyData;
    private final List<double[]> xyz = new ArrayList<>();

    /**
     * resolution is the node spacing; the grid runs from -length to length along each axis.
     */
    public XYGrid(Plane plane, double resolution, double length, vtkPolyData polyData)
    {
        this.plane = plane;
        this.resolution = resolution;
        this.length = length;
        this.polyData = polyData;
    }

    public double getResolution()
    {
        return resolution;
    }

    public void buildHeightGrid(Vector3 center) throws SpiceException
    {
        double[] normal = plane.getNormal().hat().toArray();
        Vector3[] span = plane.getSpanningVectors();
        double[] e1 = span[0].hat().toArray();
        double[] e2 = span[1].hat().toArray();
        double[] c = center.toArray();

        vtkOBBTree locator = new vtkOBBTree();
        locator.SetDataSet(polyData);
        locator.BuildLocator();
        double[] b = polyData.GetBounds();
        double reach = Math.sqrt((b[1] - b[0]) * (b[1] - b[0]) + (b[3] - b[2]) * (b[3] - b[2])
                + (b[5] - b[4]) * (b[5] - b[4])) + 2 * length;

        xyz.clear();
        xmin = ymin = Double.MAX_VALUE;
        xmax = ymax = -Double.MAX_VALUE;
        vtkPoints hits = new vtkPoints();
        vtkIdList cells = new vtkIdList();
        int n = (int) Math.floor(length / resolution + 1e-9);
        for (int i = -n; i <= n; i++)
        {
            for (int j = -n; j <= n; j++)
            {
                double x = i * resolution;
                double y = j * resolution;
                double[] p = new double[3];
                double[] p1 = new double[3];
                double[] p2 = new double[3];
                for (int k = 0; k < 3; k++)
                {
                    p[k] = c[k] + x * e1[k] + y * e2[k];
                    p1[k] = p[k] - reach * normal[k];
                    p2[k] = p[k] + reach * normal[k];
                }
                hits.Reset();
                locator.IntersectWithLine(p1, p2, hits, cells);
                if (hits.GetNumberOfPoints() == 0)
                    continue;
                double height = Double.NaN;
                for (int h = 0; h < hits.GetNumberOfPoints(); h++)
                {
                    double[] q = hits.GetPoint(h);
                    double dh = (q[0] - p[0]) * normal[0] + (q[1] - p[1]) * normal[1] + (q[2] - p[2]) * normal[2];
                    if (Double.isNaN(height) || Math.abs(dh) < Math.abs(height))
                        height = dh;
                }
                xyz.add(new double[] {x, y, height});
                xmin = Math.min(xmin, x);
                xmax = Math.max(xmax, x);
                ymin = Math.min(ymin, y);
                ymax = Math.max(ymax, y);
            }
        }
        if (xyz.isEmpty())
            throw new RuntimeException("XYGrid: the shape model does not cross the grid plane");
    }

    /**
     * One "x y height" line per node kept.
     */
    public void writeXYZTable(File file) throws FileNotFoundException
    {
        try (PrintWriter pw = new PrintWriter(file))
        {
            for (double[] p : xyz)
                pw.printf("%.12e %.12e %.12e\n", p[0], p[1], p[2]);
        }
    }
}
