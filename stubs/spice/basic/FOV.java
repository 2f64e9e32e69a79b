// Stand-in for NAIF JNISpice spice.basic.FOV: an instrument's field of view from its instrument kernel:
// INS<id>_FOV_FRAME, INS<id>_FOV_SHAPE, INS<id>_BORESIGHT and either INS<id>_FOV_BOUNDARY_CORNERS
// (INS<id>_FOV_CLASS_SPEC = 'CORNERS', the default) or, for a CIRCLE given by angles
// (INS<id>_FOV_CLASS_SPEC = 'ANGLES'), INS<id>_FOV_REF_VECTOR, _FOV_REF_ANGLE and _FOV_ANGLE_UNITS.
package spice.basic;

public class FOV {

  private final ReferenceFrame frame;
  private final Vector3 boresight;
  private final Vector3[] boundary;

  public FOV(Instrument instrument) throws SpiceException {
    String p = "INS" + instrument.getIDCode() + "_";
    String frameName = KernelDatabase.getString(p + "FOV_FRAME");
    String shape = KernelDatabase.getString(p + "FOV_SHAPE");
    double[] b = KernelDatabase.getDoubles(p + "BORESIGHT");
    if (frameName == null || shape == null || b == null || b.length != 3)
      throw new SpiceErrorException("SPICE(FRAMEMISSING): instrument kernel data " + p
          + "FOV_FRAME, FOV_SHAPE and BORESIGHT are needed");
    frame = new ReferenceFrame(frameName);
    boresight = new Vector3(b);
    String spec = KernelDatabase.getString(p + "FOV_CLASS_SPEC");
    if (spec == null || spec.equalsIgnoreCase("CORNERS")) {
      double[] c = KernelDatabase.getDoubles(p + "FOV_BOUNDARY_CORNERS");
      if (c == null || c.length == 0 || c.length % 3 != 0)
        throw new SpiceErrorException("SPICE(BADBOUNDARY): " + p + "FOV_BOUNDARY_CORNERS");
      boundary = new Vector3[c.length / 3];
      for (int i = 0; i < boundary.length; i++)
        boundary[i] = new Vector3(c[3 * i], c[3 * i + 1], c[3 * i + 2]);
    } else if (spec.equalsIgnoreCase("ANGLES") && shape.equalsIgnoreCase("CIRCLE")) {
      double[] ref = KernelDatabase.getDoubles(p + "FOV_REF_VECTOR"), angle = KernelDatabase.getDoubles(p + "FOV_REF_ANGLE");
      String units = KernelDatabase.getString(p + "FOV_ANGLE_UNITS");
      if (ref == null || angle == null || units == null)
        throw new SpiceErrorException("SPICE(BADBOUNDARY): " + p + "FOV_REF_VECTOR, FOV_REF_ANGLE and FOV_ANGLE_UNITS");
      // Any unit other than DEGREES is taken as radians, whereas SPICE also converts units such as
      // ARCMINUTES and ARCSECONDS and rejects unknown ones.
      double a = units.equalsIgnoreCase("DEGREES") ? Math.toRadians(angle[0]) : angle[0];
      Vector3 axis = boresight.cross(new Vector3(ref));
      boundary = new Vector3[] {new Matrix33(axis, a).mxv(boresight)};
    } else {
      // ANGLES with an ELLIPSE or RECTANGLE shape throws here, whereas SPICE computes boundary
      // vectors for those shapes too.
      throw new SpiceErrorException("SPICE(UNSUPPORTEDSPEC): " + p + "FOV_CLASS_SPEC " + spec + " with shape " + shape);
    }
  }

  public ReferenceFrame getReferenceFrame() {
    return frame;
  }

  public Vector3 getBoresight() {
    return boresight;
  }

  public Vector3[] getBoundary() {
    return boundary.clone();
  }
}
