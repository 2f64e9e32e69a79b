/*
 * Simulates laser altimeter shots over the time coverage of a CK file and writes them as binary
 * level 2 records. For each time step, SPICE places the instrument relative to the target and
 * casts the boresight at a triangulated shape model, plus rings of spot rays whose weighted mean
 * distance becomes the range. Noise-free LidarPoints are collected first. main then adds a per-run
 * accuracy bias with linear drift and per-shot Gaussian precision noise, and slides each surface
 * point along its line of sight. Settings come from a properties file; getConfig supplies
 * per-phase defaults. Kernels must load before initialize, and initialize must run before
 * simulateShot.
 */
package fennebex.tools;

import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.fluent.Configurations;

import spice.basic.AberrationCorrection;
import spice.basic.Body;
import spice.basic.CK;
import spice.basic.Ellipsoid;
import spice.basic.FOV;
import spice.basic.Instrument;
import spice.basic.KernelDatabase;
import spice.basic.Matrix33;
import spice.basic.PointNotFoundException;
import spice.basic.Ray;
import spice.basic.RayEllipsoidIntercept;
import spice.basic.ReferenceFrame;
import spice.basic.SCLK;
import spice.basic.SCLKDuration;
import spice.basic.SpiceException;
import spice.basic.SpiceWindow;
import spice.basic.StateRecord;
import spice.basic.TDBDuration;
import spice.basic.TDBTime;
import spice.basic.TimeSystem;
import spice.basic.Vector3;

import vtk.vtkCellArray;
import vtk.vtkDoubleArray;
import vtk.vtkLine;
import vtk.vtkPoints;
import vtk.vtkPolyData;

public class SimulateOLALevel2
{
	/**
	 * Used both as the spacecraft body and as the SCLK clock id for the coverage tolerance in
	 * main.
	 */
	private static final int    SC_ID = -64;

	/**
	 * Body whose position is the vertex of every simulated ray and is stored as the instrument
	 * position.
	 */
	private Body				origin;
	private Body				spacecraft;
	private Body				target;
	private ReferenceFrame		BodyFixed;
	private FOV					fov;

	/**
	 * Shape model read from the OBJ file; smallBodyModel wraps it for ray intersection.
	 */
	private vtkPolyData			polydata;
	private SmallBodyModel		smallBodyModel;
	/**
	 * Receives one diagnostic text line per shot that hits the shape model, under the header
	 * printed in the constructor.
	 */
	private PrintStream			printStream;
	private Random				random;

	/**
	 * Drawn once per instance, uniform in [-1, 1). It scales the accuracy term of every shot, so
	 * the accuracy error is a single signed bias for the whole run rather than per-shot noise.
	 */
	private double				accuracyT0;
	private Configuration		config; 

	/**
	 * Lines for the spot rays of any shot in which at least one ray missed the shape, with a
	 * per-line "success" value of 1 or 0.
	 */
	private vtkPolyData			rayBundlePolyData;
	private vtkCellArray 		rayBundleCells;
	private vtkPoints			rayBundlePoints;
	private vtkDoubleArray		rayBundleSuccessArray;


