// Stand-in: small working replacement for the outside shape-model library's PolyDataUtil
// (no registry serves it). Only the members the project calls, written from those callers;
// the geometry work is handed on to VTK.
package edu.jhuapl.saavtk.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;

import vtk.vtkAbstractPointLocator;
import vtk.vtkCellArray;
import vtk.vtkCleanPolyData;
import vtk.vtkDataArray;
import vtk.vtkFeatureEdges;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtkPolyDataReader;
import vtk.vtkPolyDataWriter;
import vtk.vtkQuadricDecimation;

public class PolyDataUtil
{
    /** Reads the "v" and "f" lines of an OBJ file (faces may use the v/vt/vn form). */
    public static vtkPolyData loadOBJShapeModel(String filename) throws Exception
    {
        List<double[]> verts = new ArrayList<>();
        vtkCellArray polys = new vtkCellArray();
        try (BufferedReader in = new BufferedReader(new FileReader(filename)))
        {
            String line;
            while ((line = in.readLine()) != null)
            {
                String[] tok = line.trim().split("\\s+");
                if (tok[0].equals("v"))
                {
                    verts.add(new double[] { Double.parseDouble(tok[1]), Double.parseDouble(tok[2]), Double.parseDouble(tok[3]) });
                }
                else if (tok[0].equals("f"))
                {
                    polys.InsertNextCell(tok.length - 1);
                    for (int i = 1; i < tok.length; i++)
                    {
                        long id = Long.parseLong(tok[i].split("/")[0]);
                        // negative indices count back from the last vertex read
                        polys.InsertCellPoint(id < 0 ? verts.size() + id : id - 1);
                    }
                }
            }
        }
        return buildPolyData(verts, polys);
    }

