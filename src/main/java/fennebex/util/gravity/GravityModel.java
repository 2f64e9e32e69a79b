package fennebex.util.gravity;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Gravity of a constant-density polyhedral shape model with triangular plates. Coordinates are in
 * km and the values are given for G * density = 1: getGravity returns the potential in km^2 and
 * the acceleration in km, both to be scaled by G * density by the caller. The potential is
 * negative (-GM/r far from the body) and the acceleration points toward the body.
 */
public abstract class GravityModel
{
    protected vtkPolyData polyData;
    /** vertex coordinates [point][xyz] */
    protected double[][] points;
    /** vertex ids of each plate [plate][3] */
    protected int[][] plates;
    /** outward unit normal of each plate */
    protected double[][] normals;

    /**
     * Loads the shape model, an OBJ file or a Gaskell PLT file (suffix plt).
     */
    public GravityModel(String filename)
    {
        try
        {
            if (filename.toLowerCase().endsWith(".plt"))
                polyData = PolyDataUtil.loadPDSShapeModel(filename);
            else
                polyData = PolyDataUtil.loadOBJShapeModel(filename);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Cannot load shape model " + filename + ": " + e.getMessage(), e);
        }

        int numPoints = (int) polyData.GetNumberOfPoints();
        points = new double[numPoints][];
        for (int i = 0; i < numPoints; i++)
            points[i] = polyData.GetPoint(i);

        int numPlates = (int) polyData.GetNumberOfCells();
        plates = new int[numPlates][3];
        normals = new double[numPlates][];
        vtkIdList idList = new vtkIdList();
        for (int i = 0; i < numPlates; i++)
        {
            polyData.GetCellPoints(i, idList);
            for (int j = 0; j < 3; j++)
                plates[i][j] = (int) idList.GetId(j);
            double[] p0 = points[plates[i][0]];
            double[] e1 = sub(points[plates[i][1]], p0);
            double[] e2 = sub(points[plates[i][2]], p0);
            normals[i] = unit(cross(e1, e2));
        }
    }

    public vtkPolyData getPolyData()
    {
        return polyData;
    }

    /**
     * Returns the potential at pt and puts the acceleration into acc.
     */
    public abstract double getGravity(double[] pt, double[] acc);

    /**
     * Signed solid angle that plate (a, b, c), seen from the origin, subtends (van Oosterom and
     * Strackee): positive when the origin lies on the inner side of the plate.
     */
    protected static double solidAngle(double[] a, double[] b, double[] c)
    {
        double la = norm(a);
        double lb = norm(b);
        double lc = norm(c);
        double num = dot(a, cross(b, c));
        double den = la * lb * lc + la * dot(b, c) + lb * dot(c, a) + lc * dot(a, b);
        return 2.0 * Math.atan2(num, den);
    }

    /**
     * Integral of 1/r along the edge from a to b (vectors from the field point), i.e.
     * ln((|a| + |b| + e) / (|a| + |b| - e)) with e the edge length.
     */
    protected static double edgeLog(double[] a, double[] b)
    {
        double sum = norm(a) + norm(b);
        double e = norm(sub(b, a));
        return Math.log((sum + e) / (sum - e));
    }

    protected static double[] sub(double[] a, double[] b)
    {
        return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
    }

    protected static double[] cross(double[] a, double[] b)
    {
        return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
    }

    protected static double dot(double[] a, double[] b)
    {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    protected static double norm(double[] a)
    {
        return Math.sqrt(dot(a, a));
    }

    protected static double[] unit(double[] a)
    {
        double n = norm(a);
        return new double[] { a[0] / n, a[1] / n, a[2] / n };
    }
}
