package fennebex.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vtk.vtkCellDataToPointData;
import vtk.vtkDataArray;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPointDataToCellData;
import vtk.vtkPolyData;

/**
 * Geometry of one triangular cell: its corners, center, lat/lon (degrees) and radius of the
 * center, unit normal, area, and tilt (angle between normal and center vector) with its direction.
 */
public class CellInfo
{
	public double[] pt0;
	public double[] pt1;
	public double[] pt2;
	public double[] center = new double[3];
	public double latitude;
	public double longitude;
	public double radius;
	public double[] normal = new double[3];
	public double area;
	public double tiltDeg;
	public double tiltDirDeg;

	/** Cells already worked out, per polydata; removeKey drops a polydata's entries. */
	private static final Map<vtkPolyData, Map<Integer, CellInfo>> cache = new ConcurrentHashMap<>();

	/** Fills idList with the cell's point ids and returns its geometry. */
	public static CellInfo getCellInfo(vtkPolyData polydata, int cellId, vtkIdList idList)
	{
		polydata.GetCellPoints(cellId, idList);
		CellInfo ci = new CellInfo();
		ci.pt0 = polydata.GetPoint(idList.GetId(0));
		ci.pt1 = polydata.GetPoint(idList.GetId(1));
		ci.pt2 = polydata.GetPoint(idList.GetId(2));
		MathUtil.triangleCenter(ci.pt0, ci.pt1, ci.pt2, ci.center);
		MathUtil.triangleNormal(ci.pt0, ci.pt1, ci.pt2, ci.normal);
		ci.area = MathUtil.triangleArea(ci.pt0, ci.pt1, ci.pt2);
		LatLon llr = MathUtil.reclat(ci.center).toDegrees();
		ci.latitude = llr.lat;
		ci.longitude = llr.lon < 0 ? llr.lon + 360.0 : llr.lon;
		ci.radius = llr.rad;
		ci.tiltDeg = TiltUtil.basicTiltDeg(ci.center, ci.normal);
		ci.tiltDirDeg = TiltUtil.basicTiltDir(ci.longitude, ci.normal);
		return ci;
	}

	/**
	 * As above; with useCache the result is kept for this polydata and cell, and later calls
	 * return the kept object (idList is still filled).
	 */
	public static CellInfo getCellInfo(vtkPolyData polydata, int cellId, vtkIdList idList, boolean useCache)
	{
		if (!useCache)
			return getCellInfo(polydata, cellId, idList);
		Map<Integer, CellInfo> cells = cache.computeIfAbsent(polydata, k -> new ConcurrentHashMap<>());
		CellInfo ci = cells.get(cellId);
		if (ci == null)
		{
			ci = getCellInfo(polydata, cellId, idList);
			cells.put(cellId, ci);
		}
		else
		{
			polydata.GetCellPoints(cellId, idList);
		}
		return ci;
	}

	/** Forgets the cells kept for polydata. */
	public static void removeKey(vtkPolyData polydata)
	{
		cache.remove(polydata);
	}

	/** Radius of the circle through the three corners. */
	public double getCircumscribingRadius()
	{
		double a = MathUtil.distanceBetween(pt1, pt2);
		double b = MathUtil.distanceBetween(pt0, pt2);
		double c = MathUtil.distanceBetween(pt0, pt1);
		return a * b * c / (4.0 * area);
	}

	/**
	 * Turns each cell array of cellData into a point array (each point gets the mean of the cells
	 * using it, as VTK does), stored in pointData under the same name.
	 */
	public static void convertCellDataToPointData(vtkPolyData polydata, Map<String, vtkFloatArray> cellData,
			Map<String, vtkFloatArray> pointData)
	{
		vtkPolyData copy = new vtkPolyData();
		copy.SetPoints(polydata.GetPoints());
		copy.SetPolys(polydata.GetPolys());
		for (Map.Entry<String, vtkFloatArray> entry : cellData.entrySet())
		{
			entry.getValue().SetName(entry.getKey());
			copy.GetCellData().AddArray(entry.getValue());
		}
		vtkCellDataToPointData filter = new vtkCellDataToPointData();
		filter.SetInputData(copy);
		filter.Update();
		vtkPolyData out = (vtkPolyData) filter.GetOutput();
		for (String name : cellData.keySet())
		{
			vtkFloatArray array = new vtkFloatArray();
			array.DeepCopy(out.GetPointData().GetArray(name));
			pointData.put(name, array);
		}
	}

	/** Cell values from point values: each cell gets the mean of its corners. */
	public static vtkFloatArray convertvtkPointToCell(vtkPolyData polydata, vtkFloatArray pointArray)
	{
		vtkPolyData copy = new vtkPolyData();
		copy.SetPoints(polydata.GetPoints());
		copy.SetPolys(polydata.GetPolys());
		if (pointArray.GetName() == null)
			pointArray.SetName("values");
		copy.GetPointData().AddArray(pointArray);
		vtkPointDataToCellData filter = new vtkPointDataToCellData();
		filter.SetInputData(copy);
		filter.Update();
		vtkDataArray cellArray = ((vtkPolyData) filter.GetOutput()).GetCellData().GetArray(pointArray.GetName());
		vtkFloatArray result = new vtkFloatArray();
		result.DeepCopy(cellArray);
		return result;
	}
}
