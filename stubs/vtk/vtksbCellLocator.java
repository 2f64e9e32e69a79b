// Stand-in: vtksbCellLocator is not part of VTK. This cell locator hands the search structure on
// to VTK's own vtkCellLocator (FindCellsAlongLine) and a vtkPointLocator, and adds the two
// array-output queries the project calls (IntersectWithLine with t/x/cellId, FindClosestPoint),
// which VTK 9's Java wrapping lacks; the exact tests on the candidate cells are done here.
package vtk;

public class vtksbCellLocator extends vtkCellLocator
{
	/** Copies of the data set for the exact tests: coordinates, cell connectivity, point-to-cell links. */
	private double[] xyz;
	private int[] cellOffsets;
	private int[] cellConn;
	private int[] linkOffsets;
	private int[] links;
	private double maxEdgeLength;
	private vtkPointLocator pointLocator;
	private final vtkIdList ids = new vtkIdList();

	@Override
	public void BuildLocator()
	{
		super.BuildLocator();
		xyz = null;
	}

	@Override
	public void FreeSearchStructure()
	{
		super.FreeSearchStructure();
		xyz = null;
	}

	/**
	 * First intersection of the segment p1-p2 with the cells (triangles and polygons). Returns 1
	 * on a hit, filling t (fraction along the segment), x, pcoords (r, s in the hit triangle), the
	 * cell id and cell (when not null); else 0. tol widens the candidate search.
	 */
	public synchronized int IntersectWithLine(double[] p1, double[] p2, double tol, double[] t, double[] x,
			double[] pcoords, int[] subId, int[] cellId, vtkGenericCell cell)
	{
		prepare();
		double[] d = { p2[0] - p1[0], p2[1] - p1[1], p2[2] - p1[2] };
		// vtkCellLocator misses the cells of some segments that start far outside, so the
		// segment is first clipped to the bounds (plus tol)
		double[] b = GetDataSet().GetBounds(), q1 = new double[3], q2 = new double[3];
		double t0 = 0, t1 = 1;
		for (int j = 0; j < 3; j++)
		{
			double lo = (b[2 * j] - tol - p1[j]) / d[j], hi = (b[2 * j + 1] + tol - p1[j]) / d[j];
			t0 = Math.max(t0, Math.min(lo, hi));
			t1 = Math.min(t1, Math.max(lo, hi));
		}
		if (!(t0 <= t1))
			return 0;
		for (int j = 0; j < 3; j++) { q1[j] = p1[j] + t0 * d[j]; q2[j] = p1[j] + t1 * d[j]; }
		FindCellsAlongLine(q1, q2, tol, ids);
		double best = Double.MAX_VALUE;
		double[] hit = new double[3];
		int bestCell = -1;
		long n = ids.GetNumberOfIds();
		for (long i = 0; i < n; i++)
		{
			int c = (int) ids.GetId(i);
			int start = cellOffsets[c], npts = cellOffsets[c + 1] - start;
			for (int k = 1; k + 1 < npts; k++)
			{
				double tt = rayTriangle(p1, d, cellConn[start], cellConn[start + k], cellConn[start + k + 1], hit);
				if (tt >= 0 && tt <= 1 && tt < best)
				{
					best = tt;
					bestCell = c;
					subId[0] = k - 1;
					if (pcoords != null) { pcoords[0] = hit[0]; pcoords[1] = hit[1]; pcoords[2] = 0; }
				}
			}
		}
		if (bestCell < 0)
			return 0;
		t[0] = best;
		for (int j = 0; j < 3; j++)
			x[j] = p1[j] + best * d[j];
		cellId[0] = bestCell;
		if (cell != null)
			GetDataSet().GetCell(bestCell, cell);
		return 1;
	}

