package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Navigation, opening,parsing and other filesystem-type operations among files in the pipeline.
 * Nothing needed to run the pipeline is assumed beyond the file organization scheme as established
 * and accepted.
 */
public class PipelineUtil {
	private PipelineUtil() {
	}

	/**
	 * Get the base fennebex base filename from the Cref file that includes
	 * this data.
	 * @param crfName
	 * @return
	 */
	public static String fromcrefFile(String crfName) {
		String crossRef = "";
		try {
			// An IOException ends the process. The cref's first line names the fennebex file, reduced
			// below to its base name.
			ArrayList<String> contents = FileUtil.getFileLinesAsStringList(crfName);
			// Open the contents of the crefFile

			// For common cref files, there is just a set of bodies
			// Here, we extract the body name
			// We could change this for later uses
			crossRef = contents.get(0);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("ERROR! Could not parse crfFile:" + crfName);
			System.exit(1);
		}
		// This provides localization for this file
		crossRef = FileUtil.getBaseName(crossRef);
		return crossRef;

	}

	// Get the fits file associated with a maplet using the file structure imposed by the pipeline
	public static File fitsForMaplet(File mapletFile) {
		File nullFile=null;
		String baseFName = FileUtil.getBaseFname(mapletFile);
	    System.out.println("Searching for fits file associated with:"+mapletFile.getAbsolutePath());
	    // Take these to be imutable and part of the same directory
	    File crefFile = new File(baseFName+".fits.crf");
	    System.out.println("Searching for cref:"+crefFile.getAbsolutePath());
	    if (crefFile.exists()) {
	    	String fennebexBaseName=fromcrefFile(crefFile.getAbsolutePath().toString());
	    	File fileDir = crefFile.getParentFile();
	    	File fitsFile = new File(fileDir,fennebexBaseName+".fits");
	    	System.out.println("searching for "+fitsFile.getAbsolutePath());
	    	if (fitsFile.exists()) {
	    		return fitsFile;
	    	}
	    }
		// Returns null when either the cref or the fits file does not exist.
		return nullFile;
	}
}
