/*
 * Computes local slope quantities on a VTK triangle mesh: the cells near a point, heights above a
 * fitted plane, and tilt and tilt-direction statistics over the points within a fixed radius. The
 * static methods work on their own, while the two statistics methods use the radius passed to the
 * constructor. Every method that queries the point locator writes its results into the caller's
 * vtkIdList, replacing what it held. Tilts come from basicTiltDeg and directions from tiltDir,
 * which calls basicTiltDir.
 */
package fennebex.util;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.awt.geom.Point2D;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkAbstractPointLocator;
import vtk.vtkCellArray;
import vtk.vtkCleanPolyData;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataWriter;
import vtk.vtkTriangle;

public class TiltUtil {
	
	/**
	 * Search radius used only by getTiltStatistics and getTiltDirStatistics, in the units of the
	 * mesh coordinates.
	 */
	private double tiltRadius;

	public TiltUtil(double tiltRadius) {
		this.tiltRadius=tiltRadius;
	}

	/**
	 * Fills idList with the ids the locator finds within regionRadius of radialVector, copies
	 * those cells into a new polydata, merges coincident points and adds normals; returns null
	 * when the search finds nothing, so callers must check.
	 */
	public static vtkPolyData getRegionPolyData(vtkAbstractPointLocator pointLocator, vtkPolyData polyData, double[] radialVector, double regionRadius, vtkIdList idList) {
		// Local constants: debug writes radialVector.vtk and withinRegion.vtk to the working
		// directory, and useCopyCells picks the CopyCells path over the triangle-by-triangle path.
		boolean debug=false;
		boolean useCopyCells=true;
		pointLocator.FindPointsWithinRadius(regionRadius, radialVector, idList);
		if (debug) {
		//debug to show the plotted center of circle for this region
		vtkPolyData tmpPolyData = new vtkPolyData();
		vtkPoints tmpPoints = new vtkPoints();
		tmpPolyData.SetPoints(tmpPoints);
		tmpPoints.InsertNextPoint(radialVector);
		vtkPolyDataWriter tmpWriter = new vtkPolyDataWriter();
		tmpWriter.SetInputData(tmpPolyData); 
		tmpWriter.SetFileName("radialVector.vtk");
		tmpWriter.SetFileTypeToBinary();
		tmpWriter.Update();
		}

		int size = (int)idList.GetNumberOfIds();

			if (size>0) {
			vtkPolyData regionalPolyData = new vtkPolyData();
				vtkPoints points = new vtkPoints();
				regionalPolyData.SetPoints(points);
				vtkCellArray cells = new vtkCellArray();
				regionalPolyData.SetPolys(cells);
				if (useCopyCells) {
					regionalPolyData.CopyCells(polyData, idList, null);
				}
				else {
				// Alternative path: any cell that does not have exactly three vertices is reported
				// on stderr and skipped.
				vtkIdList cellIdList = new vtkIdList();;
				double[] pt0 = new double[3];;
				double[] pt1 = new double[3];;
				double[] pt2 = new double[3];;
				for (int ii=0; ii<size; ii++) {
					polyData.GetCellPoints(idList.GetId(ii), cellIdList);
					if (cellIdList.GetNumberOfIds()!=3) {
						System.err.printf("TiltUtil.getRegionPolyData(): cell %d must have 3 vertices but %d in list\n", ii, cellIdList.GetNumberOfIds());
						for (int i=0; i<cellIdList.GetNumberOfIds(); i++) System.err.printf("cellIdList[%d] = %d\n",i,cellIdList.GetId(i));
						continue;
					}
					else {
						polyData.GetPoint(cellIdList.GetId(0), pt0);
						polyData.GetPoint(cellIdList.GetId(1), pt1);
						polyData.GetPoint(cellIdList.GetId(2), pt2);
						// Each triangle gets three fresh points, so vertices shared between
						// triangles are duplicated here and merged by the cleaner below.
						int id1 = (int)points.InsertNextPoint(pt0);
						int id2 = (int)points.InsertNextPoint(pt1);
						int id3 = (int)points.InsertNextPoint(pt2);
						vtkTriangle tri = new vtkTriangle();
						tri.GetPointIds().SetId(0, id1);
						tri.GetPointIds().SetId(1, id2);
						tri.GetPointIds().SetId(2, id3);
						cells.InsertNextCell(tri);
					}
				}
				}
				// The cleaned output is deep-copied so the result stays valid apart from the
				// filter before normals are added.
				vtkCleanPolyData cleaner = new vtkCleanPolyData();
				cleaner.SetInputData(regionalPolyData);
				cleaner.Update();
				vtkPolyData cleanedPolyData = new vtkPolyData();
				cleanedPolyData.DeepCopy(cleaner.GetOutput());
				vtkPolyData dataWithNormals = PolyDataUtil2.addPolyDataNormals(cleanedPolyData, true);
				if (debug) {
				vtkPolyDataWriter tmpWriter = new vtkPolyDataWriter();
				tmpWriter.SetInputData(dataWithNormals); 
				tmpWriter.SetFileName("withinRegion.vtk");
				tmpWriter.SetFileTypeToBinary();
				tmpWriter.Update();
				}
				return dataWithNormals;
			} // if (size>0)
			else return null;
	} //getRegionPolyData()

