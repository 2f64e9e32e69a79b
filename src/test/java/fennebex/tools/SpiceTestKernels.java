/*
 * Writes a full set of SPICE text kernels and a sphere shape into a folder, so the SPICE jobs'
 * tests can load everything through one meta-kernel. The constructor does it all in one pass. It
 * copies the leapseconds file and writes the body, frame, instrument and clock kernels through
 * write. It then builds ephemeris and attitude tables by sampling a linear body motion, scState
 * and nadir through table, and lists all eight kernels in meta.tm. nadir derives its attitude from
 * scState, so the attitude tables follow the same orbit that the spacecraft ephemeris records.
 */
package fennebex.tools;

import fennebex.util.LidarTestData;
import fennebex.util.SPICEUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Kernels for the SPICE jobs' tests, in the text forms the SPICE stand-in reads: a spacecraft (-64)
 * on a circular 1.5 km orbit (J2000, inclined 30 degrees, 2 h period) about a 0.25 km sphere
 * (2101955, BENNU, frame IAU_BENNU), which moves linearly about the Sun; the spacecraft and the
 * lidar (CK -64401) look at the body centre with x along the velocity; the lidar (-64400) sits
 * 0.5 m from the spacecraft centre. Tables are sampled every 60 s over 1200 s from ET0.
 */
class SpiceTestKernels {

  /**
   * OMEGA is one turn per 7200 s, so over the 1200 s that table samples the spacecraft sweeps 60
   * degrees; R is the orbit radius that scState uses.
   */
  static final double ET0 = 6.0e8, R = 1.5, OMEGA = 2 * Math.PI / 7200, INC = Math.toRadians(30);
  static final double[] BENNU_POS = {1.5e8, 2.0e7, 1.0e7}, BENNU_VEL = {-3.0, 28.0, 1.0};

  /**
   * Paths kept for the tests, so that jobs can be pointed at the meta-kernel or at single kernels
   * and the shape file.
   */
  final File dir, meta, lsk, pck, shape;

