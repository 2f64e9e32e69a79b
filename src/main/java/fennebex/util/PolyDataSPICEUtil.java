package fennebex.util;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * Class containing static methods for various operations that utilize both
 * SPICE and vtkPolyData
 * 
 */
public class PolyDataSPICEUtil {

	/**
	 * vtkPoly inputs are assumed to have points as the only defining object. Nothing else 
	 * is assumed.
	 * @param points
	 * @return
	 */
	public static Plane fitPlaneToPolyData(vtkPoints points) {
		// The points are wrapped in a polydata with no cells, so only point positions feed the
		// fit.
		vtkPolyData polyData = new vtkPolyData();
		polyData.SetPoints(points);
		return fitPlaneToPolyData(polyData);
	}
	/**
	 * Fits a spice plane to the points in PolyData. Returns the plane in SPICE form,
	 * or null if the plane could not be constructed.
	 * 
	 * @param polyData
	 * @return
	 */
	public static Plane fitPlaneToPolyData(vtkPolyData polyData) {
		double []pointOnPlane = new double[3];
		// The plane normal is taken from the third column of the fitted rotation
		Rotation r=PolyDataUtil2.fitPlaneToPolyData(polyData, pointOnPlane);
		
		double mat[][]=r.getMatrix();
		double normal[]=new double[3];
		normal[0]=mat[0][2];
		normal[1]=mat[1][2];
		normal[2]=mat[2][2];
		// The normal is made unit length before building the SPICE plane.
		MathUtil.vhat(normal,normal);

		Plane fitPlane = null;
		try {
			fitPlane = new Plane(new Vector3(normal),new Vector3(pointOnPlane));
		} catch (SpiceException e) {
			// On a SpiceException the trace is printed and null is returned.
			e.printStackTrace();
		}
		return fitPlane;
	}

}
