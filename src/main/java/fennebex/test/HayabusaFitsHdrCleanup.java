/*
 * Reads the header of one FITS file, works out which cards need new values, and hands the edits to
 * ChangeFitsHeader.fixHeader, which writes them to the output file or back into the input. main
 * parses the command line with JCommander, and fixHeader then passes one shared list of
 * HdrCardMutator edits through checkPRODNAME, checkDATASRC, checkOBJKeywords (for DATASRCF, then
 * OBJ_FILE) and, for names starting with "g", checkLatKeywords for the four corner latitudes. Each
 * check reads the current card from the same FitsHdrBuilder, appends only the edits it decides on,
 * and returns the list. Edits parsed from an optional change file are appended last, after all
 * generated ones.
 */
package fennebex.test;

import fennebex.Fits.HdrCardMutator;
import fennebex.Fits.HeaderTag;
import fennebex.tools.ChangeFitsHeader;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsHdr.FitsHdrBuilder;
import fennebex.util.JCommanderUsage;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

public class HayabusaFitsHdrCleanup {

	/**
	 * Holds the option values that JCommander fills in from the command line; fields keep their
	 * defaults when an option is absent.
	 */
	private static class Arguments {

		/**
		 * Passed to JCommanderUsage as the descriptive block of the help text.
		 */
		private final String commandDescription =
			"\n\nCleans up a Hayabusa Fits header by modifying the DATASRCF\n"
				+ "and OBJ_FILE keywords to point to the appropriately named OBJ (i.e. g_22730mm_*.obj),\n"
				+ "and bounds the global lat keywords to go from -90.0 to 90.0.\n"
				+ "The user may also change the DATASRC keyword, which will change the fits\n"
				+ "filename. Ex --dataSrc sfm will change the DATASRC keyword to 'sfm' and change\n"
				+ "the fits filename so that the data source portion will be 'sfm'.\n"
				+ "It also allows the user to specify a fits change file to perform\n"
				+ "additional custom edits to the fits header.\n"
				+ "For example one could pass a change file that deletes custom OSIRI-REX/SPOC\n"
				+ "keywords.\n";

		@Parameter(names = "-help", help = true)
		private boolean help;

		@Parameter(names = "--changeFile",
				order=0,
				description = "optional change file to perform additional edits to the fits header.",
				required=false)
		private String changeFile = "";

		@Parameter(names = "--dataSrc",
				order=1,
				description = "allows user to change the value of the DATASRC keyword. Will also change the fits filename to use this value in the naming convention.",
				required=false)
		private String dataSrc = "";

		/**
		 * Receives every argument that is not an option; fixHeader reads element 0 as the input
		 * file and element 1 as the output file.
		 */
		@Parameter(description =
				"Usage: HayabusaFitsHdrCleanup [options] <inputFitsFile> <outputFitsFile>\n\n"
						+ "Where:\n"
						+ "   <inputFitsFile>   = path to input fits file.\n"
						+ "   <outputFitsFile>  = path to output fits file. Set equal to inputFitsFile if you want tool to overwrite the file in place.\n")
			private List<String> files = new ArrayList<String>();
	}


	/**
	 * Builds the help text from a fresh Arguments instance, so the option defaults are shown
	 * rather than parsed values; text wraps at 100 columns with an indent of 4.
	 */
	private static void usage() {
		StringBuilder builder = new StringBuilder();
		Arguments arguments = new Arguments();
		JCommander jcommander = new JCommander(arguments);
		jcommander.setProgramName("ObjComments");
		JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
		jcUsage.setColumnSize(100);
		jcUsage.usage(builder, 4, arguments.commandDescription);
		System.out.println("");
		System.out.println(builder.toString());
	}

