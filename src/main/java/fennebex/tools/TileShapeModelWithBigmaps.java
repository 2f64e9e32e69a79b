package fennebex.tools;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.LatLon;
import fennebex.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This program runs the BIGMAP program multiple times in order to completely tile the shape model.
 * It tiles it with a spacing of N degrees in latitude and longitude up to +/-60 degrees. Then the longitude spacing
 * increases as you get closer to the poles. The exact number of times BIGMAP is run is dependent on the map spacing
 * of N degrees. This is an optional parameter (defaults to 5 deg). This program must be run from within the SPC folder containing
 * all the data files. In addition the RunBigmap script and bigmap Fortran program must be on your PATH.
 * The program is designed to run in distributed manner by dividing the computation into multiple jobs
 * and running them in parallel on one or more machines. 
 * 
 * 
 * *****NOTE: The RunBigmap script now creates the output maplet files in the BIGMAP/ folder directory under
 * the SPC folder containing all the data files!
 * *****
 * By default the generated mapfiles will be prefixed with the letter 'Z'. You can change the prefix with the --prefix option.
 * In addition, this program also generates the file TILEFILE.TXT in the current folder, as it is needed
 * by mapmaker. This file lists all the mapfiles, their position, orientation, size, and scale.
 *  
 */
public class TileShapeModelWithBigmaps {

	// spacing in deg between the generated maps. 
	private static final double MAP_SPACING = 5.0;
	
	/**
	 * Given an input map spacing in deg computes equally spaced latitude/longitude centers for the map
	 * tiles. Will attempt to increase the longitude spacing at the polar regions.
	 * @param mapSpacing spacing in deg between map centers
	 * @return list of map centers
	 */
	public static ArrayList<LatLon> computeBigmapCenters(double mapSpacing) {
		
	
		ArrayList<LatLon> bigmapCenters = new ArrayList<>();
		
		// Row count includes both poles. With the default 5 deg this is 37 rows, from lat -90 to
		// lat 90.
		int numBigmapsAtMeridian = (int)Math.round(180.0/mapSpacing) + 1;
		// adjust longitude spacing in polar regions
		int lonSpacing = 0;
 		for(int i = 0; i < numBigmapsAtMeridian; i++) {
			double lat = -90.0 + i*mapSpacing;
			if(i == 0 || i == numBigmapsAtMeridian-1) {
				// at poles, compute map centers every 360 deg in longitude, i.e. one map.
				lonSpacing = 360;
			} else {
				//lonspacing = mapSpacing/cos(lat). We want to adjust longitude spacing to make sure it
				// is not over-sampled. Use the floor to guarantee that. In addition, we want to make sure an 
				// integral number of map tiles spans the 360 deg of longitude, i.e.
				// 360 deg % lonSpacing = 0. 
				lonSpacing = Math.max(1, (int)(mapSpacing*Math.floor(1.0/Math.cos(Math.toRadians(lat)))));
				// Terminates at a divisor of 360. The int cast above has already truncated a
				// fractional product.
				while(360 % lonSpacing != 0) {
					lonSpacing--;
				}
				// impose a maximum limit, i.e. 40 deg lon spacing.
				// In addition, 360 % 40 = 0, so we get nice equal spacing.
				if(lonSpacing > 40) {
					// Example: at lat 85 with spacing 5, the floor gives 11, so 55, stepped down
					// to 45 and then capped here to 40, giving 9 tiles.
					lonSpacing = 40;
				}
			}
 			
			
			// Each row holds 360/lonSpacing centers starting at lon 0. A polar row gets exactly
			// one center, at lon 0.
			for (double lon = 0.0; lon < 360.0; lon += lonSpacing) {
				LatLon llr = new LatLon(lat,lon);
				
				bigmapCenters.add(llr);
			}
			
		}
		
		
		return bigmapCenters;
	}
	
