package fennebex.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Statistics of a triangular shape model (lengths in model units, km): counts, surface area,
 * edge lengths, plate areas, closedness, and for a closed surface the enclosed volume and the
 * center of figure.
 */
public class PolyDataStatistics
{
	private final long numVertices;
	private final long numPlates;
	private final DescriptiveStatistics edgeLengths = new DescriptiveStatistics();
	private final DescriptiveStatistics plateAreas = new DescriptiveStatistics();
	private double volume;
	private final double[] centroid = new double[3];
	private boolean closed = true;

	public PolyDataStatistics(vtkPolyData polydata)
	{
		numVertices = polydata.GetNumberOfPoints();
		numPlates = polydata.GetNumberOfCells();
		// each undirected edge once; on a closed surface every edge is used by exactly two plates
		Set<Long> edgesSeenOnce = new HashSet<>();
		Set<Long> edgesSeen = new HashSet<>();
		vtkIdList ids = new vtkIdList();
		double[] v = new double[3];
		for (long c = 0; c < numPlates; c++)
		{
			polydata.GetCellPoints(c, ids);
			int n = (int) ids.GetNumberOfIds();
			double[][] p = new double[n][];
			for (int k = 0; k < n; k++)
				p[k] = polydata.GetPoint(ids.GetId(k));
			for (int k = 0; k < n; k++)
			{
				long a = ids.GetId(k);
				long b = ids.GetId((k + 1) % n);
				long key = Math.min(a, b) * numVertices + Math.max(a, b);
				if (edgesSeen.add(key))
				{
					edgesSeenOnce.add(key);
					edgeLengths.addValue(MathUtil.distanceBetween(p[k], p[(k + 1) % n]));
				}
				else if (!edgesSeenOnce.remove(key))
				{
					closed = false; // used by more than two plates
				}
			}
			for (int k = 1; k + 1 < n; k++)
			{
				plateAreas.addValue(MathUtil.triangleArea(p[0], p[k], p[k + 1]));
				// signed volume of the tetrahedron from the origin; its centroid weighted by it
				MathUtil.vcrss(p[k], p[k + 1], v);
				double tetVolume = MathUtil.vdot(p[0], v) / 6.0;
				volume += tetVolume;
				for (int i = 0; i < 3; i++)
					centroid[i] += tetVolume * (p[0][i] + p[k][i] + p[k + 1][i]) / 4.0;
			}
		}
		if (!edgesSeenOnce.isEmpty() || numPlates == 0)
			closed = false;
		if (volume != 0)
			MathUtil.vscl(1.0 / volume, centroid, centroid);
	}

	public double getMeanEdgeLength()
	{
		return edgeLengths.getMean();
	}

	public boolean isClosed()
	{
		return closed;
	}

	/** Enclosed volume, positive when the plates face outward. Meaningful for a closed surface. */
	public double getVolume()
	{
		return volume;
	}

	/** Center of figure (centroid of the enclosed volume). Meaningful for a closed surface. */
	public double[] getCentroid()
	{
		return centroid.clone();
	}

	/** The statistics as lines of text. */
	public ArrayList<String> getShapeModelStats()
	{
		ArrayList<String> lines = new ArrayList<>();
		lines.add("Number of vertices: " + numVertices);
		lines.add("Number of plates: " + numPlates);
		lines.add(String.format("Surface area (km^2): %.16e", plateAreas.getSum()));
		lines.add(String.format("Mean plate area (km^2): %.16e", plateAreas.getMean()));
		lines.add(String.format("Min plate area (km^2): %.16e", plateAreas.getMin()));
		lines.add(String.format("Max plate area (km^2): %.16e", plateAreas.getMax()));
		lines.add("Number of edges: " + edgeLengths.getN());
		lines.add(String.format("Mean edge length (km): %.16e", edgeLengths.getMean()));
		lines.add(String.format("Min edge length (km): %.16e", edgeLengths.getMin()));
		lines.add(String.format("Max edge length (km): %.16e", edgeLengths.getMax()));
		lines.add(String.format("Edge length standard deviation (km): %.16e", edgeLengths.getStandardDeviation()));
		lines.add("Closed surface: " + (closed ? "yes" : "no"));
		if (closed)
		{
			lines.add(String.format("Volume (km^3): %.16e", volume));
			lines.add(String.format("Center of figure (km): %.16e %.16e %.16e", centroid[0], centroid[1], centroid[2]));
		}
		return lines;
	}
}
