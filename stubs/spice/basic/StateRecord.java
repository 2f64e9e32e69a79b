// Stand-in for NAIF JNISpice spice.basic.StateRecord: the state of a target relative to an observer in a
// reference frame at an epoch, with light-time and stellar-aberration corrections. Light time is found by
// iteration (3 passes for LT, to convergence for CN); the target velocity is taken at the light-time
// corrected epoch without the d(lt)/dt factor; stellar aberration is the first-order shift by the
// observer's velocity relative to the root of its SPK chain. A non-inertial frame is evaluated at the
// epoch less the light time to the frame's center.
package spice.basic;

public class StateRecord extends StateVector {

  static final double C = 299792.458;

  private final double lightTime;

  public StateRecord(Body target, TDBTime t, ReferenceFrame frame, AberrationCorrection abcorr,
      Body observer) throws SpiceException {
    double et = t.getTDBSeconds();
    int[] obsRoot = new int[1];
    double[] obs = Body.stateFromRoot(observer.id, et, obsRoot);
    double[] r = relative(target.id, et, obs, obsRoot[0], abcorr, observer.id);
    lightTime = r[6];
    Vector3 p = new Vector3(r[0], r[1], r[2]);
    Vector3 v = new Vector3(r[3], r[4], r[5]);
    double sign = abcorr.transmission ? -1 : 1;
    if (abcorr.stellar && p.norm() > 0) {
      Vector3 beta = new Vector3(obs[3], obs[4], obs[5]).scale(sign / C);
      p = p.hat().add(beta).hat().scale(p.norm());
    }
    if (!frame.isJ2000()) {
      int center = frame.center();
      double ltc = center == observer.id ? 0
          : center == target.id ? lightTime : relative(center, et, obs, obsRoot[0], abcorr, observer.id)[6];
      double ef = et - sign * ltc;
      Matrix33 m = frame.fromJ2000(ef);
      // d(m)/dt by central differences, for the velocity in a rotating frame
      Matrix33 m1 = frame.fromJ2000(ef + 0.5), m0 = frame.fromJ2000(ef - 0.5);
      Vector3 dr = m1.mxv(p).sub(m0.mxv(p));
      v = m.mxv(v).add(dr);
      p = m.mxv(p);
    }
    position = p;
    velocity = v;
  }

  /** Target state minus obs (J2000) with light-time correction; element 6 is the light time. */
  private static double[] relative(int target, double et, double[] obs, int obsRoot,
      AberrationCorrection abcorr, int observer) throws SpiceErrorException {
    double lt = 0;
    double[] d = new double[7];
    int passes = !abcorr.lightTime ? 1 : abcorr.converged ? 10 : 3;
    for (int pass = 0; pass <= passes; pass++) {
      int[] root = new int[1];
      double[] s = Body.stateFromRoot(target, et - (abcorr.transmission ? -lt : lt), root);
      if (root[0] != obsRoot)
        throw new SpiceErrorException("SPICE(SPKINSUFFDATA): no ephemeris connects body " + target
            + " to observer " + observer + " at TDB " + et);
      for (int i = 0; i < 6; i++)
        d[i] = s[i] - obs[i];
      double next = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]) / C;
      if (!abcorr.lightTime || Math.abs(next - lt) < 1e-15) {
        lt = next;
        break;
      }
      lt = next;
    }
    d[6] = lt;
    return d;
  }

  public TDBDuration getLightTime() {
    return new TDBDuration(lightTime);
  }
}