	/**
	 * Reads map centers from a text file containing a "Latitude Longitude" header. A missing file
	 * exits the process with status 1. A file that yields no centers throws a RuntimeException.
	 */
	public static ArrayList<LatLon> loadMapFile(String mapFile) throws IOException {
		// check to see if this map file exists
		Path mapPath = Paths.get(mapFile);
		if ( !Files.exists( mapPath ) ) {
			System.out.println("ERROR! Map centers file:" + mapFile + " does not exist!");
			System.exit(1);
		}
		
		// read in the entire file into a string ArrayList
		ArrayList<String> mapContent = FileUtil.getFileLinesAsStringList(mapFile);
		
		ArrayList<LatLon> bigmapCenters = new ArrayList<>();
		
		boolean startParse = false;
		// Matches an optionally negative lat followed by a lon, such as "-12.5 130.25". Anything
		// after the second number is ignored.
		Pattern p = Pattern.compile("^\\s*(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*).*");
		System.out.println("Reading map file:" + mapFile);
		// find line "Latitude Longitude"
		for (String thisLine : mapContent) {

			if (startParse) {

				
				Matcher m = p.matcher(thisLine);
				if (m.matches()) {
					System.out.println("lat:" + m.group(1) + " lon:" + m.group(2));
					double lat = StringUtil.parseSafeD(m.group(1));
					double lon = StringUtil.parseSafeD(m.group(2));
					LatLon llr = new LatLon(lat,lon);
					bigmapCenters.add(llr);
				} else {
					System.out.println("Could not find a match on:" + thisLine);
				}

			}
			// parsing starts with the line after the header line
			if (thisLine.contains("Latitude Longitude")) {
				// The flag is set after the match attempt, so the header line itself is never
				// parsed. Every line after it must hold a pair, or it is reported and skipped.
				startParse = true;
			}
		}
		System.out.println("done reading mapfile");
		// A file with no header, or with no parsable pairs after it, ends here.
		if(bigmapCenters.size() < 1) {
			String errMesg = "ERROR! Could not parse any lat,lon values from:" + mapFile;
			throw new RuntimeException(errMesg);
		}
		return bigmapCenters;
	}
	
