package fennebex.tools;

import fennebex.util.CellInfo;
import fennebex.util.Database;
import fennebex.util.FileUtil;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PointInCylinderChecker;
import fennebex.util.PolyDataStatistics;
import fennebex.util.SPICEUtil;
import fennebex.util.TimeUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spice.basic.Plane;
import spice.basic.Vector3;

import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkOctreePointLocator;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataReader;
import vtk.vtkPolyDataWriter;

/**
 * This class associates OLA shots with facets and computes statistics on the displacement of the shots
 * above and below the plane of the facet.  Statistics are computed by associating shots with facets of
 * a shape model and computing statistics such as the mean and standard deviation of the shots above and
 * below the plane of the facet.
 *
 * This code has been conservatively written to try to account for numerical precision issues.  For example,
 * when one wants to find points that intersect with a facet that has vertices v0, v1, and v2 and the center
 * of the facet is (v0+v1+v2)/3.0, due to the vagaries of floating point arithmetic, it's possible that
 * no point within this facet meets the search criterion.  Thus, for every facet, a search region that is
 * larger than strictly necessary is computed, then within that region only points that meet the
 * exact search criterion are included in the final statistics.
 *
 */
public class ErrorFromSQL implements FENNEBEXTool
{
	@Override
	public String shortDescription()
	{
		String description = "Associates OLA returns with shape model facets and returns statistics per facet.";
		return description;
	}

