package fennebex.tools;

import java.util.ArrayList;
import java.util.List;

import fennebex.util.L2File;
import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;

import vtk.vtkPoints;
import vtk.vtkPolyDataReader;

/**
 * Reads a point cloud, either OLA Level 2 records (L2) or the points of a VTK polydata file (VTK),
 * and hands out the points.
 */
public class PointCloudFormatConverter
{
	public enum FORMATS
	{
		L2, VTK
	}

	private final FORMATS inFormat;
	private vtkPoints points = new vtkPoints();
	private List<LidarPoint> lidarPoints = new ArrayList<>();

	/** The points are handed out as read, so outFormat is not used. */
	public PointCloudFormatConverter(FORMATS inFormat, FORMATS outFormat)
	{
		this.inFormat = inFormat;
	}

	/**
	 * Reads the file in the input format. With inLLR the VTK points are taken as latitude (deg),
	 * longitude (deg) and radius and turned into x, y, z.
	 */
	public void read(String filename, boolean inLLR)
	{
		points = new vtkPoints();
		lidarPoints = new ArrayList<>();
		if (inFormat == FORMATS.L2)
		{
			lidarPoints = new L2File(filename).getRecordsAsList();
			for (LidarPoint lp : lidarPoints)
				points.InsertNextPoint(lp.getLidarPointXYZ());
		}
		else
		{
			vtkPolyDataReader reader = new vtkPolyDataReader();
			reader.SetFileName(filename);
			reader.Update();
			vtkPoints read = reader.GetOutput().GetPoints();
			for (long i = 0; read != null && i < read.GetNumberOfPoints(); i++)
			{
				double[] p = read.GetPoint(i);
				if (inLLR)
					p = MathUtil.latrec(new LatLon(Math.toRadians(p[0]), Math.toRadians(p[1]), p[2]));
				points.InsertNextPoint(p);
			}
		}
	}

	public vtkPoints getPoints()
	{
		return points;
	}

	/** The L2 records read (empty for other input formats). */
	public List<LidarPoint> getLidarPoints()
	{
		return lidarPoints;
	}
}
