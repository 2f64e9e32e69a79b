// Stand-in for NAIF JNISpice spice.basic.ReferenceFrame: a reference frame by name or frame ID.
// J2000 is built in; other frames come from frames-kernel assignments (FRAME_<name> = id,
// FRAME_<id>_NAME, _CLASS, _CLASS_ID, _CENTER). A frame IAU_<body> that no frames kernel defines is the
// PCK frame of that body. Orientation by class:
//   2 (PCK)  BODY<class id>_POLE_RA, _POLE_DEC (deg, deg/century, deg/century^2) and _PM (deg, deg/day,
//            deg/day^2): J2000 -> body = [W]3 [90-DEC]1 [90+RA]3;
//   3 (CK)   the stand-in's table CK_<class id>_REFERENCE / _EPOCHS / _QUATERNIONS (see KernelDatabase),
//            interpolated by spherical linear interpolation of the quaternions;
//   4 (TK)   TKFRAME_<id>_RELATIVE with TKFRAME_<id>_SPEC = 'ANGLES', _ANGLES (a1 a2 a3), _AXES (x1 x2 x3)
//            and _UNITS ('DEGREES' or 'RADIANS'): relative -> frame = [a3]x3 [a2]x2 [a1]x1.
// [a]i is the frame rotation by a about axis i.
package spice.basic;

import java.util.List;
import java.util.Map;

public class ReferenceFrame {

  /** The name or ID given; they are looked up in the kernel pool when the frame is used. */
  private final String givenName;
  private final int givenID;
  private String name;
  private int id, frameClass, classID, center;

  public ReferenceFrame(String name) throws SpiceErrorException {
    givenName = name.trim().toUpperCase();
    givenID = 0;
  }

  public ReferenceFrame(int frameID) throws SpiceErrorException {
    givenName = null;
    givenID = frameID;
  }

  /** Looks the frame up in the kernel pool. */
  private void resolve() throws SpiceErrorException {
    String n = givenName;
    if (n == null) {
      n = givenID == 1 ? "J2000" : KernelDatabase.getString("FRAME_" + givenID + "_NAME");
      if (n == null)
        throw new SpiceErrorException("SPICE(UNKNOWNFRAME): no frame has ID " + givenID);
      n = n.trim().toUpperCase();
    }
    name = n;
    if (n.equals("J2000")) {
      id = 1;
      frameClass = 1;
      classID = 1;
      center = 0;
      return;
    }
    double[] code = KernelDatabase.getDoubles("FRAME_" + n);
    if (code != null) {
      id = (int) code[0];
      frameClass = (int) required("_CLASS");
      classID = (int) required("_CLASS_ID");
      center = centerOf();
    } else if (n.startsWith("IAU_")) {
      id = 0;
      frameClass = 2;
      classID = Body.idOf(n.substring(4));
      center = classID;
    } else {
      throw new SpiceErrorException("SPICE(UNKNOWNFRAME): frame '" + n + "' is not defined");
    }
  }

  private double required(String item) throws SpiceErrorException {
    double[] v = KernelDatabase.getDoubles("FRAME_" + id + item);
    if (v == null)
      throw new SpiceErrorException("SPICE(MISSINGFRAMEVAR): FRAME_" + id + item);
    return v[0];
  }

  private int centerOf() throws SpiceErrorException {
    List<Object> v = KernelDatabase.get("FRAME_" + id + "_CENTER");
    if (v == null || v.isEmpty())
      throw new SpiceErrorException("SPICE(MISSINGFRAMEVAR): FRAME_" + id + "_CENTER");
    return v.get(0) instanceof Double ? (int) (double) (Double) v.get(0) : Body.idOf((String) v.get(0));
  }

  public String getName() throws SpiceException {
    resolve();
    return name;
  }

  boolean isJ2000() throws SpiceErrorException {
    resolve();
    return frameClass == 1;
  }

  int center() throws SpiceErrorException {
    resolve();
    return center;
  }

  /** The matrix taking vectors in this frame to the frame to, at t. */
  public Matrix33 getPositionTransformation(ReferenceFrame to, TDBTime t) throws SpiceException {
    double et = t.getTDBSeconds();
    return to.fromJ2000(et).mxm(fromJ2000(et).xpose());
  }

  /** The matrix taking J2000 vectors to this frame at et. */
  Matrix33 fromJ2000(double et) throws SpiceErrorException {
    return fromJ2000(et, 0);
  }