	public static void main(String[] args) throws IOException {

		Arguments arg = new Arguments();
		JCommander command = new JCommander(arg);
		try {
			// A parse failure prints the help, then the parser message, and exits with status 1
			// before any file is touched.
			command.parse(args);
		}
		catch (ParameterException ex) {
			usage();
			System.out.println("Error parsing input arguments:");
			System.out.println(ex.getMessage());
			command = new JCommander(arg);
			System.exit(1);
		}

		// With no arguments at all, or with -help, only the help is printed and the exit status is
		// 0.
		if (args.length < 1 || arg.help) {
			usage();
			System.exit(0);
		}
		
		System.out.println("Running HayabusaFitsHdrCleanup!");

		List<String> filenames = arg.files;
		String    changeFile = arg.changeFile;
		String            dataSrc = arg.dataSrc;
		

		// HeaderCardException from building replacement cards is turned into an unchecked
		// RuntimeException so main only declares IOException.
		try {
			fixHeader(filenames, changeFile, dataSrc);
		} catch (HeaderCardException e) {
			String errMesg = "ERROR in fixHeader()!";
			throw new RuntimeException(errMesg);
		}

	}

	private static void fixHeader(List<String> filenames, String changeFile, String dataSrc) throws HeaderCardException {

		File infitsFile = new File(filenames.get(0));
		// The copied header is used only to read current card values; the file itself is rewritten
		// later by ChangeFitsHeader.fixHeader.
		FitsHdrBuilder infitsHdr = FitsHdr.copyFitsHeader(infitsFile);
		
		List<HdrCardMutator> changeContent = new ArrayList<HdrCardMutator>();
		changeContent = checkPRODNAME(infitsHdr, dataSrc, infitsFile, changeContent);
		changeContent = checkDATASRC(infitsHdr,dataSrc, infitsFile, changeContent);
		// Splits the lowercased file name on underscores; for g_22730mm_sfm_56325_v1.fits this
		// gives g, 22730mm, sfm, 56325, v1.fits. checkOBJKeywords uses element 0 as the expected
		// prefix of OBJ names and element 1 in its search glob.
		String[] nameElements = infitsFile.getName().toLowerCase().split("_");
		// OBJ files are searched for only in the directory that holds the input FITS file.
		Path objPath = infitsFile.getAbsoluteFile().getParentFile().toPath();
		changeContent = checkOBJKeywords(nameElements, dataSrc, objPath, HeaderTag.DATASRCF, infitsHdr, changeContent);
		changeContent = checkOBJKeywords(nameElements, dataSrc, objPath, HeaderTag.OBJ_FILE, infitsHdr, changeContent);
		
		// Latitude clamping runs only when the lowercased file name begins with "g".
		if (infitsFile.getName().toLowerCase().startsWith("g")) {
			changeContent = checkLatKeywords(infitsHdr, HeaderTag.LLCLAT, changeContent);
			changeContent = checkLatKeywords(infitsHdr, HeaderTag.URCLAT, changeContent);
			changeContent = checkLatKeywords(infitsHdr, HeaderTag.LRCLAT, changeContent);
			changeContent = checkLatKeywords(infitsHdr, HeaderTag.ULCLAT, changeContent);
		}
		
		// Change-file edits are added after the generated ones, so ChangeFitsHeader sees them in
		// that order.
		if (changeFile.length() > 0) {
			List<HdrCardMutator> changeFromFile = ChangeFitsHeader.parseFile(changeFile);
			changeContent.addAll(changeFromFile);
		}
		
		Path outFile = Paths.get(filenames.get(1));
		Path inFile = infitsFile.toPath();
		// Paths are compared as given, without resolving, so a different spelling of the same file
		// is not treated as in place. A null output tells ChangeFitsHeader.fixHeader to write to
		// the input file.
		if (outFile.equals(inFile)) {
			outFile = null;
		}
		
		try {
			ChangeFitsHeader.fixHeader(inFile, outFile, changeContent);
		} catch (FitsException | IOException e) {
			String errMesg = "ERROR! Could not update fits header for " + infitsFile.getAbsolutePath();
			throw new RuntimeException(errMesg);
		}
	}