	/**
	 * Returns x as the largest height of a cell center above the plane and y as its error; with an
	 * empty region the result is (-Double.MAX_VALUE, 0).
	 */
	public static Point2D maxHeightAbovePlane(vtkPolyData polyData, vtkPolyData regionalPolyData, Rotation rot, double[] pointOnPlane, vtkIdList cellIDSCopiedList, double[] radiusUncertainty) {
		double maxHeight = -Double.MAX_VALUE;
		double maxHeightErr = 0.0;
		if (regionalPolyData.GetNumberOfPoints()>0) {
			double[][] mat = rot.getMatrix();
			double[] normal = new double[] {mat[0][2],mat[1][2],mat[2][2]};
			// The normal used is the one computed from the regional polydata, scaled to unit
			// length.
			normal = PolyDataUtil.computePolyDataNormal(regionalPolyData);
			MathUtil.vhat(normal, normal);
			vtkIdList cellPointIDS = new vtkIdList();
			double sum=0.0;
			// Loops over the regional cell count, but the ids come from cellIDSCopiedList and the
			// geometry from the full polyData, so the list must hold at least that many ids and
			// radiusUncertainty is indexed by full-mesh cell id.
			for (int i=0; i<regionalPolyData.GetNumberOfCells(); i++) {
				int cellID = (int)cellIDSCopiedList.GetId(i);
				CellInfo ci = CellInfo.getCellInfo(polyData,cellID,cellPointIDS,true);
				double[] p = ci.center;
				double sigmaR = radiusUncertainty[cellID];
				// Accumulates the squared relative radial uncertainty (sigmaR/|p|)^2; for example
				// sigmaR 0.01 at |p| 1 adds 1e-4.
				sum+=sigmaR*sigmaR/MathUtil.vdot(p,p);

				double[] v = new double[3];
				MathUtil.vprjp(p, normal, pointOnPlane, v);
				double height = MathUtil.distanceBetween(p, v);
				// Non-finite heights are skipped; if none are finite, maxHeight stays at
				// -Double.MAX_VALUE.
				if (Double.isFinite(height) && height>maxHeight) maxHeight=height;
			}

			// The sum is divided by the regional point count minus one, and the error is maxHeight
			// times its square root; for example a height of 0.05 with a mean of 1e-4 gives an
			// error of 0.0005.
			sum/= (regionalPolyData.GetNumberOfPoints()-1);
			maxHeightErr=maxHeight*Math.sqrt(sum);
			
		}
		return new Point2D.Double(maxHeight,maxHeightErr);
	} //maxHeightAbovePlane()
	
	/**
	 * Distance from radialVector to the plane through pointOnPlane that has the region's unit
	 * normal; NaN when the region is empty or SPICE throws.
	 */
	public static double heightAbovePlane(vtkPolyData regionalPolyData, double[] radialVector, Rotation rot, double[] pointOnPlane) {
		double height=Double.NaN;
		if (regionalPolyData.GetNumberOfPoints()>0) {
			double[][] mat = rot.getMatrix();
			double[] normal = new double[] {mat[0][2],mat[1][2],mat[2][2]};
			normal=PolyDataUtil.computePolyDataNormal(regionalPolyData);
			MathUtil.vhat(normal, normal);
			try {
				Plane fitPlane = new Plane(new Vector3(normal),new Vector3(pointOnPlane));
				Vector3 rv = new Vector3(radialVector);
				Vector3 v = fitPlane.project(rv);
				height=rv.sub(v).norm();
			} catch (SpiceException e) {
				e.printStackTrace();
			}
	}
	return height;
	} //heightAbovePlane()

