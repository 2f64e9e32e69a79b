package fennebex.test;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;

/**
 * Checks the round trip: applyInverseTo followed by applyTo should give back the original vector.
 */
public class RotationsTest {
	
	public static void main(String[] args) {
		
		double[][] m = new double[3][3];

		double thetaRad = 30.0 * Math.PI/180.0;  //angle of rotation (in radians)

		//x-axis unit vector, normal vector to the plane
		double[] ux = {0.3042628765106201, 0.29148343205451965, -0.9068966507911682};

		//y-axis unit vector
		double[] uy = {0.691779375076294, -0.7221089005470276, 0.0};

		//z-axis unit vector
		double[] uz = {-0.6548781394958496, -0.6273723840713501, -0.42135316133499146};

		// Place the unit vectors as the columns of the matrix
		m[0][0] = ux[0];
		m[1][0] = ux[1];
		m[2][0] = ux[2];

		m[0][1] = uy[0];
		m[1][1] = uy[1];
		m[2][1] = uy[2];

		m[0][2] = uz[0];
		m[1][2] = uz[1];
		m[2][2] = uz[2];
		
		//Construct Rotation object
		Rotation rotationMatrixToFittedPlane = new  Rotation(m, 1.0e-6);	
		
		// This vector equals uz, the third column of the matrix.
		double[] vOriginal = {-0.6548781394958496, -0.6273723840713501, -0.42135316133499146};
		double[] vNew = {0.0, 0.0, 0.0};
		
		rotationMatrixToFittedPlane.applyInverseTo(vOriginal, vNew);
		
		System.out.printf("vnew: %f, %f, %f\n", vNew[0], vNew[1], vNew[2]);
		
		double[] vBack = {0.0, 0.0, 0.0};
		rotationMatrixToFittedPlane.applyTo(vNew, vBack);
		
		System.out.printf("vnew rotated back: %f, %f, %f\n", vBack[0], vBack[1], vBack[2]);
		
	}
}
