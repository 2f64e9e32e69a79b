package fennebex.util;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import vtk.vtkCell;
import vtk.vtkCellArray;
import vtk.vtkGenericCell;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkTriangle;
import vtk.vtksbCellLocator;

/**
 * This is a collection of utilities that deal with 
 * vtkPolyData objects in pairs.
 */
public class OBJPair {
	
	/**
	 * Returns a polydata object that contains triangles intersecting region0
	 * with triangles associated with region1.
	 * @param region0
	 * @param region1
	 * @param overlap If true, return cells of poly that intersect; if false return cell that do not intersect
	 * @return polyData containing intersecting points
	 */
	public vtkPolyData intersectingPoints(vtkPolyData region0, vtkPolyData region1,boolean overlap) {
		// region0 is only searched; region1 supplies the triangles tested and copied.
		vtksbCellLocator cellLoc = new vtksbCellLocator();

		// Build the tree using region0
		cellLoc.SetDataSet(region0);
		cellLoc.BuildLocator();

		// Create variables to hold the content
		double origin[] = { 0, 0, 0 };
		// Note, I extend the points and keep a tolerance here
		double tol=1e-6;

		double t[] = new double[1];
		double x[] = new double[3];
		double pcoords[] = new double[3];
		int subId[] = new int[1];
		int cellId[] = new int[1];

		vtkGenericCell genericCell = new vtkGenericCell();
		// Create the grid to which we are going to add our triangles.
		// The intersectedCells will hold all selected cells
		vtkCellArray intersectedCells = new vtkCellArray();
		vtkPoints intersectedPoints = new vtkPoints();
		// Reused buffer for the facet center
		double p[] = new double[3];
		// iterate over all the facets in region1
		for (int i = 0; i < region1.GetNumberOfCells(); i++) {
			// region1 cells are taken as triangles; only their first three points are used.
			vtkCell cell = region1.GetCell(i);
			// get the facet
			vtkPoints points = cell.GetPoints();
			// Get the center point of the triangle
			double pt0[] = points.GetPoint(0);
			double pt1[] = points.GetPoint(1);
			double pt2[] = points.GetPoint(2);
			MathUtil.triangleCenter(pt0, pt1, pt2, p);
			// Create a line from the origin to twice the center point
			double endPt[] = new double[3];
			// The segment runs from the coordinate origin through the facet center to twice its
			// distance. Any region0 cell crossed on that radial line counts, including ones beyond
			// the center.
			for (int j = 0; j < 3; j++) {
				endPt[j] = p[j] * 2;
			}
			int code = cellLoc.IntersectWithLine(origin, endPt,tol, t, x, pcoords, subId, cellId, genericCell);

			// A nonzero code means the segment hit a region0 cell. Each kept triangle gets three
			// new points, so shared vertices are duplicated in the result.
			if ((overlap==true && code != 0)||(overlap==false && code==0)){
				int id0 = (int)intersectedPoints.InsertNextPoint(points.GetPoint(0));
				int id1 = (int)intersectedPoints.InsertNextPoint(points.GetPoint(1));
				int id2 = (int)intersectedPoints.InsertNextPoint(points.GetPoint(2));
				vtkTriangle tri = new vtkTriangle();
				tri.GetPointIds().SetId(0, id0);
				tri.GetPointIds().SetId(1, id1);
				tri.GetPointIds().SetId(2, id2);
				intersectedCells.InsertNextCell(tri);
			}
		}
		vtkPolyData returnGrid = new vtkPolyData();
		returnGrid.SetPolys(intersectedCells);
		returnGrid.SetPoints(intersectedPoints);
		PolyDataUtil.addPointNormalsToShapeModel(returnGrid);
		return returnGrid;
	}

}
