/*
 * Builds shape-model, local-map and gravity products by running external command-line tools, then
 * writes HTML reports that link the files those tools produce. main reads option flags and exactly
 * one positional argument, loads the VTK native libraries, and runs either the OLA pipeline or the
 * SPC pipeline before writing the matching report. The OLA pipeline builds a global shape model,
 * then three map sets under the highest-numbered shapeN directory. The SPC pipeline builds four
 * shape levels from SHAPE.TXT, PDS-named copies, global gravity and two bigmap tile sets. Single
 * commands go through run, while per-file commands are collected into lists for BatchSubmission,
 * where later lists read files written by earlier ones. Steps pass work to each other through
 * static state (config, dryRun, fast, productType) and file-name conventions such as
 * .fits-gravity.fits, -nft.fits and .crf files holding PDS base names.
 */
package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.XML.AsciiFile;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.BatchSubmission;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.FitsUtil;
import fennebex.util.HtmlTableUtil;
import fennebex.util.LatLon;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import vtk.vtkObjectBase;

/**
 * Drives the generation of the FENNEBEX products and the HTML product reports.
 */
@Deprecated
public class FENNEBEXDriver
{

	/**
	 * Directory settings read by the SPC pipeline and by main when it picks the SPC report
	 * directory.
	 */
	private static class FENNEBEXConfig
	{
		
		public String spcOutputDir;
		public String spcDir;
		public String olaDir;
		
		/**
		 * The defaults are relative paths, so they resolve against the process working directory
		 * unless a config file replaces them with absolute ones.
		 */
		public FENNEBEXConfig()
		{
			spcOutputDir = "spc-products";
			spcDir = "fennebex-test-data/spc-eros";
			olaDir = "fennebex-test-data";
		}
		
	}
	
	/**
	 * The single shared configuration instance. useConfigFile overwrites its fields in place, and
	 * main handles --configFile during option parsing, before spcDriver or the report reads them.
	 */
	private static FENNEBEXConfig config = new FENNEBEXConfig();	//default configuration
	
	/**
	 * Set by --dry-run and checked only inside run. Commands sent through run are formatted and
	 * printed but not started. Batch submissions, file copies, directory deletions and the
	 * in-process PLT2OBJ and FITS2OBJ calls still happen.
	 */
	private static boolean dryRun = false;
	/**
	 * Set by --fast. The only effect is in createGlobalShapeModel, where it skips the Sqlite2OLAL2
	 * catalog step. main resets it to false before parsing, so only the flag can turn it on.
	 */
	private static boolean fast = false;
	/**
	 * Passed as the last argument of every GravityToAncillaryFits command in runGravityGlobal.
	 * main sets it to OLA or SPC just before the matching pipeline, so it must not be read
	 * earlier.
	 */
	private static SrcProductType productType = SrcProductType.OLA;
	
    /**
     * Expects "--configFile=<path>": splitting "--configFile=/data/run.ini" on '=' gives
     * ["--configFile", "/data/run.ini"], and element 1 is the path. A path that itself contains
     * '=' keeps only the text up to that '='. A missing value, or a path that is not an existing
     * regular file, prints an error and ends the process with status 1.
     */
    public static void updateConfig(String configArg)		
    {
    	//eg configArg = --configFile=/path/to/config.ini
		String argVal[] = configArg.split("=");
		if(argVal.length > 1)
		{
			File f = new File(argVal[1]);
			if (f.exists() && !f.isDirectory()) 
			{
				useConfigFile(f);
			} else
			{
				System.out.println("ERROR! config file:" + argVal[1] + " is not a valid config file!");
				System.out.println("Stopping w/ error!");
				System.exit(1);
				
			}
		}
		else
		{
			System.out.println("ERROR! inputArgument:" + configArg + " does not match expected format!");
			System.out.println("eg. --configFile=/path/to/configFile.ini");
			System.out.println("Stopping w/ error.");
			System.exit(1);
		}
	}
    
    /**
     * Scans every line for the three keys by substring. The value is the text between the first
     * and second colon, with surrounding spaces kept, so "spcDir: /x" yields " /x". When a key
     * appears on several lines, the last one wins. A read failure ends the process with status 1.
     */
    public static void useConfigFile(File configF)
    {
    	System.out.println("Parsing config file:" + configF.getName());
    	   try {
			ArrayList<String> contents = FileUtil.getFileLinesAsStringList(configF.getAbsolutePath());
			for(String line: contents)
			{
				// These checks do not overlap, because "spcOutputDir:" does not contain "spcDir:".
				// Each line sets at most one field.
				if(line.contains("spcDir:"))
				{
					// Only temp[1] is used. A value that itself contains a colon, such as a
					// drive-letter path, is cut at that colon, and a key with nothing after its
					// colon makes temp[1] throw ArrayIndexOutOfBoundsException.
					String temp[] = line.split(":");
					config.spcDir = temp[1];
					System.out.println("setting spcDir to:" + temp[1]);
				}
				else if(line.contains("olaDir:"))
				{
					String temp[] = line.split(":");
					// olaDir is reported but not stored, so config.olaDir keeps its default.
					System.out.println("olaDir:" + temp[1] + " utilization TBD");
				}
				else if(line.contains("spcOutputDir:"))
				{
					String temp[] = line.split(":");
					System.out.println("setting spcOutputDir to:" + temp[1]);
					config.spcOutputDir = temp[1];
				}
			}
				
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("IO Error trying to read config file:" + configF.getAbsolutePath());
			System.out.println("Stopping w/ error");
			System.exit(1);
		}
    }
    
    
	/**
	 * The three-argument call binds to the File overload with a null working directory. For the
	 * same reason, callers that pass a File right after the command string, such as
	 * runTileShapeModelWithBigmaps, get that File as the working directory rather than as a format
	 * argument.
	 */
	public static void run(String command, Object... arguments) throws IOException, InterruptedException
	{
		run(command, null, arguments);
	}
	
	/**
	 * Run a command and block until the command completes.
	 * @param command Format string for the command
	 * @param workingDirectory Working directory to use for the command
	 * @param arguments Arguments to pass to the format string.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static void run(String command, File workingDirectory, Object... arguments) throws IOException, InterruptedException
	{
		// "%<s" reuses the previous argument. "%s/ola.sqlite.db %<s/%s" with ("out", "m32")
		// becomes "out/ola.sqlite.db out/m32". A mismatched format throws IllegalFormatException
		// before anything is printed.
		String fullCommand = String.format(command, arguments);
			
		System.out.println("Running: " + fullCommand);

		// Under --dry-run the command is only echoed. Later steps that expect its output files
		// will find them absent.
		if(!dryRun)
		{
			boolean success = BatchSubmission.runProgramAndWait(fullCommand, workingDirectory);
			// A failed command ends the whole JVM with status 1. Later steps and the report never
			// run.
			if(!success)
				System.exit(1);
		}
	}
	
	/**
	 * Appends "\n" rather than the platform line separator: print("%d maps", 3) prints "3 maps\n".
	 */
	public static void print(String format, Object... arguments)
	{
		System.out.format(format + "\n", arguments);
	}
	