	/**
	 * Adds a MODIFY edit only when --dataSrc is given and the DATASRC card exists with a different
	 * value. The comparison is case-sensitive, and the value is written exactly as typed, not
	 * lowercased as in the PRODNAME and OBJ checks.
	 */
	private static List<HdrCardMutator> checkDATASRC(FitsHdrBuilder infitsHdr, String dataSrc, File infitsFile, List<HdrCardMutator> changeContent) throws HeaderCardException {
		HeaderTag keyword = HeaderTag.DATASRC;
		if (dataSrc.length() > 0) {
			HeaderCard thisCard = infitsHdr.getCard(keyword);
			if (thisCard != null) {
				String cardVal = thisCard.getValue();
				if (!cardVal.equals(dataSrc)) {
					System.out.println("Changing " + keyword.toString() + " to " + dataSrc);
					HeaderCard newCard = new HeaderCard(keyword.toString(), dataSrc, thisCard.getComment());
					boolean isString = true;
					HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, keyword.toString(), newCard, isString);
					changeContent.add(hdrcardMutator);
				}
			}
			else {
				System.out.println("keyword:" + keyword.toString() + " not found.");
			}
		}
		return changeContent;
	}

	/**
	 * Clamps a latitude card into the range -90 to 90. For example, 95.3 becomes 90.0, -91 becomes
	 * -90.0, and 45 or 0 produce no edit.
	 */
	private static List<HdrCardMutator> checkLatKeywords(FitsHdrBuilder infitsHdr, HeaderTag keyword, List<HdrCardMutator> changeContent) throws HeaderCardException {
		HeaderCard thisCard = infitsHdr.getCard(keyword);
		if (thisCard != null) {
			// The card's text value is converted to a double with StringUtil.parseSafeD before the
			// range checks.
			double latVal = StringUtil.parseSafeD(thisCard.getValue());
			boolean changeVal = false;
			if (latVal > 0.) {
				if (latVal > 90.) {
					latVal = 90.;
					changeVal = true;
				}
			}
			else if (latVal < 0.) {
				if (latVal < -90.) {
					latVal = -90.;
					changeVal = true;
				}
			}
			if (changeVal) {
				System.out.println("Updating " + keyword.toString() + " value to " + Double.toString(latVal));
				HeaderCard newCard = new HeaderCard(keyword.toString(), latVal, thisCard.getComment());
				// isString is false so the card is written as a numeric value.
				boolean isString = false;
				HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, keyword.toString(), newCard, isString);
				changeContent.add(hdrcardMutator);
			}
			
		}
		else {
			System.out.println("keyword:" + keyword.toString() + " not found");
		}

		return changeContent;
	}

	/**
	 * Keeps PRODNAME consistent with the requested data source or, without one, with the input
	 * file name.
	 */
	private static List<HdrCardMutator> checkPRODNAME(FitsHdrBuilder infitsHdr, String dataSrc, File infitsFile, List<HdrCardMutator> changeContent) throws HeaderCardException {
		HeaderTag keyword = HeaderTag.PRODNAME;
		HeaderCard thisCard = infitsHdr.getCard(keyword);
		// Placeholder so the split below still has a string to work on when the card is missing;
		// no edit is made in that case.
		String prodName = "notfound";
		if (thisCard != null) {
			prodName = thisCard.getValue();
		}
		String[] nameElements = prodName.split("_");
		boolean isString = true;
		if (thisCard != null) {
			if (dataSrc.length() > 0) {
				// The third underscore field is taken as the data source. With --dataSrc SFM,
				// g_22730mm_spc_56325_v1.fits becomes g_22730mm_sfm_56325_v1.fits.
				if (!nameElements[2].equals(dataSrc.toLowerCase())) {
					System.out.println("Changing " + nameElements[2] + " to " + dataSrc.toLowerCase());
					nameElements[2] = dataSrc.toLowerCase();
					prodName = String.join("_", nameElements);
					HeaderCard newCard = new HeaderCard(HeaderTag.PRODNAME.toString(), prodName, thisCard.getComment());
					HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, HeaderTag.PRODNAME.toString(), newCard, isString);
					changeContent.add(hdrcardMutator);
				}
			}
			else {
				// Without --dataSrc, PRODNAME is set to the lowercased input file name whenever
				// the two differ.
				String infileName = infitsFile.getName().toLowerCase();
				if (!prodName.equals(infileName)) {
					System.out.println("Changing PRODNAME to match the input fits file:" + infileName);
					HeaderCard newCard = new HeaderCard(HeaderTag.PRODNAME.toString(), infileName, thisCard.getComment());
					HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, HeaderTag.PRODNAME.toString(), newCard, isString);
					changeContent.add(hdrcardMutator);
				}
			}
		}
		else {
			System.out.println("keyword:" + keyword.toString() + " not found.");
		}
		return changeContent;
	}

	/**
	 * Repoints an OBJ-referencing keyword in one of two cases, and only when a matching file is
	 * found in objPath. If the value does not start with the file-name prefix, it takes the first
	 * file matching *<element 1>*.obj. Otherwise, with --dataSrc, it looks for the OBJ whose third
	 * field equals the data source.
	 */
	private static List<HdrCardMutator> checkOBJKeywords(String[] nameElements, String dataSrc, Path objPath, HeaderTag objKeyword, FitsHdrBuilder infitsHdr, List<HdrCardMutator> changeContent) throws HeaderCardException {
		HeaderCard thisCard = infitsHdr.getCard(objKeyword);
		if (thisCard != null) {
			if (!thisCard.getValue().startsWith(nameElements[0])) {
				System.out.println("Trying to change " + objKeyword.toString() + " to an OBJ file!");
				// For element 1 equal to 22730mm the glob is *22730mm*.obj.
				String glob = "*" + nameElements[1] + "*.obj";
				List<Path> foundObj = FileUtil.findByGlob(glob, objPath);
				if (foundObj.size() < 1) {
					System.out.println("Could not find obj containing " + glob);
					System.out.println("Cannot change " + objKeyword.toString());
				}
				else {
					boolean isString = true;
					HeaderCard newCard = new HeaderCard(objKeyword.toString(), foundObj.get(0).getFileName().toString(), thisCard.getComment());
					HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, objKeyword.toString(), newCard, isString);
					System.out.println("Will use:" + foundObj.get(0).getFileName().toString());
					changeContent.add(hdrcardMutator);
				}
			}
			else if (dataSrc.length() > 0) {
				// i.e. g_22730mm_sfm_56325_v1.obj
				String objFile = thisCard.getValue();
				System.out.println("Checking whether " + objKeyword.toString() + ":" + objFile + " matches datasrc:" + dataSrc);
				String[] objElements = objFile.split("_");
				if (!objElements[2].equals(dataSrc.toLowerCase())) {
					System.out.println("Does NOT match! Trying to find file that does!");
					// String.replace swaps every occurrence of the third field's text. For
					// example, g_22730mm_spc_56325_v1.obj with dataSrc sfm becomes the exact name
					// g_22730mm_sfm_56325_v1.obj, which is then used as the glob.
					String newFile = objFile.replace(objElements[2], dataSrc.toLowerCase());
					String glob = newFile;
					List<Path> foundObj = FileUtil.findByGlob(glob, objPath);
					if (foundObj.size() < 1) {
						System.out.println("Could not find file containing " + glob);
						System.out.println("Cannot change " + objKeyword.toString());
					}
					else {
						String newOBJ = foundObj.get(0).getFileName().toString();
						String[] newElements = newOBJ.split("_");
						// The found name is checked again on its third field, and the keyword is
						// changed only when that field equals the lowercased data source.
						if (!newElements[2].equals(dataSrc.toLowerCase())) {
							System.out.println("found:" + newOBJ + " but it still doesn't match datasrc:" + dataSrc.toLowerCase() + "! Will leave this keyword alone!");
						}
						else {
							boolean isString = true;
							HeaderCard newCard = new HeaderCard(objKeyword.toString(), newOBJ, thisCard.getComment());
							HdrCardMutator hdrcardMutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, objKeyword.toString(), newCard, isString);
							System.out.println("Will use:" + newOBJ);
							changeContent.add(hdrcardMutator);
						}
					}
				}
			}
		}
		else {
			System.out.println("keyword:" + objKeyword.toString() + " not found");
		}
		return changeContent;
	}

}