  SpiceTestKernels(File dir) throws IOException {
    this.dir = dir;
    lsk = new File(dir, "leapseconds.tls");
    // The leapseconds kernel is copied as is rather than wrapped by write.
    Files.copy(Paths.get(SPICEUtil.getLeapSecondFile()), lsk.toPath());
    // The radii of 0.25 match the 0.25 scaling applied to the sphere vertices at the end of the
    // constructor.
    pck = write("bennu.tpc", "BODY2101955_RADII = ( 0.25 0.25 0.25 )\n"
        + "BODY2101955_POLE_RA = ( 85.46 0 0 )\nBODY2101955_POLE_DEC = ( -60.36 0 0 )\n"
        + "BODY2101955_PM = ( 150.0 2011.145 0 )\nFRAME_IAU_BENNU = 10106\nFRAME_10106_NAME = 'IAU_BENNU'\n"
        + "FRAME_10106_CLASS = 2\nFRAME_10106_CLASS_ID = 2101955\nFRAME_10106_CENTER = 2101955\n");
    // ckFrame frames are class 3, oriented by the CK tables written below; tkFrame frames are
    // class 4 with zero angles, so both OLA frames and MAPCAM coincide with the frame each is tied
    // to.
    write("orx.tf", ckFrame("ORX_SPACECRAFT", -64000) + ckFrame("ORX_OLA_ART", -64401)
        + tkFrame("ORX_OLA_HIGH", -64402, "ORX_OLA_ART") + tkFrame("ORX_OLA_LOW", -64403, "ORX_OLA_ART")
        + tkFrame("ORX_OCAMS_MAPCAM", -64361, "ORX_SPACECRAFT")
        + "NAIF_BODY_NAME += ( 'BENNU' 'ORX_OCAMS_MAPCAM' )\nNAIF_BODY_CODE += ( 2101955 -64361 )\n");
    write("orx.ti", lidarFov(-64402, "ORX_OLA_HIGH") + lidarFov(-64403, "ORX_OLA_LOW")
        + "INS-64361_FOV_FRAME = 'ORX_OCAMS_MAPCAM'\nINS-64361_FOV_SHAPE = 'RECTANGLE'\n"
        + "INS-64361_BORESIGHT = ( 0 0 1 )\nINS-64361_FOV_BOUNDARY_CORNERS = ( 0.02 0.02 1 -0.02 0.02 1 "
        + "-0.02 -0.02 1 0.02 -0.02 1 )\n");
    // clock 1/0100000000.00000 is TDT 6e8; 65536 ticks a second
    write("orx.tsc", "SCLK_DATA_TYPE_64 = ( 1 )\nSCLK01_TIME_SYSTEM_64 = ( 2 )\nSCLK01_N_FIELDS_64 = ( 2 )\n"
        + "SCLK01_MODULI_64 = ( 4294967296 65536 )\nSCLK01_OFFSETS_64 = ( 0 0 )\n"
        + "SCLK_PARTITION_START_64 = ( 0 )\nSCLK_PARTITION_END_64 = ( 2.8147497671065E+14 )\n"
        + "SCLK01_COEFFICIENTS_64 = ( 0 5.0E8 1.0 )\n");
    StringBuilder spk = new StringBuilder();
    // The body state relative to centre 10 moves linearly from BENNU_POS with constant BENNU_VEL;
    // at the last epoch, ET0 + 1200, x is 1.5e8 - 3.0 * 1200 = 149996400.
    spk.append(table("SPK_2101955", "CENTER = 10", t -> {
      double[] s = new double[6];
      for (int i = 0; i < 3; i++) {
        s[i] = BENNU_POS[i] + BENNU_VEL[i] * (t - ET0);
        s[i + 3] = BENNU_VEL[i];
      }
      return s;
    }, "STATES"));
    spk.append(table("SPK_-64", "CENTER = 2101955", SpiceTestKernels::scState, "STATES"));
    // The lidar keeps a fixed 0.0005 offset along x from the spacecraft, with zero velocity, at
    // every epoch.
    spk.append(table("SPK_-64400", "CENTER = -64", t -> new double[] {0.0005, 0, 0, 0, 0, 0}, "STATES"));
    write("orbit.tsp", spk.toString());
    // Both CK tables sample the same nadir function at the same epochs, so the spacecraft and the
    // lidar frame carry identical quaternions.
    write("attitude.tc", table("CK_-64000", "REFERENCE = 'J2000'", SpiceTestKernels::nadir, "QUATERNIONS"));
    write("ola.tc", table("CK_-64401", "REFERENCE = 'J2000'", SpiceTestKernels::nadir, "QUATERNIONS"));
    // Each listed path is dir joined with the kernel name, so the meta-kernel points at wherever
    // this constructor wrote the files, with the leapseconds kernel first.
    StringBuilder m = new StringBuilder("KERNELS_TO_LOAD = (");
    for (String k : new String[] {"leapseconds.tls", "bennu.tpc", "orx.tf", "orx.ti", "orx.tsc", "orbit.tsp",
        "attitude.tc", "ola.tc"})
      m.append(" '").append(new File(dir, k).getPath()).append("'");
    meta = write("meta.tm", m.append(" )\n").toString());
    shape = new File(dir, "sphere.obj");
    LidarTestData.Sphere sphere = new LidarTestData.Sphere();
    // Vertices are scaled to the 0.25 radius; OBJ face indices start at 1, hence the +1 on the
    // 0-based Sphere faces.
    try (PrintWriter pw = new PrintWriter(shape)) {
      for (double[] v : sphere.vertices)
        pw.printf("v %.10f %.10f %.10f%n", 0.25 * v[0], 0.25 * v[1], 0.25 * v[2]);
      for (int[] f : sphere.faces)
        pw.printf("f %d %d %d%n", f[0] + 1, f[1] + 1, f[2] + 1);
    }
  }

  /**
   * Wraps data in the text-kernel layout: a KPL line, a \begindata block holding the assignments,
   * then \begintext; every kernel built here, the meta-kernel included, goes through this.
   */
  File write(String name, String data) throws IOException {
    File f = new File(dir, name);
    Files.write(f.toPath(), ("KPL\n\n\\begindata\n" + data + "\\begintext\n").getBytes());
    return f;
  }

  /** Spacecraft state relative to the body, J2000, km and km/s. */
  static double[] scState(double t) {
    // Circular orbit: at ET0 the position is (R, 0, 0), and it turns in a plane tilted INC about
    // x; the velocity is the time derivative, of size R * OMEGA ≈ 0.00131.
    double th = OMEGA * (t - ET0), c = Math.cos(th), s = Math.sin(th);
    double ci = Math.cos(INC), si = Math.sin(INC);
    return new double[] {R * c, R * s * ci, R * s * si, -R * OMEGA * s, R * OMEGA * c * ci, R * OMEGA * c * si};
  }

