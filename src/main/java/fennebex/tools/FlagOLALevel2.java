/*
 * Reads an OLA L2 file of LidarPoint records, sets the status flag of points picked out by
 * command-line filters, and writes every record back out. The constructor loads all records into
 * one list. findClosestPoint can narrow the working list to the single record nearest a given
 * ephemeris time, while the full list is kept for output. Each filter method (emission, range,
 * plane, spikes) examines only points whose flag is 0 and sets failing ones to 2, so filters run
 * earlier shrink what later ones may flag. main parses the options, runs the chosen operations on
 * one instance, then calls write.
 */
package fennebex.tools;

import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataSPICEUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkIdList;
import vtk.vtkOctreePointLocator;
import vtk.vtkPoints;
import vtk.vtkPolyData;

public class FlagOLALevel2 implements FENNEBEXTool {
	/**
	 * Used only to render help text; it is null on instances that load a file.
	 */
	private Options options;
	/**
	 * Working set that the flag methods read and modify. It starts as the same list object as
	 * l2PointsFull and becomes a one-element list after findClosestPoint.
	 */
	private List<LidarPoint> l2Points;
	/**
	 * All loaded records, and the list that write outputs. Flag changes made through l2Points show
	 * up here because both lists hold the same LidarPoint objects.
	 */
	private List<LidarPoint> l2PointsFull;
	/**
	 * Lazy cache filled by getVTKPoints from l2Points, with VTK index i matching list index i.
	 */
	private vtkPoints vtkPoints;

	@Override
	public String shortDescription() {
		String o = "Change the status flag in an OLA L2 file.";
		return o;
	}

	@Override
	public String fullDescription() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String header = "";
		String footer = "\nThis program writes an OLA L2 file with the invalid and noise flags set for points outside of desired ranges.\n";

