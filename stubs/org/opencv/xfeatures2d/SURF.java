// Stand-in for org.opencv.xfeatures2d.SURF (OpenCV contrib), which no served OpenCV build has.
// It hands detection and description on to the SIFT detector of the main OpenCV build, whose
// 128-element float descriptors suit the FLANN matcher that callers use, as extended SURF's do.
package org.opencv.xfeatures2d;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.opencv.core.Mat;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.KeyPoint;
import org.opencv.features2d.SIFT;

public class SURF {
  private final SIFT sift;
  private final boolean upright;

  private SURF(SIFT sift, boolean upright) {
    this.sift = sift;
    this.upright = upright;
  }

  /**
   * The Hessian threshold scales SIFT's contrast threshold (1000 gives SIFT's default 0.04), so a
   * larger value still gives fewer keypoints. nOctaves has no SIFT counterpart (SIFT uses every
   * octave the image allows); extended descriptors are always 128 long.
   */
  public static SURF create(double hessianThreshold, int nOctaves, int nOctaveLayers, boolean extended, boolean upright) {
    return new SURF(SIFT.create(0, nOctaveLayers, 0.04 * hessianThreshold / 1000., 10, 1.6), upright);
  }

  /**
   * When upright, every keypoint is given angle 0 (one per position and size) before the
   * descriptors are computed, so they are not rotation invariant, as with upright SURF.
   */
  public void detectAndCompute(Mat image, Mat mask, MatOfKeyPoint keypoints, Mat descriptors) {
    if (!upright) {
      sift.detectAndCompute(image, mask, keypoints, descriptors);
      return;
    }
    sift.detect(image, keypoints, mask);
    List<KeyPoint> kept = new ArrayList<>();
    Set<String> seen = new HashSet<>();
    for (KeyPoint kp : keypoints.toArray()) {
      if (seen.add(kp.pt.x + "," + kp.pt.y + "," + kp.size)) {
        kp.angle = 0;
        kept.add(kp);
      }
    }
    keypoints.fromList(kept);
    sift.compute(image, keypoints, descriptors);
  }
}
