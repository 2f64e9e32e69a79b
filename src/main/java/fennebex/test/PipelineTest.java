/*
 * Parses command-line options with JCommander, loads a pipeline configuration map from the
 * positional config file, then runs whichever pipeline stages the boolean flags select. Each flag
 * is checked on its own, so several stages can run in one call, always in this fixed order: global
 * gravity, global gravity ancillary, local gravity ancillary, local tilt ancillary, global tilt
 * ancillary, and global tilt planes. The shape directories and temp directory are turned into File
 * objects once and shared by the stages. The global gravity stages work on two fixed shape names,
 * shape0 and shape1.
 */
package fennebex.test;

import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.AncillaryLine;
import fennebex.pipeline.GlobalShapeLine;
import fennebex.pipeline.GravityLine;
import fennebex.tools.FENNEBEXPipeline;
import fennebex.tools.ToolsVersion;
import fennebex.util.JCommanderUsage;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class PipelineTest {
	private static class Arguments {

		   /**
		    * Version text that the usage printout shows ahead of the option list.
		    */
		   private final String commandDescription = ToolsVersion.getVersionString() + 
		     "\n\nThis program tests stages of the pipeline\n\n";

		   @Parameter(names = {"--globalShapeDir"}, description = "Path to directory where global shape models exist.", required = false)
			private String globalShapeDir= ""; 
		   
		   @Parameter(names = {"--localShapeDir"}, description = "Path to directory where local shape models exist.", required = false)
			private String localShapeDir= ""; 
		   
		   @Parameter(names = {"--tempDir"}, description = "Path to directory where intermediate products exist.", required = false)
			private String tempDir= ""; 
		   
		   
		   @Parameter(names = {"--testLocalGravAnci"}, description = "Flag to test the creation of local gravity ancillary files", required = false)
			private boolean gravlocalAnci = false; 
		   
		   @Parameter(names = {"--localGravCopy"}, description = "Flag to test the copying of local gravity ancillary files", required = false)
			private boolean gravlocalCopy = false; 
		   
		   @Parameter(names = {"--localTiltAnci"}, description = "Flag to test the creation of local tilt ancillary files", required = false)
			private boolean tiltlocalAnci = false; 
		   
		   @Parameter(names = {"--globalGravAnci"}, description = "Create global gravity ancillary files", required = false)
			private boolean globalGravAnci = false; 		   
		   
		   @Parameter(names = {"--globalTiltAnci"}, description = "Flag to test the creation of global tilt ancillary files", required = false)
			private boolean tiltGlobalAnci = false; 
		   
		   @Parameter(names = {"--globalTiltPlanes"}, description = "add global tilt planes to DTM", required = false)
			private boolean globalTiltPlanes = false; 
		   
		   @Parameter(names = {"--localTiltCopy"}, description = "Flag to test the copying of local tilt ancillary files", required = false)
			private boolean tiltlocalCopy = false; 
		   
		   @Parameter(names = {"--globalGrav"}, description = "Flag to test the global gravity call if present", required = false)
			private boolean globalGrav = false; 
		   
		   @Parameter(names = {"--localGrav"}, description = "Flag to test the local gravity call if present", required = false)
			private boolean localGrav = false; 
		   
		   @Parameter(names = {"--testLocal2"}, description = "Flag to test the local2 gravity call if present", required = false)
			private boolean localTest2 = false; 
		   
			/**
			 * A String field with no option names becomes JCommander's main parameter, so the
			 * single positional argument is bound here as the config file path.
			 */
			@Parameter(description = 
			  "Usage: GravityLineTest [options] <configFile>\n\nWhere:\n"
			+ " <configFile> File containing the configuration parameters that control different aspects of the\n"
			+ " FENNEBEX product generation pipeline. For example, it specifies whether the data source\n"
			+ " is SPC, OLA, or SPC-OLA, controls whether to generate all or a subset of the FENNEBEX products,\n"
			+ " and specifies the input and output folders for a given FENNEBEX pipeline run.\n"
					)
			private String cfgFile = "";
		   
	}
	
	
    /**
     * Uses a fresh Arguments and JCommander, so the help text shows the declared defaults rather
     * than any parsed values; it wraps at 100 columns with an indent of 4.
     */
    private static void usage() {
		StringBuilder builder = new StringBuilder();
		Arguments arguments = new Arguments();
		JCommander jcommander = new JCommander(arguments);
		jcommander.setProgramName("GravityLineTest");

		JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
		jcUsage.setColumnSize(100);
		
		jcUsage.usage(builder, 4, arguments.commandDescription);
		System.out.println("");
		System.out.println(builder.toString());
	}

	public static void main(String[] args) throws Exception {	
		Arguments arg=new Arguments();
		JCommander commander=new JCommander(arg);
		try {
			commander.parse(args);
		} catch(ParameterException ex) {
			// On bad input, prints usage and then throws instead of exiting, so the run ends with
			// the error message in an uncaught exception.
			usage();
			String mesg = "Error parsing input arguments:" + ex.getMessage();
			throw new RuntimeException(mesg);
		}
		
		String globalShapeDir = arg.globalShapeDir;
		String localShapeDir = arg.localShapeDir;
		String tempDir = arg.tempDir;
		
		String configFname = arg.cfgFile;
    	Map<AltPipelnEnum,String> pipeConfig = FENNEBEXPipeline.parseCfgFile( configFname );
		
        
		List<String> shapeNames = new ArrayList<String>();		
		
		// parseDumber derives an int array from the loaded config; only its length is kept here.
		int[] dumber = FENNEBEXPipeline.parseDumber(pipeConfig);
		int numResolutions = dumber.length;

		// Builds exactly two names, shape0 and shape1, which both global gravity stages use.
		for(int ll=0; ll<2; ++ll ) {
			shapeNames.add("shape"+ll);
		} 
		
        
		File globalShapeDirF = new File(globalShapeDir);
       	File tempDirF = new File(tempDir);
		
       	//testing global grav calls
		if (arg.globalGrav) {
        	GravityLine.globalGravityDTM(globalShapeDirF, tempDirF, shapeNames, pipeConfig);
		}
		
		//testing grav ancillary stuff
		File gravDir = new File(globalShapeDir);
       	
		if (arg.globalGravAnci) {
	        // Resolves the two shape names to file paths inside the global shape directory before
	        // the ancillary files are built.
	        List<Path> shapeFnames = GlobalShapeLine.findShapeFiles(shapeNames, globalShapeDirF);
	        AncillaryLine.makeAnciGlobalGrav( gravDir, shapeFnames, pipeConfig);
		}
		
		// objDir starts as the local shape directory for the two local stages; the global tilt
		// block reassigns it later, so that reassignment must stay after the local stages.
		File objDir = new File(localShapeDir);
		if (arg.gravlocalAnci) {
			AncillaryLine.gravLocalAnci( pipeConfig, tempDirF, objDir);
		}
		
		if (arg.gravlocalCopy) {
		}
		
		if (arg.tiltlocalAnci) {
        	AncillaryLine.tiltLocalAnci( pipeConfig, tempDirF, objDir);
		}
		
		if (arg.tiltGlobalAnci) {
			// From here on, objDir points at the global shape directory.
			objDir = new File(globalShapeDir);
        	AncillaryLine.tiltGlobalAnci( pipeConfig, tempDirF, objDir);
		}
		
		if (arg.globalTiltPlanes) {
    		addGlobalTiltPlanes(pipeConfig, tempDirF);
		}
		
		if (arg.tiltlocalCopy) {
		}
		
		System.out.println("Done testing");
	}

	/**
	 * Builds one tilt interpolation command for each file in the directory whose name ends in
	 * tilt, then submits them all as one grid batch that runs in that directory. For example, with
	 * a.tilt and b.fits present, only a.tilt gets a command. The suffix test has no dot, so a name
	 * such as xtilt also matches.
	 */
	private static void addGlobalTiltPlanes(Map<AltPipelnEnum,String> pipeConfig, File directory) {
	    ArrayList<String> cmdList = new ArrayList<String>();
		
	    // Build an interpolation command for every file that ends with "tilt"
	    File[] filesInDir = directory.listFiles();
	    // listFiles returns null when the path is not a directory or cannot be read, so the
	    // failure is reported here rather than as a NullPointerException in the loop.
	    if (filesInDir == null) {
	        throw new RuntimeException("ERROR cannot list tilt directory:'" + directory + "'");
	    }
	    // Sorting by pathname makes the command order, and so the batch order, repeatable from run
	    // to run.
	    Arrays.sort(filesInDir);
	    for(File file : filesInDir) {
	        if (file.getName().endsWith("tilt")) {
	            String cmd = GlobalShapeLine.globalInterpTilt(
	                pipeConfig, 
	                file);
	            System.out.println("cmd:"+cmd);
	            cmdList.add(cmd);
	        }	
	    }
	    // An empty list skips submission, so a directory with no tilt files submits no job.
	    if (cmdList.size() > 0) {
            System.out.println("submitting InterpolateFitsTilts batch job");
	        GlobalShapeLine.submitJobsToGrid(cmdList, directory.getAbsolutePath(),pipeConfig);
	    }
	}
		
}