	/**
	 * Builds the defaults for phase "DS" or "OB" and attaches layout comments, which --dumpConfig
	 * writes out as a template. Any other phase string yields a configuration with no properties.
	 * Range and value entries are comma-separated strings that the limit methods split and parse
	 * later.
	 */
	private static PropertiesConfiguration getConfig(String phase)
	{
		PropertiesConfiguration config = new PropertiesConfiguration();
	    PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
	    config.setLayout(layout);

	    // Default
	    if (phase.equals("DS")) {
			config.setProperty("laser.name", "HIGH");
			config.setProperty("phase.startDate", "2019 JAN 08 17:57:38.191");
			config.setProperty("spot.radius", "0, 1, 1.4");
			config.setProperty("spot.weight",  "0.5, 0.25, 0.25");
			config.setProperty("accuracy.range", "800, 8000");
			config.setProperty("accuracy.values", "0.15, 0.30");
			config.setProperty("accuracy.drift", 1);
			config.setProperty("accuracy.scale", "1");
			config.setProperty("precision.range", "800, 8000");
			config.setProperty("precision.values", "0.03, 0.2");
			config.setProperty("precision.scale", "1");
		} else if (phase.equals("OB")) {
			config.setProperty("laser.name", "LOW");
			config.setProperty("phase.startDate", "2019-MAR-16 11:18:20.504");
			config.setProperty("spot.radius", "0, 1, 1.4");
			config.setProperty("spot.weight",  "0.5, 0.25, 0.25");
			config.setProperty("accuracy.range", "100, 800");
			config.setProperty("accuracy.values", "0.1, 0.2");
			config.setProperty("accuracy.drift", 1);
			config.setProperty("accuracy.scale", "1");
			config.setProperty("precision.range", "100, 800");
			config.setProperty("precision.values", "0.025, 0.04");
			config.setProperty("precision.scale", "1");
		}
		layout.setComment("laser.name", "Can be HIGH or LOW.  High energy laser pulse frequency is 100 Hz.  Low energy laser is 10 kHz.");
		layout.setBlancLinesBefore("phase.startDate", 1);
		layout.setComment("phase.startDate", "Start time for accuracy drift estimate (generally beginning of mapping phase).\nFormat can be anything recognized by SPICE str2et.");
		layout.setBlancLinesBefore("spot.radius", 1);
		layout.setComment("spot.radius", "Radius of concentric rings used to compute return.  Units of instrument FOV.");
		layout.setComment("spot.weight", "Fraction of return contributed by annulus at radius.  Four points are averaged if r > 0.\nWeights must sum to 1.");
		layout.setBlancLinesBefore("accuracy.range", 1);
		layout.setComment("accuracy.range", "Accuracy uncertainty is calculated assuming a linear function in log-log space.\nEndpoints of the line are defined using accuracy.range and accuracy.values, both in meters.");
		layout.setComment("accuracy.drift", "Rate of accuracy drift, in parts per million per hour.");
		layout.setComment("accuracy.scale", "Multiplier for accuracy.  Set to 0 to remove accuracy uncertainty.");
		layout.setBlancLinesBefore("precision.range", 1);
		layout.setComment("precision.range", "Precision uncertainty is calculated assuming a linear function in log-log space.\nEndpoints of the line are defined using precision.range and precision.values, both in meters.");
		layout.setComment("precision.scale", "Multiplier for precision.  Set to 0 to remove precision uncertainty.");
		
		return config;
	}


	public SimulateOLALevel2 ()
	{
		this(System.out, getConfig("DS"));
	}
	
