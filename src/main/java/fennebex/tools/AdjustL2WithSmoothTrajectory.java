/*
 * Reads binary L2 lidar records from the files named in a list file, then fits a polynomial in
 * elapsed time to each J2000 component of the spacecraft position. It moves every record's
 * spacecraft position onto the fitted curve while keeping the spacecraft-to-surface vector, then
 * writes the records to an output directory. main loads the leap-second and PCK kernels, then
 * calls readL2Files, fitTrajectory, adjustL2Points and writeL2Files in that order. Each step
 * relies on state set by the steps before it: lidarPointMap from reading, and t0 and the
 * coefficient arrays from fitting. Adjustment changes the LidarPoint objects inside the map, so
 * writing emits the adjusted values.
 */
package fennebex.tools;

import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spice.basic.KernelDatabase;
import spice.basic.Matrix33;
import spice.basic.ReferenceFrame;
import spice.basic.SpiceErrorException;
import spice.basic.SpiceException;
import spice.basic.TDBTime;
import spice.basic.Vector3;

public class AdjustL2WithSmoothTrajectory implements FENNEBEXTool {
	/**
	 * Set only by the private constructor and read only when building help text.
	 */
	private Options options;

	@Override
	public String shortDescription() {
		String description = "Adjust spacecraft and surface intercept positions using a smoothed spacecraft trajectory.";
		return description;
	}
	
	@Override
	public String fullDescription() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String header = "";
		String footer = "\nThis program reads a list of L2 files and fits a smooth polynomial to the X, Y, and Z coordinates of the spacecraft position.  The surface intercept is adjusted assuming the range to the spacecraft center is invariant.\n";

		pw.println(ToolsVersion.getVersionString() + "\n");
		
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(pw, formatter.getWidth(), "AdjustL2WithSmoothTrajectory [options]", header, options,
		formatter.getLeftPadding(), formatter.getDescPadding(), footer);