	/**
	 * Lists every generated map as BIGMAP/<name>.MAP in mapfilelist.txt in the current directory,
	 * then runs maketilefile on that list and waits for it to finish.
	 */
	private static void writeTilefile(ArrayList<String> mapNames) throws IOException, InterruptedException {
		// make sure the BIGMAP folder exists in the current directory, then list the
		// generated map files and run maketilefile on that list.
		File currentDirectory = new File(new File(".").getAbsolutePath());
		System.out.println(currentDirectory.getCanonicalPath());
		
		String mapfilesDir = currentDirectory.getCanonicalPath() + "/BIGMAP";
		File mapDirF = new File(mapfilesDir);
		if(!mapDirF.exists()) {
			// mkdirs returns false on failure, which stops the run before the list is written.
			boolean dirExists = mapDirF.mkdirs();
			System.out.println("Had to create directory:" + mapDirF.getCanonicalPath());
			if(!dirExists) {
				System.out.println("ERROR! Could not create directory:" + mapDirF.getCanonicalPath());
				System.exit(1);
			}
			
		}
		String filename = "mapfilelist.txt";
	    FileWriter fstream = new FileWriter(filename);
	    BufferedWriter out = new BufferedWriter(fstream);
	    
	    for(String name: mapNames) {
	    	out.write("BIGMAP/" + name + ".MAP\n");
	    }
	    // The list must be closed, and so flushed, before maketilefile reads it.
	    out.close();
	    
	    // No command list is given here. The single program is run by runProgramAndWait.
	    BatchSubmit batchSubmit = new BatchSubmit(null, BatchType.LOCAL_PARALLEL_MAKE);
	    batchSubmit.runProgramAndWait("maketilefile " + filename);
	}
	private static void usage() {
		String o = ToolsVersion.getVersionString() + "\n\n" +
				
				   "This program runs Alex Morgan's BIGMAP program multiple times in order to completely tile the shape model.\n" +
				   "It tiles it with a spacing of N degrees in latitude and longitude up to +/-60 degrees. Then the longitude spacing\n" +
				   "increases as you get closer to the poles. The exact number of times BIGMAP is run is dependent on the map spacing\n" +
				   "of N degrees. This is an optional parameter (defaults to 5 deg). This program must be run from within the SPC folder containing\n" +
				   "all the data files. In addition the RunBigmap script and bigmap Fortran program must be on your PATH.\n" +
				   "Updates to the BIGMAP program required an additional argument specifying whether or not to perform slope to height\n" +
				   "integration. Right now this program is hardcoded to tell BIGMAP to always run this integration.\n" +
				   "The program is designed to run in distributed manner by dividing the computation into multiple jobs\n" +
				   "and running them in parallel on one or more machines.\n\n\n" +
				   "*****NOTE: The RunBigmap script now creates the output maplet files in the BIGMAP/ folder directory under\n" +
				   "the SPC folder containing all the data files!\n" +
				   "*****\n" +
				   "After running the generated map files will be within the folder MAPFILES. By default the generated\n" +
				   "mapfiles will be prefixed with the letter 'Z'. You can change the prefix with the --prefix option.\n" +
				   "In addition, this program also generates the file TILEFILE.TXT in the current folder, as it is needed\n" +
				   "by mapmaker. This file lists all the mapfiles, their position, orientation, size, and scale.\n\n" +
				   
				   
				   "Usage: TileShapeModelWithBigmaps [options] <meters-per-pixel> <half-size>\n\n" +
				   
				   "Where:\n" +
				   "  <meters-per-pixel>\n" +
				   "          meters per pixel of output map\n" +
				   "  <half-size>\n" +
				   "          half of the size of map in pixels\n" +
				   "\n" +
				   "Options:\n" +
				   
				   "  --runSeq \n" +
				   "          If supplied then run in local sequential mode. RunBigmap commands will be executed sequentially instead of\n" +
				   "          in parallel. Default is to run in parallel, either locally or via grid engine\n" +
				   "  --prefix <value>\n" +
				   "          Prefix to use in generated map filenames. <value> must be a single uppercase letter.\n" +
				   "          Default is 'Z'.\n" +
				   "  --mapSpacing <value>\n" +
				   "          Map spacing to use between tile centers, and the step of the two numbers in map names.\n" +
				   "          Defaults to 5 deg if not set.\n" +
				   
				   "  --mapCenters <mapFile>\n" +
				   "          File containing lat, lon map centers. This will be used in place of the algorithm that computes\n" +
				   "          map centers based on map spacing. mapFile should be in ASCII, with a header line of\n" +
				   "          Latitude Longitude. The program will assume everything after this line will consist of\n" +
				   "          two pairs of numbers in <lat lon> order. At least once space should be between the lat lon pair. \n" +

				   "  --integrateHeight\n" +
				   "          Call RunBigMap with the 'y' option to do slope-to-height integration.\n" +
				   "          Does not apply when --use-mapmaker is enabled.\n" +
				   "  --run-local <value> \n" +
				   "          If present the program will execute <value> parallel processes on the local machine, even if a\n" +
				   "          grid engine is present. If <value> is greater than the number of CPUs detected on the local machine\n" +
				   "          the program will only use the number of CPUs detected.\n" +
				   "          If the argument is not present then the program will try to use the grid engine if detected.\n" +
				   "          If not detected the program will run in local parallel mode.\n" +
				   "  --use-grotesque\n" +
				   "          Call RunBigMap with grotesque model. Does not apply when --use-mapmaker is enabled.\n" +
				   "  --use-mapmaker\n" +
				   "          Run MAPMAKER instead of BIGMAP.\n";
		
		System.out.println(o);
		// Any call to usage ends the program with status 1.
		System.exit(1); // exit if usage
	}
	
	
	public static void main(String[] args) throws IOException, InterruptedException {
		String mapPrefixName = "Z";
		boolean useMapmaker = false;
		boolean integrateHeights = false;
		boolean useGrotesque = false;
		boolean runSeq = false;
		
		// limits the number of maps generated (--max-bigmaps)
		int maxBigmaps = Integer.MAX_VALUE;
		
		// spacing in deg between the generated maps. 
		double mapSpacing = MAP_SPACING;
		String mapCenters = null;
		
		
		// should we call RunBigmap with whatever # of cores it detects? Use the 
		// --run-local option to have it use less than this. Defaults to 0 which means the grid engine (if present)
		// will be used or running in local parallel mode (depending on if a grid engine is present).
		int numCores = 0;
		
		int i;
		for (i = 0; i < args.length; ++i) {
			if (args[i].equals("--prefix")) {
				++i;
				mapPrefixName = args[i];
			} else if (args[i].equals("--use-mapmaker")) {
				useMapmaker = true;
			} else if(args[i].equals("--integrateHeight")) {
				integrateHeights = true;
			} else if(args[i].equals("--use-grotesque")) {
				useGrotesque = true;
			} else if(args[i].equals("--runSeq")) {
				runSeq = true;
			} else if(args[i].equals("--max-bigmaps")) {
				++i;
				maxBigmaps = Integer.parseInt(args[i]);

			} else if (args[i].equals("--mapSpacing")) {
				++i;
				mapSpacing = Double.parseDouble(args[i]);
			} else if (args[i].equals("--mapCenters")) {
				++i;
				mapCenters = args[i];
			} else if(args[i].equals("--run-local")) {
				++i;
				numCores = Integer.parseInt(args[i]);
			} else {
				// Parsing stops at the first argument that is not a known option. All options must
				// therefore come before the two positional arguments.
				break;
			}
		}

		int numberRequiredArgs = 2;
		// Exactly two arguments must remain. usage() exits, so the parses below only run with both
		// present.
		if (args.length - i != numberRequiredArgs) {
			usage();

		}

		double metersPerPixel = Double.parseDouble(args[i]);
		int halfSize = Integer.parseInt(args[i + 1]);
		

		// mapPrefixName must be a single uppercase letter
		if (mapPrefixName.length() != 1 || !Character.isLetter(mapPrefixName.charAt(0))
				|| !Character.isUpperCase(mapPrefixName.charAt(0))) {
			System.out.println("Error: map name prefix must be single upper case letter");
			System.exit(1);
		}
		
		ArrayList<LatLon> centers = null;
		if(mapCenters != null) {
			centers = loadMapFile(mapCenters);
		} else {
			centers = computeBigmapCenters(mapSpacing);
		}

		ArrayList<String> bigmapCommands = new ArrayList<>();
		ArrayList<String> mapNames = new ArrayList<>();

		System.out.println("NOTE: Max # of RunBigmaps is:" + String.valueOf(maxBigmaps));
		for (LatLon llr : centers) {
			// Caps the number of submitted commands. mapNames gets one entry per command, so the
			// two lists stay in step.
			if(bigmapCommands.size() >= maxBigmaps) {
				break;
			}
			
			// shift negative longitudes into the range [0, 360).
			if(llr.lon < 0.0) {
				// This changes the LatLon stored in centers in place, before the lon is used in
				// the name and the command. For example, a lon of -30 from a map centers file
				// becomes 330.
				llr.lon += 360.0;
			}
			
			// we want to create 2 numbers in the name
			// that correspond to the map center for this tile. The lat sign controls the N or S.
			// Both numbers are indices in steps of mapSpacing deg.
			int lat = (int)Math.round(Math.abs(llr.lat/mapSpacing));
			int lon = (int)Math.round(llr.lon/mapSpacing);
			
			// Example: with prefix Z and the default 5 deg spacing, lat -45 and lon 90 give
			// indices 9 and 18, so the name is "ZS0918".
			String name = mapPrefixName + (llr.lat >= 0.0 ? "N" : "S") + String.format("%02d", lat) + String.format("%02d", lon);
			
			// The RunMapmaker command takes neither the integration flag nor -H.
			if (useMapmaker) {
				String scriptName = "RunMapmaker";
				// scriptName <name> <meters_per_pixel> <half_width_in_pixels> <lat> <lon>
				
				bigmapCommands.add(String.format("%s %s %s %s %s %s", scriptName, name, 
						String.valueOf(metersPerPixel), String.valueOf(halfSize),
						String.valueOf(llr.lat), String.valueOf(llr.lon)));
			} else {
				String scriptName = "RunBigmap";
				// this is how we pass arguments to RunBigmap with the 
				// batch submit library.
				
				// maxscale is hard-coded.
				double maxScale = 0.2;
				
				StringBuilder sb = new StringBuilder();
				String delim = " ";
		        // Argument order is name, meters per pixel, half size, lat, lon, max scale, the
		        // y/n integration flag, and an optional -H. A delimiter follows max scale, so the
		        // flag is separated from it.
		        sb.append(scriptName + delim);
		        sb.append(name + delim);
		        sb.append(String.valueOf(metersPerPixel) + delim);
		        sb.append(String.valueOf(halfSize) + delim);
		        sb.append(String.valueOf(llr.lat) + delim);
		        sb.append(String.valueOf(llr.lon) + delim);
		        sb.append(Double.toString(maxScale) + delim);
		        
		        String slopeHeight;
		        
		        if(integrateHeights) {
		        	slopeHeight = "y";
		        } else {
		        	slopeHeight = "n";
		        }
		        sb.append(slopeHeight);
		        
		        if(useGrotesque) {
		        	sb.append(delim + "-H");
		        }
		        
		        String commandString = sb.toString();
				bigmapCommands.add(commandString);
			}
			mapNames.add(name);
			// This prints the command just added in either branch.
			System.out.println("adding cmd to list:" + bigmapCommands.get(bigmapCommands.size()-1));
			
			

		}

		System.out.println("Number of bigmaps to generate: " + bigmapCommands.size());
		
		// create a BatchSubmit object
		// execute the parallel make target
		
		long startTime = System.nanoTime();
		// Sequential mode takes precedence over --run-local.
		if(runSeq) {
			System.out.println("RunBigmap commands executing in local sequential mode.");
			BatchSubmit batchSubmit = new BatchSubmit(bigmapCommands, BatchType.LOCAL_SEQUENTIAL);
			
			// Since RunBigmap outputs a lot of stuff we disable the screen outputs here.
			// We can tell how long it is taking to generate the bigmaps.
			System.out.println("output from RunBigmap disabled\n");
			batchSubmit.noScreenOutput();
			batchSubmit.runBatchSubmitinDir(null);
		} else {
			BatchSubmit batchSubmit;
			
			// if numCores > 0 then use local mode. 
			
			if(numCores > 0) {
				batchSubmit = new BatchSubmit(bigmapCommands, BatchType.LOCAL_PARALLEL_MAKE);
				batchSubmit.limitCores(numCores);
				
				System.out.println("output from RunBigmap disabled\n");
				batchSubmit.noScreenOutput();
			} else {
				batchSubmit = new BatchSubmit(bigmapCommands, BatchType.GRID_ENGINE_2);
			}
			batchSubmit.runBatchSubmitinDir(null);
		}
	    
	    // 6.0E10 is the number of nanoseconds in a minute (60 * 1e9). For example, 1.2e11 ns
	    // prints as 2.0 minutes.
	    double elapsedTimeMinutes = (double)(System.nanoTime() - startTime)/6.0E10;
		System.out.println("bigmaps done. Time taken (minutes):" + Double.toString(elapsedTimeMinutes));
		
		// The tile file is written only after BIGMAP runs, once all commands have finished.
		if(!useMapmaker) {
			writeTilefile(mapNames);
		}
		
		
	}

}
