package fennebex.util;

/**
 * Tells whether points lie inside an infinite cylinder of the given radius about an axis through
 * a center point.
 */
public class PointInCylinderChecker
{
	private final double[] center;
	private final double[] axis = new double[3];
	private final double radius;

	/** Cylinder through center along axisDirection (any length). The arrays are copied. */
	public PointInCylinderChecker(double[] center, double[] axisDirection, double radius)
	{
		this.center = center.clone();
		MathUtil.vhat(axisDirection, axis);
		this.radius = radius;
	}

	/** Cylinder through V along the mean surface normal of the model within radius of V. */
	public PointInCylinderChecker(SmallBodyModel smallBodyModel, double[] V, double radius)
	{
		this(V, smallBodyModel.getNormalAtPoint(V, radius), radius);
	}

	/** Whether pt is within radius of the axis. */
	public boolean checkPointIsInRegion(double[] pt)
	{
		double[] d = new double[3];
		MathUtil.vsub(pt, center, d);
		double along = MathUtil.vdot(d, axis);
		double dist2 = MathUtil.vdot(d, d) - along * along;
		return dist2 <= radius * radius;
	}

	/** Number of model vertices (each with its normal) within radius of V. */
	public static int numNormals(SmallBodyModel smallBodyModel, double[] V, double radius)
	{
		return smallBodyModel.countVerticesWithinRadius(V, radius);
	}
}
