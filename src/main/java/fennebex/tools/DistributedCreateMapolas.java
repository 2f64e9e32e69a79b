package fennebex.tools;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.Database;
import fennebex.util.LatLon;
import fennebex.util.MathRandom;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import java.io.IOException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import vtk.vtkPolyData;

public class DistributedCreateMapolas implements FENNEBEXTool
{
    /**
     * Used only to print the descriptions from main.
     */
    private static final DistributedCreateMapolas defaultObj = new DistributedCreateMapolas();

    public String shortDescription()
    {
        String description = "Tiles a shape model with mapolas.";
        return description;
    }

    public String fullDescription()
    {
        String description = ToolsVersion.getVersionString() + "\n\n" +
                "This program takes a shape model and lidar data and tiles it with\n" +
                "mapolas by running the CreateMapola on each mapola.\n" +
                "\n" +
                "Usage: DistributedCreateMapolas [options] <lidar-sqlite-db> <output-folder> <spacing> <half-size> <scale>\n" +
                "\n" +
                "Where:\n" +
                "  <lidar-sqlite-db>\n" +
                "       Path to SQLite database containing lidar data.\n" +
                "  <output-folder>\n" +
                "       Folder where to place generated files\n" +
                "  <spacing>\n" +
                "       The spacing between the mapolas.\n" +
                "       If --random is not specified then this is the spacing in degrees between centers of mapolas.\n" +
                "       Must be a positive integer that divides 360 with no remainder.\n" +
                "       If --random is specified, then the mapola centers are chosen randomly from the vertices of the\n" +
                "       shape model, provided that the spacing between any two points is never less than <spacing>.\n" +
                "       If --mapCenters is specified then the user must provide the map spacing in degrees at the equator.\n"+
                "       that corresponds to the map centers specified in the file.\n"+
                "  <half-size>\n" +
                "       Half size in pixels of mapola\n" +
                "  <scale>\n" +
                "       Scale of Mapola (i.e. size of pixel) in meters\n" +
                "\n" +
                "Options:\n" +
                "  --gmt-args <value>\n" +
                "       Additional arguments to pass to GMT's surface program. See GMT documentaion for further information.\n" +
                "       Note that <value> may not contain spaces. Therefore, to pass more than one argument to GMT, you may\n" +
                "       use this option multiple times.\n" +
                "       No GMT arguments are passed by default.\n" +
                "       Strongly suggested that you include --gmt-args -T0.35 to set the tension factor.\n"+
                "  --prefix\n" +
                "       Desired prefix for mapola filenames. Must be a single uppercase letter. An SPC-naming\n" +
                "       convention will be used if the prefix is not specified. The SPC-naming convention assigns 2 characters\n" +
                "       designating the 20deg lat,lon region that contains the maplet and a four digit index number which\n" +
                "       indicates that the file is the Nth maplet generated in that region. The latitude band for mapolas\n" +
                "       will be designated by letters J - R.\n" +
                "       For example, MB0049 indicates that this is the 49th maplet generated in the 30N-10N latitude band (M)\n" +
                "       and the 20E-40E longitude band (B).\n" +
                "  --mapCenters <mapFile>\n"+
                "          File containing lat, lon map centers. This will be used in place of the algorithm that computes\n"+
                "          map centers based on map spacing. mapFile should be in ASCII, with a header line of\n"+
                "          'Latitude Longitude'. The program will assume everything after this header line will consist of\n"+
                "          two pairs of numbers in <lat lon> order. At least once space should be between the lat lon pair."+
                "          No other delimiters (such as commas) should be present.\n" +
                "          This option overrides the --random option and the <spacing> value as the map centers are\n" +
                "          explicitly specified in <mapFile>." +
                "  --save-points\n" +
                "          If specified, the points within the region of a Mapola are saved out to a file\n" +
                "          which can be loaded into the SBMT.\n" +
                "  --random\n" +
                "          If specified, then the mapola centers are chosen randomly from the vertices of the shape\n" +
                "          model, provided that the spacing between any 2 points is never less than <spacing> (km).\n" +
                "          The maximum number of mapolas are then calculated that satisfies this constraint.\n"+
            	"  --batch-type grid|local\n" +
                "          The program can take a very long time for large numbers of mapolas, therefore this program\n"+
                "          supports 2 forms of parallelization, grid or local. In either case, the program first\n"+
                "          divides the computation into chunks (where the number of chunks equal to the number of\n"+
                "          mapolas).\n"+
                "          If 'local' (the default) is specified, the program utilizes all available processors on the\n" +
                "          local machine to process the individual chunks.\n"+
                "          If 'grid' option is specified, the program uses Grid Engine (http://gridscheduler.sourceforge.net/)\n" +
                "          to process the chunks. Note that it is assumed that Grid Engine has already been\n"+
                "          installed on your system and that the qsub command is on your PATH.\n"+
                "  --just-maps\n" +
                "          If specified, the program will only create mapolas and not fits or obj files.\n" +
                "  --limit-cores <n>\n"+
                "          Use at most n cores on this machine.  This option only takes effect if --batch-type local is specified.\n"+
                "          If --limit-cores is not present, all cores on this machine will be used by default.\n"
        		;
        return description;
    }