	/**
	 * Closest point on any cell to x. The candidates are the cells that use a point within
	 * (distance to the nearest point + longest edge) of x, which must include the cell holding the
	 * closest point.
	 */
	public synchronized void FindClosestPoint(double[] x, double[] closestPoint, vtkGenericCell cell, int[] cellId,
			int[] subId, double[] dist2)
	{
		prepare();
		cellId[0] = -1;
		subId[0] = 0;
		dist2[0] = Double.MAX_VALUE;
		long nearest = pointLocator.FindClosestPoint(x);
		if (nearest < 0)
			return;
		double radius = Math.sqrt(dist2(x, (int) nearest)) + maxEdgeLength;
		pointLocator.FindPointsWithinRadius(radius * (1 + 1e-9) + 1e-12, x, ids);
		double[] q = new double[3];
		java.util.HashSet<Integer> seen = new java.util.HashSet<>();
		long n = ids.GetNumberOfIds();
		for (long i = 0; i < n; i++)
		{
			int p = (int) ids.GetId(i);
			for (int l = linkOffsets[p]; l < linkOffsets[p + 1]; l++)
			{
				int c = links[l];
				if (!seen.add(c))
					continue;
				double d = closestPointOnCell(c, x, q);
				if (d < dist2[0])
				{
					dist2[0] = d;
					cellId[0] = c;
					System.arraycopy(q, 0, closestPoint, 0, 3);
				}
			}
		}
		if (cell != null && cellId[0] >= 0)
			GetDataSet().GetCell(cellId[0], cell);
	}

	/** Copies the data set into arrays and builds the point search, once per BuildLocator. */
	private void prepare()
	{
		if (xyz != null)
			return;
		vtkDataSet data = GetDataSet();
		int numPoints = (int) data.GetNumberOfPoints();
		int numCells = (int) data.GetNumberOfCells();
		double[] coords = new double[3 * numPoints];
		double[] p = new double[3];
		for (int i = 0; i < numPoints; i++)
		{
			data.GetPoint(i, p);
			System.arraycopy(p, 0, coords, 3 * i, 3);
		}
		cellOffsets = new int[numCells + 1];
		java.util.ArrayList<int[]> cells = new java.util.ArrayList<>(numCells);
		int[] counts = new int[numPoints + 1];
		vtkIdList pts = new vtkIdList();
		for (int c = 0; c < numCells; c++)
		{
			data.GetCellPoints(c, pts);
			int[] cp = new int[(int) pts.GetNumberOfIds()];
			for (int k = 0; k < cp.length; k++)
			{
				cp[k] = (int) pts.GetId(k);
				counts[cp[k]]++;
			}
			cells.add(cp);
			cellOffsets[c + 1] = cellOffsets[c] + cp.length;
		}
		cellConn = new int[cellOffsets[numCells]];
		linkOffsets = new int[numPoints + 1];
		for (int i = 0; i < numPoints; i++)
			linkOffsets[i + 1] = linkOffsets[i] + counts[i];
		links = new int[linkOffsets[numPoints]];
		int[] fill = new int[numPoints];
		xyz = coords;
		maxEdgeLength = 0;
		for (int c = 0; c < numCells; c++)
		{
			int[] cp = cells.get(c);
			System.arraycopy(cp, 0, cellConn, cellOffsets[c], cp.length);
			for (int k = 0; k < cp.length; k++)
			{
				links[linkOffsets[cp[k]] + fill[cp[k]]++] = c;
				maxEdgeLength = Math.max(maxEdgeLength, dist2(cp[k], cp[(k + 1) % cp.length]));
			}
		}
		maxEdgeLength = Math.sqrt(maxEdgeLength);
		pointLocator = new vtkPointLocator();
		pointLocator.SetDataSet(data);
		pointLocator.BuildLocator();
	}

	/**
	 * Möller-Trumbore: the parameter t of the hit of p + t d with triangle (a, b, c), or -1; the
	 * barycentric (u, v) of the hit go to uv.
	 */
	private double rayTriangle(double[] p, double[] d, int a, int b, int c, double[] uv)
	{
		double[] e1 = sub(b, a), e2 = sub(c, a);
		double[] h = cross(d, e2);
		double det = dot(e1, h);
		if (det == 0)
			return -1;
		double inv = 1.0 / det;
		double[] s = { p[0] - xyz[3 * a], p[1] - xyz[3 * a + 1], p[2] - xyz[3 * a + 2] };
		double u = inv * dot(s, h);
		if (u < 0 || u > 1)
			return -1;
		double[] q = cross(s, e1);
		double v = inv * dot(d, q);
		if (v < 0 || u + v > 1)
			return -1;
		uv[0] = u;
		uv[1] = v;
		return inv * dot(e2, q);
	}

