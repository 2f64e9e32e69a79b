package fennebex.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;

import edu.jhuapl.saavtk.util.PolyDataUtil;
import fennebex.Fits.PlaneInfo;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.Header;

import vtk.vtkCellArray;
import vtk.vtkDataArray;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;

/**
 * Polydata helpers of the FENNEBEX tools: FITS lat/lon/radius grid models, normals, centroids,
 * plane fits, vertex sigmas and point/cell data conversions.
 */
public class PolyDataUtil2
{
	/** Name of the point data array that holds vertex sigmas. */
	private static final String SIGMA = "sigma";

	/** A FITS grid model: the data cube, plane names, and the polydata point id of each grid sample. */
	private static class GridModel
	{
		double[][][] cube;
		String[] planeNames;
		int[][] pointIds;
		vtkPolyData polydata;
	}

	/**
	 * Loads a FITS model of a local region: planes lat, lon, radius, x, y, z on a grid; grid
	 * neighbours are joined into triangles. The planes after the sixth go to pointDataArrays (when
	 * not null), one value per point, each named by its PLANEn keyword.
	 */
	public static vtkPolyData loadLocalFitsLLRModel(String filename, List<vtkFloatArray> pointDataArrays) throws Exception
	{
		GridModel grid = loadGrid(filename, false);
		if (pointDataArrays != null)
		{
			for (int plane = PlaneInfo.first6HTags.size(); plane < grid.cube.length; plane++)
			{
				vtkFloatArray array = new vtkFloatArray();
				array.SetName(grid.planeNames[plane]);
				array.SetNumberOfComponents(1);
				array.SetNumberOfTuples(grid.polydata.GetNumberOfPoints());
				for (int r = 0; r < grid.pointIds.length; r++)
					for (int c = 0; c < grid.pointIds[0].length; c++)
						array.SetValue(grid.pointIds[r][c], (float) grid.cube[plane][r][c]);
				pointDataArrays.add(array);
			}
		}
		return grid.polydata;
	}

	/**
	 * Loads a global FITS model (latitude -90 to 90 along rows, longitude 0 to 360 along columns).
	 * The samples at a pole become one vertex, and the 360 column is joined to the 0 column.
	 */
	public static vtkPolyData loadGlobalFitsLLRModel(String filename) throws Exception
	{
		return loadGrid(filename, true).polydata;
	}

	private static GridModel loadGrid(String filename, boolean global) throws Exception
	{
		GridModel grid = new GridModel();
		Header header;
		try (Fits fits = new Fits(filename))
		{
			BasicHDU<?> hdu = fits.readHDU();
			header = hdu.getHeader();
			Object data = hdu.getKernel();
			grid.cube = data instanceof double[][][] ? (double[][][]) data : FitsUtil.float2double((float[][][]) data);
		}
		int numPlanes = grid.cube.length;
		if (numPlanes < PlaneInfo.first6HTags.size())
			throw new IOException("FITS file " + filename + " has " + numPlanes + " planes; lat, lon, radius, x, y, z are needed");
		grid.planeNames = new String[numPlanes];
		for (int i = 0; i < numPlanes; i++)
		{
			String name = header.getStringValue("PLANE" + (i + 1));
			grid.planeNames[i] = name != null ? name.trim() : "plane" + (i + 1);
		}
		double[][] lat = grid.cube[0];
		double[][] lon = grid.cube[1];
		int rows = lat.length;
		int cols = lat[0].length;
		boolean seam = global && Math.abs(lon[0][cols - 1] - lon[0][0] - 360.0) < 1e-6;

		vtkPoints points = new vtkPoints();
		points.SetDataTypeToDouble();
		grid.pointIds = new int[rows][cols];
		int southPole = -1;
		int northPole = -1;
		for (int r = 0; r < rows; r++)
			for (int c = 0; c < cols; c++)
			{
				int id;
				if (global && lat[r][c] <= -90.0 + 1e-9 && southPole >= 0)
					id = southPole;
				else if (global && lat[r][c] >= 90.0 - 1e-9 && northPole >= 0)
					id = northPole;
				else if (seam && c == cols - 1)
					id = grid.pointIds[r][0];
				else
				{
					id = (int) points.InsertNextPoint(grid.cube[3][r][c], grid.cube[4][r][c], grid.cube[5][r][c]);
					if (global && lat[r][c] <= -90.0 + 1e-9) southPole = id;
					if (global && lat[r][c] >= 90.0 - 1e-9) northPole = id;
				}
				grid.pointIds[r][c] = id;
			}

		// Rows run along latitude and columns along longitude, so (r,c),(r,c+1),(r+1,c+1) turns
		// counter-clockwise seen from outside; triangles that lost a corner to a pole are skipped.
		vtkCellArray polys = new vtkCellArray();
		for (int r = 0; r < rows - 1; r++)
			for (int c = 0; c < cols - 1; c++)
			{
				int i00 = grid.pointIds[r][c], i01 = grid.pointIds[r][c + 1];
				int i10 = grid.pointIds[r + 1][c], i11 = grid.pointIds[r + 1][c + 1];
				addTriangle(polys, i00, i01, i11);
				addTriangle(polys, i00, i11, i10);
			}
		grid.polydata = new vtkPolyData();
		grid.polydata.SetPoints(points);
		grid.polydata.SetPolys(polys);
		orientOutward(grid.polydata);
		return grid;
	}

