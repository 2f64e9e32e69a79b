package fennebex.util;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.geometry.euclidean.threed.Vector3D;
import org.apache.commons.math3.util.Pair;

/**
 * Vector, triangle, rotation and small numeric helpers on double[] vectors of length 3. Like the
 * SPICE routines they are named after, the output argument comes last and may be one of the
 * inputs. Latitudes and longitudes are in radians (see LatLon for degrees).
 */
public class MathUtil {

    // ---------------------------------------------------------------- vectors

    /** vout = v1 + v2 */
    public static void vadd(double[] v1, double[] v2, double[] vout) {
        for (int i = 0; i < 3; i++)
            vout[i] = v1[i] + v2[i];
    }

    /** vout = v1 - v2 */
    public static void vsub(double[] v1, double[] v2, double[] vout) {
        for (int i = 0; i < 3; i++)
            vout[i] = v1[i] - v2[i];
    }

    /** vout = s * v */
    public static void vscl(double s, double[] v, double[] vout) {
        for (int i = 0; i < 3; i++)
            vout[i] = s * v[i];
    }

    /** A new vector s * v. */
    public static double[] vscl(double s, double[] v) {
        double[] vout = new double[3];
        vscl(s, v, vout);
        return vout;
    }

    /** vout = -v */
    public static void vminus(double[] v, double[] vout) {
        vscl(-1.0, v, vout);
    }

