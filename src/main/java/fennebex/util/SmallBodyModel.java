package fennebex.util;

import java.util.BitSet;
import java.util.TreeSet;

import vtk.vtkDataArray;
import vtk.vtkIdList;
import vtk.vtkPointLocator;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;
import vtk.vtksbCellLocator;

/**
 * A shape model (triangulated vtkPolyData) with the searches the tools need: ray intersection,
 * closest point, cell and vertex, normals, lookups by latitude/longitude, a lat/lon/radius grid
 * and the ids of the cubes that split its bounding box.
 */
public class SmallBodyModel
{
	/** Cubes per edge of the bounding box cube grid. */
	private static final int CUBES_PER_SIDE = 50;

	private vtkPolyData smallBodyPolyData;
	private vtksbCellLocator cellLocator;
	private vtkPointLocator pointLocator;
	private vtkDataArray cellNormals;
	private double[] bounds;
	private double diagonalLength;
	private double cubeSize;
	private int[] numCubes = new int[3];
	private BitSet occupiedCubes;
	private boolean linksBuilt = false;

	public SmallBodyModel(vtkPolyData polydata)
	{
		smallBodyPolyData = polydata;
		cellLocator = new vtksbCellLocator();
		cellLocator.SetDataSet(smallBodyPolyData);
		cellLocator.CacheCellBoundsOn();
		cellLocator.AutomaticOn();
		cellLocator.BuildLocator();

		pointLocator = new vtkPointLocator();
		pointLocator.SetDataSet(smallBodyPolyData);
		pointLocator.BuildLocator();

		bounds = smallBodyPolyData.GetBounds();
		diagonalLength = Math.sqrt(sq(bounds[1] - bounds[0]) + sq(bounds[3] - bounds[2]) + sq(bounds[5] - bounds[4]));
		cubeSize = diagonalLength / CUBES_PER_SIDE;
		if (cubeSize <= 0)
			cubeSize = 1.0;
		for (int i = 0; i < 3; i++)
			numCubes[i] = Math.max(1, (int) Math.ceil((bounds[2 * i + 1] - bounds[2 * i]) / cubeSize));
		// a cube holds records only if it holds a vertex, since records take the cube of their closest vertex
		occupiedCubes = new BitSet();
		double[] p = new double[3];
		for (long i = 0; i < smallBodyPolyData.GetNumberOfPoints(); i++)
		{
			smallBodyPolyData.GetPoint(i, p);
			occupiedCubes.set(getCubeId(p));
		}
	}

	public vtkPolyData getSmallBodyPolyData()
	{
		return smallBodyPolyData;
	}

	public double getBoundingBoxDiagonalLength()
	{
		return diagonalLength;
	}

	/** Unit normal of each cell, in cell order. */
	public synchronized vtkDataArray getCellNormals()
	{
		if (cellNormals == null)
		{
			vtkPolyDataNormals normals = new vtkPolyDataNormals();
			normals.SetInputData(smallBodyPolyData);
			normals.ComputeCellNormalsOn();
			normals.ComputePointNormalsOff();
			normals.SplittingOff();
			normals.ConsistencyOff();
			normals.AutoOrientNormalsOff();
			normals.Update();
			cellNormals = normals.GetOutput().GetCellData().GetNormals();
		}
		return cellNormals;
	}

	/**
	 * First intersection of the ray from origin along direction with the surface. Returns the cell
	 * id and fills intersectPoint, or returns -1 on a miss.
	 */
	public int computeRayIntersection(double[] origin, double[] direction, double[] intersectPoint)
	{
		double[] dir = new double[3];
		MathUtil.vhat(direction, dir);
		double[] center = { (bounds[0] + bounds[1]) / 2, (bounds[2] + bounds[3]) / 2, (bounds[4] + bounds[5]) / 2 };
		double length = MathUtil.distanceBetween(origin, center) + diagonalLength;
		double[] end = { origin[0] + length * dir[0], origin[1] + length * dir[1], origin[2] + length * dir[2] };
		double[] t = new double[1];
		double[] x = new double[3];
		double[] pcoords = new double[3];
		int[] subId = new int[1];
		int[] cellId = new int[1];
		int result = cellLocator.IntersectWithLine(origin, end, 1e-6, t, x, pcoords, subId, cellId, null);
		if (result == 0)
			return -1;
		System.arraycopy(x, 0, intersectPoint, 0, 3);
		return cellId[0];
	}