		pw.flush();
		return sw.toString();
	}

	/**
	 * Stays null if the SPICE frame lookup in the public constructor fails.
	 */
	private ReferenceFrame bodyFixed;
	/**
	 * Keys are the paths exactly as listed; a path listed twice replaces the earlier list of
	 * points.
	 */
	private Map<String, List<LidarPoint>> lidarPointMap;
	/**
	 * Earliest ET over all loaded points; every fit time is measured in seconds from it.
	 */
	private double t0;
	/**
	 * Coefficients come lowest power first: coeffX[k] multiplies t^k, so each array holds degree+1
	 * values.
	 */
	private double[] coeffX;
	private double[] coeffY;
	private double[] coeffZ;

	/**
	 * Used only to print help text, so no frame is set and no kernels are needed.
	 */
	private AdjustL2WithSmoothTrajectory(Options options) {
		this.options = options;
	}

	public AdjustL2WithSmoothTrajectory(String bodyName) {
		try {
			this.bodyFixed = new ReferenceFrame(bodyName);
		} catch (SpiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each line of l2List is read as a path; records are read until LidarPoint.nextRecord returns
	 * null. Any IOException ends the program after printing the trace.
	 */
	public void readL2Files(String l2List) {
		lidarPointMap = new HashMap<String, List<LidarPoint>>();
		try {
			List<String> filenames = FileUtils.readLines(new File(l2List));
			for (String filename : filenames) {
				List<LidarPoint> l2Points = new ArrayList<LidarPoint>();
				// try-with-resources closes each input file before the next one is opened.
				try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)))) {
					for (LidarPoint nextRecord = LidarPoint.nextRecord(dis); nextRecord != null; nextRecord = LidarPoint.nextRecord(dis)) {
						l2Points.add(nextRecord);
					}
				}
				System.out.printf("Read %d points from %s\n", l2Points.size(), filename);
				lidarPointMap.put(filename, l2Points);
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(0);
		}
	}
	
	public void fitTrajectory(int degree, double sample) throws SpiceException {
		// Use the earliest ET as t0; fit times are elapsed seconds from t0.
		t0 = Double.MAX_VALUE;
		for (List<LidarPoint> list : lidarPointMap.values()) {
			for (LidarPoint nextRecord : list) {
				if (nextRecord.getEt() < t0) {
					t0 = nextRecord.getEt();
				}
			}
		}
		// The UTC print is only informational; a conversion error is printed and fitting
		// continues.
		try {
			TDBTime tdbTime = new TDBTime(t0);
			System.out.printf("Setting t0 = %s\n", tdbTime.toUTCString("ISOD", 6));
		} catch (SpiceErrorException e) {
			e.printStackTrace();
		}
		WeightedObservedPoints scX = new WeightedObservedPoints();
		WeightedObservedPoints scY = new WeightedObservedPoints();
		WeightedObservedPoints scZ = new WeightedObservedPoints();
		for (List<LidarPoint> list : lidarPointMap.values()) {
			// Example with sample = 1 and ETs 0, 0.4, 1.0, 1.3, 2.1: the walk takes 0, then
			// ceilingKey(1.0)=1.0, then ceilingKey(2.0)=2.1, then ceilingKey(3.1)=null, so 0, 1.0
			// and 2.1 are fitted. Points with equal ET collapse to one key.
			if (sample > 0) {
				// Filter out all points that are closer than the sample interval.
				NavigableMap<Double, LidarPoint> map = new TreeMap<Double, LidarPoint>();
				for (LidarPoint point : list) {
					map.put(point.getEt(), point);
				}
				// Only the local loop variable is replaced, so the lists in the map keep every
				// point for the residuals and the adjustment.
				list = new ArrayList<LidarPoint>();
				Double thisTime = map.ceilingKey(t0);
				while (thisTime != null) {
					list.add(map.get(thisTime));
					thisTime = map.ceilingKey(thisTime + sample);
				}
			}
			for (int i = 0; i < list.size(); i++) { 
				LidarPoint nextRecord = list.get(i);
				// Using elapsed seconds instead of raw ET keeps the powers of t far smaller in the
				// fit.
				double t = nextRecord.getEt() - t0;
				double[] scPos = nextRecord.getScPosXYZ();
				// Positions are rotated into J2000 before fitting, which takes the body's rotation
				// out of the sampled trajectory.
				Matrix33 bodyFixedToJ2000 = bodyFixed.getPositionTransformation(new ReferenceFrame("J2000"), new TDBTime(nextRecord.getEt()));
				Vector3 scPosJ2000 = bodyFixedToJ2000.mxv(new Vector3(scPos));
				scX.add(t, scPosJ2000.getElt(0));
				scY.add(t, scPosJ2000.getElt(1));
				scZ.add(t, scPosJ2000.getElt(2));
			}
		}
		// Each component gets its own least-squares fit of the same degree over the same times.
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(degree);
		coeffX = fitter.fit(scX.toList());
		coeffY = fitter.fit(scY.toList());
		coeffZ = fitter.fit(scZ.toList());
		
		// Compute the residuals and print them.
		DescriptiveStatistics statsX = new DescriptiveStatistics();
		DescriptiveStatistics statsY = new DescriptiveStatistics();
		DescriptiveStatistics statsZ = new DescriptiveStatistics();
		for (List<LidarPoint> list : lidarPointMap.values()) {
			for (int i = 0; i < list.size(); i++) { 
				LidarPoint nextRecord = list.get(i);
				double t = nextRecord.getEt() - t0;
				// Evaluate the fitted position using Horner's method
				int ncoeff = coeffX.length-1;
				// Example with coefficients [1, 2, 3] and t = 2: x starts at 3, then 3*2+2 = 8,
				// then 8*2+1 = 17, which equals 1 + 2*2 + 3*4.
				double x = coeffX[ncoeff];
				double y = coeffY[ncoeff];
				double z = coeffZ[ncoeff];
				for (int j = ncoeff-1; j >= 0; j--) {
					x = (x*t)+coeffX[j];
					y = (y*t)+coeffY[j];
					z = (z*t)+coeffZ[j];
				}
				Matrix33 bodyFixedToJ2000 = bodyFixed.getPositionTransformation(new ReferenceFrame("J2000"), new TDBTime(nextRecord.getEt()));
				// mtxv applies the transpose, which for this rotation maps J2000 back to
				// body-fixed. The residuals are therefore fitted minus original in the body-fixed
				// frame, taken over every point and not only the sampled ones.
				Vector3 fitPos = bodyFixedToJ2000.mtxv(new Vector3(x,y,z));
				double[] scPos = nextRecord.getScPosXYZ();
				statsX.addValue(fitPos.getElt(0)-scPos[0]);
				statsY.addValue(fitPos.getElt(1)-scPos[1]);
				statsZ.addValue(fitPos.getElt(2)-scPos[2]);
			}
		}
		// The printed polynomial takes t in seconds from t0.
		System.out.printf("scX: %e", coeffX[0]);
		for (int i = 1; i < coeffX.length; i++) {
			System.out.printf(" + %e * t^%d", coeffX[i], i);
		}
		System.out.println();
		System.out.println(statsX.toString());

		System.out.printf("scY: %e", coeffY[0]);
		for (int i = 1; i < coeffY.length; i++) {
			System.out.printf(" + %e * t^%d", coeffY[i], i);
		}
		System.out.println();
		System.out.println(statsY.toString());

		System.out.printf("scZ: %e", coeffZ[0]);
		for (int i = 1; i < coeffZ.length; i++) {
			System.out.printf(" + %e * t^%d", coeffZ[i], i);
		}
		System.out.println();
		System.out.println(statsZ.toString());
	}
	
	public void adjustL2Points(String outputFile, boolean keepNoise) throws SpiceException {
		// The writer is null when no positions file was requested; try-with-resources skips
		// closing a null resource.
		try (PrintWriter pw = outputFile == null ? null : new PrintWriter(outputFile)) {
			if (pw != null) {
				pw.printf("#%23s,%18s,%32s,%32s,%32s,%32s\n", "UTC", "ET",
						"original SC XYZ (J2000)", 
						String.format("original SC XYZ (%s)", bodyFixed.getName()), 
						"adjusted SC XYZ (J2000)", 
						String.format("adjusted SC XYZ (%s)", bodyFixed.getName()));
			}
			for (List<LidarPoint> list : lidarPointMap.values()) {
				for (LidarPoint nextRecord : list) {
					// Compute the vector from the spacecraft to the surface point.
					double[] point = nextRecord.getLidarPointXYZ();
					double[] scPos = new double[3];
					// Copied into a new array because scPos is then overwritten with the fitted
					// position, while the record's original position is still read later for
					// output.
					System.arraycopy(nextRecord.getScPosXYZ(), 0, scPos, 0, 3);
					double[] scToSurf = new double[3];
					// The offset is taken in the body-fixed frame from the original positions and
					// is added back unchanged below, so the spacecraft-to-surface vector and its
					// length stay the same.
					MathUtil.vsub(point, scPos, scToSurf);
					// Evaluate the fitted position using Horner's method
					double t = nextRecord.getEt() - t0;
					int ncoeff = coeffX.length-1;
					// After this loop scPos holds the fitted position in J2000, since the fit was
					// made in that frame.
					scPos[0] = coeffX[ncoeff];
					scPos[1] = coeffY[ncoeff];
					scPos[2] = coeffZ[ncoeff];
					for (int i = ncoeff-1; i >= 0; i--) {
						scPos[0] = (scPos[0] * t) + coeffX[i];
						scPos[1] = (scPos[1] * t) + coeffY[i];
						scPos[2] = (scPos[2] * t) + coeffZ[i];
					}
					Matrix33 bodyFixedToJ2000 = bodyFixed.getPositionTransformation(new ReferenceFrame("J2000"), new TDBTime(nextRecord.getEt()));
					// Rotates the fitted J2000 position into the body-fixed frame at the record's
					// own epoch.
					Vector3 scPosBodyFixed = bodyFixedToJ2000.mtxv(new Vector3(scPos));
					// The flag filter only chooses which rows go to the positions file; every
					// record is adjusted whatever its flag.
					if (pw != null && (keepNoise || nextRecord.getFlagStatus() == 0)) {
						Vector3 scPosJ2000 = bodyFixedToJ2000.mxv(new Vector3(nextRecord.getScPosXYZ()));
						Vector3 scPosJ2000Adjusted = new Vector3(scPos);
						// Each row holds UTC, ET, then four XYZ triples: original J2000, original
						// body-fixed, adjusted J2000 and adjusted body-fixed.
						pw.printf("%24s,%18.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f,%10.6f\n", 
								nextRecord.getUtc(), 
								nextRecord.getEt(), 
								scPosJ2000.getElt(0), // original sc X from J2000 
								scPosJ2000.getElt(1), // original sc Y from J2000
								scPosJ2000.getElt(2), // original sc Z from J2000
								nextRecord.getScPosXYZ()[0], // original sc X from body fixed
								nextRecord.getScPosXYZ()[1], // original sc Y from body fixed
								nextRecord.getScPosXYZ()[2], // original sc Z from body fixed
								scPosJ2000Adjusted.getElt(0), // adjusted sc X from J2000
								scPosJ2000Adjusted.getElt(1), // adjusted sc Y from J2000
								scPosJ2000Adjusted.getElt(2), // adjusted sc Z from J2000
								scPosBodyFixed.getElt(0), // adjusted sc X from body fixed
								scPosBodyFixed.getElt(1), // adjusted sc Y from body fixed 
								scPosBodyFixed.getElt(2)); // adjusted sc Z from body fixed
					}
					// Compute the adjusted XYZ of the lidar point.
					MathUtil.vadd(scPosBodyFixed.toArray(), scToSurf, point);
					// Get the updated coordinates of the surface intercept.
					LatLon llr = MathUtil.reclat(point).toDegrees();
					// Update the L2 point.
					nextRecord.setScPosXYZ(scPosBodyFixed.toArray());
					// Latitude, east longitude and radius come from the new body-fixed point,
					// converted to degrees, so they stay consistent with the stored XYZ.
					nextRecord.setLidarPointXYZ(point);
					nextRecord.setEastLongitude(llr.lon);
					nextRecord.setLatitude(llr.lat);
					nextRecord.setRad(llr.rad);
				}
			}
			if (pw != null)
				System.out.println("Wrote "+outputFile);
		} catch (FileNotFoundException e) {
			// The positions file could not be opened; the program exits with status 1 before any
			// L2 files are written.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Output files take the base name of each input path, so two inputs with the same base name in
	 * different directories write to the same output file.
	 */
	public void writeL2Files(String outputDir) {
		File dir = new File(outputDir);
		if (!dir.exists()) {
			if (!dir.mkdirs())
				throw new RuntimeException("Cannot create directory "+outputDir);
		}

		for (String l2File : lidarPointMap.keySet()) {
			String fullPath = new File(dir, FilenameUtils.getName(l2File)).getPath();
			// An IOException on one file is printed, and writing continues with the remaining
			// files.
			try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(fullPath)))) {
				List<LidarPoint> l2Points = lidarPointMap.get(l2File);
				for (int i = 0; i < l2Points.size(); i++) {
					LidarPoint l2 = l2Points.get(i);
					l2.writeL2Record(os);
				}
				System.out.printf("wrote %s\n", fullPath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		// The SPICE native libraries must be loaded before any KernelDatabase, ReferenceFrame or
		// TDBTime call.
		NativeLibraryLoader.loadSpiceLibraries();

		// Define the command line switches.
		Options options = new Options();
		options.addOption(Option
				.builder("degree")
				.required()
				.hasArg()
				.desc("Required.  Fit a polynomial to each component (X, Y, Z) of the spacecraft position.  "
						+ "The argument is the degree of the polynomial fit.")
				.build());
		options.addOption(Option
				.builder("frame")
				.required()
				.hasArg()
				.desc("Required.  Body fixed frame name.")
				.build());
		options.addOption(Option
				.builder("pck")
				.required()
				.hasArg()
				.desc("Required.  Name of PCK file defining the "
						+ "body fixed frame relative to J2000.")
				.build());
		options.addOption(Option
				.builder("l2List")	
				.required()
				.hasArg()
				.desc("Required.  Text file containing list of L2 files to read.")
				.build());
		options.addOption(Option
				.builder("lsk")
				.required()
				.hasArg()
				.desc("Required.  Name of leap second file.")
				.build());
		options.addOption(Option
				.builder("outputDir")
				.required()
				.hasArg()
				.desc("Required.  Name of output directory to contain adjusted L2 files.  "
						+ "It will be created if it does not exist.")
				.build());
		// A flag without an argument; it matters only when writePositions is also given.
		options.addOption(Option
				.builder("keepnoise")
				.desc("Used with -writePositions.  Include points flagged as noisy.  Default is to skip these points.")
				.build());
		options.addOption(Option
				.builder("sample")
				.hasArg()
				.desc("If present, specify a sampling interval in seconds to choose points for the polynomial fit.  "
						+ "Default is to use every point.")
				.build());
		options.addOption(Option
				.builder("writePositions")
				.hasArg()
				.desc("If present, write original and adjusted spacecraft XYZ positions to named file.")
				.build());

		// With no arguments, only the help text is printed.
		if (args.length == 0) {
			System.out.println(new AdjustL2WithSmoothTrajectory(options).fullDescription());
			System.exit(0);
		}

		// This check runs before parsing, so -shortDescription works without the required options.
		for (String arg : args) {
			if (arg.equals("-shortDescription")) {
				System.out.println(new AdjustL2WithSmoothTrajectory(options).shortDescription());
				System.exit(0);
			}
		}

		CommandLineParser clp = new DefaultParser();
		CommandLine cl = null;
		try {
			// A missing required option or an unknown switch ends up here; the error and the full
			// help are printed.
			cl = clp.parse(options, args);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			System.out.println(new AdjustL2WithSmoothTrajectory(options).fullDescription());
			System.exit(0);
		}
		
		try {
			// The leap-second kernel is needed for the UTC strings from TDBTime, and the PCK
			// defines the body-fixed frame relative to J2000.
			KernelDatabase.load(cl.getOptionValue("lsk"));
			KernelDatabase.load(cl.getOptionValue("pck"));
		} catch (SpiceErrorException e) {
			e.printStackTrace();
			System.exit(0);
		}
		
		AdjustL2WithSmoothTrajectory app = new AdjustL2WithSmoothTrajectory(cl.getOptionValue("frame"));
		app.readL2Files(cl.getOptionValue("l2List"));
		try {
			// A sample of 0 fails the sample > 0 test in fitTrajectory, so every point is used.
			double sample = 0.0;
			if (cl.hasOption("sample"))
				sample = Double.parseDouble(cl.getOptionValue("sample"));
			// A non-numeric degree or sample raises NumberFormatException, which is caught below
			// with the SPICE errors.
			app.fitTrajectory(Integer.parseInt(cl.getOptionValue("degree")), sample);
			app.adjustL2Points(cl.hasOption("writePositions") ? cl.getOptionValue("writePositions") : null,
					cl.hasOption("keepnoise"));
		} catch (NumberFormatException | SpiceException e) {
			e.printStackTrace();
			System.exit(1);
		}
		// This runs only if fitting and adjustment completed.
		app.writeL2Files(cl.getOptionValue("outputDir"));
	}
}