	private static void addTriangle(vtkCellArray polys, int a, int b, int c)
	{
		if (a == b || b == c || a == c)
			return;
		polys.InsertNextCell(3);
		polys.InsertCellPoint(a);
		polys.InsertCellPoint(b);
		polys.InsertCellPoint(c);
	}

	/**
	 * Reverses every triangle when the triangles face the origin on the whole: the sum over the
	 * triangles of (area-weighted normal . center) is negative.
	 */
	private static void orientOutward(vtkPolyData polydata)
	{
		vtkIdList ids = new vtkIdList();
		double[] ab = new double[3];
		double[] ac = new double[3];
		double[] normal = new double[3];
		double[] center = new double[3];
		double sum = 0;
		for (long i = 0; i < polydata.GetNumberOfCells(); i++)
		{
			polydata.GetCellPoints(i, ids);
			double[] a = polydata.GetPoint(ids.GetId(0)), b = polydata.GetPoint(ids.GetId(1)), c = polydata.GetPoint(ids.GetId(2));
			MathUtil.vsub(b, a, ab);
			MathUtil.vsub(c, a, ac);
			MathUtil.vcrss(ab, ac, normal);
			MathUtil.triangleCenter(a, b, c, center);
			sum += MathUtil.vdot(normal, center);
		}
		if (sum >= 0)
			return;
		vtkCellArray flipped = new vtkCellArray();
		for (long i = 0; i < polydata.GetNumberOfCells(); i++)
		{
			polydata.GetCellPoints(i, ids);
			flipped.InsertNextCell((int) ids.GetNumberOfIds());
			for (long j = ids.GetNumberOfIds() - 1; j >= 0; j--)
				flipped.InsertCellPoint(ids.GetId(j));
		}
		polydata.SetPolys(flipped);
	}