    public static double vdot(double[] v1, double[] v2) {
        return v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2];
    }

    /** Length of v. */
    public static double vnorm(double[] v) {
        return Math.sqrt(vdot(v, v));
    }

    /** vout = v1 x v2 */
    public static void vcrss(double[] v1, double[] v2, double[] vout) {
        double x = v1[1] * v2[2] - v1[2] * v2[1];
        double y = v1[2] * v2[0] - v1[0] * v2[2];
        double z = v1[0] * v2[1] - v1[1] * v2[0];
        vout[0] = x;
        vout[1] = y;
        vout[2] = z;
    }

    /** vout = unit vector along v1 x v2 (zero when they are parallel). */
    public static void vcrssHat(double[] v1, double[] v2, double[] vout) {
        vcrss(v1, v2, vout);
        vhat(vout, vout);
    }

    /** vout = unit vector along v; a zero vector stays zero. */
    public static void vhat(double[] v, double[] vout) {
        unorm(v, vout);
    }

    /** vout = unit vector along v; returns the length of v. A zero vector gives zero. */
    public static double unorm(double[] v, double[] vout) {
        double mag = vnorm(v);
        if (mag > 0.0) {
            vscl(1.0 / mag, v, vout);
        } else {
            vout[0] = vout[1] = vout[2] = 0.0;
        }
        return mag;
    }

    /** p = projection of a onto b (zero when b is zero). */
    public static void vproj(double[] a, double[] b, double[] p) {
        double bb = vdot(b, b);
        vscl(bb > 0.0 ? vdot(a, b) / bb : 0.0, b, p);
    }

    /**
     * vout = orthogonal projection of v onto the plane through pointOnPlane with the given
     * normal.
     */
    public static void vprjp(double[] v, double[] normal, double[] pointOnPlane, double[] vout) {
        double[] n = new double[3];
        vhat(normal, n);
        double d = vdot(v, n) - vdot(pointOnPlane, n);
        double[] off = vscl(d, n);
        vsub(v, off, vout);
    }

    /** Angle between v1 and v2 in radians, 0 to pi; 0 when either is a zero vector. */
    public static double vsep(double[] v1, double[] v2) {
        double[] u1 = new double[3];
        double[] u2 = new double[3];
        if (unorm(v1, u1) == 0.0 || unorm(v2, u2) == 0.0)
            return 0.0;
        // The half-angle forms stay accurate near 0 and pi, where acos of the dot product does not.
        double[] w = new double[3];
        if (vdot(u1, u2) > 0) {
            vsub(u1, u2, w);
            return 2.0 * Math.asin(0.5 * vnorm(w));
        } else if (vdot(u1, u2) < 0) {
            vadd(u1, u2, w);
            return Math.PI - 2.0 * Math.asin(0.5 * vnorm(w));
        }
        return 0.5 * Math.PI;
    }

    /** Angle between v1 and v2 in degrees. */
    public static double vsepDeg(double[] v1, double[] v2) {
        return Math.toDegrees(vsep(v1, v2));
    }

    public static double distanceBetween(double[] p1, double[] p2) {
        return Math.sqrt(distance2Between(p1, p2));
    }

    /** Squared distance between p1 and p2. */
    public static double distance2Between(double[] p1, double[] p2) {
        double dx = p1[0] - p2[0];
        double dy = p1[1] - p2[1];
        double dz = p1[2] - p2[2];
        return dx * dx + dy * dy + dz * dz;
    }

    // ---------------------------------------------------------------- lat/lon

    /** Rectangular coordinates of a point given by lat/lon in radians and radius. */
    public static double[] latrec(LatLon llr) {
        double cosLat = Math.cos(llr.lat);
        return new double[] { llr.rad * cosLat * Math.cos(llr.lon), llr.rad * cosLat * Math.sin(llr.lon),
                llr.rad * Math.sin(llr.lat) };
    }

    /**
     * Latitude (-pi/2..pi/2) and longitude (-pi..pi) in radians and the radius of a rectangular
     * point. The origin gives 0, 0, 0.
     */
    public static LatLon reclat(double[] v) {
        double rad = vnorm(v);
        if (rad == 0.0)
            return new LatLon(0.0, 0.0, 0.0);
        double lon = (v[0] == 0.0 && v[1] == 0.0) ? 0.0 : Math.atan2(v[1], v[0]);
        double lat = Math.atan2(v[2], Math.sqrt(v[0] * v[0] + v[1] * v[1]));
        return new LatLon(lat, lon, rad);
    }

    // ---------------------------------------------------------------- triangles

    /** center = mean of the three corners. */
    public static void triangleCenter(double[] p0, double[] p1, double[] p2, double[] center) {
        for (int i = 0; i < 3; i++)
            center[i] = (p0[i] + p1[i] + p2[i]) / 3.0;
    }

    /** normal = unit normal (p1 - p0) x (p2 - p0); corners in counter-clockwise order face it. */
    public static void triangleNormal(double[] p0, double[] p1, double[] p2, double[] normal) {
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        vsub(p1, p0, e1);
        vsub(p2, p0, e2);
        vcrssHat(e1, e2, normal);
    }

    public static double triangleArea(double[] p0, double[] p1, double[] p2) {
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        double[] c = new double[3];
        vsub(p1, p0, e1);
        vsub(p2, p0, e2);
        vcrss(e1, e2, c);
        return 0.5 * vnorm(c);
    }

    /**
     * Barycentric interpolation of the corner values v0, v1, v2 at pt, which is first projected
     * into the plane of the triangle p0, p1, p2. Outside the triangle the weights extrapolate
     * linearly. A degenerate triangle gives the mean of the three values.
     */
    public static double interpolateWithinTriangle(double[] pt, double[] p0, double[] p1, double[] p2, double v0,
            double v1, double v2) {
        double[] e1 = new double[3];
        double[] e2 = new double[3];
        double[] ep = new double[3];
        vsub(p1, p0, e1);
        vsub(p2, p0, e2);
        vsub(pt, p0, ep);
        double d11 = vdot(e1, e1);
        double d12 = vdot(e1, e2);
        double d22 = vdot(e2, e2);
        double dp1 = vdot(ep, e1);
        double dp2 = vdot(ep, e2);
        double denom = d11 * d22 - d12 * d12;
        if (denom == 0.0)
            return (v0 + v1 + v2) / 3.0;
        double w1 = (d22 * dp1 - d12 * dp2) / denom;
        double w2 = (d11 * dp2 - d12 * dp1) / denom;
        double w0 = 1.0 - w1 - w2;
        return w0 * v0 + w1 * v1 + w2 * v2;
    }

    /**
     * Gradient, with respect to y, of the angle between x and y: multiplied component by
     * component with an error in y it gives the error of the angle (radians). Its length is
     * 1/|y|. It is zero when x and y are parallel, where the direction is undefined.
     */
    public static double[] getUncertainty(double[] x, double[] y) {
        double[] xh = new double[3];
        double[] yh = new double[3];
        unorm(x, xh);
        double ymag = unorm(y, yh);
        double cos = vdot(xh, yh);
        double[] perp = new double[3];
        for (int i = 0; i < 3; i++)
            perp[i] = xh[i] - cos * yh[i];
        double sin = vnorm(perp);
        double[] grad = new double[3];
        if (sin == 0.0 || ymag == 0.0)
            return grad;
        vscl(-1.0 / (ymag * sin), perp, grad);
        return grad;
    }

    // ---------------------------------------------------------------- rotations

    /**
     * Quaternion (scalar first) for an angle in degrees about axis: {cos(a/2), sin(a/2) * unit
     * axis}. Used with applyRotationToVector.
     */
    public static double[] quatFromV(double[] axis, double angleDeg) {
        double[] u = new double[3];
        unorm(axis, u);
        double half = 0.5 * Math.toRadians(angleDeg);
        double s = Math.sin(half);
        return new double[] { Math.cos(half), s * u[0], s * u[1], s * u[2] };
    }

    /**
     * Applies the quaternion (q0 scalar) to v as a change of frame: the result is v expressed in
     * axes turned by the quaternion's angle about its axis, i.e. v turned by minus that angle.
     * For example the quaternion for 90 degrees about z takes (0,1,0) to (1,0,0), and the one for
     * the angle between a unit vector u and +z about u x z takes +z to u.
     */
    public static void applyRotationToVector(double[] v, double q0, double q1, double q2, double q3,
            double[] vout) {
        Vector3D r = new Rotation(q0, q1, q2, q3, true).applyTo(new Vector3D(v));
        vout[0] = r.getX();
        vout[1] = r.getY();
        vout[2] = r.getZ();
    }

    /**
     * Rotation matrix of the unit quaternion q = {q0, q1, q2, q3} (scalar first) that turns
     * vectors by the angle 2*acos(q0) about the axis (q1, q2, q3): out = M * in.
     */
    public static double[][] getRotationMatrix(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        double w = q[0] / n, x = q[1] / n, y = q[2] / n, z = q[3] / n;
        return new double[][] {
                { 1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y) },
                { 2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x) },
                { 2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y) } };
    }

    /**
     * Angle (radians, 0..2pi) and unit axis of the rotation given by the quaternion (scalar
     * first). With no rotation the axis is (0, 0, 1).
     */
    public static Pair<Double, double[]> decomposeQuaternion(double[] q) {
        double n = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2] + q[3] * q[3]);
        double[] v = { q[1] / n, q[2] / n, q[3] / n };
        double s = vnorm(v);
        double angle = 2.0 * Math.atan2(s, q[0] / n);
        double[] axis = { 0.0, 0.0, 1.0 };
        if (s > 0.0)
            vscl(1.0 / s, v, axis);
        return new Pair<Double, double[]>(angle, axis);
    }

    /**
     * Rotates in about centerOfRotation by the quaternion (as getRotationMatrix) and then adds
     * translation: out = M * (in - center) + center + translation.
     */
    public static void transformPoint(double[] in, double[] translation, double[] quaternion,
            double[] centerOfRotation, double[] out) {
        double[][] m = getRotationMatrix(quaternion);
        double[] d = new double[3];
        vsub(in, centerOfRotation, d);
        double[] r = new double[3];
        for (int i = 0; i < 3; i++)
            r[i] = m[i][0] * d[0] + m[i][1] * d[1] + m[i][2] * d[2];
        for (int i = 0; i < 3; i++)
            out[i] = r[i] + centerOfRotation[i] + translation[i];
    }

    // ---------------------------------------------------------------- arrays and numbers

    /** The planes of a followed by the planes of b (each plane is shared, not copied). */
    public static double[][][] concat3D(double[][][] a, double[][][] b) {
        double[][][] out = new double[a.length + b.length][][];
        System.arraycopy(a, 0, out, 0, a.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    /** Planes start (inclusive) to end (exclusive) of data. */
    public static double[][][] subsetPlaneArray(double[][][] data, int start, int end) {
        double[][][] out = new double[end - start][][];
        System.arraycopy(data, start, out, 0, end - start);
        return out;
    }

    public static float[] listDToFloat(List<Double> list) {
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++)
            out[i] = list.get(i).floatValue();
        return out;
    }

    /** True when x is a finite whole number, e.g. 4.0. */
    public static boolean isInteger(double x) {
        return !Double.isInfinite(x) && x == Math.rint(x);
    }

    /** A random integer from min to max, both included. */
    public static int randomInteger(int min, int max) {
        return ThreadLocalRandom.current().nextInt(min, max + 1);
    }

    /** True when a <= x <= b. */
    public static boolean intervalab(double a, double b, double x) {
        return a <= x && x <= b;
    }

    /** True when a <= x < b. */
    public static boolean intervalabHalf(double a, double b, double x) {
        return a <= x && x < b;
    }

    /** Upper-case letter for 1..26: 1 gives "A", 10 gives "J". */
    public static String getAlphaForNumber(int n) {
        return String.valueOf((char) ('A' + n - 1));
    }

    /** Reverses the byte order of a short (big-endian from/to little-endian). */
    public static short swap(short s) {
        return Short.reverseBytes(s);
    }
}