    /** Reads a Gaskell PLT file: vertex count, "id x y z" lines, plate count, "id v1 v2 v3" lines (1-based). */
    public static vtkPolyData loadPDSShapeModel(String filename) throws Exception
    {
        List<String> tokens = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new FileReader(filename)))
        {
            String line;
            while ((line = in.readLine()) != null)
                for (String t : line.trim().split("\\s+"))
                    if (!t.isEmpty()) tokens.add(t);
        }
        int k = 0;
        int numVerts = Integer.parseInt(tokens.get(k++));
        List<double[]> verts = new ArrayList<>();
        for (int i = 0; i < numVerts; i++)
        {
            k++;
            verts.add(new double[] { parseD(tokens.get(k++)), parseD(tokens.get(k++)), parseD(tokens.get(k++)) });
        }
        int numPlates = Integer.parseInt(tokens.get(k++));
        vtkCellArray polys = new vtkCellArray();
        for (int i = 0; i < numPlates; i++)
        {
            k++;
            polys.InsertNextCell(3);
            for (int j = 0; j < 3; j++)
                polys.InsertCellPoint(Long.parseLong(tokens.get(k++)) - 1);
        }
        return buildPolyData(verts, polys);
    }

    /** Fortran-style D exponents are accepted. */
    private static double parseD(String s)
    {
        return Double.parseDouble(s.replace('D', 'E').replace('d', 'e'));
    }

    public static vtkPolyData loadVTKShapeModel(String filename) throws Exception
    {
        if (!new File(filename).exists())
            throw new IOException("File " + filename + " does not exist");
        vtkPolyDataReader reader = new vtkPolyDataReader();
        reader.SetFileName(filename);
        reader.Update();
        vtkPolyData polydata = new vtkPolyData();
        polydata.DeepCopy(reader.GetOutput());
        return polydata;
    }

    /**
     * Reads a FITS shape model whose planes 4 to 6 hold x, y and z on a lat/lon grid and joins
     * neighbouring grid points into triangles; coincident points (seam, poles) are merged.
     */
    public static vtkPolyData loadFITShapeModel(String filename) throws Exception
    {
        double[][][] cube;
        try (Fits fits = new Fits(filename))
        {
            BasicHDU<?> hdu = fits.readHDU();
            Object data = hdu.getKernel();
            cube = toDouble(data);
        }
        int rows = cube[3].length;
        int cols = cube[3][0].length;
        List<double[]> verts = new ArrayList<>();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                verts.add(new double[] { cube[3][r][c], cube[4][r][c], cube[5][r][c] });
        vtkCellArray polys = new vtkCellArray();
        for (int r = 0; r < rows - 1; r++)
            for (int c = 0; c < cols - 1; c++)
            {
                long i00 = (long) r * cols + c, i01 = i00 + 1, i10 = i00 + cols, i11 = i10 + 1;
                polys.InsertNextCell(3); polys.InsertCellPoint(i00); polys.InsertCellPoint(i01); polys.InsertCellPoint(i11);
                polys.InsertNextCell(3); polys.InsertCellPoint(i00); polys.InsertCellPoint(i11); polys.InsertCellPoint(i10);
            }
        vtkPolyData polydata = buildPolyData(verts, polys);
        removeDuplicatePoints(polydata);
        return polydata;
    }

    private static double[][][] toDouble(Object data)
    {
        if (data instanceof double[][][]) return (double[][][]) data;
        float[][][] f = (float[][][]) data;
        double[][][] d = new double[f.length][f[0].length][f[0][0].length];
        for (int i = 0; i < f.length; i++)
            for (int j = 0; j < f[0].length; j++)
                for (int k = 0; k < f[0][0].length; k++)
                    d[i][j][k] = f[i][j][k];
        return d;
    }

    private static vtkPolyData buildPolyData(List<double[]> verts, vtkCellArray polys)
    {
        vtkPoints points = new vtkPoints();
        points.SetDataTypeToDouble();
        points.SetNumberOfPoints(verts.size());
        for (int i = 0; i < verts.size(); i++)
            points.SetPoint(i, verts.get(i));
        vtkPolyData polydata = new vtkPolyData();
        polydata.SetPoints(points);
        polydata.SetPolys(polys);
        return polydata;
    }

    public static void saveShapeModelAsOBJ(vtkPolyData polydata, String filename) throws IOException
    {
        saveShapeModelAsOBJ(polydata, filename, null);
    }

    /**
     * Writes the header verbatim (when given), then "v x y z" and "f i j k" lines (1-based), each a
     * fixed 60-byte record ending in CRLF, as the PDS4 OBJ label template (obj.xml) describes them.
     */
    public static void saveShapeModelAsOBJ(vtkPolyData polydata, String filename, String header) throws IOException
    {
        try (BufferedWriter out = new BufferedWriter(new FileWriter(filename)))
        {
            if (header != null)
                out.write(header);
            double[] p = new double[3];
            long numPoints = polydata.GetNumberOfPoints();
            for (long i = 0; i < numPoints; i++)
            {
                polydata.GetPoint(i, p);
                out.write(String.format("v %18.10f %18.10f %18.10f\r\n", p[0], p[1], p[2]));
            }
            vtkIdList ids = new vtkIdList();
            long numCells = polydata.GetNumberOfCells();
            for (long i = 0; i < numCells; i++)
            {
                polydata.GetCellPoints(i, ids);
                StringBuilder sb = new StringBuilder("f");
                for (long j = 0; j < ids.GetNumberOfIds(); j++)
                    sb.append(String.format(" %18d", ids.GetId(j) + 1));
                out.write(sb.append("\r\n").toString());
            }
        }
    }

    public static void saveShapeModelAsVTK(vtkPolyData polydata, String filename) throws IOException
    {
        vtkPolyDataWriter writer = new vtkPolyDataWriter();
        writer.SetInputData(polydata);
        writer.SetFileName(filename);
        writer.SetFileTypeToBinary();
        writer.Write();
    }

    /** Reduces the number of cells by the given fraction (0.99 keeps about 1 percent), in place. */
    public static void decimatePolyData(vtkPolyData polydata, double targetReduction)
    {
        vtkQuadricDecimation decimator = new vtkQuadricDecimation();
        decimator.SetInputData(polydata);
        decimator.SetTargetReduction(targetReduction);
        decimator.AttributeErrorMetricOff();
        decimator.Update();
        polydata.DeepCopy(decimator.GetOutput());
    }

    /** Fills boundary with the edges used by only one cell, as lines. */
    public static void getBoundary(vtkPolyData polydata, vtkPolyData boundary)
    {
        vtkFeatureEdges edges = new vtkFeatureEdges();
        edges.SetInputData(polydata);
        edges.BoundaryEdgesOn();
        edges.FeatureEdgesOff();
        edges.NonManifoldEdgesOff();
        edges.ManifoldEdgesOff();
        edges.Update();
        boundary.DeepCopy(edges.GetOutput());
    }

    /** Merges coincident points in place; cells left with fewer than three distinct points are dropped. */
    public static void removeDuplicatePoints(vtkPolyData polydata)
    {
        vtkCleanPolyData cleaner = new vtkCleanPolyData();
        cleaner.SetInputData(polydata);
        cleaner.PointMergingOn();
        cleaner.SetTolerance(0.0);
        cleaner.ConvertPolysToLinesOff();
        cleaner.ConvertLinesToPointsOff();
        cleaner.ConvertStripsToPolysOff();
        cleaner.Update();
        polydata.DeepCopy(cleaner.GetOutput());
    }

    /** Adds point normals (and cell normals) in place; polydata without polygons is left alone. */
    public static void addPointNormalsToShapeModel(vtkPolyData polydata)
    {
        if (polydata.GetNumberOfPolys() == 0)
            return;
        vtkPolyDataNormals normals = new vtkPolyDataNormals();
        normals.SetInputData(polydata);
        normals.ComputePointNormalsOn();
        normals.ComputeCellNormalsOn();
        normals.SplittingOff();
        normals.ConsistencyOff();
        normals.AutoOrientNormalsOff();
        normals.Update();
        polydata.DeepCopy(normals.GetOutput());
    }

    /** Area-weighted mean of the cell normals, as a unit vector. */
    public static double[] computePolyDataNormal(vtkPolyData polydata)
    {
        vtkPolyDataNormals normals = new vtkPolyDataNormals();
        normals.SetInputData(polydata);
        normals.ComputeCellNormalsOn();
        normals.ComputePointNormalsOff();
        normals.SplittingOff();
        normals.ConsistencyOff();
        normals.AutoOrientNormalsOff();
        normals.Update();
        vtkPolyData out = normals.GetOutput();
        vtkDataArray cellNormals = out.GetCellData().GetNormals();
        double[] sum = new double[3];
        vtkIdList ids = new vtkIdList();
        long numCells = out.GetNumberOfCells();
        for (long i = 0; i < numCells; i++)
        {
            out.GetCellPoints(i, ids);
            if (ids.GetNumberOfIds() < 3) continue;
            double area = triangleArea(out.GetPoint(ids.GetId(0)), out.GetPoint(ids.GetId(1)), out.GetPoint(ids.GetId(2)));
            double[] n = cellNormals.GetTuple3(i);
            for (int j = 0; j < 3; j++) sum[j] += area * n[j];
        }
        double norm = Math.sqrt(sum[0] * sum[0] + sum[1] * sum[1] + sum[2] * sum[2]);
        if (norm > 0)
            for (int j = 0; j < 3; j++) sum[j] /= norm;
        return sum;
    }

    private static double triangleArea(double[] a, double[] b, double[] c)
    {
        double[] u = { b[0] - a[0], b[1] - a[1], b[2] - a[2] };
        double[] v = { c[0] - a[0], c[1] - a[1], c[2] - a[2] };
        double x = u[1] * v[2] - u[2] * v[1], y = u[2] * v[0] - u[0] * v[2], z = u[0] * v[1] - u[1] * v[0];
        return 0.5 * Math.sqrt(x * x + y * y + z * z);
    }

    /** Ids of the locator's points within radius of pt. */
    public static vtkIdList getIDsAtPointWithinRadius(double[] pt, vtkPolyData polydata, vtkAbstractPointLocator pointLocator, double radius)
    {
        vtkIdList ids = new vtkIdList();
        pointLocator.FindPointsWithinRadius(radius, pt, ids);
        return ids;
    }
}