	/**
	 * Writes one line per grid sample: lat lon radius (or x y z), the unit normal of the model at
	 * that sample, row and column, then the values of the planes numbered (from 1) in
	 * addColumnIndices.
	 */
	public static void convertFitsLLRModelToAscii(String infile, String outfile, boolean xyz, boolean local,
			int[] addColumnIndices) throws Exception
	{
		GridModel grid = loadGrid(infile, !local);
		vtkPolyData polydata = new vtkPolyData();
		polydata.DeepCopy(grid.polydata);
		PolyDataUtil.addPointNormalsToShapeModel(polydata);
		vtkDataArray normals = polydata.GetPointData().GetNormals();
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outfile)))
		{
			for (int r = 0; r < grid.pointIds.length; r++)
				for (int c = 0; c < grid.pointIds[0].length; c++)
				{
					StringBuilder sb = new StringBuilder();
					int first = xyz ? 3 : 0;
					for (int k = first; k < first + 3; k++)
						sb.append(grid.cube[k][r][c]).append(' ');
					double[] n = normals.GetTuple3(grid.pointIds[r][c]);
					sb.append(n[0]).append(' ').append(n[1]).append(' ').append(n[2]).append(' ');
					sb.append(r).append(' ').append(c);
					if (addColumnIndices != null)
						for (int plane : addColumnIndices)
							sb.append(' ').append(grid.cube[plane - 1][r][c]);
					out.write(sb.append('\n').toString());
				}
		}
	}

	/** A new polydata with point normals, and cell normals when cellNormals is set. */
	public static vtkPolyData addPolyDataNormals(vtkPolyData polydata, boolean cellNormals)
	{
		vtkPolyDataNormals normals = new vtkPolyDataNormals();
		normals.SetInputData(polydata);
		normals.ComputePointNormalsOn();
		normals.SetComputeCellNormals(cellNormals ? 1 : 0);
		normals.SplittingOff();
		normals.ConsistencyOff();
		normals.AutoOrientNormalsOff();
		normals.Update();
		vtkPolyData result = new vtkPolyData();
		result.DeepCopy(normals.GetOutput());
		return result;
	}

	/** Mean of the points. */
	public static double[] computePolyDataCentroid(vtkPolyData polydata)
	{
		double[] sum = new double[3];
		double[] p = new double[3];
		long n = polydata.GetNumberOfPoints();
		for (long i = 0; i < n; i++)
		{
			polydata.GetPoint(i, p);
			MathUtil.vadd(sum, p, sum);
		}
		if (n > 0)
			MathUtil.vscl(1.0 / n, sum, sum);
		return sum;
	}

	/** Area-weighted mean of the cell normals, as a unit vector. */
	public static double[] computeMeanPolyDataNormal(vtkPolyData polydata)
	{
		return PolyDataUtil.computePolyDataNormal(polydata);
	}

	/**
	 * Least-squares plane through the points. pointOnPlane gets their centroid; the rotation's
	 * matrix has as columns two in-plane unit vectors and the plane normal (third column), which
	 * is turned to point away from the origin.
	 */
	public static Rotation fitPlaneToPolyData(vtkPolyData polydata, double[] pointOnPlane)
	{
		double[] centroid = computePolyDataCentroid(polydata);
		System.arraycopy(centroid, 0, pointOnPlane, 0, 3);
		int n = (int) polydata.GetNumberOfPoints();
		double[][] pts = new double[3][Math.max(n, 3)];
		double[] p = new double[3];
		for (int i = 0; i < n; i++)
		{
			polydata.GetPoint(i, p);
			for (int k = 0; k < 3; k++)
				pts[k][i] = p[k] - centroid[k];
		}
		RealMatrix u = new SingularValueDecomposition(new Array2DRowRealMatrix(pts, false)).getU();
		double[] ux = u.getColumn(0);
		double[] uz = u.getColumn(2);
		if (MathUtil.vdot(uz, centroid) < 0)
			MathUtil.vscl(-1.0, uz, uz);
		double[] uy = new double[3];
		MathUtil.vcrssHat(uz, ux, uy);
		MathUtil.vcrssHat(uy, uz, ux);
		double[][] m = { { ux[0], uy[0], uz[0] }, { ux[1], uy[1], uz[1] }, { ux[2], uy[2], uz[2] } };
		return new Rotation(m, 1e-10);
	}

	/** Mean edge length in mm (model units taken as km). */
	public static double getGsd(vtkPolyData polydata)
	{
		return new PolyDataStatistics(polydata).getMeanEdgeLength() * 1.0e6;
	}

	/** A polydata whose point i is the center of cell i. */
	public static vtkPolyData getPlateCenters(vtkPolyData polydata)
	{
		vtkPoints points = new vtkPoints();
		points.SetDataTypeToDouble();
		vtkIdList ids = new vtkIdList();
		double[] center = new double[3];
		for (long i = 0; i < polydata.GetNumberOfCells(); i++)
		{
			polydata.GetCellPoints(i, ids);
			MathUtil.triangleCenter(polydata.GetPoint(ids.GetId(0)), polydata.GetPoint(ids.GetId(1)),
					polydata.GetPoint(ids.GetId(2)), center);
			points.InsertNextPoint(center);
		}
		vtkPolyData centers = new vtkPolyData();
		centers.SetPoints(points);
		return centers;
	}

	/**
	 * Writes one line per vertex: x, y, z, then the outCols arrays of pointData, all printed with
	 * formatD; NaN values are written as nanVal.
	 */
	public static void savePolyDataPointData(vtkPolyData polydata, Map<String, vtkFloatArray> pointData, Path outfile,
			List<String> outCols, String formatD, String nanVal) throws IOException
	{
		try (BufferedWriter out = Files.newBufferedWriter(outfile))
		{
			double[] p = new double[3];
			for (long i = 0; i < polydata.GetNumberOfPoints(); i++)
			{
				polydata.GetPoint(i, p);
				List<String> row = new ArrayList<>();
				for (double v : p)
					row.add(String.format(formatD, v));
				for (String col : outCols)
				{
					double v = pointData.get(col).GetValue(i);
					row.add(Double.isNaN(v) ? nanVal : String.format(formatD, v));
				}
				out.write(String.join(",", row));
				out.newLine();
			}
		}
	}

	/** The rows of a vertex sigma file, read by the reader for its type. */
	public static List<float[]> readSigmaFile(File sigmaFile, SigmaFileType sigmaFileType)
	{
		return SigmaFileFactory.getSigmaReader(sigmaFileType).getvertError(sigmaFile);
	}

	/**
	 * Stores column sigmaColumn of each row, times sigmaScale and unitConversion, as the sigma of
	 * the vertex of the same index. Rows too short to hold that column (such as the one-number
	 * header line of an SPC sigma file) are skipped; one row per vertex must remain.
	 */
	public static void addSigmaToPolydata(vtkPolyData polydata, List<float[]> sigmas, int sigmaColumn, double sigmaScale,
			double unitConversion)
	{
		List<float[]> rows = new ArrayList<>();
		for (float[] row : sigmas)
			if (row.length > sigmaColumn)
				rows.add(row);
		long numPoints = polydata.GetNumberOfPoints();
		if (rows.size() != numPoints)
			throw new RuntimeException("ERROR! Sigma file has " + rows.size() + " sigma rows but the shape model has "
					+ numPoints + " vertices!");
		vtkFloatArray array = newSigmaArray(numPoints);
		for (int i = 0; i < numPoints; i++)
			array.SetValue(i, (float) (rows.get(i)[sigmaColumn] * sigmaScale * unitConversion));
		polydata.GetPointData().AddArray(array);
	}

	/** Stores a sigma of 0 for every vertex. */
	public static void zeroSigmaToPolydata(vtkPolyData polydata)
	{
		vtkFloatArray array = newSigmaArray(polydata.GetNumberOfPoints());
		array.Fill(0.0);
		polydata.GetPointData().AddArray(array);
	}

	private static vtkFloatArray newSigmaArray(long numPoints)
	{
		vtkFloatArray array = new vtkFloatArray();
		array.SetName(SIGMA);
		array.SetNumberOfComponents(1);
		array.SetNumberOfTuples(numPoints);
		return array;
	}

	/** The vertex sigmas, or null when none were added. */
	public static vtkFloatArray getSigmasFromPolydata(vtkPolyData polydata)
	{
		return (vtkFloatArray) polydata.GetPointData().GetArray(SIGMA);
	}

	/**
	 * A sigma measured along the unit normal, re-expressed along the direction of pt: the vector
	 * along pt whose component along normal is sigma.
	 */
	public static double[] projectSigmaToV(double sigma, double[] normal, double[] pt)
	{
		double[] v = new double[3];
		MathUtil.vhat(pt, v);
		double cos = Math.abs(MathUtil.vdot(v, normal));
		return MathUtil.vscl(sigma / cos, v);
	}

	/** Per-cell sigmas measured along nHat, re-expressed along each cell's center vector. */
	public static float[] sigmaNToFacetV(vtkPolyData polydata, float[] sigmas, double[] nHat)
	{
		double[] n = new double[3];
		MathUtil.vhat(nHat, n);
		vtkIdList ids = new vtkIdList();
		float[] result = new float[sigmas.length];
		for (int i = 0; i < sigmas.length; i++)
		{
			CellInfo ci = CellInfo.getCellInfo(polydata, i, ids);
			result[i] = (float) MathUtil.vnorm(projectSigmaToV(sigmas[i], n, ci.center));
		}
		return result;
	}

	/**
	 * Cell values (mean of the three corners) of each point array, keyed by the data type its
	 * name (a FITS plane name) stands for; arrays of no known type are left out.
	 */
	public static Map<FennebexDataType, float[]> convertPointDataToCellData(vtkPolyData polydata,
			List<vtkFloatArray> pointDataArrays)
	{
		Map<FennebexDataType, float[]> cellData = new LinkedHashMap<>();
		for (vtkFloatArray array : pointDataArrays)
		{
			FennebexDataType type = dataTypeOfPlane(array.GetName());
			if (type == FennebexDataType.NA)
				continue;
			vtkFloatArray cells = CellInfo.convertvtkPointToCell(polydata, array);
			float[] values = new float[(int) cells.GetNumberOfTuples()];
			for (int i = 0; i < values.length; i++)
				values[i] = cells.GetValue(i);
			cellData.put(type, values);
		}
		return cellData;
	}

	/** The data type that fills the FITS plane of this name, else the type with that header value. */
	private static FennebexDataType dataTypeOfPlane(String planeName)
	{
		PlaneInfo plane = PlaneInfo.fromValue(planeName);
		if (plane != null)
			for (FennebexDataType type : FennebexDataType.values())
				if (type.getPlaneInfo() == plane)
					return type;
		return FennebexDataTypeFactory.fromHeaderValNonCase(planeName);
	}
}