	/**
	 * The pattern is an extension without dot or wildcard. "obj" matches a.obj and b.OBJ but not
	 * c.Obj. The search is recursive, outfile is overwritten, each path goes on its own line using
	 * the platform separator, and no matches give an empty file.
	 */
	public static void saveMatchingFilesToFileList(String dir, String pattern, String outfile) throws IOException
	{
		// listFiles() accepts a list of extensions to match. In this case, we pass in a pattern but without the leading '*'
		Collection<File> list = FileUtils.listFiles(new File(dir), new String[]{pattern.toLowerCase(), pattern.toUpperCase()}, true);
		
		FileWriter fstream = new FileWriter(outfile);
		BufferedWriter out = new BufferedWriter(fstream);
		
		String nl = System.getProperty("line.separator");
		for(File f: list)
		{
			out.write(f.getAbsolutePath() + nl);
		}
		
		out.close();
	}
	
	/**
	 * Both inputs are read fully into memory with the platform default charset. The first write
	 * truncates outfile, and the second appends, so the result is infile1 followed by infile2.
	 */
	public static void concatFiles(String infile1, String infile2, String outfile) throws IOException
	{
		File file1 = new File(infile1);
		File file2 = new File(infile2);
		File file3 = new File(outfile);
		
		String file1Str = FileUtils.readFileToString(file1);
		String file2Str = FileUtils.readFileToString(file2);

		FileUtils.write(file3, file1Str);
		FileUtils.write(file3, file2Str, true);
	}
	
