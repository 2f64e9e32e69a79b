package fennebex.util.gravity;

/**
 * Polyhedron gravity of a constant-density shape model evaluated plate by plate: each plate
 * contributes through the distance h of its plane from the field point, the in-plane distances d
 * of its edge lines and the edge line integrals L, and its solid angle w. Terms whose factor d or h
 * vanishes are left out, which are their limits, so the result stays finite on the surface,
 * including at vertices and on edges.
 */
public class GravityModelCheng extends GravityModel
{
    /** distances below this fraction of the model size count as zero */
    private static final double EPS = 1.0e-12;

    private final double tolerance;

    public GravityModelCheng(String filename)
    {
        super(filename);
        double size = 0;
        for (double[] p : points)
            size = Math.max(size, norm(p));
        tolerance = EPS * Math.max(size, 1.0);
    }

    @Override
    public double getGravity(double[] pt, double[] acc)
    {
        double u = 0;
        double[] g = new double[3];
        double[][] r = new double[3][];
        for (int f = 0; f < plates.length; f++)
        {
            for (int j = 0; j < 3; j++)
                r[j] = sub(points[plates[f][j]], pt);
            double[] n = normals[f];
            double h = dot(n, r[0]);

            double edgeSum = 0;
            for (int j = 0; j < 3; j++)
            {
                double[] ra = r[j];
                double[] rb = r[(j + 1) % 3];
                double[] edgeNormal = unit(cross(sub(rb, ra), n));
                double d = dot(edgeNormal, ra);
                if (Math.abs(d) > tolerance)
                    edgeSum += d * edgeLog(ra, rb);
            }
            double plateSum = edgeSum;
            if (Math.abs(h) > tolerance)
                plateSum -= h * solidAngle(r[0], r[1], r[2]);

            u += h * plateSum;
            for (int i = 0; i < 3; i++)
                g[i] -= n[i] * plateSum;
        }
        for (int i = 0; i < 3; i++)
            acc[i] = g[i];
        return -0.5 * u;
    }
}
