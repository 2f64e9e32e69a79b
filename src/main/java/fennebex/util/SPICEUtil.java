package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

/**
 * Static helpers around the SPICE classes.
 */
public class SPICEUtil {

	private static String leapSecondFile = null;

	/**
	 * Path of the leap-seconds kernel that ships with the tools (resource leapseconds.tls beside
	 * this class). Kernels are loaded from files, so the resource is copied once per run to a
	 * temporary file, deleted when the JVM exits.
	 */
	public static synchronized String getLeapSecondFile() throws IOException {
		if (leapSecondFile == null) {
			try (InputStream in = SPICEUtil.class.getResourceAsStream("leapseconds.tls")) {
				if (in == null)
					throw new IOException("resource fennebex/util/leapseconds.tls is missing from the classpath");
				File file = File.createTempFile("leapseconds", ".tls");
				file.deleteOnExit();
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				leapSecondFile = file.getPath();
			}
		}
		return leapSecondFile;
	}

	/**
	 * The plane of the triangle pt0, pt1, pt2, with its normal along (pt1-pt0) x (pt2-pt0).
	 * Throws for a degenerate triangle.
	 */
	public static Plane planeFromFacet(double[] pt0, double[] pt1, double[] pt2) throws SpiceException {
		double[] normal = new double[3];
		MathUtil.triangleNormal(pt0, pt1, pt2, normal);
		return new Plane(new Vector3(normal), new Vector3(pt0));
	}
}
