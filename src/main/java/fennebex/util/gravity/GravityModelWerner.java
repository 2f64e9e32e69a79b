package fennebex.util.gravity;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Polyhedron gravity of a constant-density shape model in the Werner and Scheeres (1997)
 * formulation: a sum over edges with the edge dyads E_e and the line integrals L_e, and a sum over
 * plates with the plate dyads F_f and the solid angles w_f. The result is exact for the polyhedron
 * anywhere off its vertices and edges; at a vertex L_e diverges, so use GravityModelCheng there.
 */
public class GravityModelWerner extends GravityModel
{
    /** end point ids of each edge */
    private int[][] edges;
    /** edge dyad of each edge, row major */
    private double[][] edgeDyads;

    public GravityModelWerner(String filename)
    {
        super(filename);

        // E_e = sum over the (one or two) plates A sharing the edge of n_A * n_Ae^T, where n_Ae is
        // the outward normal of the edge within plate A.
        Map<Long, double[]> dyads = new LinkedHashMap<>();
        Map<Long, int[]> ends = new LinkedHashMap<>();
        long numPoints = points.length;
        for (int f = 0; f < plates.length; f++)
        {
            double[] n = normals[f];
            for (int j = 0; j < 3; j++)
            {
                int a = plates[f][j];
                int b = plates[f][(j + 1) % 3];
                double[] edgeNormal = unit(cross(sub(points[b], points[a]), n));
                long key = Math.min(a, b) * numPoints + Math.max(a, b);
                double[] e = dyads.get(key);
                if (e == null)
                {
                    e = new double[9];
                    dyads.put(key, e);
                    ends.put(key, new int[] { a, b });
                }
                for (int r = 0; r < 3; r++)
                    for (int c = 0; c < 3; c++)
                        e[3 * r + c] += n[r] * edgeNormal[c];
            }
        }
        edges = ends.values().toArray(new int[0][]);
        edgeDyads = dyads.values().toArray(new double[0][]);
    }

    @Override
    public double getGravity(double[] pt, double[] acc)
    {
        double u = 0;
        double[] g = new double[3];
        for (int e = 0; e < edges.length; e++)
        {
            double[] ra = sub(points[edges[e][0]], pt);
            double[] rb = sub(points[edges[e][1]], pt);
            double le = edgeLog(ra, rb);
            double[] m = edgeDyads[e];
            double[] er = { m[0] * ra[0] + m[1] * ra[1] + m[2] * ra[2],
                    m[3] * ra[0] + m[4] * ra[1] + m[5] * ra[2],
                    m[6] * ra[0] + m[7] * ra[1] + m[8] * ra[2] };
            u += dot(ra, er) * le;
            for (int i = 0; i < 3; i++)
                g[i] -= er[i] * le;
        }
        for (int f = 0; f < plates.length; f++)
        {
            double[] r0 = sub(points[plates[f][0]], pt);
            double[] r1 = sub(points[plates[f][1]], pt);
            double[] r2 = sub(points[plates[f][2]], pt);
            double[] n = normals[f];
            double h = dot(n, r0);
            double w = solidAngle(r0, r1, r2);
            u -= h * h * w;
            for (int i = 0; i < 3; i++)
                g[i] += n[i] * h * w;
        }
        for (int i = 0; i < 3; i++)
            acc[i] = g[i];
        // U of Werner and Scheeres is positive (GM/r); the potential here is its negative.
        return -0.5 * u;
    }
}