	/**
	 * Autoflush makes each diagnostic line reach the stream as it is printed. The header is
	 * written here, so it precedes any shot output.
	 */
	public SimulateOLALevel2 (OutputStream outputStream, Configuration config)
	{
		printStream = new PrintStream(outputStream, true);
		printStream.printf("#%21s, %13s, %13s, %15s, %10s, %10s, %9s, %9s, %9s\n", "UTC", "ellipsoid lat", "ellipsoid lon", "off nadir angle", "shape lat", "shape lon", "shape rad", "range", "emission");
		
		this.config = config;
		random = new Random();
		// Maps nextDouble's [0, 1) onto [-1, 1) so the bias can have either sign.
		accuracyT0 = 2 * random.nextDouble() - 1;
	}
	
	
	/**
	 * Any laser.name other than "LOW" selects the second instrument. main loads the SPICE kernels
	 * before calling this, and simulateShot relies on fov, the bodies and smallBodyModel set here.
	 */
	public void initialize (String objFile) throws Exception
	{
		// Set up the SPICE bodies, frame and instrument field of view
		target = new Body("2101955");
		BodyFixed = new ReferenceFrame("IAU_BENNU");
		boolean ORX_OLA_LOW = config.getString("laser.name").equals("LOW");
		Instrument instrument = ORX_OLA_LOW ? new Instrument(-64403) : new Instrument(-64402);
		fov = new FOV(instrument) ;
		spacecraft = new Body(SC_ID);
		origin = new Body(-64400);

		NativeLibraryLoader.loadVtkLibraries();
		polydata = PolyDataUtil.loadOBJShapeModel(objFile);
		smallBodyModel = new SmallBodyModel(polydata);

		rayBundlePolyData = new vtkPolyData();
		rayBundleCells    = new vtkCellArray();
		rayBundlePoints   = new vtkPoints();

		rayBundleSuccessArray = new vtkDoubleArray();
		rayBundleSuccessArray.SetName("success");

		// Points, line cells and the per-cell success array are linked once here;
		// getAvgRangeOverSpot only appends to them.
		rayBundlePolyData.SetPoints(rayBundlePoints);
		rayBundlePolyData.SetLines(rayBundleCells);
		rayBundlePolyData.GetCellData().AddArray(rayBundleSuccessArray);
	}
	
	
	/**
	 * Interpolates linearly in log-log space between (lowR, lowVal) and (hiR, hiVal) and clamps to
	 * the end values outside that span. Example with the DS defaults: range 2529.8 m, the
	 * geometric mean of 800 and 8000, gives a log fraction of 0.5 and accuracy sqrt(0.15*0.30) ≈
	 * 0.212 m. Each call re-reads and re-parses the configuration strings.
	 */
	private double accuracyLimit (double range)
	{
		double accuracy = Double.MAX_VALUE;
		String[] rangeLimits = config.getString("accuracy.range").split(",");
		double lowR = Double.valueOf(rangeLimits[0]);
		double hiR  = Double.valueOf(rangeLimits[1]);
		String[] values = config.getString("accuracy.values").split(",");
		double lowVal = Double.valueOf(values[0]);
		double hiVal  = Double.valueOf(values[1]);
		if (range < lowR)
			accuracy = lowVal;
		else if (range < hiR) {
			double logAcc = Math.log(range / lowR) / Math.log (hiR / lowR) * Math.log (hiVal/lowVal) + Math.log(lowVal);
			accuracy = Math.exp(logAcc);
		}
		else
			accuracy = hiVal;
		
		return accuracy;
	}
	
	
	/**
	 * Same log-log interpolation as accuracyLimit, driven by the precision keys. Example with the
	 * OB defaults: any range below 100 m returns 0.025 m, and 800 m or more returns 0.04 m.
	 */
	private double precisionLimit (double range)
	{
		double precision = Double.MAX_VALUE;
		String[] rangeLimits = config.getString("precision.range").split(",");
		double lowR = Double.valueOf(rangeLimits[0]);
		double hiR  = Double.valueOf(rangeLimits[1]);
		String[] values = config.getString("precision.values").split(",");
		double lowVal = Double.valueOf(values[0]);
		double hiVal  = Double.valueOf(values[1]);
		if (range < lowR)
			precision = lowVal;
		else if (range < hiR) {
			double logAcc = Math.log(range / lowR) / Math.log (hiR / lowR) * Math.log (hiVal/lowVal) + Math.log(lowVal);
			precision = Math.exp(logAcc);
		}
		else
			precision = hiVal;
		
		return precision;
	}

	
	/**
	 * t is in seconds and is converted to hours for the drift. With a drift rate of 1e-6 per hour
	 * and t = 36000 s, the factor is 1.00001. The accuracy part is deterministic for a given range
	 * and time because accuracyT0 is fixed; only the precision part draws fresh Gaussian noise.
	 * Either scale set to 0 removes its term.
	 */
	private double addNoise (double t, double accuracyDriftRate, double range)
	{
		double accuracyScale = config.getDouble("accuracy.scale");
		double precisionScale = config.getDouble("precision.scale");
		double accuracy  = (1 + (t / 3600.0) * accuracyDriftRate) * accuracyLimit(range) * accuracyT0;
		double precision = random.nextGaussian() * precisionLimit(range);
		return accuracyScale * accuracy + precisionScale * precision;
	}


