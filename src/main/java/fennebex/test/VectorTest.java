/*
 * Passes a fixed point and a fixed normal vector to TiltUtil.basicTiltDeg and prints the returned
 * value.
 */
package fennebex.test;

import fennebex.util.TiltUtil;

public class VectorTest {
	public static void main(String[] args) {
		
		double[] pt=new double[]{0.2162656436363856,0.0991926615436872,0.0786060020327568};
		double[] norm=new double[]{0.6542768015766306,0.5141878535586127, 0.5545563255174727};
		double tilt=TiltUtil.basicTiltDeg(pt, norm);
		System.out.println("tilt is:"+Double.toString(tilt));
		
	}

}
