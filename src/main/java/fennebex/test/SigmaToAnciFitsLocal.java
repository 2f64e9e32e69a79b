/*
 * Takes a search directory and a pipeline config path, loads the config with loadCfgFile, and
 * finds the files under the directory that match the glob l_*dtm*.fits. For each match it asks
 * SigmaToAncillaryFits for a local command line of type FACETRAD that writes to a fixed output
 * directory, and prints each command. Nothing is run or submitted; the commands are only shown.
 */
package fennebex.test;

import fennebex.pipeline.AltPipelnEnum;
import fennebex.tools.FENNEBEXPipeline;
import fennebex.tools.SigmaToAncillaryFits;
import fennebex.tools.ToolsVersion;
import fennebex.util.FennebexDataType;
import fennebex.util.FileUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SigmaToAnciFitsLocal {
	private static class Arguments {
		   private final String commandDescription = ToolsVersion.getVersionString() + "\n\n"+
		     "This program renames global gravity fits files from a basic name:\n" + 
		     "shapeN.obj.fits-gravity.fits\n" + 
		     "to a more descriptive naming convention (such as the FENNEBEX naming convention).\n" + 		     
		     "The program will also create a cross-reference file: shapeN.dtm.crf which contains\n" +
		     "the associated base filename (no extension) in the new naming convention.\n" + 
		     "It utilizes the fits header to determine how the descriptive name is formed.\n" + 
		     "Currently the descriptive name follows the FENNEBEX naming convention but this class\n" + 
		     "can be updated to allow the user to choose the descriptive naming convention in the future."+
		     "\n\n";

			@Parameter(names="-help", help=true)
			private boolean help;
		   
			@Parameter(description = 
			"\"Usage: SigmaToAnciFitsLocal <searchDir> <configName>\n\n"+
			"Where:\n"+
			" <searchDir>   Path to directory containing local fits DTM files\n"+
			" <configName>   Path to pipe config file\n"
			)
			private List<String> files =new ArrayList<>();
		
	}
	

	
	public static void main(String[] args) throws IOException {
		Arguments arg=new Arguments();
		JCommander command=new JCommander(arg);

		// There is no catch here, so a ParameterException ends the program with JCommander's own
		// message and no usage text.
		command.parse(args);
		
		List<String> inputs=arg.files;

		//search directory and config file
		int numberRequiredArgs = 2;
		// Exactly two positionals are needed, the search directory first and the config file
		// second; the received values are echoed before the throw to help spot which one is
		// missing.
		if (inputs.size() != numberRequiredArgs) {
			String errMesg = "Error, need search path that contains the local dtm fits files and path to pipeConfig file!";
			for(String inputArg : inputs) {
				System.out.println("inputArg:" + inputArg);
			}
			throw new RuntimeException(errMesg);
		}

		Path searchPath = Paths.get(inputs.get(0));

		String configFname = inputs.get(1);
		Map<AltPipelnEnum,String> pipeConfig = FENNEBEXPipeline.loadCfgFile(configFname);
		
		// Only names that begin with l_ and contain dtm and end in .fits are picked up; files that
		// match nothing produce no output lines.
		String glob = "l_*dtm*.fits";
		List<Path> foundDtms = FileUtil.findByGlob(glob, searchPath);
		
		String outputDir = 
				"/Users/user1/projects/osirisRex/fennebex/sampleData/dataProducts/dtm/local/bennu_sample_2019_01_14";
		// Every command gets this same absolute output directory, whatever the search path is.
		File outFile = new File(outputDir);
		for(Path dtm : foundDtms) {
			String cmd = SigmaToAncillaryFits.getLocalCmd(pipeConfig, dtm, null,
					outFile, FennebexDataType.FACETRAD);
			System.out.println("cmd:"+cmd);
		}
	}

}