	/**
	 * Runs in three phases: queue and submit gravity and ancillary commands per .obj, optionally
	 * copy the ancillary outputs to PDS-style names, then swap each .fits for its gravity version.
	 * With pdsFitsName set, only .obj files whose names contain "_DTM_" take part in any phase.
	 */
	public static void runGravityLocal(String INDIR, String MAPDIR, boolean pdsFitsName) throws IOException, InterruptedException
	{
		// run MAPOLAS distributed gravity computation (local) for bigmaps
		Collection<File> list = FileUtils.listFiles(new File(INDIR + "/" + MAPDIR), new String[]{"obj", "OBJ"}, true);
		ArrayList<String> commandList1 = new ArrayList<String>();
		ArrayList<String> commandList2 = new ArrayList<String>();
		ArrayList<File> pdsList = new ArrayList<File>();
		for(File f: list) {
			boolean doGravity = true;
			// Files without "_DTM_" are skipped entirely under PDS naming. They get no gravity
			// command, no copies and no .fits replacement.
			if(pdsFitsName)
			{
				if(!f.getName().contains("_DTM_"))
					doGravity = false;
				else
				{
					pdsList.add(f);
				}
			}
			if(doGravity)
			{
				// For /o/m32/A_DTM_1.obj, fitsFile is /o/m32/A_DTM_1.fits and the gravity output
				// is /o/m32/A_DTM_1.fits-gravity.fits. The command also reads INDIR/shape0.obj and
				// INDIR/shape0-ref-potential.tab, which runGravityGlobal writes through
				// --save-ref-potential on its level-0 pass.
				String fitsFile = FilenameUtils.removeExtension(f.getAbsolutePath()) + ".fits";
				String command = String.format("DistributedGravity --tilt-radius 0.001 --batch-type local --werner --centers -d 2.67 -r 0.0003311657616706400000 --output-folder %1$s --num-jobs 10 --ref-potential %1$s/shape0-ref-potential.tab --fits-local %2$s %1$s/shape0.obj %2$s-gravity.fits", INDIR, fitsFile);
				System.out.println("command:" + command);
				commandList1.add(command);
				
				// The prefix is the canonical path without extension, /o/m32/A_DTM_1 in the
				// example. The PDS copy step below looks for files named prefix plus
				// "-normalvector.fits" and the other suffixes.
				String prefix = FilenameUtils.removeExtension(f.getCanonicalPath());
				command = String.format("FITS2AncillaryFits %s-gravity.fits %s", fitsFile, prefix);
				System.out.println("command:" + command);
				commandList2.add(command);			
			}
		}

		// The lists go out in this order because each FITS2AncillaryFits command reads the
		// X.fits-gravity.fits file that its DistributedGravity command in list 1 writes.
		BatchSubmission.runBatchSubmitPrograms(commandList1, BatchType.GRID_ENGINE);
		BatchSubmission.runBatchSubmitPrograms(commandList2, BatchType.GRID_ENGINE);
		
		// now copy the ancillary fits products to their PDS names
		// normalvector to GRN
		// gravityvector  to GRV
		// gravitationalpotential to POT
		//elevation to ELV
		//slope to SLP
		//tilt to TLT
		//tiltmean to MTL
		//tiltstdev to STL
		
		if(pdsFitsName)
		{
			// list is rebound to the "_DTM_" files, so the replacement loop below also covers only
			// those. Without PDS naming, list keeps every .obj found.
			list = pdsList;
			for(File f: list)
			{
				// For base /o/m32/A_DTM_1, "-normalvector.fits" is copied to /o/m32/A_GRN_1.fits.
				// String.replace changes every "_DTM_" in the full path, directory names included.
				// The files are copied despite the "renaming" message, so the hyphenated originals
				// remain.
				String oldAnciBaseName = FilenameUtils.removeExtension(f.getCanonicalPath());
				String oldAnciName = oldAnciBaseName + "-normalvector.fits";
				String newAnciName = oldAnciBaseName.replace("_DTM_", "_GRN_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);	
				
				oldAnciName = oldAnciBaseName + "-gravityvector.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_GRV_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-gravitationalpotential.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_POT_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-elevation.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_ELV_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-slope.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_SLP_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-tilt.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_TLT_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-tiltmean.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_MTL_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
				
				oldAnciName = oldAnciBaseName + "-tiltstdev.fits";
				newAnciName = oldAnciBaseName.replace("_DTM_", "_STL_") + ".fits";
				System.out.println("renaming from:" + oldAnciName + "\nto:" + newAnciName);
				FileUtil.copyFile(oldAnciName, newAnciName);
			}
		}
		
		// replace each original .fits file with its -gravity.fits counterpart
		for(File f: list)
		{
			File fitsFile = new File(FilenameUtils.removeExtension(f.getAbsolutePath()) + ".fits");
			// The original .fits is deleted so that moveFile, which refuses to overwrite an
			// existing target, can put the gravity file in its place. When the gravity file is
			// missing, the original is kept.
			String newfitsFile = fitsFile.getAbsolutePath()+ "-gravity.fits";
			File checkF = new File(newfitsFile);
			if(checkF.exists())
			{
				fitsFile.delete();
				System.out.println("overwriting original fits file:" + fitsFile.getName() + " with new fits file:" + newfitsFile);
				FileUtils.moveFile(new File(newfitsFile), fitsFile);
			}
			else
			{
				System.out.println("gravity fits file:" + checkF.getName() + "does not exist! Cannot overwrite:" + fitsFile.getName());
			}
		}
	}
	
	/**
	 * Differs from runGravityLocal as follows. Every .obj is processed, with no name filter. Both
	 * lists run through BatchType.LOCAL_SEQUENTIAL even though the DistributedGravity string asks
	 * for grid and 300 jobs. FITS2AncillaryFits receives the .obj path with its extension, where
	 * runGravityLocal strips it.
	 */
	public static void runGravityLocal2(String INDIR, String MAPDIR) throws IOException, InterruptedException {
		// run MAPOLAS distributed gravity computation (local) for bigmaps
		Collection<File> list = FileUtils.listFiles(new File(INDIR + "/" + MAPDIR), new String[]{"obj", "OBJ"}, true);
		ArrayList<String> commandList1 = new ArrayList<String>();
		ArrayList<String> commandList2 = new ArrayList<String>();
		for(File f: list) {
			String fitsFile = FilenameUtils.removeExtension(f.getAbsolutePath()) + ".fits";
			String command = String.format("DistributedGravity --tilt-radius 0.001 --batch-type grid --werner --centers -d 2.67 -r 0.0003311657616706400000 --output-folder %1$s --num-jobs 300 --ref-potential %1$s/shape0-ref-potential.tab --fits-local %2$s %1$s/shape0.obj %2$s-gravity.fits", INDIR, fitsFile);
			commandList1.add(command);
			
			command = String.format("FITS2AncillaryFits %s-gravity.fits %s", fitsFile, f.getAbsolutePath());
			commandList2.add(command);			
		}

		// The ancillary list must follow the gravity list, because each of its commands reads a
		// .fits-gravity.fits written by the first list.
		BatchSubmission.runBatchSubmitPrograms(commandList1, BatchType.LOCAL_SEQUENTIAL);
		BatchSubmission.runBatchSubmitPrograms(commandList2, BatchType.LOCAL_SEQUENTIAL);
		
		// replace original .fits files with .fits-gravity.fits files
		for (File f : list) {
			File fitsFile = new File(FilenameUtils.removeExtension(f.getAbsolutePath()) + ".fits");
			if (new File(fitsFile.getAbsolutePath() + "-gravity.fits").exists())
				fitsFile.delete();
			// FileUtils.moveFile throws if the target exists, so the stale .fits is deleted first;
			// a missing -gravity.fits makes the move throw here, with the original kept, while
			// runGravityLocal checks for it and only prints a message.
			FileUtils.moveFile(new File(fitsFile.getAbsolutePath() + "-gravity.fits"), fitsFile);
		}	
	}
	
	/**
	 * For each of levels 0 to 2, this computes gravity for DIR/shapeN.obj, interpolates it onto
	 * DIR/shapeN.obj.fits, and writes ancillary FITS files. With pdsNamer set, it then copies
	 * those files to PDS-style names. A shape3 level, if present, is not processed here.
	 */
	public static void runGravityGlobal(String DIR, boolean pdsNamer) throws IOException, InterruptedException
	{
		// run distributed gravity computation for the global shape model levels
		for(int i=0; i<3; i++) {
			// Level numbers are passed as strings for %2$s. With DIR "out" and i 0, the command
			// ends "--save-ref-potential out/shape0-ref-potential.tab out/shape0.obj
			// out/shape0-gravity.tab". That level-0 potential is the --ref-potential the local
			// gravity runs read, so this loop must run before them.
			run("DistributedGravity --tilt-radius 0.01 --batch-type grid --werner --centers -d 2.67 -r 0.0003311657616706400000 --output-folder %1$s --num-jobs 300 --save-ref-potential %1$s/shape%2$s-ref-potential.tab %1$s/shape%2$s.obj %1$s/shape%2$s-gravity.tab", DIR, String.valueOf(i));
			run("InterpolateFITSGravity %1$s/shape%2$s.obj.fits %1$s/shape%2$s.obj %1$s/shape%2$s-gravity.tab %1$s/shape%2$s.obj.fits-gravity.fits", DIR, String.valueOf(i));
			// shape.fits is overwritten on each pass and ends as the level-2 result. Both reports
			// link it as the global DTM.
			FileUtil.copyFile(DIR + "/shape"+i+".obj.fits-gravity.fits", DIR + "/shape.fits");
			run("GravityToAncillaryFits %1$s/shape%2$s.obj %1$s/shape%2$s-gravity.tab %3$s", DIR, String.valueOf(i), productType.toString());
		}
		
		// Needs DIR/shapeN.obj.crf for levels 0 to 2. spcDriver writes these before calling here,
		// and crefFile reads each back as a PDS base name.
		if(pdsNamer) {
			for(int i=0; i<3; i++) {
				String shape = "shape"+i;
				String crfFname = DIR + "/" + shape + ".obj.crf";
				// pdsobjFitsName is the name read from the level's .crf with ".fits" appended.
				// Each of the nine blocks below swaps its "_OBJ_" for a product code and copies
				// DIR/shapeN-gravity-<kind>.fits to DIR/<that name>.
				String pdsobjFitsName = FENNEBEXPipeline.crefFile(crfFname) + ".fits";
								

				String oldName = shape + "-gravity-normalvector.fits";
				System.out.println("renaming:" + oldName);
				String newName = pdsobjFitsName.replace("_OBJ_", "_GRN_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				// The new name handed to the AsciiFile on DIR/<oldName>.crf has no DIR prefix,
				// unlike the copy target.
				String anciCrfFname = DIR + "/" + oldName + ".crf";
				AsciiFile crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-gravityvector.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_GRV_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-gravitationalmagnitude.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_GRM_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-gravitationalpotential.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_POT_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-elevation.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_ELV_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-slope.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_SLP_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-tilt.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_TLT_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-tiltmean.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_MTL_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
				
				oldName = shape + "-gravity-tiltstdev.fits";
				System.out.println("renaming:" + oldName);
				newName = pdsobjFitsName.replace("_OBJ_", "_STL_");
				FileUtil.copyFile(DIR + "/" + oldName, DIR + "/" + newName);
				anciCrfFname = DIR + "/" + oldName + ".crf";
				crfFile = new AsciiFile(anciCrfFname);
				crfFile.streamSToFile(newName, 0);
				crfFile.closeFile();
			}
		}
	}
	
	/**
	 * Find the directory with the highest level file number, ie. if shape2 and shape3 exist, shape3 is returned
	 * @return name of the shape directory with the highest suffix
	 */
	private static String findMaxShapeDir()
	{
		// Scans the process working directory, files as well as directories. With shape2 and
		// shape3 present, maxSuffix goes -1, 2, 3 and the result is "shape3". With no match the
		// result is "shape-1". listFiles returns null for an unreadable directory, so that case
		// fails in the loop.
		File dirs[] = (new File(".")).listFiles();
		
		int maxSuffix = -1;
		for(File d: dirs)
		{
			String name = d.getName();
			if(name.startsWith("shape"))
			{
				// substring(5) drops "shape": "shape12" gives 12. Every entry starting with
				// "shape" must end in an integer, or parseInt throws NumberFormatException.
				int suffix = Integer.parseInt(name.substring(5));
				
				if(suffix > maxSuffix)
					maxSuffix = suffix;
			}
		}
		
		return "shape" + maxSuffix;
	}
	
    /**
     * Returns the highest-numbered shape directory, which fennebexDriver then uses as the root for
     * all map products.
     */
    public static String createGlobalShapeModel() throws Exception {
		// The command has no placeholders and runs with no working directory passed. Its outputs
		// are then located by scanning the current directory.
		run("createGlobalShape");
		
		// set rootdirname to the shape folder with highest level
		String dir = findMaxShapeDir();
		System.out.println("using shape folder: " + dir);
		
		// Generate an L2 catalog
		if(!fast)
		{
			(new File(dir + "/new-l2")).mkdirs();
			// The file list is read from shape1/ relative to the working directory, whichever
			// shape directory was chosen. With dir "shape3", "%<s" expands to
			// "shape3/ola.sqlite.db shape3/new-l2".
			run("Sqlite2OLAL2 shape1/nlr-olal2-filelist.txt %s/ola.sqlite.db %<s/new-l2", dir);
		}
		
		// run gravity computation for global shape model
		FennebexDataType fennebexProduct = FennebexDataType.OBJ;
		boolean fennebexName = false;
		SrcProductType dataSrc = SrcProductType.SPC;
	    boolean isGlobal = true;
	    boolean pdsNamer = false;
	    // Without PDS naming, only the shapeN-gravity-<kind>.fits outputs exist afterwards. Those
	    // are the names fennebexGenerateReport links.
	    runGravityGlobal(dir, pdsNamer);
	    
	    return dir;
    }
    
    /**
     * Generates mapolas and their gravity and FITS counterparts
     * @param rootDir		Directory containing ola.sqlite.db
     * @param mapolasSubDir Sub-directory to place OBJ and FITS files in (this method does a total deletion of the directory)
     * @param spacing
     * @param halfSize
     * @param scale
     * @param runGravity
     * @throws IOException
     * @throws InterruptedException 
     */
    public static void runDistributedCreateMapolas(String rootDir, String mapolasSubDir, double spacing, int halfSize, double scale, boolean runGravity) throws IOException, InterruptedException
    {
        // Deleting first removes any earlier maps and their gravity outputs, so each call starts
        // from an empty subdirectory.
        FileUtils.deleteDirectory(new File(rootDir + "/" + mapolasSubDir));
        // The MAPOLAS command writes into this directory. With ("out", "mapolas32", 1.5, 43, 32.0)
        // it ends "out/ola.sqlite.db out/mapolas32 1.500000 43 32.000000".
        new File(rootDir + "/" + mapolasSubDir).mkdirs();

        // Run MAPOLAS for bigmaps
        run("DistributedCreateMapolas --batch-type grid --gmt-args -T0.8 --random %s/ola.sqlite.db %<s/%s %f %d %f", rootDir, mapolasSubDir, spacing, halfSize, scale);

        
        // Run distributed gravity for local map
        boolean pdsNaming = false;
        // When runGravity is true, gravity runs with PDS naming off, so every .obj in the
        // subdirectory is processed.
        if(runGravity)
        {
        	runGravityLocal(rootDir, mapolasSubDir, pdsNaming);
        }
    }
    
    /**
     * names is parallel to latlon and needs at least as many entries, or names[i] throws
     * ArrayIndexOutOfBoundsException. Each map is built through run one after another. Gravity
     * always follows through runGravityLocal2, which throws if any map lacks its
     * .fits-gravity.fits.
     */
    public static void runCreateMapolasSeveralTimes(String rootDir, String mapolasSubDir, LatLon latlon[], String[] names, int halfSize, double scale) throws IOException, InterruptedException
    {
    	FileUtils.deleteDirectory(new File(rootDir + "/" + mapolasSubDir));
        new File(rootDir + "/" + mapolasSubDir).mkdirs();
        
        int i=0;
        for(LatLon ll: latlon) {
            // With rootDir "out", subdirectory "mapolas5", name "MA5CM2", halfSize 300 and scale
            // 5.0, the command ends "out/ola.sqlite.db out/mapolas5 MA5CM2 300 5.000000".
            run("CreateMapola --ll %f,%f --gmt-args -T0.8 %s/ola.sqlite.db %<s/%s %s %d %f", ll.lat, ll.lon, rootDir, mapolasSubDir, names[i], halfSize, scale);
            i++;
        }
    	
        runGravityLocal2(rootDir, mapolasSubDir);
    }
    
    
	/**
	 * Order matters: the global model must exist first, because every map step reads
	 * DIR/ola.sqlite.db and the gravity steps read DIR/shape0 files. mapolas10 skips gravity,
	 * matching the report's table for it without ancillary columns.
	 */
	public static String fennebexDriver() throws Exception
	{
		//global shape model tasks
		String DIR = createGlobalShapeModel();
		
		// run MAPOLAS for map32
		String MAPDIR = "mapolas32";
		runDistributedCreateMapolas(DIR, MAPDIR, 1.5, 43, 32.0, true);
		
		// run MAPOLAS for map10
		MAPDIR = "mapolas10";
		runDistributedCreateMapolas(DIR, MAPDIR, 1.5, 150, 10.0, false);
		
		// run 2 MAPOLAS for map5 at these locations: lat 0, lon 0 and lat 180, lon 0
		MAPDIR = "mapolas5";
        LatLon latlons[] = {new LatLon(0, 0), new LatLon(180, 0)};
        String names[] = {"MA5CM1", "MA5CM2"};
		runCreateMapolasSeveralTimes(DIR, MAPDIR, latlons, names, 300, 5.0);
		
		return DIR;
	}
	
	/**
	 * Writes one header row, then one row per .obj directly in dir; subdirectories are not
	 * searched. The table tags themselves are written by the caller.
	 */
	private static void writeMapolasTable(String dir, BufferedWriter out, boolean includeAncillary) throws IOException, FitsException
	{
		System.out.println(dir);
		HtmlTableUtil.TableEntry entries[] = new HtmlTableUtil.TableEntry[] {
				new HtmlTableUtil.TableText("Filename"), 
				new HtmlTableUtil.TableText("Latitude"),
				new HtmlTableUtil.TableText("Longitude"),
				new HtmlTableUtil.TableText("OBJ"), 
				new HtmlTableUtil.TableText("FITS"), 
				new HtmlTableUtil.TableText("NFT FITS"),
				
				new HtmlTableUtil.TableText("Ancillary FITS Normal Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Magnitude"),
				new HtmlTableUtil.TableText("Ancillary FITS Potential"),
				new HtmlTableUtil.TableText("Ancillary FITS Elevation"),
				new HtmlTableUtil.TableText("Ancillary FITS Slope"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Mean"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Standard Deviation")
		};
		HtmlTableUtil.writeRow(out, entries, true);
		
		// listFiles returns null when dir does not exist, and the table then has no rows. Sorting
		// keeps the row order stable between runs.
		File files[] = (new File(dir)).listFiles(); 
		if(files == null)
			return;
		// When the listing is not null, sorting keeps the row order stable between runs.
		Arrays.sort(files);
		for(File f: files)
		{
			if(f.getAbsolutePath().toLowerCase().endsWith(".obj")) {
				File fitsFile = new File(FilenameUtils.removeExtension(f.getAbsolutePath()) + ".fits");
				// For dir/M1.obj, the row links dir/M1.fits and dir/M1-nft.fits. Latitude and
				// longitude come from the -nft.fits header.
				File nftFitsFile = new File(FilenameUtils.removeExtension(f.getAbsolutePath()) + "-nft.fits");
				System.out.println(nftFitsFile);
				Map<String, HeaderCard> headers = null;
				// A missing or unreadable -nft.fits prints a stack trace and drops that row
				// instead of failing the report.
				try
				{
					headers = FitsUtil.getFitsHeaderAsMap(nftFitsFile.getAbsolutePath());
				} catch(Exception e)
				{
					e.printStackTrace();
					continue;
				}
				
				// Both CLAT and CLON cards must be present. A missing card makes get return null,
				// and getValue then throws, ending the report.
				String latitude = headers.get(HeaderTag.CLAT.toString()).getValue();
				String longitude = headers.get(HeaderTag.CLON.toString()).getValue();
				
				if(includeAncillary)
				{
					// Ancillary links keep the ".obj" in the name: M1.obj gives
					// dir/M1.obj-gravity-<desc>.fits, with desc from FennebexDataType. Links are
					// built from names only, so a link is written even if its file was never
					// produced.
					entries = new HtmlTableUtil.TableEntry[] {
							new HtmlTableUtil.TableText(FilenameUtils.removeExtension(f.getName())), 
							new HtmlTableUtil.TableText(latitude),
							new HtmlTableUtil.TableText(longitude),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName()), 
							new HtmlTableUtil.TableLink(dir + "/" + fitsFile.getName()), 
							new HtmlTableUtil.TableLink(dir + "/" + nftFitsFile.getName()),
							
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.NORMAL_VECTOR_X.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.GRAVITY_VECTOR_X.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.GRAVITATIONAL_MAGNITUDE.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.GRAVITATIONAL_POTENTIAL.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.ELEVATION.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.SLOPE.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-" + FennebexDataType.FACET_TILT.getDesc() + ".fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-tiltmean.fits"),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName() + "-gravity-tiltstdev.fits")
					};
				} else
				{
					// Rows carry six cells even though the header row always has fifteen titles.
					entries = new HtmlTableUtil.TableEntry[] {
							new HtmlTableUtil.TableText(FilenameUtils.removeExtension(f.getName())), 
							new HtmlTableUtil.TableText(latitude),
							new HtmlTableUtil.TableText(longitude),
							new HtmlTableUtil.TableLink(dir + "/" + f.getName()), 
							new HtmlTableUtil.TableLink(dir + "/" + fitsFile.getName()), 
							new HtmlTableUtil.TableLink(dir + "/" + nftFitsFile.getName()),
					};
				}

				HtmlTableUtil.writeRow(out, entries);
			}
		}
	}
	
	/**
	 * Returns the first .fits file in files whose name contains both baseName and fileFrag,
	 * or null if there is none.
	 * @param files
	 * @param baseName
	 * @param fileFrag
	 * @return
	 * @throws IOException 
	 */
	public static File findRefFile(File[] files, String baseName, String fileFrag) throws IOException
	{
		File refFile = null;
		String fileName = "";
		for(File f: files)
		{
			fileName = f.getName();
			// The first match in array order wins. With files [a_GRN_1.fits, a_DTM_1.fits],
			// baseName "a" and fileFrag "DTM", the first file fails on "DTM" and the second is
			// returned. An empty array returns null.
			if(fileName.contains(baseName) && fileName.contains(fileFrag) && fileName.endsWith(".fits"))
			{
				refFile = f;
				break;
			}
		}
		return refFile;
	}
	
	/**
	 * Generate the HTML report of the FENNEBEX products.
	 * @param INDIR
	 * @param elapsedTimeHours
	 * @param spc
	 * @throws IOException
	 * @throws FitsException
	 */
	public static void fennebexGenerateReport(String INDIR, double elapsedTimeHours, boolean spc) throws IOException, FitsException
	{
		// Generate output report showing product summaries
		FileWriter ofs = new FileWriter((spc ? "spc" : "ola") + "-products.html");
		// The page is written to the working directory as spc-products.html or ola-products.html,
		// replacing any earlier one. Links are INDIR-based paths, so they resolve from the page
		// only when INDIR is relative to that location or absolute.
		BufferedWriter out = new BufferedWriter(ofs);
		
		out.write("<!DOCTYPE html>\n");
		out.write("<html>\n");
		out.write("<title>FENNEBEX " + (spc ? "SPC" : "OLA") + " Products</title>\n");
		out.write("<body>\n");
		out.write("<style type=\"text/css\">\n");
		out.write(".tg {border-collapse:collapse;border-spacing:0;}\n");
		out.write(".tg td{font-family:Arial, sans-serif;font-size:14px;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
		out.write(".tg th{font-family:Arial, sans-serif;font-size:14px;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
		out.write("</style>\n");
		
		// Casting to float trims the digits shown: 1.23456789012 prints as 1.2345679.
		out.write("<p>Time to generate all products: " + (float)elapsedTimeHours + " hours</p>\n");
		out.write("<h1>FENNEBEX " + (spc ? "SPC" : "OLA") + " Products</h1>\n");
		out.write("<h3>Global Shape Model</h3>\n");
		out.write("<table class=\"tg\">\n");
		HtmlTableUtil.TableEntry entries[] = new HtmlTableUtil.TableEntry[] {
				new HtmlTableUtil.TableText("Filename"), 
				new HtmlTableUtil.TableText("OBJ"),
				new HtmlTableUtil.TableText("Ancillary FITS Normal Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Magnitude"),
				new HtmlTableUtil.TableText("Ancillary FITS Potential"),
				new HtmlTableUtil.TableText("Ancillary FITS Elevation"),
				new HtmlTableUtil.TableText("Ancillary FITS Slope"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Mean"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Standard Deviation")
		};
		HtmlTableUtil.writeRow(out, entries, true);
		
		// Add rows for each global shape level
		int levels[] = {0, 1, 2, 3};
		// Four rows for levels 0 to 3, built from names only, whether or not a level's files
		// exist.
		for(int l: levels)
		{
			entries = new HtmlTableUtil.TableEntry[] {
					new HtmlTableUtil.TableText("Global Shape Level " + l),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + ".obj"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.NORMAL_VECTOR_X.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.GRAVITY_VECTOR_X.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.GRAVITATIONAL_MAGNITUDE.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.GRAVITATIONAL_POTENTIAL.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.ELEVATION.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.SLOPE.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-" + FennebexDataType.FACET_TILT.getDesc() + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-tiltmean.fits"),
					new HtmlTableUtil.TableLink(INDIR + "/shape" + l + "-gravity-tiltstdev.fits")
			};
			HtmlTableUtil.writeRow(out, entries);
		}
		
		out.write("</table>\n");
		out.write("<h3>Global DTM (8 pix/deg)</h3>\n");
		out.write("<table class=\"tg\">\n");
		
		entries = new HtmlTableUtil.TableEntry[] {
			new HtmlTableUtil.TableText("Global DTM (8 pix/deg)"),
			new HtmlTableUtil.TableLink(INDIR + "/shape.fits")
		};
		HtmlTableUtil.writeRow(out, entries);
		
		out.write("</table>\n");
		out.write("<h3>32 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		// Each call writes its header and rows inside the table opened just before it. The 10 cm
		// table omits ancillary columns, matching the map set built without gravity.
		writeMapolasTable(INDIR + "/mapolas32", out, true);
		out.write("</table>\n");
		out.write("<h3>10 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		writeMapolasTable(INDIR + "/mapolas10", out, false);
		out.write("</table>\n");
		out.write("<h3>5 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		writeMapolasTable(INDIR + "/mapolas5", out, true);
		out.write("</table>\n");
		out.write("</body>\n");
		out.write("</html>\n");
		out.close();
	}
	
	@Deprecated
	public static void fennebexGenPDSReport(String INDIR, String baseName, double elapsedTimeHours, boolean spc) throws IOException, FitsException
	{
		// Generate output report showing product summaries
		FileWriter ofs = new FileWriter((spc ? "spc" : "ola") + baseName + "-products.html");
		// The file name joins the prefix and baseName directly: spc with "run1" gives
		// spcrun1-products.html in the working directory.
		BufferedWriter out = new BufferedWriter(ofs);
		
		out.write("<!DOCTYPE html>\n");
		out.write("<html>\n");
		out.write("<title>FENNEBEX " + (spc ? "SPC" : "OLA") + baseName +"-Products</title>\n");
		out.write("<body>\n");
		out.write("<style type=\"text/css\">\n");
		out.write(".tg {border-collapse:collapse;border-spacing:0;}\n");
		out.write(".tg td{font-family:Arial, sans-serif;font-size:14px;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
		out.write(".tg th{font-family:Arial, sans-serif;font-size:14px;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
		out.write("</style>\n");
		
		out.write("<p>Time to generate all products: " + (float)elapsedTimeHours + " hours</p>\n");
		out.write("<h1>FENNEBEX " + (spc ? "SPC" : "OLA") + " Products</h1>\n");
		out.write("<h3>Global Shape Model</h3>\n");
		out.write("<table class=\"tg\">\n");
		HtmlTableUtil.TableEntry entries[] = new HtmlTableUtil.TableEntry[] {
				new HtmlTableUtil.TableText("Ground Sample Distance"), 
				new HtmlTableUtil.TableText("OBJ"),
				new HtmlTableUtil.TableText("Ancillary FITS Normal Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Vector"),
				new HtmlTableUtil.TableText("Ancillary FITS Gravity Magnitude"),
				new HtmlTableUtil.TableText("Ancillary FITS Potential"),
				new HtmlTableUtil.TableText("Ancillary FITS Elevation"),
				new HtmlTableUtil.TableText("Ancillary FITS Slope"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Mean"),
				new HtmlTableUtil.TableText("Ancillary FITS Tilt Standard Deviation")
		};
		HtmlTableUtil.writeRow(out, entries, true);
		
		// Add rows for each global shape level
		int levels[] = {0, 1, 2};
		// Both placeholders are replaced on the first loop pass. Levels 0 to 2 match the levels
		// runGravityGlobal copies to PDS names.
		String pdsBaseName = "pdsName.tbd";
		String pdsObjName = "pdsobjName.tbd";
		String oldName = "";
		for(int l: levels)
		{
			// the PDS base name is read from the shape's .crf file
    		 oldName = "shape" + l + ".obj.crf";
    		 // Reads INDIR/shapeN.obj.crf, the file spcDriver writes. The first cell under the
    		 // Ground Sample Distance column is whatever PDSNamer.getPdsFrag returns for index 1.
    		 pdsBaseName = fennebex.tools.FENNEBEXPipeline.crefFile(INDIR + "/" + oldName);
    		 pdsObjName = pdsBaseName + ".obj";
    		 String pdsFrag = PDSNamer.getPdsFrag(pdsBaseName, 1);
			// The codes swapped for "_OBJ_" are the same nine runGravityGlobal uses, so each link
			// matches a copy made there.
			entries = new HtmlTableUtil.TableEntry[] {
					new HtmlTableUtil.TableText(pdsFrag),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsObjName),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_GRN_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_GRV_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_GRM_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_POT_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_ELV_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_SLP_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_TLT_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_MTL_") + ".fits"),
					new HtmlTableUtil.TableLink(INDIR + "/" + pdsBaseName.replace("_OBJ_", "_STL_") + ".fits")
			};
			HtmlTableUtil.writeRow(out, entries);
		}
		
		out.write("</table>\n");
		out.write("<h3>Global DTM (8 pix/deg)</h3>\n");
		out.write("<table class=\"tg\">\n");
		
		entries = new HtmlTableUtil.TableEntry[] {
			new HtmlTableUtil.TableText("Global DTM (8 pix/deg)"),
			new HtmlTableUtil.TableLink(INDIR + "/shape.fits")
		};
		HtmlTableUtil.writeRow(out, entries);
		
		out.write("</table>\n");
		out.write("<h3>32 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		
		/*
		 * TBD!
		 * the map tables are left empty until they support PDS named files
		 */
		boolean includeAncillary = true;
		out.write("</table>\n");
		out.write("<h3>10 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		includeAncillary = false;
		out.write("</table>\n");
		out.write("<h3>5 cm Maps</h3>\n");
		out.write("<table class=\"tg\">\n");
		includeAncillary = true;
		includeAncillary = false;
		out.write("</table>\n");
		out.write("</body>\n");
		out.write("</html>\n");
		out.close();
	}

	/**
	 * Rebuilds spcDir/BIGMAP, copies it to spcOutputDir/mapolasDir, and converts each .MAP there
	 * into .fits, -nft.fits and .obj through three batch lists. Gravity is optional.
	 */
	public static void runTileShapeModelWithBigmaps(String spcDir, String spcOutputDir, String mapolasDir, double scale, int halfSize, boolean runGravity, boolean pdsNaming, String optionString) throws Exception
	{		
		// Create maps for bigmaps
		File outputF = new File(spcDir + "/BIGMAP");
		System.out.println("deleting directory:" + outputF.getAbsolutePath());
		FileUtils.deleteDirectory(outputF);
		outputF.mkdirs();
		// Only "spcmapmaker" or "spcbigmaps" runs a tiling command, with spcDir as working
		// directory, e.g. "--max-bigmaps 10 0.320000 430". Any other string leaves BIGMAP empty,
		// so no map commands are built.
		if(optionString.equals("spcmapmaker"))
			run("TileShapeModelWithBigmaps --use-mapmaker --max-bigmaps 10 %f %d", new File(spcDir), scale, halfSize);
		else if(optionString.equals("spcbigmaps"))
			run("TileShapeModelWithBigmaps --max-bigmaps 10 %f %d", new File(spcDir), scale, halfSize);

		// Run MAPOLAS for bigmaps
        File mapolasF = new File(spcOutputDir + "/" + mapolasDir);
        System.out.println("deleting directory:" + mapolasF.getAbsolutePath());
        FileUtils.deleteDirectory(mapolasF);
        mapolasF.mkdirs();
        
        ArrayList<String> commandList1 = new ArrayList<String>();
        ArrayList<String> commandList2 = new ArrayList<String>();
        ArrayList<String> commandList3 = new ArrayList<String>();
        // Later steps work on these copies, and BIGMAP keeps the tool's originals.
        FileUtils.copyDirectory(outputF, mapolasF);
        System.out.println("copying directory from:" + outputF.getAbsolutePath() + " to " + mapolasF.getAbsolutePath());
        File files[] = mapolasF.listFiles();
        // Sorting fixes the order in which commands are queued.
        Arrays.sort(files);
        for(File f: files)
        {
        	// The extension match is case-sensitive, so only uppercase ".MAP" files are converted.
        	if(f.getName().endsWith(".MAP")) {
        		//commands to be batch submitted
				String mapFile = f.getCanonicalPath();
				// For /o/mapolas32/AB.MAP, this gives AB.fits, AB-nft.fits, AB.fits.crf and AB.obj
				// in the same directory.
				String baseFile = FilenameUtils.removeExtension(f.getCanonicalPath());
				String fitsFile = baseFile + ".fits";
				String nftFitsFile = baseFile + "-nft.fits";

				//generate .fits from .map
				String cmd1 = String.format("Maplet2FITS --fennebexNaming=DTM %s %s",
						mapFile,
						fitsFile
						);
				//generate *nft.fits from .map
				String cmd2 = String.format("Maplet2FITS --fennebexNaming=NFTDTM --exclude-position %s %s", mapFile, nftFitsFile);
				commandList1.add(cmd1);
				commandList2.add(cmd2);
				
				//create obj file from MAP file (as FITS)
				String crfFile = fitsFile + ".crf";
				// FITS2OBJ is given AB.fits.crf, the .fits name plus ".crf", through --usecrf
				// rather than the .fits itself.
				String objFile = baseFile + ".obj";
				String cmd3 = String.format("FITS2OBJ --local --usecrf %s %s",
						crfFile,
						objFile
						);
				commandList3.add(cmd3);
        	}
        }
        
        System.out.println("submitting command list 1");
		// List 3 goes right after list 1 because each FITS2OBJ command reads a .crf named after
		// the .fits that list 1 writes. List 2 reads only the .MAP and can come last.
		BatchSubmission.runBatchSubmitPrograms(commandList1, BatchType.GRID_ENGINE);
        System.out.println("submitting command list 3");
		BatchSubmission.runBatchSubmitPrograms(commandList3, BatchType.GRID_ENGINE);
        System.out.println("submitting command list 2");
		BatchSubmission.runBatchSubmitPrograms(commandList2, BatchType.GRID_ENGINE);
        
        // Run distributed gravity for local map
        if(runGravity)
        {
        	// With pdsNaming true, only .obj files whose names contain "_DTM_" get gravity and
        	// ancillary copies.
        	runGravityLocal(spcOutputDir, mapolasDir, pdsNaming);
        }
	}
	
	/**
	 * For each lat/lon, runs the mapmaker in spcDir, copies OUTPUT/<name>.MAP into the map
	 * directory, and builds an .obj beside it. Gravity then runs for the whole directory. names
	 * must be at least as long as latlon.
	 */
	public static void runBigmapSeveralTimes(String spcDir, String spcOutputDir, String mapolasDir, LatLon latlon[], String[] names, double scale, int halfSize, boolean useMapmaker) throws Exception
	{
		File OUTPUT = new File(spcDir + "/OUTPUT");
		OUTPUT.mkdirs();
		FennebexDataType fennebexProduct = FennebexDataType.NA; 
		
        File MAPOLAS = new File(spcOutputDir + "/" + mapolasDir);
        FileUtils.deleteDirectory(MAPOLAS);
        MAPOLAS.mkdirs();
        
        // Run maps based on lat/lon given; mapmaker run in the directory provided
        int i = 0;
        for(LatLon ll: latlon) {
            // The File argument makes spcDir the working directory. The remaining values fill "%s
            // %f %d %f %f" as name, scale, halfSize, lat, lon.
            run("RunMapmaker %s %f %d %f %f", new File(spcDir), names[i], scale, halfSize, ll.lat, ll.lon);
            File mapFile = new File(MAPOLAS.getPath() + "/" + names[i] + ".MAP");
            FileUtil.copyFile(OUTPUT.getPath() + "/" + names[i] + ".MAP", mapFile.getAbsolutePath());
            
            // Generate OBJ file from the FITS file of the MAP
            String mapFileNoExt = FilenameUtils.removeExtension(mapFile.getAbsolutePath());
            boolean fennebexName = false;
            boolean swapBytes = false;
            // Reads <name>.fits from the map directory, next to the copied .MAP, and writes
            // <name>.obj there.
            FITS2OBJ.run(mapFileNoExt + ".fits", mapFileNoExt + ".obj", true, false, false, 0.0);
            i++;
            // Asks VTK's Java object manager to release native objects no longer referenced, once
            // per map.
            vtkObjectBase.JAVA_OBJECT_MANAGER.gc(false);
        }
        
        // Run distributed gravity for local map
        runGravityLocal2(spcOutputDir, mapolasDir);
	}
	
	/**
	 * Builds four shape levels from SHAPE.TXT, gives each a PDS-named copy and a .crf, runs global
	 * gravity with PDS naming, then tiles 32 cm and 10 cm bigmaps. Every path comes from config.
	 */
	public static void spcDriver(String optionString) throws Exception
	{
		System.out.println("running spcDriver");
		new File(config.spcOutputDir).mkdirs();
		
		//convert SHAPE.TXT to SHAPE3.PLT and shape3.obj
		run("ICQ2PLT %s/SHAPEFILES/SHAPE.TXT %s/SHAPE3.PLT", config.spcDir, config.spcOutputDir);
		// PLT2OBJ runs in-process, not through run, so --dry-run does not skip it.
		PLT2OBJ.run(config.spcOutputDir + "/SHAPE3.PLT", config.spcOutputDir + "/shape3.obj");
		
		//create a dumber SHAPE2.TXT, then convert it to plt and obj
		run("ICQDUMBER %s/SHAPEFILES/SHAPE.TXT %s/SHAPE2.TXT 2", config.spcDir, config.spcOutputDir);
		// "%<s" reuses spcOutputDir: SHAPE2.TXT there becomes SHAPE2.PLT there. The ICQDUMBER
		// arguments 2, 4 and 8 produce shape2, shape1 and shape0.
		run("ICQ2PLT %s/SHAPE2.TXT %<s/SHAPE2.PLT", config.spcOutputDir);
		PLT2OBJ.run(config.spcOutputDir + "/SHAPE2.PLT", config.spcOutputDir + "/shape2.obj");
		
        //same for shape1
		run("ICQDUMBER %s/SHAPEFILES/SHAPE.TXT %s/SHAPE1.TXT 4", config.spcDir, config.spcOutputDir);
		run("ICQ2PLT %s/SHAPE1.TXT %<s/SHAPE1.PLT", config.spcOutputDir);
		PLT2OBJ.run(config.spcOutputDir + "/SHAPE1.PLT", config.spcOutputDir + "/shape1.obj");
		
		//same for shape0
		run("ICQDUMBER %s/SHAPEFILES/SHAPE.TXT %s/SHAPE0.TXT 8", config.spcDir, config.spcOutputDir);
		run("ICQ2PLT %s/SHAPE0.TXT %<s/SHAPE0.PLT", config.spcOutputDir);
		PLT2OBJ.run(config.spcOutputDir + "/SHAPE0.PLT", config.spcOutputDir + "/shape0.obj");
				
		//copy each shape obj to its PDS name and record that name in a .crf file
		StringUtil.currDTime();
		String dataSource = "spc";	//values like unk, olal2, spc, possible future values TBD
		String lahLon = "00N000";
		String region = "G";
		String version = "001";
		String dBase = "";
		
		String oldName = "shape3.obj";
		// The data source, lat/lon, region and version fields are fixed here. Only the input .obj
		// differs between the four levels.
		Obj2PDSName objNamer3 = new Obj2PDSName(config.spcOutputDir + "/" + oldName, config.spcOutputDir, dataSource, lahLon, region, version);
		objNamer3.copyToPDSFile();

		// These shapeN.obj.crf files hold the PDS base names that runGravityGlobal and
		// fennebexGenPDSReport read back, so they must be written before either runs.
		AsciiFile crfFile = new AsciiFile(config.spcOutputDir + "/" + oldName + ".crf");
		crfFile.streamSToFile(objNamer3.getpdsBaseName(), 0);
		crfFile.closeFile();

		oldName = "shape2.obj";
		Obj2PDSName objNamer2 = new Obj2PDSName(config.spcOutputDir + "/" + oldName, config.spcOutputDir, dataSource, lahLon, region, version);
		objNamer2.copyToPDSFile();

		crfFile = new AsciiFile(config.spcOutputDir + "/" + oldName + ".crf");
		crfFile.streamSToFile(objNamer2.getpdsBaseName(), 0);
		crfFile.closeFile();
		
		oldName = "shape1.obj";
		Obj2PDSName objNamer1 = new Obj2PDSName(config.spcOutputDir+ "/" + oldName, config.spcOutputDir, dataSource, lahLon, region, version);
		objNamer1.copyToPDSFile();

		crfFile = new AsciiFile(config.spcOutputDir + "/" + oldName + ".crf");
		crfFile.streamSToFile(objNamer1.getpdsBaseName(), 0);
		crfFile.closeFile();
		
		oldName = "shape0.obj";
		Obj2PDSName objNamer0 = new Obj2PDSName(config.spcOutputDir+ "/" + oldName, config.spcOutputDir, dataSource, lahLon, region, version);
		objNamer0.copyToPDSFile();

		crfFile = new AsciiFile(config.spcOutputDir + "/" + oldName + ".crf");
		crfFile.streamSToFile(objNamer0.getpdsBaseName(), 0);
		crfFile.closeFile();
		
		//run gravity products
        FennebexDataType fennebexProduct = FennebexDataType.NA;
		oldName = "shape3.obj";
        String fitsFname = config.spcOutputDir + "/" + oldName + ".fits";
   
        boolean fennebexName = false;
        SrcProductType dataSrc = SrcProductType.SPC;
        boolean isGlobal = true;
        oldName = "shape2.obj";
        fitsFname = config.spcOutputDir + "/" + oldName + ".fits";
        oldName = "shape1.obj";
        fitsFname = config.spcOutputDir + "/" + oldName + ".fits";
        oldName = "shape0.obj";
        fitsFname = config.spcOutputDir + "/" + oldName + ".fits";
        boolean pdsNamer = true;
        // Uses the .crf files just written. Only levels 0 to 2 go through gravity.
        runGravityGlobal(config.spcOutputDir, pdsNamer);

		// The option is checked only after the global products are built. An invalid string still
		// runs everything above, then exits with status 1 before any bigmap work.
		if(optionString.equals("spcmapmaker") || optionString.equals("spcbigmaps"))
			;	//do nothing yet
		else
		{
			System.out.println("ERROR in user supplied option string! Should be either 'spcmapmaker' or 'spcbigmaps'");
			System.out.println("stopping with error");
			System.exit(1);
		}
        // MAPOLAS bigmap products: 32 cm and 10 cm
		System.out.println("running TileShapeModelWithBigmaps, mapolas32");
		System.out.println("spcDir:" + config.spcDir + " spcOutputDir:" + config.spcOutputDir);
        boolean runGravity = true;
        boolean pdsNaming = true;
		System.out.println("running TileShapeModelWithBigmaps, mapolas32");
		// The 32 cm set uses scale 0.32 and halfSize 430, with gravity and PDS-named ancillary
		// copies.
		runTileShapeModelWithBigmaps(config.spcDir, config.spcOutputDir, "mapolas32", 0.32, 430, runGravity, pdsNaming, optionString);
        runGravity = false;
		System.out.println("running TileShapeModelWithBigmaps, mapolas10");
        // The 10 cm set uses scale 0.1 and halfSize 1500. With gravity off, the pdsNaming flag has
        // no effect.
        runTileShapeModelWithBigmaps(config.spcDir, config.spcOutputDir, "mapolas10", 0.1, 1500, runGravity, pdsNaming, optionString);
        LatLon latlons[] = {new LatLon(0, 0), new LatLon(180, 0)};
        String names[] = {"MA5CM1", "MA5CM2"};
	}
	
	/**
	 * Writes spc-products.html from spcOutputDir.
	 */
	public static void spcGenerateReport(String spcOutputDir, double elapsedTimeHours) throws IOException, FitsException
	{
		fennebexGenerateReport(spcOutputDir, elapsedTimeHours, true);
	}
	
	/**
	 * Writes the PDS-named report, spc<reportBaseName>-products.html.
	 */
	public static void spcGeneratePdsReport(String spcOutputDir, String reportBaseName, double elapsedTimeHours) throws IOException, FitsException
	{
		System.out.println("generating SPC PDS Report...");
		fennebexGenPDSReport(spcOutputDir, reportBaseName, elapsedTimeHours, true);
	}
	
	/**
	 * Ends the process with status 1 without printing anything.
	 */
	private static void usage() {
		System.exit(1);
	}
	
	/**
	 * Generate the products for the FENNEBEX.
	 * @param args
	 * @throws Exception 
	 */
	public static void main(String args[]) throws Exception
	{
		boolean reportOnly = false;
		boolean doOla = false;
		boolean doSpc = false;
		boolean doCfg = false;
		boolean pdsReport = false;
		String reportBaseName = "";
		fast = false;
		
		int i;
		// Options must come before the positional argument, because the loop stops at the first
		// unrecognized word. With ["--fast", "--dry-run", "spcbigmaps"], i ends at 2.
		for(i=0; i<args.length; i++)
		{
			if(args[i].equals("--report-only"))
				reportOnly = true;
			else if(args[i].equals("--dry-run"))
				dryRun = true;
			else if(args[i].equals("--fast"))
				fast = true;
			else if(args[i].contains("--configFile="))
			{
				doCfg = true; 
				// updateConfig exits the process if the path is missing or invalid.
				updateConfig(args[i]);
			}
			else if(args[i].contains("--pdsReport="))
			{
				pdsReport = true; 
				// "--pdsReport=run1" gives "run1". "--pdsReport=" splits to a single element, so
				// temp[1] throws.
				String temp[] = args[i].split("=");
				reportBaseName = temp[1];
			}
			else
				break;
		}
		
		//exactly one argument must follow the options
		int numberRequiredArgs = 1;
		// Catches both zero and extra positional arguments before args[i] is read, since usage
		// exits.
		if(args.length - i != numberRequiredArgs)
		{
			usage();
		}
		//optionString selects mapmaker or bigmaps and is only used with the spc option
		String optionString = "";
		// "ola" must match exactly. Any argument containing "spc", such as "spcmapmaker", selects
		// SPC and is passed on whole. Any other word runs neither pipeline.
		if(args[i].equals("ola"))
			doOla = true;
		else if(args[i].contains("spc"))
		{
			optionString = args[i];
			doSpc = true;
		}
		
		System.out.println("optionString:" + optionString);
		
		//load libraries once
    	NativeLibraryLoader.loadVtkLibraries();
		// The VTK libraries were loaded once just above, before any step touches VTK objects, such
		// as the gc call in runBigmapSeveralTimes.
		if(doOla)
		{productType = SrcProductType.OLA;
			long startTime = System.nanoTime();
			
			if(!reportOnly)
				fennebexDriver();
			// 3.6E12 nanoseconds is one hour, so 5.4E12 ns elapsed gives 1.5. With --report-only
			// the figure covers only the time between the two readings.
			double elapsedTimeHours = (System.nanoTime() - startTime) / 3.6E12;
			// The report directory is found by rescanning the working directory, so --report-only
			// reports whichever shapeN is currently highest.
			String DIR = findMaxShapeDir();
			fennebexGenerateReport(DIR, elapsedTimeHours, false);
		}
		if(doSpc)
		{
			productType = SrcProductType.SPC;
			long startTime = System.nanoTime();
			if(!reportOnly)
				spcDriver(optionString);
			double elapsedTimeHours = (System.nanoTime() - startTime) / 3.6E12;
			// --pdsReport chooses the PDS-named report. Otherwise the standard report is written
			// for the same directory.
			if(pdsReport)
				spcGeneratePdsReport(config.spcOutputDir, reportBaseName, elapsedTimeHours);
			else
				spcGenerateReport(config.spcOutputDir, elapsedTimeHours);
		}
	}
}
