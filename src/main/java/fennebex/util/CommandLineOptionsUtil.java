/*
 * Parses command-line values that describe a rigid transform of surface points and spacecraft
 * position. It provides help text per option, a rotation from three Euler angles or from an angle
 * plus an axis, a translation from three numbers, and a combined rotation and translation read
 * from a 4x4 matrix file. Rotation and transformation parsing print failures and return null.
 * Translation parsing lets its exceptions reach the caller.
 */
package fennebex.util;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.geometry.euclidean.threed.RotationConvention;
import org.apache.commons.math3.geometry.euclidean.threed.RotationOrder;
import org.apache.commons.math3.util.Pair;

import spice.basic.AxisAndAngle;
import spice.basic.Matrix33;
import spice.basic.SpiceException;
import spice.basic.Vector3;

public class CommandLineOptionsUtil {

	/**
	 * Filled on the first getDescription call; an unknown key returns null.
	 */
	private static HashMap<String, String> descriptions = null;
	
	public static String getDescription(String key) {
		if (descriptions == null) {
			descriptions = new HashMap<String, String>();
			descriptions.put("rotate", 
							 "Rotate surface points and spacecraft position.  Specify rotation by floating point numbers separated by commas: three Euler angles in degrees (XYZ) OR an angle (degrees) and a 3 element rotation axis vector (XYZ).");
			descriptions.put("translate", 
							 "Translate surface points and spacecraft position.  Specify translation vector as three floating point numbers separated by commas.");
			descriptions.put("transform", 
							 "Translate and rotate surface points and spacecraft position.  Specify a file containing a 4x4 combined " +
							 "translation/rotation matrix.  The top left 3x3 matrix is the rotation matrix.  " +
							 "The top three entries in the right hand column are the translation vector.  " +
							 "The bottom row is always 0 0 0 1.");
		}
		return descriptions.get(key);
	}

	/**
	 * The part count picks the form. Three parts are X, Y and Z Euler angles in degrees; four
	 * parts are an angle in degrees followed by an axis, so "90,0,0,1" is 90 degrees about Z. Any
	 * other count returns null.
	 */
	public static Matrix33 getRotation(String args) {
		Matrix33 rotation = null;
		String[] rotationParams = args.split(",");
		try {
			if (rotationParams.length == 3) {
				double[] angles = new double[3];
				for (int i = 0; i < 3; i++)
					angles[i] = Math.toRadians(Double.valueOf(rotationParams[i].trim()));			
				// VECTOR_OPERATOR makes the matrix rotate vectors rather than frames.
				Rotation rot = new Rotation(RotationOrder.XYZ,
											RotationConvention.VECTOR_OPERATOR,
											angles[0], angles[1], angles[2]);
				rotation = new Matrix33(rot.getMatrix());
			}
			else if (rotationParams.length == 4) {
				double angle = Double.valueOf(rotationParams[0].trim());
				double[] axis = new double[3];
				for (int i = 0; i < 3; i++)
					axis[i] = Double.valueOf(rotationParams[i + 1].trim());
				AxisAndAngle aaa = new AxisAndAngle(new Vector3(axis), Math.toRadians(angle));
				rotation = aaa.toMatrix();
			}
		} catch (NumberFormatException | SpiceException e) {
			e.printStackTrace();
		}
		return rotation;
	}
	
	/**
	 * Needs at least three comma-separated numbers and ignores any extras. Fewer parts throw
	 * ArrayIndexOutOfBoundsException and a bad number throws NumberFormatException, and neither is
	 * caught.
	 */
	public static Vector3 getTranslation(String args) {
		String[] translationParams = args.split(",");
		double[] translationArray = new double[3];
		for (int i = 0; i < 3; i++) {
			translationArray[i] = Double.valueOf(translationParams[i].trim());
		}
		return new Vector3(translationArray);
	}
	
	/**
	 * Only the first three lines are read, each split on whitespace; the fourth row is never
	 * checked. A line "1 0 0 5" gives rotation row (1,0,0) and translation component 5. Any
	 * exception, including a short file, is printed and gives null.
	 */
	public static Pair<Vector3, Matrix33> getTransformation(String args) {
		
		try {
			List<String> lines = FileUtils.readLines(new File(args));
			double[][] rotArray = new double[3][3];
			double[] transArray = new double[3];
			for (int i = 0; i < 3; i++) {
				String[] parts = lines.get(i).trim().split("\\s+");
				for (int j = 0; j < 3; j++) {
					rotArray[i][j] = Double.valueOf(parts[j].trim());
				}
				transArray[i] = Double.valueOf(parts[3].trim());
			}
			return Pair.create(new Vector3(transArray), new Matrix33(rotArray));
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return null;					
	}
	
	
}