		pw.println(ToolsVersion.getVersionString() + "\n");

		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(pw, formatter.getWidth(), "FlagOLALevel2 [options]", header, options,
				formatter.getLeftPadding(), formatter.getDescPadding(), footer);
		pw.flush();
		return sw.toString();
	}

	/**
	 * Used only by main to print the help or short description; such an instance has no points
	 * loaded.
	 */
	private FlagOLALevel2(Options options) {
		this.options = options;
	}

	public FlagOLALevel2(String l2In) {
		try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(l2In)))) {
			l2Points = new ArrayList<LidarPoint>();
			vtkPoints = null;
			
			
			// Reads until LidarPoint.nextRecord returns null, which ends the loop. An I/O error is
			// rethrown unchecked below.
			for (LidarPoint nextRecord = LidarPoint.nextRecord(dis); nextRecord != null; nextRecord = LidarPoint
					.nextRecord(dis)) {
				l2Points.add(nextRecord);
			}

			dis.close();

		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
		// Shares the list rather than copying it, so sorting l2Points in findClosestPoint also
		// reorders l2PointsFull; write re-sorts before output.
		l2PointsFull = l2Points;
		
	}

	public void findClosestPoint(double et) {
		
		// Sorts by absolute time difference. For et 100, records at 98, 101 and 105 order as 101,
		// 98, 105, so index 0 is the nearest; ties keep their prior order because Collections.sort
		// is stable. An empty list makes get(0) throw.
		Collections.sort(l2Points, new Comparator<LidarPoint>(){
			@Override
			public int compare(LidarPoint o1, LidarPoint o2) 
			{
				return Double.compare(Math.abs(o1.getEt() - et), Math.abs(o2.getEt() - et));
			}
		});
		
		List<LidarPoint> l2Point = new ArrayList<>();
		l2Point.add(l2Points.get(0));
		// Only l2Points is replaced; l2PointsFull still holds every record for writing.
		l2Points = l2Point;
			
	}
	
	private vtkPoints getVTKPoints() {
		// Built only on the first call, from whatever l2Points holds at that moment, and reused
		// afterward.
		if (vtkPoints == null) {
			vtkPoints = new vtkPoints();
			int numPoints = l2Points.size();
			vtkPoints.SetNumberOfPoints(numPoints);
			for (int i = 0; i < numPoints; i++) {
				LidarPoint lp = l2Points.get(i);
				vtkPoints.SetPoint(i, lp.getLidarPointXYZ());
			}
		}
		return vtkPoints;
	}
	public void write(String l2Out) {
		
		try (DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(l2Out)))) {
			
			// Order things correctly in case an unsorted list is loaded.
			Collections.sort(l2PointsFull);
			
			// Every loaded record is written, not just the working set, so records outside it pass
			// through with their flags unchanged.
			for (LidarPoint lp : l2PointsFull) {
				lp.writeL2Record(dos);
			}
			dos.close();
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		
	}

	/**
	 * maxEmission is in radians (main converts it from degrees), and radius is in the same units
	 * as the point coordinates.
	 */
	public void flagEmission(double maxEmission, double radius) throws SpiceException {
		vtkPoints points = getVTKPoints();
		vtkPolyData polyData = new vtkPolyData();
		polyData.SetPoints(points);
		// The octree covers all working points, including ones already flagged, so flagged points
		// still help shape each neighbour plane.
		vtkOctreePointLocator pointLocator = new vtkOctreePointLocator();
		pointLocator.FreeSearchStructure();
		pointLocator.SetDataSet(polyData);
		pointLocator.BuildLocator();
		double[] viewDir = new double[3];
		// Example: a maxEmission of 60 degrees gives a cosine of 0.5.
		double cosMaxEmission = Math.cos(maxEmission);
		
		for (int i = 0; i < points.GetNumberOfPoints(); i++) {
			// Index i in points matches index i in l2Points because getVTKPoints fills them in
			// list order.
			LidarPoint lp = l2Points.get(i);
			if (lp.getFlagStatus() == 0) {
				double [] origin = lp.getScPosXYZ();
				double [] pt = points.GetPoint(i);
				vtkIdList ids = PolyDataUtil.getIDsAtPointWithinRadius(pt, polyData, pointLocator, radius);
				vtkPoints closePoints = new vtkPoints();
				for (int j = 0; j < ids.GetNumberOfIds(); j++) {
					closePoints.InsertNextPoint(points.GetPoint(ids.GetId(j)));
				}
				vtkPolyData closePolyData = new vtkPolyData();
				closePolyData.SetPoints(closePoints);
				PolyDataUtil.addPointNormalsToShapeModel(closePolyData);
				Plane localPlane = PolyDataSPICEUtil.fitPlaneToPolyData(closePolyData);
				double [] n = localPlane.getNormal().toArray();
				MathUtil.vhat(n, n);
				
				// Vector from the surface point to the spacecraft, normalized so its dot product
				// with the unit normal is the cosine of the emission angle.
				viewDir[0] = origin[0] - pt[0];
				viewDir[1] = origin[1] - pt[1];
				viewDir[2] = origin[2] - pt[2];
				MathUtil.vhat(viewDir, viewDir);
				double dot = MathUtil.vdot(n, viewDir);
				
				// A cosine below the limit means a larger angle. With a limit of 0.5, a dot of 0.4
				// (about 66 degrees) flags the point, while 0.6 does not.
				if (dot < cosMaxEmission) {
					lp.setFlagStatus((short) 2);
				}
			}
		}
	}
	
	/**
	 * The mean and standard deviation use every point in the working set, flagged or not, and the
	 * test is two-sided.
	 */
	public void flagRange(double maxSTD) {
		DescriptiveStatistics stats = new DescriptiveStatistics();
		
		for (LidarPoint lp : l2Points) {
			double [] pt = lp.getLidarPointXYZ();
			double [] sc = lp.getScPosXYZ();
			
			double distance = MathUtil.distanceBetween(pt,  sc);
			stats.addValue(distance);
		}
		
		double meanRange = stats.getMean();
		double stdRange = stats.getStandardDeviation();
		
		System.out.printf("%d records.  Mean range in database is %f meters, standard deviation is %f\n",
				l2Points.size(), meanRange, stdRange);

		for (LidarPoint lp : l2Points) {
			if (lp.getFlagStatus() != 0) {
				continue;
			}
			
			double [] pt = lp.getLidarPointXYZ();
			double [] sc = lp.getScPosXYZ();
			
			double distance = MathUtil.distanceBetween(pt,  sc);
			
			// Example: a mean of 1000, a standard deviation of 10 and a maxSTD of 3 flag ranges
			// below 970 or above 1030.
			if (Math.abs(distance - meanRange) > maxSTD * stdRange) {
				System.out.printf("%s (%.6f): Range %f mean %f std %f\n", lp.getUtc(), lp.getEt(), distance, meanRange, stdRange);
				lp.setFlagStatus((short) 2);
			}
		}
	}
	
	/**
	 * Fits a single plane to the whole working set and measures each point's perpendicular
	 * distance from it.
	 */
	public void flagPlane(double maxSTD) throws SpiceException {
		NativeLibraryLoader.loadVtkLibraries();
		vtkPoints points = getVTKPoints();
		vtkPolyData polyData = new vtkPolyData();
		polyData.SetPoints(points);
		PolyDataUtil.addPointNormalsToShapeModel(polyData);
		Plane fitPlane = PolyDataSPICEUtil.fitPlaneToPolyData(polyData);
		
		DescriptiveStatistics stats = new DescriptiveStatistics();
		
		for (LidarPoint lp : l2Points) {
			Vector3 pt = new Vector3(lp.getLidarPointXYZ());
			Vector3 projectedPt = fitPlane.project(pt);
			// Distance between the point and its projection onto the plane, which is never
			// negative.
			double distance = projectedPt.dist(pt);
			stats.addValue(distance);
		}
		double meanHeight = stats.getMean();
		double stdHeight = stats.getStandardDeviation();
		
		System.out.printf("%d records.  Mean height in database is %f km, standard deviation is %f\n",
				l2Points.size(), stats.getMean(), stats.getStandardDeviation());

		for (LidarPoint lp : l2Points) {
			if (lp.getFlagStatus() != 0) {
				continue;
			}
			
			Vector3 pt = new Vector3(lp.getLidarPointXYZ());
			Vector3 projectedPt = fitPlane.project(pt);
			double distance = projectedPt.dist(pt);
			
			// Two-sided: points much closer to the plane than the mean height are flagged, as well
			// as points much farther from it.
			if (Math.abs(distance - meanHeight) > maxSTD * stdHeight) {
				System.out.printf("%s (%.6f): Distance from plane %f mean %f std %f\n", lp.getUtc(), lp.getEt(), distance, meanHeight, stdHeight);
				lp.setFlagStatus((short) 2);
			}
		}
		
	}
	
	/**
	 * Compares each point with the mean of itself and its two list neighbours, in the current list
	 * order. At least one point is needed, since get(0) throws on an empty list.
	 */
	public void flagSpikes(double threshold) {
		int numPoints = l2Points.size();
		double [][] movingAvg = new double[numPoints][3];
		
		// First point.
		double [] point = l2Points.get(0).getLidarPointXYZ();
		for (int i = 0; i < 3; i++) {
			// The endpoints average to themselves, so their deviation is 0, and that zero still
			// counts toward the mean and standard deviation.
			movingAvg[0][i] = point[i];
		}

		// Interior points.
		for (int i = 1; i < numPoints - 1; i++) {
			double [] lastPoint = l2Points.get(i - 1).getLidarPointXYZ();
			double [] thisPoint = l2Points.get(i).getLidarPointXYZ();
			double [] nextPoint = l2Points.get(i + 1).getLidarPointXYZ();
			
			for (int j = 0; j < 3; j++) {
				// Example: x values of 0, 3 and 0 give an average of 1, so the middle point
				// deviates by 2 in x.
				movingAvg[i][j] = (lastPoint[j] + thisPoint[j] + nextPoint[j]) / 3.0;
			}
		}
		
		// Last point.
		point = l2Points.get(numPoints - 1).getLidarPointXYZ();
		for (int i = 0; i < 3; i++) {
			movingAvg[numPoints - 1][i] = point[i];
		}
				
		DescriptiveStatistics stats = new DescriptiveStatistics();
		
		for (int i = 0; i < numPoints; i++) {
			LidarPoint lp = l2Points.get(i);
			double distance = MathUtil.distanceBetween(lp.getLidarPointXYZ(), movingAvg[i]);
			stats.addValue(distance);
		}
		
		System.out.printf("%d records.  Mean difference in database is %f km, standard deviation is %f\n",
				numPoints, stats.getMean(), stats.getStandardDeviation());

		for (int i = 0; i < numPoints; i++) {
			LidarPoint lp = l2Points.get(i);
			if (lp.getFlagStatus() == 0) {
				double distance = MathUtil.distanceBetween(lp.getLidarPointXYZ(), movingAvg[i]);
				// One-sided: only deviations above the mean plus threshold standard deviations are
				// flagged.
				if (distance > stats.getMean() + threshold * stats.getStandardDeviation()) {
					System.out.printf("%s (%.6f): Deviation from moving average %f mean %f std %f\n", lp.getUtc(), lp.getEt(), distance, stats.getMean(), stats.getStandardDeviation());
					lp.setFlagStatus((short) 2);
				}
					
			}

		}
		
	}
	
	/**
	 * Clears flags on the working set only, so after findClosestPoint just that one record
	 * changes.
	 */
	public void resetFlag() {
		for (LidarPoint lp : l2Points) {
			lp.setFlagStatus((short) 0);
		}
	}
	
	/**
	 * Sets 2, the same value the filter methods use.
	 */
	public void setFlag() {
		for (LidarPoint lp : l2Points) {
			lp.setFlagStatus((short) 2);
		}
	}
	
	public static void main(String[] args) throws IOException, NumberFormatException, SpiceException {

		Options options = new Options();
		options.addOption(
				Option.builder("l2In").required().hasArg().argName("value").desc("Input L2 file.  Required.").build());
		options.addOption(Option.builder("l2Out").required().hasArg().argName("value")
				.desc("Output L2 file.  Required.").build());
		options.addOption(Option.builder("maxEmission").hasArg().argName("value").desc(
				"Mark as noise any shots with an emission angle greater than value.  Units of degrees.")
				.build());
		options.addOption(Option.builder("normalRadius").hasArg().argName("value").desc(
				"Use a radius of value when computing normals at each point, used with --maxEmission. Default value is 0.001. Units of km.")
				.build());
		options.addOption(Option.builder("planeFlagSTD").hasArg().argName("value").desc(
				"Mark as noise any shots whose distance from the best fit plane is greater than value standard deviations from the mean. Unitless.")
				.build());
		options.addOption(Option.builder("rangeFlagSTD").hasArg().argName("value")
				.desc("Mark as noise any shots whose range is greater than value standard deviations from the mean. Unitless.")
				.build());
		options.addOption(Option.builder("et").hasArg()
				.desc("Set/Reset flag for point acquired closest to specified ephemeris time.")
				.build());		
		options.addOption(Option.builder("setFlag")
				.desc("Set flag to 1 for all points in file.")
				.build());		
		options.addOption(Option.builder("resetFlag")
				.desc("Set flag to 0 for all points in file.")
				.build());		
		options.addOption(Option.builder("spikeFlagSTD").hasArg().argName("value").desc(
				"Mark as noise any shots whose deviation from a three point moving average is greater than value standard deviations from the mean. Unitless.")
				.build());

		// With no arguments, main prints help and exits before any parsing.
		if (args.length == 0) {
			System.out.println(new FlagOLALevel2(options).fullDescription());
			System.exit(0);
		}
		
		// Checked before parsing because -shortDescription is not a registered option and would
		// make parsing fail.
		for (String arg : args) {
			if (arg.equals("-shortDescription")) {
				System.out.println(new FlagOLALevel2(options).shortDescription());
				System.exit(0);
			}
		}

		CommandLine cl = null;
		try {
			cl = new DefaultParser().parse(options, args);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			System.out.println(new FlagOLALevel2(options).fullDescription());
			System.exit(0);
		}

		// Native libraries are loaded only after parsing succeeds.
		NativeLibraryLoader.loadVtkLibraries();
		NativeLibraryLoader.loadSpiceLibraries();
		
		String l2In = cl.getOptionValue("l2In");
		String l2Out = cl.getOptionValue("l2Out");
		
		// Default normal radius, used only by the emission filter.
		double radius = 0.001;
		if (cl.hasOption("normalRadius")) {
			radius = Double.valueOf(cl.getOptionValue("normalRadius"));
		}
		
		FlagOLALevel2 flagger = new FlagOLALevel2(l2In);
		
		// Narrowing happens before any flag operation, so set, reset and the filters then affect
		// only the nearest record, while all records are still written.
		if (cl.hasOption("et")) {
			flagger.findClosestPoint(Double.parseDouble(cl.getOptionValue("et")));					
		}
		
		// resetFlag takes precedence over setFlag, and either one skips all filter options.
		if (cl.hasOption("resetFlag")) {
			flagger.resetFlag();
		} 
		else if (cl.hasOption("setFlag")) {
			flagger.setFlag();
		} 
		else {
			// Filters run in the order the parser reports the options. Because each filter skips
			// points already flagged, earlier filters change what later ones test, although
			// flagRange and flagPlane still compute their statistics over all points.
			for (Option option : cl.getOptions()) {
				if (option.getOpt().equals("maxEmission")) {
					// The degrees given on the command line are converted to radians here.
					flagger.flagEmission(Math.toRadians(Double.valueOf(option.getValue())), radius);				
				} 
				if (option.getOpt().equals("rangeFlagSTD")) {
					flagger.flagRange(Double.valueOf(option.getValue()));				
				}
				if (option.getOpt().equals("planeFlagSTD")) {
					flagger.flagPlane(Double.valueOf(option.getValue()));				
				}
				if (option.getOpt().equals("spikeFlagSTD")) {
					flagger.flagSpikes(Double.valueOf(option.getValue()));				
				}
			}
		}
		
		// Output is written in every case, even when no operation changed a flag.
		flagger.write(l2Out);
		
	}

}