	/** Id of the cell closest to pt; the closest point goes to closestPoint. */
	public int findClosestCell(double[] pt, double[] closestPoint)
	{
		int[] cellId = new int[1];
		int[] subId = new int[1];
		double[] dist2 = new double[1];
		cellLocator.FindClosestPoint(pt, closestPoint, null, cellId, subId, dist2);
		return cellId[0];
	}

	public int findClosestCell(double[] pt)
	{
		return findClosestCell(pt, new double[3]);
	}

	/** Closest point on the surface to pt. */
	public double[] findClosestPoint(double[] pt)
	{
		double[] closestPoint = new double[3];
		findClosestCell(pt, closestPoint);
		return closestPoint;
	}

	/** Coordinates of the vertex closest to pt. */
	public double[] findClosestVertex(double[] pt)
	{
		long id = pointLocator.FindClosestPoint(pt);
		return smallBodyPolyData.GetPoint(id);
	}

	/** Number of vertices within radius of pt. */
	public int countVerticesWithinRadius(double[] pt, double radius)
	{
		vtkIdList ids = new vtkIdList();
		pointLocator.FindPointsWithinRadius(radius, pt, ids);
		return (int) ids.GetNumberOfIds();
	}

	/** Normal of the cell closest to pt. */
	public double[] getNormalAtPoint(double[] pt)
	{
		int cellId = findClosestCell(pt);
		return getCellNormals().GetTuple3(cellId);
	}

	/**
	 * Area-weighted mean normal of the cells that use a vertex within radius of pt; when there are
	 * none, the normal of the closest cell.
	 */
	public double[] getNormalAtPoint(double[] pt, double radius)
	{
		vtkIdList pointIds = new vtkIdList();
		vtkIdList cellIds = new vtkIdList();
		vtkIdList cellPoints = new vtkIdList();
		pointLocator.FindPointsWithinRadius(radius, pt, pointIds);
		if (pointIds.GetNumberOfIds() == 0)
			return getNormalAtPoint(pt);
		synchronized (this)
		{
			if (!linksBuilt)
				smallBodyPolyData.BuildLinks(0);
			linksBuilt = true;
		}
		TreeSet<Long> cells = new TreeSet<>();
		for (long i = 0; i < pointIds.GetNumberOfIds(); i++)
		{
			smallBodyPolyData.GetPointCells(pointIds.GetId(i), cellIds);
			for (long j = 0; j < cellIds.GetNumberOfIds(); j++)
				cells.add(cellIds.GetId(j));
		}
		vtkDataArray normals = getCellNormals();
		double[] sum = new double[3];
		for (long c : cells)
		{
			smallBodyPolyData.GetCellPoints(c, cellPoints);
			double area = MathUtil.triangleArea(smallBodyPolyData.GetPoint(cellPoints.GetId(0)),
					smallBodyPolyData.GetPoint(cellPoints.GetId(1)), smallBodyPolyData.GetPoint(cellPoints.GetId(2)));
			double[] n = normals.GetTuple3(c);
			for (int k = 0; k < 3; k++)
				sum[k] += area * n[k];
		}
		MathUtil.vhat(sum, sum);
		return sum;
	}