  /** Quaternion (c, x, y, z) whose matrix has rows x = velocity, y = z cross x, z = toward the body. */
  static double[] nadir(double t) {
    // Worked at ET0: z = (-1, 0, 0), x = (0, cos 30, sin 30), y = (0, 0.5, -0.866); the trace is
    // 0.5, so w = sqrt(1.5) / 2 ≈ 0.612.
    double[] s = scState(t);
    double[] z = unit(new double[] {-s[0], -s[1], -s[2]}), x = unit(new double[] {s[3], s[4], s[5]});
    // On this circular orbit position and velocity are perpendicular (their dot product cancels
    // term by term), so y is already unit and x, y, z form a rotation matrix.
    double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
    double[][] m = {x, y, z};
    // Matrix-to-quaternion conversion through the trace, scalar first; the off-diagonal
    // differences give the vector part.
    double w = Math.sqrt(1 + m[0][0] + m[1][1] + m[2][2]) / 2;
    return new double[] {w, (m[2][1] - m[1][2]) / (4 * w), (m[0][2] - m[2][0]) / (4 * w), (m[1][0] - m[0][1]) / (4 * w)};
  }

  static double[] unit(double[] v) {
    double n = LidarTestData.norm(v);
    return new double[] {v[0] / n, v[1] / n, v[2] / n};
  }

  interface Sampler {
    double[] at(double t);
  }

  /**
   * Default sampling: 21 epochs 60 s apart, from ET0 to ET0 + 1200.
   */
  static String table(String prefix, String header, Sampler f, String values) {
    return table(prefix, header, f, values, ET0, 60, 21);
  }

  /**
   * Returns three assignments: prefix_header, an EPOCHS list, and a values block with one line per
   * epoch holding whatever f.at returns (six state numbers or four quaternion numbers).
   */
  static String table(String prefix, String header, Sampler f, String values, double t0, double step, int count) {
    StringBuilder e = new StringBuilder(prefix + "_EPOCHS = (");
    StringBuilder v = new StringBuilder(prefix + "_" + values + " = (\n");
    for (int k = 0; k < count; k++) {
      double t = t0 + step * k;
      e.append(' ').append(t);
      for (double x : f.at(t))
        v.append(' ').append(x);
      v.append('\n');
    }
    return prefix + "_" + header + "\n" + e + " )\n" + v + ")\n";
  }

  /**
   * Every frame built here is centred on -64.
   */
  private static String ckFrame(String name, int id) {
    return String.format("FRAME_%s = %d\nFRAME_%d_NAME = '%s'\nFRAME_%d_CLASS = 3\nFRAME_%d_CLASS_ID = %d\n"
        + "FRAME_%d_CENTER = -64\n", name, id, id, name, id, id, id, id);
  }

  private static String tkFrame(String name, int id, String relative) {
    return String.format("FRAME_%s = %d\nFRAME_%d_NAME = '%s'\nFRAME_%d_CLASS = 4\nFRAME_%d_CLASS_ID = %d\n"
        + "FRAME_%d_CENTER = -64\nTKFRAME_%d_RELATIVE = '%s'\nTKFRAME_%d_SPEC = 'ANGLES'\n"
        + "TKFRAME_%d_ANGLES = ( 0 0 0 )\nTKFRAME_%d_AXES = ( 1 2 3 )\nTKFRAME_%d_UNITS = 'DEGREES'\n",
        name, id, id, name, id, id, id, id, id, relative, id, id, id, id);
  }

  /**
   * A circular field of view about +z, specified by angles: a reference angle of 0.0115 degrees
   * measured from reference vector +x.
   */
  private static String lidarFov(int id, String frame) {
    return String.format("INS%d_FOV_FRAME = '%s'\nINS%d_FOV_SHAPE = 'CIRCLE'\nINS%d_BORESIGHT = ( 0 0 1 )\n"
        + "INS%d_FOV_CLASS_SPEC = 'ANGLES'\nINS%d_FOV_REF_VECTOR = ( 1 0 0 )\nINS%d_FOV_REF_ANGLE = ( 0.0115 )\n"
        + "INS%d_FOV_ANGLE_UNITS = 'DEGREES'\n", id, frame, id, id, id, id, id, id);
  }
}