	/**
	 * Returns a weight-averaged distance over concentric rings of rays. A ring's weight counts
	 * toward the normalising total only if at least one of its rays hits. Example with weights
	 * 0.5, 0.25, 0.25: if every ray of the 1.4 ring misses, the result is (0.5*r0 + 0.25*r1) /
	 * 0.75. HashMap iteration order does not affect the sum.
	 */
	private double getAvgRangeOverSpot(TDBTime tdbTime, Vector3 scposBodyFixed, Matrix33 instrToBodyFixed, HashMap<Double,Double> weights) throws SpiceException
	{
		Vector3[] bounds = fov.getBoundary();
		double[] surfaceIntercept = new double[3];
		double   range = 0.0;
		boolean  failed = false;

		// Rotating the boresight about this axis moves it in the plane toward the first boundary
		// vector.
		Vector3 rotAxis = fov.getBoresight().cross(bounds[0]);

		List<Ray> rayList = new ArrayList<>();
		List<Double> success = new ArrayList<>();
		double totalWeight = 0;
		for (Double radius : weights.keySet())
		{
			// The angle is radius times the boresight-to-boundary separation, so radius 1 lands on
			// the first boundary direction and 1.4 lies 40% beyond it.
			Matrix33 rotateTowardsBoundary = new Matrix33(rotAxis, radius * fov.getBoresight().sep(bounds[0]));
			Vector3 scaledBoundary = rotateTowardsBoundary.mxv(fov.getBoresight());
			double rangeContribution = 0;
			// The centre ring is a single boresight ray; every other ring uses four rays spaced 90
			// degrees apart about the boresight.
			int npts = radius == 0.0 ? 1 : 4;
			int nIntersect = 0;
			for (int i=0; i<npts; ++i)
			{
				Matrix33 rotateAlongPerimeter = new Matrix33(fov.getBoresight(), i*2*Math.PI / npts);
				Vector3 perimeterVector = rotateAlongPerimeter.mxv(scaledBoundary);
				Vector3 viewDirection = instrToBodyFixed.mxv(perimeterVector);
				Ray ray = new Ray(scposBodyFixed, viewDirection);
				rayList.add(ray);
				
				// surfaceIntercept is reused for every ray and is only read right after a hit.
				int cellID = smallBodyModel.computeRayIntersection(
										scposBodyFixed.toArray(), 
										viewDirection.hat().toArray(), 
										surfaceIntercept);
				if (cellID == -1) {
					failed = true;
					success.add(0.0);
				} else {
					success.add(1.0);
					rangeContribution += MathUtil.distanceBetween(surfaceIntercept,  scposBodyFixed.toArray());
					++nIntersect;
				}
			}

			if (nIntersect > 0) {
				// Turns the summed hit distances into the ring's mean distance times its weight.
				rangeContribution *= weights.get(radius) / nIntersect;
				totalWeight += weights.get(radius);
			}

			range += rangeContribution;
		}
		range /= totalWeight;

		// Every ray of the shot is recorded, hits and misses alike, each drawn from its vertex
		// with the shot's averaged range as length.
		if (failed) {
			for (int i=0; i<rayList.size(); ++i) {
				Ray ray = rayList.get(i);
				int id0 = (int) rayBundlePoints.InsertNextPoint(ray.getVertex().toArray());
				int id1 = (int) rayBundlePoints.InsertNextPoint(ray.getDirection().hat().scale(range).add(ray.getVertex()).toArray());
				vtkLine line = new vtkLine();
				line.GetPointIds().SetId(0, id0);
				line.GetPointIds().SetId(1, id1);
				rayBundleCells.InsertNextCell(line);
				rayBundleSuccessArray.InsertNextValue(success.get(i));
			}
		}

		return range;
	}