  private Matrix33 fromJ2000(double et, int depth) throws SpiceErrorException {
    resolve();
    if (depth > 50)
      throw new SpiceErrorException("SPICE(FRAMELOOP): frame " + name + " refers back to itself");
    switch (frameClass) {
      case 1:
        return Matrix33.identity();
      case 2: {
        String b = "BODY" + classID;
        double[] ra = KernelDatabase.getDoubles(b + "_POLE_RA"), dec = KernelDatabase.getDoubles(b + "_POLE_DEC"),
            pm = KernelDatabase.getDoubles(b + "_PM");
        if (ra == null || dec == null || pm == null)
          throw new SpiceErrorException("SPICE(FRAMEDATANOTFOUND): no " + b + "_POLE_RA / _POLE_DEC / _PM for frame " + name);
        double d = et / 86400, c = d / 36525;
        double a = poly(ra, c), de = poly(dec, c), w = poly(pm, d);
        return Matrix33.frameRotation(Math.toRadians(w), 3)
            .mxm(Matrix33.frameRotation(Math.toRadians(90 - de), 1))
            .mxm(Matrix33.frameRotation(Math.toRadians(90 + a), 3));
      }
      case 3: {
        String p = "CK_" + classID + "_";
        Map<String, List<Object>> file = KernelDatabase.tableAt(p, et);
        if (file == null)
          throw new SpiceErrorException("SPICE(NOFRAMECONNECT): no orientation (CK_" + classID
              + " table) for frame " + name + " at TDB " + et);
        double[] epochs = KernelDatabase.toDoubles(file.get(p + "EPOCHS"), p + "EPOCHS");
        double[] q = KernelDatabase.toDoubles(file.get(p + "QUATERNIONS"), p + "QUATERNIONS");
        if (q == null || q.length != 4 * epochs.length)
          throw new SpiceErrorException("SPICE(BADCKTABLE): " + p + "QUATERNIONS needs 4 values per epoch");
        List<Object> ref = file.get(p + "REFERENCE");
        ReferenceFrame parent =
            new ReferenceFrame(ref == null || ref.isEmpty() ? "J2000" : String.valueOf(ref.get(0)));
        return slerp(epochs, q, et).mxm(parent.fromJ2000(et, depth + 1));
      }
      case 4: {
        String p = "TKFRAME_" + id + "_";
        String rel = KernelDatabase.getString(p + "RELATIVE"), spec = KernelDatabase.getString(p + "SPEC"),
            units = KernelDatabase.getString(p + "UNITS");
        double[] angles = KernelDatabase.getDoubles(p + "ANGLES"), axes = KernelDatabase.getDoubles(p + "AXES");
        if (rel == null || !"ANGLES".equalsIgnoreCase(spec) || angles == null || axes == null
            || angles.length != 3 || axes.length != 3
            || !("DEGREES".equalsIgnoreCase(units) || "RADIANS".equalsIgnoreCase(units)))
          throw new SpiceErrorException("SPICE(BADFRAMESPEC): frame " + name + " needs " + p
              + "RELATIVE, SPEC = 'ANGLES', ANGLES, AXES and UNITS");
        double f = "DEGREES".equalsIgnoreCase(units) ? Math.PI / 180 : 1;
        Matrix33 m = Matrix33.identity();
        for (int i = 0; i < 3; i++)
          m = Matrix33.frameRotation(angles[i] * f, (int) axes[i]).mxm(m);
        return m.mxm(new ReferenceFrame(rel).fromJ2000(et, depth + 1));
      }
      default:
        throw new SpiceErrorException("SPICE(UNKNOWNFRAMETYPE): class " + frameClass + " of frame " + name);
    }
  }

  private static double poly(double[] c, double t) {
    double v = 0;
    for (int i = c.length - 1; i >= 0; i--)
      v = v * t + c[i];
    return v;
  }

  /** The quaternion's matrix at et, by spherical linear interpolation between samples. */
  private static Matrix33 slerp(double[] t, double[] q, double et) {
    int found = java.util.Arrays.binarySearch(t, et);
    int k = Math.max(0, Math.min(t.length - 2, found >= 0 ? found : -found - 2));
    double[] a = new double[4], b = new double[4];
    System.arraycopy(q, 4 * k, a, 0, 4);
    System.arraycopy(q, 4 * Math.min(k + 1, t.length - 1), b, 0, 4);
    double u = t.length == 1 || t[k + 1] == t[k] ? 0 : (et - t[k]) / (t[k + 1] - t[k]);
    double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
    if (dot < 0) {
      dot = -dot;
      for (int i = 0; i < 4; i++)
        b[i] = -b[i];
    }
    double wa = 1 - u, wb = u;
    if (dot < 0.9999995) {
      double th = Math.acos(dot), s = Math.sin(th);
      wa = Math.sin((1 - u) * th) / s;
      wb = Math.sin(u * th) / s;
    }
    double[] r = new double[4];
    double n = 0;
    for (int i = 0; i < 4; i++) {
      r[i] = wa * a[i] + wb * b[i];
      n += r[i] * r[i];
    }
    n = Math.sqrt(n);
    double w = r[0] / n, x = r[1] / n, y = r[2] / n, z = r[3] / n;
    return new Matrix33(new double[][] {
        {1 - 2 * (y * y + z * z), 2 * (x * y - w * z), 2 * (x * z + w * y)},
        {2 * (x * y + w * z), 1 - 2 * (x * x + z * z), 2 * (y * z - w * x)},
        {2 * (x * z - w * y), 2 * (y * z + w * x), 1 - 2 * (x * x + y * y)}});
  }
}