	@Override
	public String fullDescription()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String header = "";
		String footer = "\n" +
		"This program associates OLA returns with shape model facets and returns statistics per facet:" +
		"Mean error is mean distance from plane for all OLA returns above/below facet plane." +
		"Std error is standard deviation of distance from plane for all OLA returns above/below facet plane." +
		"If -atVertices is given, mean and std error refer to radial distance from vertex.\n\n" +
		"ErrorFromSQL can be parallelized using start/stopIndex.  For example, with a shape model with 10000 " +
		"facets you can run with four CPUs with this script like this:\n" +
		"\n" +
		"#!/bin/bash\n" +
		"facets=10000\n" +
		"incr=2500\n" +
		"options= # other options\n" +
		"\n" +
		"for start in $(seq 0 $incr $(( $facets - $incr )) ); do\n" +
		"  echo qsub -cwd -S /bin/bash \\ \n" +
		"  ErrorFromSQL -startIndex $start -stopIndex $(( start + $incr )) $options\n" +
		"done";
		pw.println(ToolsVersion.getVersionString() + "\n");
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(pw, formatter.getWidth(), "ErrorFromSQL [options]",
			header, options, formatter.getLeftPadding(), formatter.getDescPadding(), footer);
		pw.flush();
		return(sw.toString());
	}


	private Options options = new Options();

	private ErrorFromSQL(Options options) { this.options = options; }

	// models can be either at facets or vertices
	private int modelSize;

	// a map from facet/vertex index to statistics object
	private NavigableMap<Integer, DescriptiveStatistics> statMap;

	// the shape model
	private vtkPolyData polyData;

	// a point locator to find points which might intersect with the plane of a shape model facet
	private vtkOctreePointLocator pointLocator;

	// the set of points read from vtk or db.  pointLocator will be built on this set of points
	private vtkPolyData pointSet;

	// shape model is either facets or vertices
	private boolean atVertices;

	// the default size of the search
	private double defaultSearchRadius;

	// whether we use a dynamic (true) search region for facets or a constant region at each vertex
	private boolean dynamicRadius;


	/**
	 * Initialize class before any statistics are computed
	 *
	 * @param polyData the shape model to analyze
	 * @param dbName either SQLite database of points to read or a vtk dataset.  If ends in ".db", it is treated as SQLite, if ends
	 * in ".vtk" it is opened as a vtk dataset.
	 * @param searchRadius search radius for analysis.  This radius is used to find potential intersections and then
	 * statistics are computed for points within the cylinder defined by this radius and the plane of the facet.
	 * If searchRadius is negative, then the search radius for each facet is the circumscribing radius for that facet.
	 * The plane of a facet is always centered at the center of the facet with the normal vector of that facet.
	 * @param VTKFile not used here; the vtk version of the database is saved by {@link #dumpVTK(String)}.
	 * @param atVertices if true, do statistics at vertices rather than at facets
	 */
	public ErrorFromSQL(vtkPolyData polyData, String dbName, double searchRadius, String VTKFile, boolean atVertices)
	{
		this.polyData = polyData;
		statMap = new TreeMap<Integer, DescriptiveStatistics>();
		// A negative searchRadius switches facets to a per-facet circumscribing radius. The
		// negative value is still kept as defaultSearchRadius, which vertex mode uses unchanged.
		dynamicRadius = (searchRadius < 0);
		defaultSearchRadius = searchRadius;
		this.atVertices = atVertices;
		try
		{
			// modelSize bounds the index range that computeStats clamps to, so it must count
			// points in vertex mode and cells in facet mode.
			modelSize = atVertices ? (int) polyData.GetNumberOfPoints() : (int) polyData.GetNumberOfCells();

			if (FilenameUtils.getExtension(dbName).equalsIgnoreCase("db"))
			{
				// build a point set with all shot points for fast finding
				Database olaPoints = new Database(dbName, true);
				int dbSize = (int)olaPoints.size();

				long startTime = Instant.now().getEpochSecond();
				pointSet = new vtkPolyData();
				vtkPoints points = new vtkPoints();
				vtkCellArray cells = new vtkCellArray();
				vtkFloatArray albedo = new vtkFloatArray();
				albedo.SetName("albedo");

				pointSet.SetPoints(points);
				pointSet.SetVerts(cells);
				pointSet.GetPointData().AddArray(albedo);

				for (long recordIndex=0; recordIndex<dbSize; ++recordIndex)
				{
					// Progress is reported every 1% of records. The dbSize >= 100 test keeps
					// dbSize/100 above zero so the modulo cannot divide by zero. Fewer than 100
					// records print no progress.
					if (recordIndex > 0 && dbSize >= 100 && ((recordIndex) % (dbSize/100)) == 0)
					{
						// Percent complete, e.g. record 500 of 10000 gives 500 / 100.0 = 5%.
						double pctDone = recordIndex / (dbSize * 0.01);
						System.out.printf("%s: read %d of %d points from %s.  %.0f%% complete, projected finish %s\n",
							TimeUtil.now(), recordIndex, dbSize, dbName, pctDone,
							TimeUtil.estimatedFinish(startTime, pctDone));
					}
					Database.Record record = olaPoints.get(recordIndex);
					// Passes a copy of the record's coordinates rather than the record's own
					// array.
					points.InsertNextPoint(record.pt.clone());

					// have to put points in cells, otherwise the ids will not match up when searching for points
					vtkIdList idList = new vtkIdList();
					idList.InsertNextId((int)recordIndex);
					cells.InsertNextCell(idList);
					albedo.InsertNextValue((float) record.albedo);
				}

				olaPoints.close();
			}
			else if (FilenameUtils.getExtension(dbName).equalsIgnoreCase("vtk"))
			{
				vtkPolyDataReader polyDataReader = new vtkPolyDataReader();
				polyDataReader.SetFileName(dbName);
				polyDataReader.Update();
				pointSet = polyDataReader.GetOutput();
				System.out.printf("%s: read %d points from %s\n", TimeUtil.now(),
					pointSet.GetNumberOfPoints(), dbName);
			}
			else
			{
				throw new RuntimeException("database extension must be either db or vtk");
			}

			// The locator must be built after pointSet is fully populated. SetDataSet has to
			// precede BuildLocator.
			pointLocator = new vtkOctreePointLocator();
			pointLocator.FreeSearchStructure();
			pointLocator.SetDataSet(pointSet);
			pointLocator.BuildLocator();
			System.out.printf("%s: built pointlocator\n", TimeUtil.now());
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}


	/**
	 * Save the point set to a vtk file
	 */
	public void dumpVTK(String filename)
	{
		vtkPolyDataWriter writer = new vtkPolyDataWriter();
		writer.SetInputData(pointSet);
		writer.SetFileName(filename);
		writer.SetFileTypeToBinary();
		writer.Update();
		System.out.printf("%s: wrote %s\n", TimeUtil.now(), filename);
	}


	/**
	 * Compute statistics for the specified facets in the shape model
	 */
	private void computeStatsFacet(int startIndex, int stopIndex) throws Exception {
		// build the statistics
		vtkIdList idList = new vtkIdList();
		double thisPt[] = new double[3];

		long numPoints = stopIndex-startIndex;
		long startTime = Instant.now().getEpochSecond();

		for (int i=startIndex; i<stopIndex; ++i) {
			try {
				// With fewer than 100 items numPoints/100 is zero and the modulo throws
				// ArithmeticException. The empty catch then only skips the progress line, and the
				// statistics still run.
				if (i>0 && ((i-startIndex) % (numPoints/100)) == 0) {
					// Percent of this range done, e.g. startIndex 2500, i 3000 and numPoints 2500
					// give 500 / 25.0 = 20%.
					double pctDone = (i-startIndex) / (numPoints * 0.01);
					System.out.printf("%s: facet %d %.0f%% complete, projected finish %s\n",
						TimeUtil.now(), i, pctDone,
						TimeUtil.estimatedFinish(startTime, pctDone));
				}
			} catch(ArithmeticException ae) {}

			// Every index in the range gets an entry even when no shot falls inside. writeStats
			// then prints a row whose mean, max and standard deviation are NaN, with a count of 0.
			DescriptiveStatistics stats = new DescriptiveStatistics();
			statMap.put(i, stats);

			// idList is shared with the locator query below, which refills it with point ids.
			CellInfo ci = CellInfo.getCellInfo(polyData, i, idList);

			// the plane of the cell, this is where plane intersection is figured out
			Plane p = SPICEUtil.planeFromFacet(ci.pt0, ci.pt1, ci.pt2);

			// build a set of points that might intersect the plane
			// using longest side of shape might work better for this, but for long thin facets this might
			// not be quite big enough...
			double searchRadius = dynamicRadius ? ci.getCircumscribingRadius() : defaultSearchRadius;
			// The sphere radius is doubled so the candidate set is deliberately larger than the
			// region tested next. Only candidates passing the cylinder test are counted, as the
			// class comment describes.
			pointLocator.FindPointsWithinRadius(2.0*searchRadius, ci.center, idList);

			// when actually finding points in the subset, search in a cylinder, not a sphere.
			PointInCylinderChecker pcc = new PointInCylinderChecker(ci.center, p.getNormal().toArray(), searchRadius);

			for (int j=0; j<idList.GetNumberOfIds(); ++j) {
				int id = (int) idList.GetId(j);
				pointSet.GetPoint(id, thisPt);

				// check and see if the point is inside a cylinder centered at the facet, oriented in the direction of the normal of the plane,
				// and searchRadius in diameter.  As far as I can tell, vtk uses a spherical search, which is inefficient if the point
				// needs to be within just a plane of searchRadius diameter.

				if (pcc.checkPointIsInRegion(thisPt)) {
					Vector3 projected = p.project(new Vector3(thisPt));
					double dist = projected.dist(new Vector3(thisPt));  // distance from plane on which OLA point lies to plane of fact
					if ( projected.norm() > MathUtil.vnorm(thisPt) ) dist *= -1; // negative means below facet plane (closer to asteroid)
					stats.addValue(dist);
				}
			}
		}
	}


	/**
	 * Compute statistics for the specified vertices in the shape model
	 */
	private void computeStatsVertex(int startIndex, int stopIndex) throws Exception {
		// build the statistics
		vtkIdList idList = new vtkIdList();

		long numPoints = stopIndex-startIndex;
		long startTime = Instant.now().getEpochSecond();

		// reuse this point for the next loop
		double thisPt[] = new double[3];
		for (int i=startIndex; i<stopIndex; ++i) {
			try {
				if (i>0 && ((i-startIndex) % (numPoints/100)) == 0) {
					double pctDone = (i-startIndex) / (numPoints * 0.01);
					System.out.printf("%s: vertex %d %.0f%% complete, projected finish %s\n",
						TimeUtil.now(), i, pctDone, TimeUtil.estimatedFinish(startTime, pctDone));
				}
			} catch(ArithmeticException ae) {}

			DescriptiveStatistics stats = new DescriptiveStatistics();
			statMap.put(i, stats);

			// The vertex position is read into the shared buffer. radius must be taken from it
			// before the inner loop overwrites thisPt with shot coordinates.
			polyData.GetPoint(i, thisPt);
			double radius = MathUtil.vnorm(thisPt);

			// build a set of points that might intersect the sphere at the vertex
			pointLocator.FindPointsWithinRadius(2.0*defaultSearchRadius, thisPt, idList);

			// when actually finding shots in the subset, search in a cylinder, not a sphere.
			PointInCylinderChecker pcc = new PointInCylinderChecker(thisPt, thisPt, defaultSearchRadius);

			for (int j=0; j<idList.GetNumberOfIds(); ++j) {
				int id = (int) idList.GetId(j);
				pointSet.GetPoint(id, thisPt);

				if (pcc.checkPointIsInRegion(thisPt)) {
					// Positive when the shot lies farther from the origin than the vertex,
					// negative when nearer.
					double dist = MathUtil.vnorm(thisPt) - radius;  // radial distance of OLA point from vertex
					stats.addValue(dist);
				}
			}
		}
	}
	/**
	 * Compute statistics for the specified facets or vertices in the shape model
	 *
	 * @param startIndex first facet for which we should compute statistics
	 * @param stopIndex one past the last facet for which we should compute statistics
	 */
	public void computeStats(int startIndex, int stopIndex)
	{
		try
		{
			// Clamps the start into [0, modelSize]. With modelSize 10000, -5 becomes 0 and 12000
			// becomes 10000.
			startIndex = Math.max(startIndex, 0);
			startIndex = Math.min(startIndex, modelSize);

			// A negative stop, the default -1 from main, or one past the end means "through the
			// last index". If start >= stop no index is processed and no rows are written.
			if (stopIndex < 0 || stopIndex > modelSize) stopIndex = modelSize;

			if (atVertices)
				computeStatsVertex(startIndex, stopIndex);
			else
				computeStatsFacet(startIndex, stopIndex);
		}
		catch (Exception e) { throw new RuntimeException(e); }
	}


	/**
	 * Write the statistics computed previously on each facet to file.
	 *
	 * @param outputFile file to which the statistics will be written in asciiXYZE format.  Reported are:
	 * X, Y, Z, then the standard error, the facet/vertex index, the number of points used in the calculation of
	 * standard error, the mean difference in planes, the maximum difference in planes, then the standard deviation in the distance
	 * above and below the plane.
	 *
	 * The standard error is the standard deviation in the difference between the plane of a facet and the OLA points
	 * divided by the square root of the number of OLA points used.
	 */
	public void writeStats(String outputFile)
	{
		vtkIdList idList = new vtkIdList();
		// The file is overwritten. Try-with-resources flushes and closes the buffered writer even
		// if a row fails.
		try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(outputFile))))
		{
			String key = atVertices ? "Vertex" : "Facet";
			// The radius line is written only for vertices, because facets may each use their own
			// circumscribing radius.
			if (atVertices) pw.printf("# searchRadius is %f\n", defaultSearchRadius);
			pw.printf("# Num points is number of OLA returns above/below %s\n", key.toLowerCase());
			pw.printf("# Mean error is mean distance from plane for all OLA returns above/below %s\n", key.toLowerCase());
			pw.printf("# Max error is max distance from plane for all OLA returns above/below %s\n", key.toLowerCase());
			pw.printf("# Std error is standard deviation of distance for all OLA returns above/below %s divided by sqrt(num points)\n", key.toLowerCase());
			pw.printf("# %14s %16s %16s %16s %10s %16s %16s %16s %16s\n",
				"X","Y","Z","Std error",key,"Num points","Mean error","Max error","Standard Deviation");

			// statMap is a TreeMap, so rows come out in ascending index order and cover only the
			// computed range.
			for (Integer index : statMap.keySet()) {
				DescriptiveStatistics stats = statMap.get(index);
				double[] point = null;
				if (atVertices) {
					point = polyData.GetPoint(index);
				}
				else {
					CellInfo ci = CellInfo.getCellInfo(polyData, index, idList);
					point = ci.center;
				}
				// Max error is the signed value with the largest magnitude. For min -3 and max 2
				// it reports -3, and for min -1 and max 2 it reports 2.
				double maxValue = stats.getMax();
				if (Math.abs(stats.getMin()) > maxValue) maxValue = stats.getMin();
				pw.printf("%16.8f,%16.8f,%16.8f,%16.8f,%10d,%16d,%16.8f,%16.8f,%16.8f\n",
					point[0], point[1], point[2],
					stats.getStandardDeviation()/Math.sqrt(stats.getN()), index, stats.getN(),
					stats.getMean(), maxValue, stats.getStandardDeviation());
			}
		}
		catch (FileNotFoundException e) { e.printStackTrace(); }
	}


	public static void main(String[] args) throws Exception {
		Options options = new Options();
		options.addOption(Option.builder("obj").required()
			.hasArg().desc("Required.  Name of shape model in OBJ format.")
			.build());
		options.addOption(Option.builder("database").required()
			.hasArg().desc("Required.  Name of OLA database in either SQLite or VTK format.")
			.build());
		options.addOption(Option.builder("dumpVTK")
			.hasArg().desc("If present, save database in VTK format.")
			.build());
		options.addOption(Option.builder("output").required()
			.hasArg().desc("Required.  Name of output file.")
			.build());
		options.addOption(Option.builder("searchRadius").hasArg()
			.desc("Use all lidar points within searchRadius of each facet/vertex when collecting statistics.  If not present, set l = mean facet edge length and the searchRadius to l*sqrt(2)/2.")
			.build());
		options.addOption(Option.builder("atVertices")
			.desc("If present, report statistics at each vertex.  Default is to report statistics for each facet.")
			.build());
		options.addOption(Option.builder("startIndex").hasArg()
			.desc("Starting facet/vertex index.  Default is zero.")
			.build());
		options.addOption(Option.builder("stopIndex").hasArg()
			.desc("Ending facet/vertex index, not inclusive (last index is stopIndex-1).  Default is number of vertices/facets in shape model.")
			.build());

		////
		///   BEGIN: Help Configuration
		//

		if (args.length == 0) {
			// Help uses the options-only constructor, so it prints without loading native
			// libraries or reading any data.
			System.out.println((new ErrorFromSQL(options)).fullDescription());
			System.exit(0);
		}

		for (String arg : args) {
			// -shortDescription is not a registered option, so it is checked before parsing, where
			// the parser would reject it.
			if (arg.equals("-shortDescription")) {
				System.out.println((new ErrorFromSQL(options)).shortDescription());
				System.exit(0);
			}
		}

		//
		///  END: Help Configuration
		////

		CommandLine cl = null;
		try {
			cl = new DefaultParser().parse(options, args);
		}
		catch (ParseException e) {
			System.out.println(e.getMessage());
			System.out.println((new ErrorFromSQL(options)).fullDescription());
			// A parse failure prints the message and usage, then exits with status 0.
			System.exit(0);
		}

		int startIndex = cl.hasOption("startIndex") ? Integer.parseInt(cl.getOptionValue("startIndex")) : 0;
		// -1 means "to the end of the model" and is resolved against modelSize in computeStats.
		int stopIndex = cl.hasOption("stopIndex") ? Integer.parseInt(cl.getOptionValue("stopIndex")) : -1;

		// The SPICE and VTK native libraries must be loaded before any vtk or spice object is
		// created below.
		NativeLibraryLoader.loadSpiceLibraries();
		NativeLibraryLoader.loadVtkLibraries();

		System.out.printf("%s: begin ErrorFromSQL (%d, %d)\n", TimeUtil.now(), startIndex, stopIndex);

		String vtkFile = cl.hasOption("dumpVTK") ? cl.getOptionValue("dumpVTK") : null;
		String objName = cl.getOptionValue("obj");
		boolean atVertices = cl.hasOption("atVertices");

		vtkPolyData polyData = PolyDataUtil.loadOBJShapeModel(objName);
		int modelSize = atVertices ? (int) polyData.GetNumberOfPoints() : (int) polyData.GetNumberOfCells();
		System.out.printf("%s: %d %s read from %s\n", TimeUtil.now(), modelSize, atVertices ? "vertices" : "facets", objName);

		double radius;
		if (cl.hasOption("searchRadius"))
			radius = Double.parseDouble(cl.getOptionValue("searchRadius"));
		else
		{
			// if no radius was specified, we'll use l*sqrt(2)/2 where l is the mean facet edge length
			PolyDataStatistics stats = new PolyDataStatistics(polyData);
			// With a mean edge length of 2.0 the radius is 2.0 * 1.41421 / 2 = 1.41421.
			radius = stats.getMeanEdgeLength() * Math.sqrt(2.0) / 2.0;
		}

		ErrorFromSQL err = new ErrorFromSQL(polyData, cl.getOptionValue("database"), radius, vtkFile, atVertices);
		// The point set only exists after the constructor has read the database, so dumping has to
		// come after construction.
		if (cl.hasOption("dumpVTK"))
			err.dumpVTK(cl.getOptionValue("dumpVTK"));
		// Statistics must be computed before writeStats, which writes one row per entry in
		// statMap.
		err.computeStats(startIndex, stopIndex);
		err.writeStats(cl.getOptionValue("output"));

		System.out.printf("%s: finish ErrorFromSQL (%d, %d), wrote %s\n", TimeUtil.now(), startIndex,
			stopIndex, cl.getOptionValue("output"));
	}

	/**
	 * Builds a vertex-mode command line. Output goes to outPath as the OBJ base name plus
	 * "_sigma.xyze", and all paths are made absolute.
	 */
	public static String getCmd (Path dbPath, Path objFname, Path outPath) {
		StringBuilder sb = new StringBuilder("ErrorFromSQL ");
		sb.append("-obj ");
		sb.append(objFname.toAbsolutePath().toString());
		sb.append(" -atVertices");
		sb.append(" -database ");
		sb.append( dbPath.toAbsolutePath().toString() );
		sb.append(" -output ");
		String objBaseName = FileUtil.getBaseName(objFname);
		Path outFilePath = Paths.get(outPath.toAbsolutePath().toString(), objBaseName + "_sigma.xyze");
		String outFname = outFilePath.toAbsolutePath().toString();
		sb.append(outFname);
		return sb.toString();
	}
}