	public LidarPoint simulateShot (TDBTime tdbTime, HashMap<Double,Double> weights)	throws SpiceException
	{
		return simulateShot(tdbTime, weights, 0.0);
	}

	
	/**
	 * perturbTime shifts the epoch used for positions and is 0 in the two-argument overload.
	 * Pointing still uses the unperturbed time. Returns null if the frame transformation fails or
	 * the boresight misses the shape model, and main skips such shots.
	 */
	public LidarPoint simulateShot (TDBTime tdbTime, HashMap<Double,Double> weights, double perturbTime) throws SpiceException
	{
		StringBuilder outputString = new StringBuilder();
		outputString.append(String.format("%22s, ", tdbTime.toUTCString("ISOD", 4)));
		
		// Get the position of the instrument with respect to the target
		TDBTime perturbedTime = tdbTime.add(new TDBDuration(perturbTime));
		// Position of origin relative to the target centre in the body-fixed frame, corrected for
		// light time and stellar aberration.
		StateRecord sr = new StateRecord(origin, perturbedTime, BodyFixed, new AberrationCorrection("LT+S"), target);
		Vector3 instrPosBodyFixed = sr.getPosition();

		// Get boresight unit vector in body-fixed coordinates
		Matrix33 instrToBodyFixed = null;
		try {
			instrToBodyFixed = fov.getReferenceFrame().getPositionTransformation(BodyFixed, tdbTime);
		} catch (SpiceException e) {
			e.printStackTrace(System.err);
			System.err.flush();
			return null;
		}
		Vector3 bsightBodyFixed = instrToBodyFixed.mxv(fov.getBoresight());
		
		// Triaxial radii from the kernel pool feed the reference-ellipsoid intercept, which is
		// used only for the printed latitude and longitude.
		double[] radii = target.getValues("RADII");  // Body (kilometers)
		RayEllipsoidIntercept rei = new RayEllipsoidIntercept(new Ray(instrPosBodyFixed, bsightBodyFixed), new Ellipsoid(radii[0], radii[1], radii[2]));

		// Boresight intercept with the reference ellipsoid; zeros if it misses
		double[] bsightIntersect = new double[3];
		try {
			bsightIntersect = rei.getIntercept().toArray();
			LatLon nearPointLatLon = MathUtil.reclat(bsightIntersect).toDegrees();
			outputString.append(String.format("%13.6f, %13.6f, ", nearPointLatLon.lat, nearPointLatLon.lon));
		}
		catch (PointNotFoundException e)
		{
			outputString.append(String.format("%13.6f, %13.6f, ", 0.0, 0.0));
		}
		// Off-nadir angle: separation between the boresight and the direction from the instrument
		// toward the target centre.
		outputString.append(String.format("%15.6f, ", Math.toDegrees(bsightBodyFixed.sep(instrPosBodyFixed.negate().hat()))));
		
		// Compute intersect with the small bennu model
		int cellID = smallBodyModel.computeRayIntersection(instrPosBodyFixed.toArray(), bsightBodyFixed.hat().toArray(), bsightIntersect);
		if (cellID == -1) {
			outputString.append(String.format("%10.6f, %10.6f, %9.6f\n", 0.0, 0.0, 0.0));
			return null;
		}

		// Set up object to return
		String utc = tdbTime.toUTCString("ISOD", 6);
		double et = tdbTime.getTDBSeconds();
		LatLon llr = MathUtil.reclat(bsightIntersect).toDegrees();
		double range = getAvgRangeOverSpot(perturbedTime, instrPosBodyFixed, instrToBodyFixed, weights);
		
		// The last column is the angle, seen from the target centre, between the surface point and
		// the instrument position vector.
		outputString.append(String.format("%10.6f, %10.6f, %9.6f, %9.6f, %10.6f\n", llr.lat, llr.lon, llr.rad, range, MathUtil.vsepDeg(bsightIntersect, instrPosBodyFixed.toArray())));
		printStream.printf(outputString.toString());

		// The spacecraft position is stored in the record separately from the instrument position.
		// main uses the instrument position when adding noise.
		sr = new StateRecord(spacecraft, perturbedTime, BodyFixed, new AberrationCorrection("LT+S"), target);
		Vector3 scPosBodyFixed = sr.getPosition();

		short flag = 0;
		LidarPoint lp =  new LidarPoint(utc, et, bsightIntersect, scPosBodyFixed.toArray(), flag, llr.lon, llr.lat, llr.rad, range);
		lp.setInstpos(instrPosBodyFixed.toArray());
		return lp;
	}
	
	
	/**
	 * Exits with status 1 after printing, so every caller that reports a missing argument stops
	 * here.
	 */
	static void usage ()
	{
		String o = ToolsVersion.getVersionString() +
			"\n\nThis program writes a level 2 file containing simulated OLA shots.\n\nUsage: SimulateOLALevel2 --spice <spicemetakernel> --obj <objfile> --output <l2file> --ck <ckfile> --config <configFile> --dumpConfig <phase>\n\nWhere:\n" +
			"  <spicemetakernel> contains spice files needed for this calculation\n" +
			"  <objfile>         shape file\n" + 
			"  <l2file>          output L2 file\n" +
			"  <ck>              ck file containing OLA pointing\n" +
			"  <configFile>      file containing parameters for laser accuracy and precision\n" +
			"  <phase>           print out default configuration for phase and then exit.  Valid values are DS and OB.\n" +
			"The time range of the output file is taken from the coverage in the CK file.\n\n";
		System.out.println(o);
		System.exit(1);
	}

	
	public static void main (String[] args) throws Exception
	{
		if (args.length == 0)
			usage();
		String spicemetakernel = null;
		String objfile = null;
		String l2file = null;
		String ckfile = null;
		String configFile = null;

		for (int i=0; i<args.length; ++i)
		{
			// Each option consumes the next argument. --dumpConfig prints the defaults and exits
			// as soon as it is seen, without checking the other options.
			if (args[i].equals("--spice"))
				spicemetakernel = args[++i];
			else if (args[i].equals("--obj"))
				objfile = args[++i];
			else if (args[i].equals("--output"))
				l2file = args[++i];
			else if (args[i].equals("--ck"))
				ckfile = args[++i];
			else if (args[i].equals("--config"))
				configFile = args[++i];
			else if (args[i].equals("--dumpConfig")) {
				PropertiesConfiguration config = getConfig(args[++i]);
				config.write(new PrintWriter(System.out));
				System.exit(0);
			}
		}
		if (spicemetakernel == null) {
			System.err.println("Need to specify --spice");
			usage();
		}
		if (objfile == null) {
			System.err.println("Need to specify --obj");
			usage();
		}
		if (l2file == null) {
			System.err.println("Need to specify --output");
			usage();
		}
		if (ckfile == null) {
			System.err.println("Need to specify --ck");
			usage();
		}
		if (configFile == null) {
			System.err.println("Need to specify --config");
			usage();
		}
		if (!new File(configFile).exists()) {
			System.err.println("Can't read config file " + configFile);
			usage();
		}
		
		Configurations configs = new Configurations();
		PropertiesConfiguration config = configs.properties(new File(configFile));
		
		System.out.println("Configuration:");
		Iterator<String> keys = config.getKeys();
		while (keys.hasNext()) {
			String key = keys.next();
			System.out.printf("\t%s = %s\n", key, config.getProperty(key));
		}
		System.out.println();

		// The shot interval is 1/freq seconds: 10 kHz unless laser.name is "HIGH", which gives 100
		// Hz.
		double freq = 10000;
		if (config.getString("laser.name").equals("HIGH"))
			freq=100;
		
		double accuracyDriftRate = config.getDouble("accuracy.drift");
		// Random sign for the drift direction
		accuracyDriftRate *= 1.0e-6 * Math.signum(2*new Random().nextDouble() - 1);
		String date = config.getString("phase.startDate");
			
		HashMap<Double,Double> weights = new HashMap<>();
		// Double.valueOf ignores the spaces after the commas. spot.weight needs at least as many
		// entries as spot.radius, or indexing it throws.
		String[] rArray = config.getString("spot.radius").split(",");
		String[] wArray = config.getString("spot.weight").split(",");
		double total = 0;
		for (int i=0; i<rArray.length; ++i) {
			total += Double.valueOf(wArray[i]);
			weights.put(Double.valueOf(rArray[i]), Double.valueOf(wArray[i]));
		}
		// The weights must sum to 1 within 1e-5.
		if (Math.abs(total - 1) > 1.e-5) {
			System.err.printf("spot.weight entries do not sum to 1.  Total is %e\n\n", total);
			usage();
		}
		
		NativeLibraryLoader.loadSpiceLibraries();
		KernelDatabase.load(spicemetakernel);
		KernelDatabase.load(ckfile);
		
		CK thisCK = CK.openForRead(ckfile);
		System.out.println(new Date() + ": Read " + ckfile + ", has " + thisCK.countSegments() + " segments");
		
		// Intervals are in TDB seconds at segment level and are merged using the given SCLK
		// tolerance; each interval becomes a run of shots.
		SpiceWindow ckCoverage = thisCK.getCoverage(
				new Instrument(-64401),
				false, 
				"SEGMENT",  // level
				new SCLKDuration(new SCLK(SC_ID), .000010),
				TimeSystem.TDB, 
				thisCK.countSegments());
		
		OutputStream outputStream = new BufferedOutputStream(new FileOutputStream("SimulateOLALevel2.txt"));
		SimulateOLALevel2 olaL2 = new SimulateOLALevel2(outputStream, config);
		
		olaL2.initialize(objfile);
		ArrayList<LidarPoint> shots = new ArrayList<>();
		int nShots = 0;
		for (int j=0; j<ckCoverage.card(); ++j)
		{
			double timeRange[] = ckCoverage.getInterval(j);
			System.out.printf("Interval %d: %s to %s\n", j, new TDBTime(timeRange[0]), new TDBTime(timeRange[1]));

			TDBTime time = new TDBTime(timeRange[0]);
			TDBDuration delta = new TDBDuration(1.0/freq);
			// nSteps covers only the current interval and is used only for the progress
			// percentage.
			int nSteps = (int) ((timeRange[1] - timeRange[0])/delta.getMeasure());
			long  printTime = 0;
			while (time.getTDBSeconds() < timeRange[1])
			{
				LidarPoint lp = olaL2.simulateShot(time, weights);
				if (lp != null)
					shots.add(lp);
				++nShots;
				time = time.add(delta);
				// printTime starts at 0, so the first shot prints progress; after that, progress
				// prints at most every 30 seconds.
				if (System.currentTimeMillis() > printTime) {
					System.out.printf("%s: %d/%d of %d shots complete (%d %%)\n", new Date(), shots.size(), nShots, nSteps, (int) (nShots * 100.0 / nSteps));
					System.out.flush();
					printTime = System.currentTimeMillis() + 30 * 1000;
				}
			}
		}
		
		// Noise is added in a second pass so each shot's time since phase.startDate drives the
		// accuracy drift.
		int nIntersect = 0;
		DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(l2file)));
		TDBTime t0 = new TDBTime(date);
		for (LidarPoint lp : shots)
		{
			// Range is converted from kilometres to metres because the accuracy and precision
			// settings are in metres. The noisy result is converted back. Example: 0.5 km becomes
			// 500 m, noise of 0.1 m gives 500.1 m, and the stored range is 0.5001 km.
			double range = lp.getRange() * 1000;
			double noise = olaL2.addNoise(lp.getEt() - t0.getTDBSeconds(), accuracyDriftRate, range);
			double noisyRange = (range + noise)*.001;
			Vector3 instPos = new Vector3(lp.getInstpos());
			Vector3 surfaceIntercept = new Vector3(lp.getLidarPointXYZ());
			Vector3 los = surfaceIntercept.sub(instPos).hat();
			// The noisy point lies on the same line of sight from the instrument position, at the
			// noisy distance, and its latitude, longitude and radius are recomputed from it.
			surfaceIntercept = instPos.add(los.scale(noisyRange));
			LatLon llr = MathUtil.reclat(surfaceIntercept.toArray()).toDegrees();
			lp = new LidarPoint(lp.getUtc(), lp.getEt(), surfaceIntercept.toArray(), lp.getScPosXYZ(), lp.getFlagStatus(), llr.lon, llr.lat, llr.rad, noisyRange);
			lp.writeL2Record(dos);
			++nIntersect;
		}
		dos.close();

		System.out.printf("%s: %d intersections of %d shots\n", new Date(), nIntersect, nShots);
	}
}
