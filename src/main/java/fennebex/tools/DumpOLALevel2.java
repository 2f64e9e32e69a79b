/*
 * Reads one or more binary OLA level-2 lidar files, filters and optionally transforms their
 * records, and either prints them or passes the kept records to writeOutput. main parses the
 * command line and may make a first pass over every file, either to fit polynomials to spacecraft
 * position or to find the largest jump in that position. A second pass drops noisy records,
 * recomputes each intercept, and applies any rotation and translation. It then applies the
 * truncation, time, distance and off-nadir filters. writeOutput prints bounds, validates records,
 * or writes GMT, DAT or VTK files, once per segment when -split is given.
 */
package fennebex.tools;

import fennebex.util.CommandLineOptionsUtil;
import fennebex.util.FileUtil;
import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.Range;
import org.apache.commons.math3.fitting.PolynomialCurveFitter;
import org.apache.commons.math3.fitting.WeightedObservedPoint;
import org.apache.commons.math3.fitting.WeightedObservedPoints;
import org.apache.commons.math3.util.Pair;

import spice.basic.Matrix33;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkCenterOfMass;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataWriter;

/**
 * Command-line tool registered through FENNEBEXTool; instances are created only to format help
 * text from the Options that main builds.
 */
public class DumpOLALevel2
    implements FENNEBEXTool
{
    /**
     * Option set that fullDescription uses for the usage text; it is the same object main parses
     * against.
     */
    private Options options;

    @Override
    public String shortDescription()
    {
	String description =
	    "Print the contents of a binary OLA level2 lidar data file.";
	return description;
    }

    @Override
    public String fullDescription()
    {
	// HelpFormatter prints into this PrintWriter, so the help text is captured as a string instead
	// of going to stdout.
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	String header = "";
	String footer = "\nThis program prints the contents of a binary OLA level2 lidar data file.  It can optionally write out the points in the L2 file to a different format or transform them given a translation and/or rotation.\n";
	pw.println(ToolsVersion.getVersionString() + "\n");
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp(pw,
			    formatter.getWidth(),
			    "DumpOLALevel2 [options]",
			    header,
			    this.options,
			    formatter.getLeftPadding(),
			    formatter.getDescPadding(),
			    footer);
	// Flush before reading the buffer so all printed text has reached the StringWriter.
	pw.flush();
	return sw.toString();
    }

    private DumpOLALevel2(Options options)
    {
	this.options = options;
    }


    /**
     * Selects what writeOutput does. DAT, GMT and VTK are chosen from the -outputFile extension
     * through valueOf, so their names must match those extensions in upper case.
     */
    private enum OUTPUT {BOUNDS, DAT, INBOUNDS, GMT, STDOUT, VALIDATE, VTK};

    /**
     * Copies each point's XYZ and received intensity into parallel VTK points and a list, so index
     * i in l2Points, l2Intensities and lidarPoints refers to the same record. BOUNDS, INBOUNDS and
     * VALIDATE print to stdout, and the other modes write outputFile; inputFile is used only in
     * messages.
     */
    private static void writeOutput(ArrayList<LidarPoint> lidarPoints, OUTPUT output, String inputFile, String outputFile) throws FileNotFoundException, IOException
    {
	List<Double> l2Intensities = new ArrayList<Double>();
	vtkPoints l2Points = new vtkPoints();
	for (LidarPoint lidarPoint : lidarPoints) {
	    l2Points.InsertNextPoint(lidarPoint.getLidarPointXYZ());
	    l2Intensities.add(lidarPoint.getIntensityReceived());
	}
	vtkPolyData fixedPointSet = new vtkPolyData();
	fixedPointSet.SetPoints(l2Points);
	// Bounds are computed in radians; only the center print and the final print convert to
	// degrees.
	if (output == OUTPUT.BOUNDS || output == OUTPUT.INBOUNDS) {
	    vtkCenterOfMass com = new vtkCenterOfMass();
	    com.SetInputData(fixedPointSet);
	    com.SetUseScalarsAsWeights(false);
	    com.Update();
	    double[] comArray = com.GetCenter();
	    LatLon ll = MathUtil.reclat(comArray).toDegrees();
	    double[] pt = null;
	    // Max starts at the lowest double and min at the highest, so the first point sets both.
	    LatLon maxPt = new LatLon(-Double.MAX_VALUE, -Double.MAX_VALUE);
	    LatLon minPt = new LatLon(Double.MAX_VALUE, Double.MAX_VALUE);
	    System.out.printf("#%14s%18s%18s\n", "Center", "Min", "Max");
	    System.out.printf("#%8s%11s%10s%11s%10s%11s%15s", "lat", "lon", "lat", "lon", "lat", "lon", "dist (deg)\n");
	    System.out.printf("%9.4f, %9.4f, ", ll.lat, ll.lon);
	    for (int i = 0; i < l2Points.GetNumberOfPoints(); i++) {
		pt = l2Points.GetPoint(i);
		ll = MathUtil.reclat(pt);
		if (ll.lat > maxPt.lat) {
		    maxPt.lat = ll.lat;
		}
		if (ll.lon > maxPt.lon) {
		    maxPt.lon = ll.lon;
		}
		if (ll.lat < minPt.lat) {
		    minPt.lat = ll.lat;
		}
		if (ll.lon < minPt.lon) {
		    minPt.lon = ll.lon;
		}
	    }
	    // Basic test for points that cross the -pi/+pi boundary
	    boolean crossesPI = maxPt.lon - minPt.lon > Math.PI;
	    // Recomputes the longitude extremes with negative longitudes moved up by 2pi; latitudes
	    // keep their first-pass values. For example, longitudes 3.0 and -3.0 span 6.0 > pi, so
	    // -3.0 becomes about 3.283 and the box runs from 3.0 to 3.283 rad instead of covering
	    // almost the whole circle.
	    if (crossesPI) {
		maxPt.lon = -Double.MAX_VALUE;
		minPt.lon = Double.MAX_VALUE;
		for (int i = 0; i < l2Points.GetNumberOfPoints(); i++) {
		    pt = l2Points.GetPoint(i);
		    ll = MathUtil.reclat(pt);
		    if (ll.lon < 0) {
			ll.lon += 2*Math.PI;
		    }
		    if (ll.lon > maxPt.lon) {
			maxPt.lon = ll.lon;
		    }
		    if (ll.lon < minPt.lon) {
			minPt.lon = ll.lon;
		    }
		}
	    }
	    if (output == OUTPUT.INBOUNDS) {
		int npts = 50;	// Test 50 points horizontally and vertically
		// Occupancy grid indexed as [longitude cell][latitude cell].
		boolean[][] containsPt = new boolean[npts][npts];
		for (int i = 0; i < l2Points.GetNumberOfPoints(); i++) {
		    pt = l2Points.GetPoint(i);
		    ll = MathUtil.reclat(pt);
		    if (crossesPI && ll.lon < 0) {
			ll.lon += 2*Math.PI;
		    }
		    // Rounds the point's fraction of the span to the nearest of npts cells: a point at the
		    // midpoint maps to (int)(49*0.5+0.5) = 25, and points at min and max map to 0 and 49.
		    int ix = (int) ((npts-1)*(ll.lon - minPt.lon)/(maxPt.lon - minPt.lon) + 0.5);
		    int iy = (int) ((npts-1)*(ll.lat - minPt.lat)/(maxPt.lat - minPt.lat) + 0.5);
		    containsPt[ix][iy] = true;
		}
		// The center longitude is shifted the same way as the points so it lands on the same grid.
		LatLon centerLL = MathUtil.reclat(comArray);
		if (crossesPI && centerLL.lon < 0) {
		    centerLL.lon += 2*Math.PI;
		}
		int cx = (int) ((npts-1)*(centerLL.lon - minPt.lon)/(maxPt.lon - minPt.lon) + 0.5);
		int cy = (int) ((npts-1)*(centerLL.lat - minPt.lat)/(maxPt.lat - minPt.lat) + 0.5);
		boolean insideShape = true;
		int boxsize = 1;
		// Grows a square around the center cell until it holds a cell with no point. A cell off the
		// grid holds no point either.
		while (insideShape) {
		    for (int i = -boxsize; i <= boxsize; i++) {
			int ix = Math.max(0, Math.min(cx + i, npts-1));
			for (int j = -boxsize; j <= boxsize; j++) {
			    int iy = Math.max(0, Math.min(cy + j, npts-1));
			    if (ix != cx + i || iy != cy + j || !containsPt[ix][iy]) {
				insideShape = false;
				break;
			    }
			}
			if (!insideShape) {
			    break;
			}
		    }
		    // Increments even on the pass that failed, so after the loop the largest fully filled
		    // square has half-width boxsize-2.
		    boxsize++;
		}
		// Half-width in radians: with a 0.49 rad span each cell is 0.01 rad, and boxsize 4 gives
		// deltaLon 0.02 rad.
		double deltaLon = (boxsize-2)*(maxPt.lon - minPt.lon)/(npts-1.0);
		double deltaLat = (boxsize-2)*(maxPt.lat - minPt.lat)/(npts-1.0);
		// The in-bounds rectangle is centered on the center of mass, not on the grid, and extends
		// deltaLat and deltaLon on each side of it.
		maxPt = new LatLon(centerLL.lat + deltaLat, centerLL.lon + deltaLon);
		minPt = new LatLon(centerLL.lat - deltaLat, centerLL.lon - deltaLon);
	    }
	    // Corners are converted to 3-D before toDegrees, while still in radians; the last printed
	    // column is the angle between the two corners, the box diagonal in degrees.
	    double[] maxPt3D = MathUtil.latrec(maxPt);
	    double[] minPt3D = MathUtil.latrec(minPt);
	    maxPt = maxPt.toDegrees();
	    minPt = minPt.toDegrees();
	    System.out.printf("%8.4f, %9.4f, %8.4f, %9.4f, %12.4f\n", minPt.lat, minPt.lon, maxPt.lat, maxPt.lon, Math.toDegrees(MathUtil.vsep(maxPt3D, minPt3D)));
	} else if (output == OUTPUT.VALIDATE) {
	    // Try to verify that all the points are "good": the timestamp (ephemeris time)
	    // must not be too early and the range must match the spacecraft to point distance.
	    boolean bad;
	    for (int i = 0; i < lidarPoints.size(); i++) {
		LidarPoint lp = lidarPoints.get(i);
		// Only unflagged records are checked, so with -keepnoise the flagged records pass
		// untested.
		if (lp.getFlagStatus() == 0) {
		    // Any ET below 500000000.0 counts as bad, and the range check is then skipped for that
		    // record.
		    bad = lp.getEt() < 500000000.0;
		    if (!bad) {
			double[] point = lp.getLidarPointXYZ();
			double[] sc = lp.getScPosXYZ();
			double[] scToPoint = new double[3];
			MathUtil.vsub(point, sc, scToPoint);
			// The stored range must equal the spacecraft-to-point distance within 0.01 in the
			// position units.
			bad = Math.abs(lp.getRange() - MathUtil.vnorm(scToPoint)) > 0.01;
		    }
		    if (bad) {
			System.out.printf("Possible bad record in %s\n", inputFile);
			// A bad first record has no previous record to print.
			if (i > 0) {
			    System.out.printf("Record is\n%s", lp.toString());
			    System.out.printf("Previous record is\n%s", lidarPoints.get(i-1).toString());
			}
			// Exits with status 1 at the first bad record, so later records are not checked.
			System.exit(1);
		    }
		}
	    }
	    // inputFile is the raw -l2file value, so a comma means several files were given.
	    String verb = inputFile.contains(",") ? "are" : "is";
	    System.out.printf("%s %s good\n", inputFile.trim(), verb);
	} else {
	    // Only dump the points
	    if (output == OUTPUT.GMT) {
		// Each point becomes four doubles, written through FileUtil.writeDoubleAndSwap in the
		// order lon, lat, rad and received intensity, with the angles in degrees; no header or
		// count is written.
		try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
		    for (int i = 0; i < l2Points.GetNumberOfPoints(); i++) {
			double[] thisPoint = l2Points.GetPoint(i);
			LatLon ll = MathUtil.reclat(thisPoint).toDegrees();
			FileUtil.writeDoubleAndSwap(os, ll.lon);
			FileUtil.writeDoubleAndSwap(os, ll.lat);
			FileUtil.writeDoubleAndSwap(os, ll.rad);
			FileUtil.writeDoubleAndSwap(os, l2Intensities.get(i));
		    }
		}
	    }
	    if (output == OUTPUT.DAT) {
		try (DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
		    // Writes the possibly modified records, so smoothed or transformed positions replace
		    // the originals in the new L2 file.
		    for (LidarPoint lp : lidarPoints) {
			lp.writeL2Record(os);
		    }
		}
	    }
	    if (output == OUTPUT.VTK) {
		vtkPolyDataWriter writer = new vtkPolyDataWriter();
		writer.SetInputData(fixedPointSet);
		writer.SetFileName(outputFile);
		// vtkPolyDataWriter writes the legacy VTK format; only points are stored, with no cells or
		// intensity scalars.
		writer.SetFileTypeToBinary();
		writer.Update();
	    }
	    // Reached only for DAT, GMT and VTK, since main never calls writeOutput in STDOUT mode.
	    System.out.printf("Wrote %s\n", outputFile);
	}
    }

    /**
     * Loads the native SPICE and VTK libraries first, since later code creates Vector3, Matrix33
     * and vtk objects.
     */
    public static void main(String[] args) throws IOException, SpiceException
    {
	NativeLibraryLoader.loadSpiceLibraries();
	NativeLibraryLoader.loadVtkLibraries();

	Options options = new Options();
	options.addOption(Option.builder("l2file").required().hasArg()
			  .desc("Required.  Name of L2 file to dump. Can specify multiple files separated by commas.")
			  .build());
	options.addOption(Option.builder("bounds")
			  .desc("Print center of L2 points and boundaries of a rectangle enclosing L2 points to stdout.")
			  .build());
	options.addOption(Option.builder("extractCenter").hasArg()
			  .desc("Center time of window to extract (units ephemeris time) or X,Y,Z location of center point (comma separated, no spaces).  Use with -extractParameter.")
			  .build());
	options.addOption(Option.builder("extractParameter").hasArg()
			  .desc("Extract all points within extractParameter of target point.  Units of either time or distance depending on input to -extractCenter.")
			  .build());
	options.addOption(Option.builder("full")
			  .desc("Print out all fields in L2 record.")
			  .build());
	options.addOption(Option.builder("inbounds")
			  .desc("Print center of L2 points and boundaries of a rectangle enclosed by L2 points to stdout.")
			  .build());
	options.addOption(Option.builder("offNadirRange").hasArg()
			  .desc("Extract points with off nadir angles in offNadirRange.  Units of degrees.")
			  .build());
	options.addOption(Option.builder("outputFile").hasArg()
			  .desc("Write to file rather than standard output.  Argument must have an extension of dat, gmt, or vtk.")
			  .build());
	options.addOption(Option.builder("keepnoise")
			  .desc("Keep points flagged as noisy.  Default is to ignore these points.")
			  .build());
	options.addOption(Option.builder("rotate").hasArg()
			  .desc(CommandLineOptionsUtil.getDescription("rotate"))
			  .build());
	options.addOption(Option.builder("smoothSC").hasArg()
			  .desc("Fit a polynomial to each component (X, Y, Z) of the spacecraft position.  The argument is the degree of the polynomial fit.  Use with -outputFile to write a new L2 file with the smoothed spacecraft position and intercept point.  The range is preserved.")
			  .build());
	options.addOption(Option.builder("split").hasArg()
			  .desc("Split L2 file into segments at any gap longer than split seconds.")
			  .build());
	options.addOption(Option.builder("translate").hasArg()
			  .desc(CommandLineOptionsUtil.getDescription("translate"))
			  .build());
	options.addOption(Option.builder("transform").hasArg()
			  .desc(CommandLineOptionsUtil.getDescription("transform")
				+ "\nTo apply transformation:\n"
				+ "  transformed = rotation.mxv(point).add(translation)")
			  .build());
	
	options.addOption(Option.builder("truncate")
			  .desc("Look for a spacecraft position discontinuity and discard the shorter segment.")
			  .build());
	options.addOption(Option.builder("validate")
			  .desc("Return a status of 0 if L2 file is valid, 1 if file contains any points with a timestamp of 0.")
			  .build());

	// With no arguments the full help is printed and the process exits with status 0.
	if (args.length == 0) {
	    System.out.println(new DumpOLALevel2(options).fullDescription());
	    System.exit(0);
	}

	// -shortDescription is not a registered option, so it is checked before parsing, which would
	// reject it.
	for (String arg : args) {
	    if (arg.equals("-shortDescription")) {
		System.out.println(new DumpOLALevel2(options).shortDescription());
		System.exit(0);
	    }
	}

	CommandLine cl = null;
	try {
	    cl = new DefaultParser().parse(options, args);
	}
	catch (ParseException e) {
	    System.out.println(e.getMessage());
	    System.out.println(new DumpOLALevel2(options).fullDescription());
	    // A parse error, such as a missing -l2file, also exits with status 0 after printing the
	    // help.
	    System.exit(0);
	}

	boolean keepNoise = cl.hasOption("keepnoise");
	boolean smoothSC = cl.hasOption("smoothSC");
	boolean truncate = cl.hasOption("truncate");

	// Later checks win: -validate beats -inbounds, which beats -bounds, and -outputFile below
	// overrides all three.
	OUTPUT output = OUTPUT.STDOUT;
	if (cl.hasOption("bounds")) {
	    output = OUTPUT.BOUNDS;
	}
	if (cl.hasOption("inbounds")) {
	    output = OUTPUT.INBOUNDS;
	}
	if (cl.hasOption("validate")) {
	    output = OUTPUT.VALIDATE;
	}

	Range<Double> extractionWindow = null;
	double[] extractionCenter = null;
	Double extractionDistance = null;
	if (cl.hasOption("extractCenter")) {
	    String centerString = cl.getOptionValue("extractCenter");
	    // A comma means an X,Y,Z center for distance extraction, and anything else is a time. If
	    // the string has other than three values, extractionCenter stays null.
	    if (centerString.contains(",")) {
		String[] parts = centerString.replaceAll("\\s+","").split(",");
		if (parts.length == 3) {
		    extractionCenter = new double[3];
		    for (int i = 0; i < 3; i++) {
			extractionCenter[i] = Double.parseDouble(parts[i]);
		    }
		}
		if (cl.hasOption("extractParameter")) {
		    extractionDistance = Double.valueOf(cl.getOptionValue("extractParameter"));
		}
	    } else {
		if (cl.hasOption("extractParameter")) {
		    double center = Double.parseDouble(centerString);
		    double duration = Double.parseDouble(cl.getOptionValue("extractParameter"));
		    if (duration > 0) {
			// The window is centered on the time: center 1000 and parameter 20 give [990, 1010]. A
			// parameter of zero or less leaves the window null, so no time filter applies.
			extractionWindow = Range.between(center - duration/2, center + duration/2);
		    }
		}
	    }
	}
	Range<Double> offNadirRange = null;
	if (cl.hasOption("offNadirRange")) {
	    // Expects two comma-separated values in degrees; Range.between orders them, so "30,10"
	    // gives the same range as "10,30".
	    String[] parts = cl.getOptionValue("offNadirRange").replaceAll("\\s+", "").split(",");
	    offNadirRange = Range.between(Math.toRadians(Double.parseDouble(parts[0])),
					  Math.toRadians(Double.parseDouble(parts[1])));
	}

	ArrayList<String> l2Files = new ArrayList<String>();
	Vector3 translation = null;
	Matrix33 rotation = null;
	String outputFile = null;
	// Walks the parsed options in the order they were given, so a later -transform, -rotate or
	// -translate replaces the rotation or translation set by an earlier one.
	for (Option option : cl.getOptions()) {
	    if (option.getOpt().equals("l2file")) {
		for (String s : cl.getOptionValue("l2file").split(",")) {
		    l2Files.add(s);
		}
	    }
	    if (option.getOpt().equals("outputFile")) {
		outputFile = cl.getOptionValue("outputFile");
		String extension = FilenameUtils.getExtension(outputFile);
		// The extension picks the writer; valueOf throws IllegalArgumentException for an extension
		// that names no OUTPUT constant.
		output = OUTPUT.valueOf(extension.toUpperCase());
	    }
	    if (option.getOpt().equals("rotate")) {
		rotation = CommandLineOptionsUtil.getRotation(cl.getOptionValue("rotate"));
	    }
	    if (option.getOpt().equals("translate")) {
		translation = CommandLineOptionsUtil.getTranslation(cl.getOptionValue("translate"));
	    }
	    if (option.getOpt().equals("transform")) {
		Pair<Vector3, Matrix33> pair = CommandLineOptionsUtil.getTransformation(cl.getOptionValue("transform"));
		translation = pair.getFirst();
		rotation = pair.getSecond();
	    }
	}
	boolean full = cl.hasOption("full");

	// Only STDOUT mode prints records as they are read, so the header must go out before the
	// second pass.
	if (output == OUTPUT.STDOUT) {
	    System.out.println(full ? LidarPoint.getFullHeader() : LidarPoint.getHeader());
	}

	Double t0 = null;
	Double tBreak = null;
	boolean saveFirstSegment = false;
	Integer ncoeff = null;
	double[] coeffX = null;
	double[] coeffY = null;
	double[] coeffZ = null;
	// First pass over every file, noisy records included, collecting spacecraft X, Y and Z against
	// time since the first record's ET. It also sets t0 and tLast, which truncation and the second
	// pass use.
	if (smoothSC || truncate) {
	    WeightedObservedPoints scX = new WeightedObservedPoints();
	    WeightedObservedPoints scY = new WeightedObservedPoints();
	    WeightedObservedPoints scZ = new WeightedObservedPoints();
	    Double tLast = null;
	    for (String l2File : l2Files) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(l2File)))) {
		    LidarPoint nextRecord = LidarPoint.nextRecord(dis);
		    while (nextRecord != null) {
			tLast = nextRecord.getEt();
			if (t0 == null) {
			    t0 = tLast;
			}
			// Times are offsets from t0, and the second pass must use the same offset when it
			// evaluates the fitted polynomials.
			double t = nextRecord.getEt() - t0;
			double[] scPos = nextRecord.getScPosXYZ();
			scX.add(t, scPos[0]);
			scY.add(t, scPos[1]);
			scZ.add(t, scPos[2]);
			nextRecord = LidarPoint.nextRecord(dis);
		    }
		}
	    }
	    if (truncate) {
		List<WeightedObservedPoint> pointsX = scX.toList();
		List<WeightedObservedPoint> pointsY = scY.toList();
		List<WeightedObservedPoint> pointsZ = scZ.toList();
		// Keys are the absolute jumps between consecutive X samples and values are the relative
		// time of the later sample, so lastKey is the largest jump; when two jumps are equal, the
		// later time is kept.
		TreeMap<Double, Double> deltas = new TreeMap<Double, Double>();
		WeightedObservedPoint lastPoint = null;
		for (WeightedObservedPoint point : pointsX) {
		    if (lastPoint != null) {
			double delta = Math.abs(point.getY() - lastPoint.getY());
			deltas.put(delta, point.getX());
		    }
		    lastPoint = point;
		}
		// Adding t0 converts the break time back to absolute ET.
		double breakX = deltas.get(deltas.lastKey()) + t0;
		deltas = new TreeMap<Double, Double>();
		lastPoint = null;
		for (WeightedObservedPoint point : pointsY) {
		    if (lastPoint != null) {
			double delta = Math.abs(point.getY() - lastPoint.getY());
			deltas.put(delta, point.getX());
		    }
		    lastPoint = point;
		}
		double breakY = deltas.get(deltas.lastKey()) + t0;
		deltas = new TreeMap<Double, Double>();
		lastPoint = null;
		for (WeightedObservedPoint point : pointsZ) {
		    if (lastPoint != null) {
			double delta = Math.abs(point.getY() - lastPoint.getY());
			deltas.put(delta, point.getX());
		    }
		    lastPoint = point;
		}
		double breakZ = deltas.get(deltas.lastKey()) + t0;
		// If the largest X jump comes after the midpoint of the time span, the first segment is
		// longer and is kept; otherwise the part from the break onward is kept. Only the X break
		// decides this, and the Y and Z breaks are only printed.
		saveFirstSegment = breakX > (t0 + tLast)/2;
		System.out.printf("Largest X separation at %f, first segment length %f, last segment length %f\n", breakX, Math.abs(t0 - breakX), Math.abs(tLast - breakX));
		System.out.printf("Largest Y separation at %f\n", breakY);
		System.out.printf("Largest Z separation at %f\n", breakZ);
		System.out.printf("saveFirstSegment = %s\n", saveFirstSegment);
		tBreak = breakX;
	    }
	    if (smoothSC) {
		// The argument is a polynomial degree. PolynomialCurveFitter returns degree+1
		// coefficients, lowest power first, so coeffX[ncoeff] is the highest-order term.
		ncoeff = Integer.valueOf(cl.getOptionValue("smoothSC"));
		PolynomialCurveFitter fitter = PolynomialCurveFitter.create(ncoeff);
		coeffX = fitter.fit(scX.toList());
		coeffY = fitter.fit(scY.toList());
		coeffZ = fitter.fit(scZ.toList());
		System.out.printf("scX: %e", coeffX[0]);
		for (int i = 1; i < coeffX.length; i++) {
		    System.out.printf(" + %e * t^%d", coeffX[i], i);
		}
		System.out.println();
		System.out.printf("scY: %e", coeffY[0]);
		for (int i = 1; i < coeffY.length; i++) {
		    System.out.printf(" + %e * t^%d", coeffY[i], i);
		}
		System.out.println();
		System.out.printf("scZ: %e", coeffZ[0]);
		for (int i = 1; i < coeffZ.length; i++) {
		    System.out.printf(" + %e * t^%d", coeffZ[i], i);
		}
		System.out.println();
	    }
	}

	ArrayList<LidarPoint> lidarPoints = new ArrayList<LidarPoint>();
	for (String l2File : l2Files) {
	    try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(l2File)))) {
		LidarPoint nextRecord = LidarPoint.nextRecord(dis);
		while (nextRecord != null) {
		    // Unless -keepnoise is given, records with any nonzero flag are skipped before any
		    // other processing and never reach the output.
		    if (!keepNoise && nextRecord.getFlagStatus() != 0) {
			nextRecord = LidarPoint.nextRecord(dis);
			continue;
		    }
		    double[] point = nextRecord.getLidarPointXYZ();
		    double[] scPos = nextRecord.getScPosXYZ();
		    double range = nextRecord.getRange();
		    double[] scToSurf = new double[3];
		    // The spacecraft-to-surface vector is taken before smoothing so the intercept can move
		    // with the spacecraft, keeping the look vector and therefore the range unchanged.
		    MathUtil.vsub(point, scPos, scToSurf);
		    if (smoothSC) {
			double t = nextRecord.getEt() - t0;
			// Horner evaluation from the highest coefficient down; with degree 2 and t = 10, X =
			// (c2*10 + c1)*10 + c0.
			scPos[0] = coeffX[ncoeff];
			scPos[1] = coeffY[ncoeff];
			scPos[2] = coeffZ[ncoeff];
			for (int i = ncoeff-1; i >= 0; i--) {
			    scPos[0] = scPos[0]*t + coeffX[i];
			    scPos[1] = scPos[1]*t + coeffY[i];
			    scPos[2] = scPos[2]*t + coeffZ[i];
			}
			// Reset intercept using new s/c position
			MathUtil.vadd(scPos, scToSurf, point);
		    }
		    if (rotation != null || translation != null) {
			// A missing rotation becomes the identity and a missing translation becomes zero.
			// These defaults are stored in the outer variables and reused for later records.
			if (rotation == null) {
			    rotation = Matrix33.identity();
			}
			if (translation == null) {
			    translation = new Vector3();
			}
			Vector3 thisPoint = new Vector3(point);
			// The order matches the -transform help: rotate first, then translate.
			Vector3 rotated = rotation.mxv(thisPoint);
			Vector3 translated = rotated.add(translation);
			point = translated.toArray();
			// transform spacecraft position as well
			thisPoint = new Vector3(scPos);
			rotated = rotation.mxv(thisPoint);
			translated = rotated.add(translation);
			scPos = translated.toArray();
		    }
		    // Lat, lon and radius are recomputed from the final point so the record stays
		    // consistent with its new XYZ.
		    LatLon llr = MathUtil.reclat(point).toDegrees();
		    nextRecord.setLidarPointXYZ(point);
		    nextRecord.setScPosXYZ(scPos);
		    nextRecord.setEastLongitude(llr.lon);
		    nextRecord.setLatitude(llr.lat);
		    nextRecord.setRad(llr.rad);
		    // The range read before smoothing or transforming is written back unchanged.
		    nextRecord.setRange(range);

		    // Filter to decide which points to output
		    boolean includeThisPoint = !truncate || (saveFirstSegment == (nextRecord.getEt() < tBreak));
		    if (cl.hasOption("extractCenter")) {
			// A time window takes precedence, and the distance test is used only when no window
			// was built.
			if (extractionWindow != null) {
			    includeThisPoint = includeThisPoint
				&& extractionWindow.contains(nextRecord.getEt());
			} else if (extractionDistance != null) {
			    includeThisPoint = includeThisPoint
				&& MathUtil.distanceBetween(extractionCenter, point) < extractionDistance;
			}
		    }
		    if (offNadirRange != null) {
			double[] scToPoint = new double[3];
			MathUtil.vsub(point, scPos, scToPoint);
			// Nadir is the direction from the spacecraft to the origin, so the off-nadir angle is
			// the separation, in radians, between that direction and the look vector, matching the
			// units of offNadirRange.
			double[] scToBody = MathUtil.vscl(-1, scPos);
			double offNadir = MathUtil.vsep(scToBody, scToPoint);
			includeThisPoint = includeThisPoint && offNadirRange.contains(offNadir);
		    }
		    // output point if all criteria are met
		    if (includeThisPoint) {
			if (output == OUTPUT.STDOUT) {
			    System.out.println(full ? nextRecord.toFullString() : nextRecord.toString());
			}
			// Kept records are collected in every mode, though only the modes other than STDOUT
			// use the list.
			lidarPoints.add(nextRecord);
		    }
		    nextRecord = LidarPoint.nextRecord(dis);
		}
	    }
	}
	if (output != OUTPUT.STDOUT) {
	    // Splits the records into segments wherever consecutive kept unflagged records are more
	    // than gap seconds of ET apart. Flagged records after the first one are left out of every
	    // segment.
	    if (cl.hasOption("split")) {
		double gap = Double.valueOf(cl.getOptionValue("split"));
		ArrayList<ArrayList<LidarPoint>> pointsList = new ArrayList<ArrayList<LidarPoint>>();
		ArrayList<LidarPoint> thisList = new ArrayList<LidarPoint>();
		LidarPoint lastPoint = lidarPoints.get(0);
		thisList.add(lastPoint);
		for (int i = 1; i < lidarPoints.size(); i++) {
		    LidarPoint thisPoint = lidarPoints.get(i);
		    if (thisPoint.getFlagStatus() == 0) {
			double delta = thisPoint.getEt() - lastPoint.getEt();
			if (delta > gap) {
			    pointsList.add(thisList);
			    thisList = new ArrayList<LidarPoint>();
			}
			thisList.add(thisPoint);
			lastPoint = thisPoint;
		    }
		}
		pointsList.add(thisList);
		// Number of digits for the segment index: 12 segments give (int)log10(12)+1 = 2, so the
		// files are named base_00.ext to base_11.ext.
		int numPlaces = (int) Math.log10(pointsList.size()) + 1;
		String format = String.format("%%s_%%0%dd.%%s", numPlaces);
		for (int i = 0; i < pointsList.size(); i++) {
		    String basename = FilenameUtils.removeExtension(outputFile);
		    String extension = FilenameUtils.getExtension(outputFile);
		    // Each segment gets its own writeOutput call, so BOUNDS, INBOUNDS and VALIDATE print
		    // one report per segment.
		    writeOutput(pointsList.get(i), output, cl.getOptionValue("l2file").trim(), String.format(format, basename, i, extension));
		}
	    } else {
		writeOutput(lidarPoints, output, cl.getOptionValue("l2file").trim(), outputFile);
	    }
	}
    }
}