    public static void main(String[] args) throws Exception
    {
        String additionalGMTArgs = "";
        BatchType batchType = BatchType.LOCAL_PARALLEL_MAKE;
        boolean savePoints = false;
        String mapPrefixName = "";
        boolean random = false;
        int cores = Runtime.getRuntime().availableProcessors();
        boolean justMaps = false;
        String mapFile = null;
        int minN = 0;

        int i;

        // Parse options.
        for (i=0; i<args.length; ++i)
        {
            if (args[i].equals("-shortDescription"))
            {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
            else if (args[i].equals("--gmt-args"))
            {
                // Each use appends " --gmt-args <value>", and the whole string is copied into
                // every CreateMapola command. A missing value throws
                // ArrayIndexOutOfBoundsException.
                additionalGMTArgs += " --gmt-args " + args[++i];
            }
            else if (args[i].equals("--save-points"))
            {
                savePoints = true;
            }
            else if (args[i].equals("--prefix"))
            {
                mapPrefixName = args[++i];
            }
            else if (args[i].equals("--random"))
            {
                random = true;
            }
            else if (args[i].equals("--batch-type"))
            {
                String type = args[++i];
            	// Any other value leaves the current batch type in place.
            	if (type.equals("local"))
                {
            		batchType = BatchType.LOCAL_PARALLEL_MAKE;
                }
                else if (type.equals("grid"))
                {
                	batchType = BatchType.GRID_ENGINE_4;
                }
            }
            else if (args[i].equals("--limit-cores"))
            {
            	cores = Integer.valueOf(args[++i]);
            }
            else if (args[i].equals("--just-maps"))
            {
            	justMaps = true;
            }
            else if (args[i].equals("--minN"))
            {
            	String val = args[++i];
            	minN = Integer.valueOf(val);
            	System.out.println("User desires a minimum of "+minN+ " normal vectors to average.");
            }
            else if (args[i].equals("--mapCenters"))
            {
            	mapFile = args[++i];
            }
            else
            {
                // The first token that is not a known option ends option parsing, so options must
                // come before the positional arguments. An unknown option is counted as a
                // positional one and triggers the usage text.
                break;
            }
        }

        int numberRequiredArgs=5;
        int numberProvidedArgs = args.length - i;
        // Exactly five positional arguments are accepted. Fewer or more prints the full
        // description and exits with status 1.
        if (numberProvidedArgs != numberRequiredArgs)
        {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }

        // Get required arguments.
        String sqlfile = args[i++];
        String outputFolder = args[i++];
        double spacing = Double.parseDouble(args[i++]);

        int halfSize = Integer.parseInt(args[i++]);
        double scale = Double.parseDouble(args[i++]);

        // Checked even in grid mode, where cores is never passed to BatchSubmit.
        if (cores < 1 || cores > Runtime.getRuntime().availableProcessors())
        {
        	System.out.println("Error: --limit-cores must be at least 1 and at most "+Runtime.getRuntime().availableProcessors());
        	System.exit(1);
        }

        // VTK's native libraries must be loaded before the shape model is read as vtkPolyData.
        NativeLibraryLoader.loadVtkLibraries();

        ArrayList<String> mapletList = new ArrayList<String>();
        if (mapFile!=null)
        {
        	mapletList = createMapletsFromFile(sqlfile, spacing, mapPrefixName, additionalGMTArgs, minN, outputFolder, halfSize, scale, savePoints, batchType, cores,mapFile);
        }
        else
        {
        	mapletList = createDynamicMaplets(sqlfile, random, spacing, mapPrefixName, additionalGMTArgs, minN, outputFolder, halfSize, scale, savePoints, batchType, cores);
        }
        // The obj batch starts only after the fits batch call returns, because each FITS2OBJ
        // command reads the .fits file written by Maplet2FITS for the same name.
        if (!justMaps)
        {
        	ArrayList<String> commandsFits = new ArrayList<String>();
        	ArrayList<String> commandsObj = new ArrayList<String>();

        	for (String mapName : mapletList)
        	{
        		String baseFname = Paths.get(outputFolder, mapName).toString();
        		String mapFname = baseFname + ".MAP";
        		String outFitsFname = baseFname + ".fits";
        		String outNftFname = baseFname + "-nft.fits";
        		String outObjFname = baseFname + ".obj";

        		commandsFits.add(String.format("Maplet2FITS %s %s", mapFname, outFitsFname));
        		commandsObj.add(String.format("FITS2OBJ --local %s %s", outFitsFname, outObjFname));
        	}

        	System.out.println("Generating " + commandsFits.size() + " fits files");
        	BatchSubmit batchSubmit = new BatchSubmit(commandsFits, batchType);
        	if (batchType == BatchType.LOCAL_PARALLEL_MAKE)
        		batchSubmit.limitCores(cores);
        	batchSubmit.runBatchSubmitinDir(null);

        	System.out.println("Generating " + commandsObj.size() + " obj files");
        	batchSubmit = new BatchSubmit(commandsObj, batchType);
        	if (batchType == BatchType.LOCAL_PARALLEL_MAKE)
        		batchSubmit.limitCores(cores);
        	batchSubmit.runBatchSubmitinDir(null);
        }
    }

    /**
     * Compares squared distances, so no square root is taken. A point at exactly minDistance
     * counts as near, and an empty center list always returns false.
     */
    public static boolean isVertexNearMapolaCenters(ArrayList<double[]>mapolaCenters,double[] v, double minDistance)
    {
    	int counter=0;
    	for (double[]vert:mapolaCenters)
    	{
    		double dist2Bet = MathUtil.distance2Between(vert, v);
    		if (dist2Bet<=minDistance*minDistance)
    		{
    			return true;
    		}
    		counter++;
    	}

    	return false;
    }

    public static void addRandomCentersInCone(SmallBodyModel smallBodyModel, ArrayList<double[]>mapCenters, double[] coneAxisVector,
    		double minPointDistance, int numReps)
    {
    	double [] uConeAxis = new double [3];
    	double coneMag = MathUtil.unorm(coneAxisVector, uConeAxis);

    	// This is the angle the minimum spacing subtends at the length of the axis vector. A
    	// spacing of 1 with an axis length of 10 gives atan(0.1), about 5.7 degrees.
    	double minTheta = Math.atan(minPointDistance / coneMag );

        // We  now have 2 vectors to do rotations.
    	// The zAxis vector (0,0,1) and the uConeAxis vector.
    	// The zAxis vector represents the zAxis compared to the uConeAxis vector and we can do rotations based on that.
    	// We need to now find that vector that rotates from the zAxis to the uConeAxis vector.
    	double [] rotationAxis = new double[3];
    	double zAxis[] = {0.0,0.0,1.0};
    	// rotDeg is the angle between the unit cone axis and +z, expressed in degrees.
    	MathUtil.vcrssHat(uConeAxis, zAxis, rotationAxis);
    	double cosA = MathUtil.vdot(uConeAxis, zAxis);
    	double rotDeg = Math.acos(cosA) * (180.0 / Math.PI);
    	double quat[] = MathUtil.quatFromV(rotationAxis, rotDeg);
        // The Gaussian is centered 10 degrees beyond minTheta, so accepted samples tend to fall in
        // a ring around the axis rather than on it.
        double maxTheta = Math.toRadians(10.0) + minTheta;
    	MathRandom randomGenerator = new MathRandom();
    	double variance = (Math.PI / 18) * (Math.PI / 18); // square of 10 degrees in rads

        // numReps counts draws, not accepted centers. Rejected angles, misses and too-close points
        // each use up a draw.
        for (int ii = 0; ii < numReps; ++ii)
    	{
    		// Sample the cone angle from a normal distribution centered on maxTheta; angles
    		// closer than minTheta to the cone axis are discarded.
    		double theta = randomGenerator.getGaussian(maxTheta, variance);
    		if (theta<minTheta)
    			continue;
    		// phi is a Gaussian scaled by pi, so it centers on pi. Any real value works, because
    		// uAlongZCone only takes its sine and cosine.
    		double phi = Math.PI * randomGenerator.getGaussian(1.0, 1.0);
    		double[] uRand0 = uAlongZCone(theta,phi);
        	double newVector[] = new double[3];

                //now rotate it from the z axis onto the cone axis
        		MathUtil.applyRotationToVector(uRand0, quat[0], quat[1], quat[2], quat[3], newVector);
        	// Only the direction of the rotated unit vector matters. It is turned into lat/lon,
        	// and the shape model's point at that lat/lon becomes the candidate center.
        	LatLon randLatLon = MathUtil.reclat(newVector);
                randLatLon.toDegrees();

                //now get intersection to stationary shape model
                double [] intersectPoint = new double[3];
        	int cellId = smallBodyModel.getPointAndCellIdFromLatLon(randLatLon.lat, randLatLon.lon, intersectPoint);
                if (cellId < 0)
    			System.err.println("Error: no intersection!");
    		else
    		{
    			// The check runs against every center so far, including those added earlier in
    			// this call. New samples therefore also keep the minimum spacing from one another.
    			if (!isVertexNearMapolaCenters(mapCenters,intersectPoint,minPointDistance))
    				mapCenters.add(intersectPoint);
    		}
    	}
    	LatLon conLatLon = MathUtil.reclat(coneAxisVector);
    	conLatLon.toDegrees();
   }

    /**
     * Utility method to build a mapola command line string.
     * @param xyz
     * @param additionalGMTArgs
     * @param savePoints
     * @param minN
     * @param sqlfile
     * @param outputFolder
     * @param mapName
     * @param halfSize
     * @param scale
     * @return
     */
    private static String buildCmdString(double[] xyz, String additionalGMTArgs, boolean savePoints, int minN,
    		String sqlfile, String outputFolder, String mapName, int halfSize, double scale)
    {
	    // additionalGMTArgs already carries its leading space and option names from main. When it
	    // or --save-points is empty, the command just has extra blanks.
	    String initCommand = String.format("CreateMapola --xyz %f,%f,%f %s %s",
				    		xyz[0], xyz[1], xyz[2],
				    		additionalGMTArgs,
				    		(savePoints ? "--save-points" : ""));
	String command = addCommands(initCommand,minN,sqlfile,outputFolder,mapName,halfSize,scale);

	return command;
    }

    /**
     * Utility method to build a mapola command from the lat,lon and additional properties
     * @param mapCenter
     * @param additionalGMTArgs
     * @param savePoints
     * @param minN
     * @param sqlfile
     * @param outputFolder
     * @param mapName
     * @param halfSize
     * @param scale
     * @return
     */
    private static String buildCmdStringLL(LatLon mapCenter, String additionalGMTArgs, boolean savePoints, int minN,
    		String sqlfile, String outputFolder, String mapName, int halfSize, double scale)
    {
	    String initCommand = String.format("CreateMapola --ll %f,%f %s %s",
				    		mapCenter.lat, mapCenter.lon,
				    		additionalGMTArgs,
				    		(savePoints ? "--save-points" : ""));
	String command = addCommands(initCommand,minN,sqlfile,outputFolder,mapName,halfSize,scale);

	return command;
    }

    private static String addCommands(String command, int minN, String sqlfile, String outputFolder, String mapName, int halfSize, double scale)
    {
	    StringBuilder sb = new StringBuilder(command);
	    // --minN is added only when positive, so the default of 0 leaves the option out. Options
	    // stay ahead of the five positional arguments, which follow in the order sqlfile,
	    // outputFolder, mapName, halfSize, scale.
	    if (minN>0)
	    {
		sb.append(" --minN "+minN);
	    }
	sb.append(" ");
	    sb.append(sqlfile);
	    sb.append(" ");
	    sb.append(outputFolder);
	    sb.append(" ");
	    sb.append(mapName);
	    sb.append(" ");
	    sb.append(String.format("%d",halfSize));
	    sb.append(" ");
	    sb.append(String.format("%f",scale));
	    command = sb.toString();

	    return command;
    }

    /**
     *  Create Maplets using a dynamic algorithm but must first load the database and shape model
     * @param sqlfile
     * @param random
     * @param spacing
     * @param mapPrefixName
     * @param additionalGMTArgs
     * @param minN
     * @param outputFolder
     * @param halfSize
     * @param scale
     * @param savePoints
     * @param batchType
     * @param cores
     * @return
     * @throws SQLException
     * @throws InterruptedException
     * @throws IOException
     */
    private static ArrayList<String> createDynamicMaplets(String sqlfile, boolean random, double spacing,
    		String mapPrefixName, String additionalGMTArgs, int minN, String outputFolder, int halfSize, double scale,
    		boolean savePoints, BatchType batchType, int cores) throws SQLException, InterruptedException, IOException
    {
        // The database is opened only to read the reference shape and is closed before any job
        // runs.
        Database database = new Database(sqlfile, true);
        vtkPolyData inpolydata = database.getReferenceShape();
        database.close();

        SmallBodyModel smallBodyModel = new SmallBodyModel(inpolydata);
        ArrayList<String> mapletList = new ArrayList<String>();

        Map<String,Integer> llBoxIndex = new HashMap<String,Integer>();

        ArrayList<double []> mapolaCenters = new ArrayList<double []>();
        ArrayList<String> commandList = new ArrayList<String>();
        if(random)
        {
        	//Alternative to GRID TILE
        	mapolaCenters = tileWithMapolasRandomVectors(smallBodyModel,spacing);
        }
        else
        {
	        // With a double spacing, any exact divisor passes, e.g. 7.5 (360/7.5 = 48). A spacing
	        // of 0 makes the remainder NaN, which is not 0, so it also exits here. Only the grid
	        // path makes this check; random mode takes any spacing.
	        if (360 % spacing != 0)
	        {
	            System.out.println("Error: Lat/Lon spacing must divide 360 with no remainder.");
	            System.exit(1);
	        }
	        mapolaCenters = tilePolyDataWithMapolasGrid(smallBodyModel,spacing);
        }

        // Generate a command list and execute.
        if(random)
        {
	        int ii=0;
	        for (double[] V: mapolaCenters)
	        {
	        	LatLon llr = MathUtil.reclat(V).toDegrees();
	        	// reclat can return negative longitudes. They are shifted into [0,360) because the
	        	// lon bands in mapolaSPCNaming and the lon index below start at 0.
	        	if (llr.lon<0.0)
	        		llr.lon+=360.0;

	        	//Name mapola
	        	String name;
	        	if (mapPrefixName.length() > 0)
	        	{
	        		// The four-digit number is the running position in the center list, shared by
	        		// both hemispheres.
	        		name = mapPrefixName+(llr.lat>=0.0?"N":"S")+String.format("%04d", ii);
	        	}
	        	else
	        	{
	        		name = mapolaSPCNaming(llr,llBoxIndex);
	        	}

	        	mapletList.add(name);

	        	String command = buildCmdString(V,additionalGMTArgs,savePoints,minN,sqlfile,outputFolder,name,halfSize,scale);
	        	commandList.add(command);

	        	System.out.println(command);
	        	ii++;
	        }
        }
        else
        {
	        for (double []V:mapolaCenters)
	        {
	        	LatLon llr = MathUtil.reclat(V).toDegrees();
	        	if (llr.lon<0.0)
	        		llr.lon+=360.0;

	        	//Name Mapola
	        	String name="";
	        	if (mapPrefixName.length() > 0)
	        	{
	            	// Lon is between 0 and 360.
	            	int lon = (int)Math.round(llr.lon / spacing);
	            	int lat = (int)Math.round(Math.abs(llr.lat / spacing));

	        		name = mapPrefixName+(llr.lat>=0.0?"N":"S")+String.format("%02d", lat)+String.format("%02d", lon);
	        	}
	        	else
	        	{
	        		name = mapolaSPCNaming(llr,llBoxIndex);
	        	}

	        	mapletList.add(name);

	        	String command = buildCmdString(V,additionalGMTArgs,savePoints,minN,sqlfile,outputFolder,name,halfSize,scale);
	        	commandList.add(command);

	        	System.out.println(command);
	        }
        }

        System.out.println("Generating " + commandList.size() + " mapolas");
        BatchSubmit batchSubmit = new BatchSubmit(commandList, batchType);
        // The core limit applies only to local runs.
        if (batchType == BatchType.LOCAL_PARALLEL_MAKE)
            batchSubmit.limitCores(cores);
        batchSubmit.runBatchSubmitinDir(null);

        return mapletList;
    }

    /**
     * Create Maplets at the lat/lon map centers listed in a file.
     * @param sqlfile
     * @param spacing
     * @param mapPrefixName
     * @param additionalGMTArgs
     * @param minN
     * @param outputFolder
     * @param halfSize
     * @param scale
     * @param savePoints
     * @param batchType
     * @param cores
     * @param mapFile
     * @return
     * @throws SQLException
     * @throws InterruptedException
     * @throws IOException
     */
    private static  ArrayList<String> createMapletsFromFile(String sqlfile, double spacing,
    		String mapPrefixName, String additionalGMTArgs, int minN, String outputFolder,
    		int halfSize, double scale, boolean savePoints, BatchType batchType, int cores, String mapFile)
    				throws SQLException, InterruptedException, IOException
    {
        ArrayList<String> mapletList = new ArrayList<String>();
    	// No database or shape model is loaded on this path; the centers come only from the file.
    	ArrayList<LatLon> centers = TileShapeModelWithBigmaps.loadMapFile(mapFile);
        ArrayList<String> commandList = new ArrayList<String>();
        Map<String,Integer> llBoxIndex = new HashMap<String,Integer>();
        for (LatLon llr:centers)
        {
        	if (llr.lon<0.0)
            {
            	llr.lon+=360.0;
            }

        	//Name Mapola
        	double[] intersectPoint = new double[3];
        	llr.toRadians();

        	String name="";
        	if (mapPrefixName.length() > 0)
        	{
            	// Lon is between 0 and 360.
            	int lon = (int)Math.round(llr.lon / spacing);
        		int lat = (int)Math.round(Math.abs(llr.lat / spacing));
        		name = mapPrefixName+(llr.lat>=0.0?"N":"S")+String.format("%02d", lat)+String.format("%02d", lon);
        	}
        	else
        	{
        		name = mapolaSPCNaming(llr,llBoxIndex);
        	}

        	mapletList.add(name);

        	String command = buildCmdStringLL(llr,additionalGMTArgs,savePoints,minN,sqlfile, outputFolder,name,halfSize,scale);
        	commandList.add(command);
        }

        System.out.println("Generating " + commandList.size() + " mapolas");

        for(String command:commandList)
        {
        	System.out.println("command:"+command);
        }

        BatchSubmit batchSubmit = new BatchSubmit(commandList, batchType);
        if (batchType == BatchType.LOCAL_PARALLEL_MAKE)
            batchSubmit.limitCores(cores);
        batchSubmit.runBatchSubmitinDir(null);

        return mapletList;
    }


    /**
     * Method to simulate the SPC method for breaking up the map into chunks of lat/lon regions.
     * @param latLon
     * @param boxIndex region name to number indicator used for managing maplets within same region
     * @return
     */
    public static String mapolaSPCNaming (LatLon latLon, Map<String,Integer>boxIndex)
    {
    	//assume the range of map band letters is between -90 and 90.
    	//And between 0 and 360.
    	//Map bands should start with letter J and go to letter R

    	//First, get lat box
    	boolean insideInterval=false;
    	int interval=20;
		double lowVal=-90.;
		// index is decremented before the first test. The band [-90,-70) gets 9, and each band 20
		// degrees higher gets one less, down to 1 for [70,90]. Example: latitude 25 lies in
		// [10,30) and gets index 4.
		int index=10;  //we start at bottom of sphere so start with the top of list
		  while (!insideInterval)
		  {
		      index--;
		      double highVal=lowVal+interval;
		      //special case on the topmost band - include the upper bound so that
		      //a latitude of 90 is also covered.
		      if(index==1)
		    	  insideInterval = MathUtil.intervalab(lowVal, highVal, latLon.lat);
		      else
		    	  insideInterval = MathUtil.intervalabHalf(lowVal, highVal, latLon.lat);

		      lowVal=highVal;
		      // Stops the program instead of returning a name when the latitude fits no band.
		      if (index<0)
		      {
		          System.out.println("ERROR! Could not find interval for lat:"+latLon.lat);
		          System.out.println("Stopping with error in mapolaSPCNaming()");
		          System.exit(1);
		      }
		  }

		//now we have region name: get the letter for band.
		StringBuilder sb = new StringBuilder();
		// The offset maps lat indices 9..1 onto 18..10; the example latitude 25 gives 13.
		sb.append(MathUtil.getAlphaForNumber(index+9));

		//Now we must get the longitude band for this region.  Within each lat band the longitude bands are 20 degrees wide,
		//so the first longitude set of map squares is 0 ->20, the next is 20->40 ...
		//hence the numbering scheme starts with A at the lowest range (0->20) and goes to R at 340->360 (longitude).
		//Full set of --> A:   0 -  20 (/360 are same)
		//Full set of     B:  20 -  40
		//Full set of     C:  40 -  60
		//Full set of     D:  60 -  80
		//Full set of     E:  80 - 100
		//Full set of     F: 100 - 120
		//Full set of     G: 120 - 140
		//Full set of     H: 140 - 160
		//Full set of     I: 160 - 180
		//Full set of     J: 180 - 200
		//Full set of     K: 200 - 220
		//Full set of     L: 220 - 240
		//Full set of     M: 240 - 260
		//Full set of     N: 260 - 280
		//Full set of     O: 280 - 300
		//Full set of     P: 300 - 320
		//Full set of     Q: 320 - 340
		//Full set of     R: 340 - 360
		insideInterval=false;
		index=0;
		lowVal=0.;
		interval = 20;
		while (!insideInterval)
		  {
		      // index is incremented first, so [0,20) is 1 and [340,360) is 18, and a longitude of
		      // 30 gives 2. Longitudes of 360 or more get indices above 18, and the program only
		      // exits past index 26. Callers therefore shift negative longitudes into [0,360)
		      // first.
		      index++;
		      double highVal=lowVal+interval;
		      insideInterval = MathUtil.intervalabHalf(lowVal, highVal, latLon.lon);
		      lowVal=highVal;
		      if (index>26)
		      {
		          System.out.println("ERROR! Could not find interval for lon:"+latLon.lon);
		          System.out.println("Stopping with error in mapolaSPCNaming()");
		          System.exit(1);
		      }
		  }

		//now have proper letter for longitude band append this
		sb.append(MathUtil.getAlphaForNumber(index));

		//use this lat/lon band name as key for indicator of cylindrical maplet number.
		String latLonBox=sb.toString();

		// indicate which index of maplet this is
		// this will allow multiple maplets to be made without conflicting numbering!
		if (boxIndex.containsKey(latLonBox))
		{
			// The counter lives in the caller's map, so numbering in a box continues across calls
			// that share the map. The first maplet in a box gets 0001, so latitude 25, longitude
			// 30 gives the indices 13 and 2 followed by 0001.
			int value = boxIndex.get(latLonBox);
			boxIndex.put(latLonBox, value+1);
		}
		else
		{
			boxIndex.put(latLonBox, 1);
		}

		// %04d pads to four digits; a count above 9999 yields five.
		String indexCount = String.format("%04d",boxIndex.get(latLonBox));
		sb.append(indexCount);

        return sb.toString();
    }

    /**
     * Method that chooses locations for mapolas from vertices of shape model, adding random
     * centers in a cone around each chosen vertex.
     * Also has a minimum spacing for the mapolas defined
     * @param smallBodyModel
     * @param minDistanceBetweenPoints
     */
    public static ArrayList<double[]> tileWithMapolasRandomVectors(SmallBodyModel smallBodyModel, double minDistanceBetweenPoints)
    {
        ArrayList<double[]> mapolaCenters = new ArrayList<double[]>();
        vtkPolyData polydata = smallBodyModel.getSmallBodyPolyData();
        int numberPoints = (int) polydata.GetNumberOfPoints();
        System.out.println("num points in polydata:"+numberPoints);
        // Greedy pass over vertices in index order. A vertex becomes a center only if no existing
        // center is within the spacing, including cone samples added for earlier vertices. The
        // result depends on vertex order and on the random draws.
        for (int i=0; i<numberPoints; i++)
        {
            double [] p = new double[3];
            polydata.GetPoint(i, p);
            if (!isVertexNearMapolaCenters(mapolaCenters,p,minDistanceBetweenPoints))
            {
            	mapolaCenters.add(p);

            	//Add random centers with a Gaussian distribution in a cone around this vertex.
            	int numReps=5000;
            	// Up to 5000 extra centers are tried per accepted vertex. Each try scans the whole
            	// center list, so run time grows with both counts.
            	addRandomCentersInCone(smallBodyModel, mapolaCenters, p, minDistanceBetweenPoints,numReps);
            }
        }
        System.out.println("number of map centers:"+mapolaCenters.size());
        return mapolaCenters;
    }

    public static ArrayList<double[]> tilePolyDataWithMapolasRandom(SmallBodyModel smallBodyModel, double minDistanceBetweenPoints)
    {
    	ArrayList<double[]> mapolaCenters = new ArrayList<double[]>();
        vtkPolyData polydata = smallBodyModel.getSmallBodyPolyData();
        int numberPoints = (int) polydata.GetNumberOfPoints();

        System.out.println("num points in polydata:"+numberPoints);
        // Same greedy pass without cone samples, so the result depends only on vertex order.
        for (int i=0; i<numberPoints; i++)
        {
        	double [] p = new double[3];
        	polydata.GetPoint(i, p);
        	if (!isVertexNearMapolaCenters(mapolaCenters,p,minDistanceBetweenPoints))
        		mapolaCenters.add(p);
        }

        System.out.println("number of map centers:"+mapolaCenters.size());
        return mapolaCenters;
    }

    public static ArrayList<double[]> tilePolyDataWithMapolasGrid(SmallBodyModel smallBodyModel, double lonSpacingAtEquator)
    {
    	ArrayList<double[]> mapolaCenters = new ArrayList<double[]>();

        // Rows run from -90 in steps of the spacing. A spacing of 10 gives round(180/10)+1 = 19
        // rows, the first at the south pole and the last at the north pole.
        int numMapolasAtMeridian = (int)Math.round((180.0 / lonSpacingAtEquator))+1;
        for (int i=0; i<numMapolasAtMeridian; ++i)
        {
        	double lat = i*lonSpacingAtEquator-90;
        	double lonSpacing = 0.0;
        	// Each polar row gets a spacing of 360, so the longitude loop places exactly one
        	// center there, at longitude 0.
        	if (i==0 || i==numMapolasAtMeridian-1)
        		lonSpacing = 360;
        	else
        	{
        		//The initial created maplet size will be based on lonSpacingAtEquator.
        		//However, the lon spacing should be larger with increasing latitude toward the poles,
        		//and it should be divisible into 360 with no remainder so adjust
        		double tempLonSpacing = Math.floor(1.0/Math.cos(Math.toRadians(lat)))*lonSpacingAtEquator;
        		// Worked example with a spacing of 10: at latitude 80, 1/cos is about 5.76, which
        		// floors to 5 and gives 50. Stepping down by 1 stops at 45, the first value that
        		// divides 360, and the cap below then lowers it to 40. At latitude 70 the same
        		// steps give 20. Since the floor is at least 1 away from the poles, a spacing that
        		// divides 360 never shrinks below the equator spacing.
        		double lonTemp = tempLonSpacing;
        		// The remainder is taken in floating point. For whole-number spacings the loop
        		// ends at 1.0 at the latest, since 1 divides 360.
        		while (360 % lonTemp != 0)
        			lonTemp=lonTemp-1.0;
        		lonSpacing=lonTemp;
        		//Place an upper limit on how large it can be.
        		if (lonSpacing>40.0)
        			lonSpacing=40.0;
        	}

        	for (double lon=0; lon<360; lon=lon+lonSpacing)
        	{
        		double [] intersectPoint = new double[3];
        		// The row and column angles are in degrees and are converted to radians for this
        		// lookup.
        		int cellId = smallBodyModel.getPointAndCellIdFromLatLon(Math.toRadians(lat), Math.toRadians(lon), intersectPoint);
        		// A negative cell id means no surface point was found, and that grid point is
        		// skipped. A row can therefore hold fewer than 360/lonSpacing centers.
        		if (cellId < 0)
        			System.err.println("Error: no intersection!");
        		else
        			mapolaCenters.add(intersectPoint);
        	}
        }
        return mapolaCenters;
     }

    public static double [] uAlongZCone(double theta, double phi)
    {
    	//For a Right Handed Coordinate System:
    		//A unit vector on a cone around the z axis with half angle theta has a z component
    	    //equal to cos(theta).
    	    //The other two components lie on a circle around the axis, so
    	    //	ux^2+uy^2 = 1-cos(theta)^2
    	    //and phi gives the position along that circle.
    	//Get the unit Z vector rotated into the distribution of the vector cone:
    	double uz = Math.cos(theta);
    	// For theta in [0, pi] this equals sin(theta), and the result is a unit vector. Example:
    	// theta = pi/3 gives uz = 0.5 and z1 about 0.866.
    	double z1 = Math.sqrt(1.0 - (uz*uz)) ;
    	double ux = z1*(Math.cos(phi));
    	double uy = z1*(Math.sin(phi));
    	double[] returnVec = {ux,uy,uz};
    	return returnVec;
    }
}