	/**
	 * The outermost surface point at latitude lat and longitude lon (radians): a ray cast from
	 * outside the model toward the origin. Returns the cell id, or -1 when the ray misses.
	 */
	public int getPointAndCellIdFromLatLon(double lat, double lon, double[] intersectPoint)
	{
		double[] dir = MathUtil.latrec(new LatLon(lat, lon, 1.0));
		double farRadius = 2.0 * (maxAbsBound() + diagonalLength);
		double[] origin = MathUtil.vscl(farRadius, dir);
		double[] lookDir = MathUtil.vscl(-1.0, dir);
		return computeRayIntersection(origin, lookDir, intersectPoint);
	}

	private double maxAbsBound()
	{
		double m = 0;
		for (double b : bounds)
			m = Math.max(m, Math.abs(b));
		return m;
	}

	/**
	 * Samples the surface on a global grid, pixelsPerDegree samples per degree: latitude -90 to 90
	 * along rows, longitude 0 to 360 along columns. Returns planes [lat (deg), lon (deg), radius,
	 * x, y, z][row][column]; a sample whose ray misses the surface gets NaN radius and coordinates.
	 */
	public double[][][] polyDataToLatLonRadGrid(double pixelsPerDegree)
	{
		int numRows = (int) Math.round(180.0 * pixelsPerDegree) + 1;
		int numCols = (int) Math.round(360.0 * pixelsPerDegree) + 1;
		double[][][] data = new double[6][numRows][numCols];
		double[] intersectPoint = new double[3];
		for (int row = 0; row < numRows; row++)
		{
			double lat = -90.0 + row / pixelsPerDegree;
			for (int col = 0; col < numCols; col++)
			{
				double lon = col / pixelsPerDegree;
				data[0][row][col] = lat;
				data[1][row][col] = lon;
				int cellId = getPointAndCellIdFromLatLon(Math.toRadians(lat), Math.toRadians(lon), intersectPoint);
				if (cellId < 0)
				{
					for (int k = 2; k < 6; k++)
						data[k][row][col] = Double.NaN;
					continue;
				}
				data[2][row][col] = MathUtil.vnorm(intersectPoint);
				data[3][row][col] = intersectPoint[0];
				data[4][row][col] = intersectPoint[1];
				data[5][row][col] = intersectPoint[2];
			}
		}
		return data;
	}

	/**
	 * Id of the cube (of the grid splitting the bounding box) that holds pt; points outside the
	 * box take the nearest cube.
	 */
	public int getCubeId(double[] pt)
	{
		int[] idx = new int[3];
		for (int i = 0; i < 3; i++)
			idx[i] = Math.min(numCubes[i] - 1, Math.max(0, (int) Math.floor((pt[i] - bounds[2 * i]) / cubeSize)));
		return idx[0] + numCubes[0] * (idx[1] + numCubes[1] * idx[2]);
	}

	/** Ids of the cubes that overlap the box and hold part of the surface. */
	public TreeSet<Integer> getIntersectingCubes(BoundingBox bb)
	{
		double[] b = bb.getBounds();
		int[] lo = new int[3];
		int[] hi = new int[3];
		for (int i = 0; i < 3; i++)
		{
			lo[i] = (int) Math.floor((b[2 * i] - bounds[2 * i]) / cubeSize);
			hi[i] = (int) Math.floor((b[2 * i + 1] - bounds[2 * i]) / cubeSize);
			lo[i] = Math.max(0, lo[i]);
			hi[i] = Math.min(numCubes[i] - 1, hi[i]);
		}
		TreeSet<Integer> cubes = new TreeSet<>();
		for (int k = lo[2]; k <= hi[2]; k++)
			for (int j = lo[1]; j <= hi[1]; j++)
				for (int i = lo[0]; i <= hi[0]; i++)
				{
					int id = i + numCubes[0] * (j + numCubes[1] * k);
					if (occupiedCubes.get(id))
						cubes.add(id);
				}
		return cubes;
	}

	/** Releases the native search structures. The polydata itself belongs to the caller. */
	public void delete()
	{
		cellLocator.FreeSearchStructure();
		cellLocator.Delete();
		pointLocator.FreeSearchStructure();
		pointLocator.Delete();
	}

	private static double sq(double x)
	{
		return x * x;
	}
}