	/**
	 * One tilt value per point that the locator finds within tiltRadius, taken as the angle
	 * between that point's position vector and normalVector; with no points the statistics have N
	 * of 0.
	 */
	public DescriptiveStatistics getTiltStatistics(vtkAbstractPointLocator pointLocator, vtkPolyData polyData, double[] radialVector, double[] normalVector, vtkIdList idList) {
		pointLocator.FindPointsWithinRadius(tiltRadius, radialVector, idList);
		DescriptiveStatistics tiltStats = new DescriptiveStatistics();

		double[] pt = new double[3];
		int size = (int)idList.GetNumberOfIds();
		for (int i=0; i<size; i++) {
			int id = (int)idList.GetId(i);
			polyData.GetPoint(id, pt);
			double tilt = basicTiltDeg(pt, normalVector);
			tiltStats.addValue(tilt);
		} //for size
			return tiltStats;
	} //getTiltStatistics()

	/**
	 * Same search, but each value is the direction of normalVector evaluated at the longitude of
	 * the found point.
	 */
	public DescriptiveStatistics getTiltDirStatistics(vtkAbstractPointLocator pointLocator, vtkPolyData polyData, double[] radialVector, double[] normalVector, vtkIdList idList) {
		pointLocator.FindPointsWithinRadius(tiltRadius, radialVector, idList);
		DescriptiveStatistics tiltStats = new DescriptiveStatistics();

		double[] pt = new double[3];
		int size = (int)idList.GetNumberOfIds();
		for (int i=0; i<size; i++) {
			int id = (int)idList.GetId(i);
			polyData.GetPoint(id, pt);
			double tilt = tiltDir(pt, normalVector);
			tiltStats.addValue(tilt);
		} //for size
			return tiltStats;
	} //getTiltDirStatistics()

	// Given a vector pointing to a point in a plane along with the normal of that plane, determine the angle
	// between the vector from the origin to point in plane and the normal to the plane
    public static double basicTiltDeg(double[] vecPlt, double[] normal) {
    	double tilt = MathUtil.vsepDeg(vecPlt, normal);
    	// fold into the range 0..90 degrees regardless of normal orientation
    	if (tilt>90.0) tilt = 180.0-tilt;
    	// For example a separation of 120 degrees becomes 60, while 30 stays 30.
    	return tilt;
    } //basicTiltDeg()

  	/**
  	 * Rotates the unit normal about +Z by lonDeg, then measures 90 minus atan2(z, y) in degrees. A
  	 * rotated normal with y 0 and z 1 gives 0, with y 1 and z 0 gives 90, and with y 0 and z -1
  	 * gives 180.
  	 */
  	public static double basicTiltDir(double lonDeg, double[] normal) {
		double[] rotationVec = new double[3];
		rotationVec[0]=0.0; rotationVec[1]=0.0; rotationVec[2]=1.0;
		double[] quat=MathUtil.quatFromV(rotationVec,lonDeg);
		double[] unitNormal = new double[3];
		MathUtil.unorm(normal,unitNormal);
		double[] newVector = new double[3];
		MathUtil.applyRotationToVector(unitNormal,quat[0],quat[1],quat[2],quat[3],newVector);

		double atan2D = Math.atan2(newVector[2],newVector[1]);
		double tiltDir = 90.-Math.toDegrees(atan2D);

		// Results below zero occur when atan2 is above 90; for example y -1 and z 0 gives 90-180 =
		// -90, which wraps to 270, so the range is 0 to under 360.
		if (tiltDir<0) tiltDir=360.+tiltDir;
		return tiltDir;
	} //basicTiltDir()

	// Tilt direction of the average normal, evaluated at the longitude of the given local vector
	public static double tiltDir(double[] localN, double[] avgN) {
		// Only the longitude of localN is used; its latitude and radius are ignored.
		LatLon latLon = MathUtil.reclat(localN).toDegrees();
		return basicTiltDir(latLon.lon, avgN);
	} //tiltDir()
	
} //TiltUtil class
