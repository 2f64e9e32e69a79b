package fennebex.util;

import vtk.vtkClipPolyData;
import vtk.vtkMatrix4x4;
import vtk.vtkPolyData;
import vtk.vtkSphere;
import vtk.vtkTransform;

/**
 * Elliptical regions selected on a shape model.
 */
public abstract class AbstractEllipsePolygonModel
{
	public enum Mode
	{
		CIRCLE_MODE
	}

	/**
	 * One region: the part of the model surface inside an ellipse (radius along its major axis,
	 * flattening = minor/major, angle of the major axis in degrees from the local north direction)
	 * centered on a surface point.
	 */
	public static class EllipsePolygon
	{
		/** The model cells inside the ellipse, cut along its rim. */
		public vtkPolyData interiorPolyData = new vtkPolyData();

		/** Only the interior is kept: the outline's sides, type, color, mode and id are not used. */
		public EllipsePolygon(int numberOfSides, String type, int[] color, Mode mode, int id)
		{
		}

		public void updatePolygon(SmallBodyModel smallBodyModel, double[] center, double radius, double flattening,
				double angle)
		{
			// local frame: n the surface normal, u the major axis, v = n x u
			double[] n = smallBodyModel.getNormalAtPoint(center);
			MathUtil.vhat(n, n);
			double[] north = { 0, 0, 1 };
			if (Math.abs(MathUtil.vdot(north, n)) > 0.999)
				north = new double[] { 1, 0, 0 };
			double[] east = new double[3];
			double[] northInPlane = new double[3];
			MathUtil.vcrssHat(north, n, east);
			MathUtil.vcrssHat(n, east, northInPlane);
			double a = Math.toRadians(angle);
			double[] u = new double[3];
			for (int i = 0; i < 3; i++)
				u[i] = Math.cos(a) * northInPlane[i] + Math.sin(a) * east[i];
			double[] v = new double[3];
			MathUtil.vcrssHat(n, u, v);

			// the implicit sphere is evaluated at S R (x - center): an ellipsoid in model space
			vtkMatrix4x4 rotation = new vtkMatrix4x4();
			for (int j = 0; j < 3; j++)
			{
				rotation.SetElement(0, j, u[j]);
				rotation.SetElement(1, j, v[j]);
				rotation.SetElement(2, j, n[j]);
			}
			vtkTransform transform = new vtkTransform();
			transform.PostMultiply();
			transform.Translate(-center[0], -center[1], -center[2]);
			transform.Concatenate(rotation);
			transform.Scale(1.0, 1.0 / flattening, 1.0);

			vtkSphere sphere = new vtkSphere();
			sphere.SetCenter(0, 0, 0);
			sphere.SetRadius(radius);
			sphere.SetTransform(transform);

			vtkClipPolyData clipper = new vtkClipPolyData();
			clipper.SetInputData(smallBodyModel.getSmallBodyPolyData());
			clipper.SetClipFunction(sphere);
			clipper.InsideOutOn();
			clipper.Update();
			interiorPolyData = new vtkPolyData();
			interiorPolyData.DeepCopy(clipper.GetOutput());
		}
	}
}