	/** Squared distance from x to cell c; the closest point goes to q. Polygons are taken as triangle fans. */
	private double closestPointOnCell(int c, double[] x, double[] q)
	{
		int start = cellOffsets[c], n = cellOffsets[c + 1] - start;
		double best = Double.MAX_VALUE;
		double[] r = new double[3];
		if (n < 3)
		{
			// vertex, or line segment
			int a = cellConn[start], b = cellConn[start + n - 1];
			closestOnSegment(x, point(a), point(b), r);
			System.arraycopy(r, 0, q, 0, 3);
			return dist2(x, r);
		}
		int type = GetDataSet().GetCellType(c);
		if (type == 4) // polyline
		{
			for (int k = 0; k + 1 < n; k++)
			{
				closestOnSegment(x, point(cellConn[start + k]), point(cellConn[start + k + 1]), r);
				double d = dist2(x, r);
				if (d < best) { best = d; System.arraycopy(r, 0, q, 0, 3); }
			}
			return best;
		}
		double[] a = point(cellConn[start]);
		for (int k = 1; k + 1 < n; k++)
		{
			closestOnTriangle(x, a, point(cellConn[start + k]), point(cellConn[start + k + 1]), r);
			double d = dist2(x, r);
			if (d < best) { best = d; System.arraycopy(r, 0, q, 0, 3); }
		}
		return best;
	}

	private static void closestOnSegment(double[] p, double[] a, double[] b, double[] out)
	{
		double[] ab = sub(b, a);
		double den = dot(ab, ab);
		double t = den > 0 ? Math.max(0, Math.min(1, dot(sub(p, a), ab) / den)) : 0;
		for (int i = 0; i < 3; i++) out[i] = a[i] + t * ab[i];
	}

	/** Closest point on triangle abc to p, by the Voronoi regions of its corners, edges and face. */
	private static void closestOnTriangle(double[] p, double[] a, double[] b, double[] c, double[] out)
	{
		double[] ab = sub(b, a), ac = sub(c, a), ap = sub(p, a);
		double d1 = dot(ab, ap), d2 = dot(ac, ap);
		if (d1 <= 0 && d2 <= 0) { set(out, a, null, 0, null, 0); return; }
		double[] bp = sub(p, b);
		double d3 = dot(ab, bp), d4 = dot(ac, bp);
		if (d3 >= 0 && d4 <= d3) { set(out, b, null, 0, null, 0); return; }
		double vc = d1 * d4 - d3 * d2;
		if (vc <= 0 && d1 >= 0 && d3 <= 0) { set(out, a, ab, d1 / (d1 - d3), null, 0); return; }
		double[] cp = sub(p, c);
		double d5 = dot(ab, cp), d6 = dot(ac, cp);
		if (d6 >= 0 && d5 <= d6) { set(out, c, null, 0, null, 0); return; }
		double vb = d5 * d2 - d1 * d6;
		if (vb <= 0 && d2 >= 0 && d6 <= 0) { set(out, a, ac, d2 / (d2 - d6), null, 0); return; }
		double va = d3 * d6 - d5 * d4;
		if (va <= 0 && (d4 - d3) >= 0 && (d5 - d6) >= 0)
		{
			set(out, b, sub(c, b), (d4 - d3) / ((d4 - d3) + (d5 - d6)), null, 0);
			return;
		}
		double denom = 1.0 / (va + vb + vc);
		set(out, a, ab, vb * denom, ac, vc * denom);
	}

	private double[] point(int i)
	{
		return new double[] { xyz[3 * i], xyz[3 * i + 1], xyz[3 * i + 2] };
	}

	private double[] sub(int i, int j)
	{
		return new double[] { xyz[3 * i] - xyz[3 * j], xyz[3 * i + 1] - xyz[3 * j + 1], xyz[3 * i + 2] - xyz[3 * j + 2] };
	}

	private double dist2(double[] x, int i)
	{
		double a = x[0] - xyz[3 * i], b = x[1] - xyz[3 * i + 1], c = x[2] - xyz[3 * i + 2];
		return a * a + b * b + c * c;
	}

	private double dist2(int i, int j)
	{
		return dist2(point(i), j);
	}

	private static void set(double[] out, double[] a, double[] u, double s, double[] v, double t)
	{
		for (int i = 0; i < 3; i++)
			out[i] = a[i] + (u == null ? 0 : s * u[i]) + (v == null ? 0 : t * v[i]);
	}

	private static double[] sub(double[] a, double[] b)
	{
		return new double[] { a[0] - b[0], a[1] - b[1], a[2] - b[2] };
	}

	private static double[] cross(double[] a, double[] b)
	{
		return new double[] { a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0] };
	}

	private static double dot(double[] a, double[] b)
	{
		return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
	}

	private static double dist2(double[] a, double[] b)
	{
		double x = a[0] - b[0], y = a[1] - b[1], z = a[2] - b[2];
		return x * x + y * y + z * z;
	}
}
