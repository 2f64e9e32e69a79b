package fennebex.pipeline;

import fennebex.tools.ToolsVersion;
import fennebex.util.FileUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

/**
 * Renames or copies a file to the FENNEBEX name read from a cross-reference file, keeping it in the
 * same directory.
 */
public class CrefNamer {

	/**
	 * Always ends the process with exit status 1, so callers never continue past it.
	 */
	private static void usage() {
		String helpStr = "";
		helpStr += ToolsVersion.getVersionString() + "\n";
		helpStr += "\n";
		helpStr += "This program renames any input file to the FENNEBEX naming convention stored in a given FENNEBEX\n";
		helpStr += "cross-reference file. A cross-reference file is created by the FENNEBEX pipeline and allows the pipeline\n";
		helpStr += "to cross reference an initial filename (usually in the SPC naming convention) to the FENNEBEX naming\n";
		helpStr += "convention. This program will use the name stored in the cross-reference file as the base filename\n";
		helpStr += "for renaming. The user can also change the product type in the base filename and choose whether\n";
		helpStr += "to copy the original file to the new filename.\n";
		helpStr += "The new filename will always have the same file extension as the original file and will always be all\n";
		helpStr += "lower case.\n";
		helpStr += "Usage: CrefNamer [options] <file-to-rename> <cross-reference file>\n";
		helpStr += "\n";
		helpStr += "Where:\n";

		helpStr += "  <file-to-rename> the file to rename. The renamed file will be in the same location as the original.\n";
		helpStr += "  <cross-reference file> the cross-reference file containing the FENNEBEX name to use\n";
		helpStr += "Options:\n";
		helpStr += "  --productType <prodString>\n";
		helpStr += "     substitute the product type in the cross-reference FENNEBEX name with provided <prodString>\n";
		helpStr += "  --copyFile\n";
		helpStr += "     Copy the original file to the new filename. The new filename will be in the same location as the\n";
		helpStr += "     original file. This way the original file will still exist.\n\n";

		System.out.println(helpStr);
		System.exit(1);

	}

	public static void rename(String crefFname, String inFname, boolean copyToNewFile, String productType) {

		Path infile = Paths.get(inFname);
		if (!Files.exists(infile)) {
			System.out.println("Warning! File to rename:" + inFname + " cannot be found! Skipping renaming of this file!");
			return;
		}

		Path creffile = Paths.get(crefFname);
		if (!Files.exists(creffile)) {
			System.out
					.println("Warning! Cross reference file:" + crefFname + " cannot be found! Skipping renaming of:" + inFname);
			return;
		}

		try {
			ArrayList<String> contents = FileUtil.getFileLinesAsStringList(crefFname);
			// Only the first line of the cross-reference file is used. An empty file makes this
			// throw IndexOutOfBoundsException, which the IOException handler below does not catch.
			String fennebexBasename = contents.get(0);

			// get filename of infile
			String basename = infile.getFileName().toString();

			// An empty productType keeps the cross-reference name unchanged.
			if (productType.length() > 0) {
				// replace productType of filename with string passed by user
				String[] temp = fennebexBasename.split("_");
				// The fourth underscore-separated field is the one treated as the product type. A
				// name with fewer than four fields throws ArrayIndexOutOfBoundsException here.
				String desc = temp[3];
				// Every "_desc_" occurrence is swapped, not just the fourth field. For "a_b_c_d_e"
				// with productType "x" the result is "a_b_c_x_e". For "a_b_c_d" nothing changes,
				// because "_d_" never appears.
				fennebexBasename = fennebexBasename.replace("_" + desc + "_", "_" + productType + "_");
			}

			// get file extension of infile
			String ext = FileUtil.getFExt(inFname);
			// generate final file name
			String fennebexName = fennebexBasename + "." + ext;
			// convert to lower case
			fennebexName = fennebexName.toLowerCase();

			// a bare filename has no parent, so resolve it against the working directory
			Path parentDir = infile.toAbsolutePath().getParent();
			System.out.println(parentDir.toString());
			System.out.println("final name:" + fennebexName);

			Path finalPath = Paths.get(parentDir.toString(), fennebexName);

			if (copyToNewFile) { // copy file to new filename and leave the
									// original path as is
				System.out.println("Copying " + infile.toAbsolutePath().toString() + " to " + finalPath.toAbsolutePath().toString());
				FileUtil.copyPaths(infile, finalPath, 1);
			} else { // rename the file, changing the original path
				System.out.println("Renaming " + infile.toAbsolutePath().toString() + " to " + finalPath.toAbsolutePath().toString());
				// REPLACE_EXISTING overwrites any file already at the target name without warning.
				Files.move(infile, finalPath, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {

			// This handler also covers failures of the copy or move above, which are reported with
			// the same message.
			e.printStackTrace();
			System.err.println("WARNING! Error while loading cross reference file! Skipping renaming of:" + inFname);

		}
	}

	/**
	 * Options must come before the two file arguments, because the first argument that is not an
	 * option ends option parsing.
	 */
	public static void main(String[] args) throws Exception {

		int i = 0;
		// get option arguments
		String productType = "";
		boolean copyToNewFile = false;
		while (i < args.length) {
			if (args[i].equals("--productType")) {
				// If --productType is the last argument, this throws
				// ArrayIndexOutOfBoundsException.
				productType = args[++i];
				System.out.println("will use productType:" + productType + " in filename");
			} else if (args[i].equals("--copyFile")) {
				copyToNewFile = true;
			} else // not an option, break
				break;
			++i;
		}

		// get non-option arguments
		int numberRequiredArgs = 2;
		// Exactly two arguments must remain after the options, or usage() exits.
		if ((args.length - i) != numberRequiredArgs)
			usage();

		String infile = args[i++];
		String crefFile = args[i];

		System.out.println("infile:" + infile);
		System.out.println("cross-reference file:" + crefFile);

		// The file arguments are given on the command line in the opposite order to rename's
		// parameters.
		rename(crefFile, infile, copyToNewFile, productType);
	}

}
