/*
 * Turns a DistributedGravity ASCII table into ancillary FITS table files, and can also rewrite
 * tilt keywords in ancillary gravity FITS files that already exist. main builds one header builder
 * in a fixed order: copied FITS header first, then config-file keywords (so config wins on shared
 * keys), then the gravity header, then DENSITY, ROT_RATE and REF_POT from loadGravity, and finally
 * GSD, file names, source and production date. loadGravity returns one float array per recognised
 * column, keyed by data type. Those arrays, the OBJ polydata and the header go to
 * FennebexFits.saveAnciFitsSetwithErrors. The shared gravitySet list picks which products are
 * written, listed and updated.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HdrCardMutator;
import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexDataTypeFactory;
import fennebex.util.FennebexFits;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.apache.commons.io.FilenameUtils;

import vtk.vtkPolyData;

/**
 * Runs as a command-line tool; all real work is static, so an instance only supplies the
 * description text.
 */
public class GravityToAncillaryFits implements FENNEBEXTool
{
	/**
	 * Needed only so static main can call the instance methods shortDescription and
	 * fullDescription.
	 */
	private static final GravityToAncillaryFits defaultGravToAnci = new GravityToAncillaryFits();

	/**
	 * Mutable public list shared by main, printProductDesc and updateAnciGravFitsHeader, so a
	 * change to it affects all three.
	 */
	public static List<FennebexDataType> gravitySet = initProductSet();

	@Override
	public String shortDescription()
	{
		String shortDesc = "Convert gravity ASCII file created by DistributedGravity to a set of ancillary fits files.";
		return shortDesc;
	}

	@Override
	public String fullDescription()
	{
		String o = ToolsVersion.getVersionString()

				+ "\n\nThis program takes a gravity output ASCII file created by DistributedGravity and converts\n"

				+ "it to a set of ancillary fits  table files in the same folder as the gravity file.\n\n"
				+ "NOTE: it only creates ancillary fits files for FennebexProductType enums defined in the FennebexProductType.gravityPlanes enumset.\n"
				+ "See fennebex.util.FennebexProductType.gravityPlanes enum set for the list of gravity based\n"
				+ "ancillary product types."

				+ "Usage: GravityToAncillaryFits <obj-file> <gravity-file> <source>\n\n" + "Where:\n" +
				"  <obj-file>\n          path to OBJ file corresponding to the gravity file.\n" +
				"  <gravity-file>\n          path to gravity file.\n" +
				"  <source>\n          source of data. Can be either OLA or SPC or TRUTH. Used to fill out fits keyword.\n"
				+ "          This cannot be derived from the input data so the user must be accurate about the source!\n"
				+ "Options:\n" +
				"  --configFile <configFile>\n          configuration file with metadata used in ancillary fits header. If no configFile\n"
				+ "          specified then ancillary fits header will contain default values - either\n"
				+ "          'unknown' or -999.0 to indicate the value is not known.\n"
				+ "          If both configFile and copyHdr are used then copyHdr will be applied first, followed\n"
				+ "          by configFile. Thus configFile will take precedence when the same keyword is found in both."
				+ "  --copyHdr <fitsFile>\n"
				+ "          copy fits header values from <fitsFile>. Used to populate keywords such as CNTR_V, UX,\n"
				+ "           UY, UZ"
				+ " keywords."
				+ " Use this to simplify generation of ancillary files that are associated with a DTM fits file\n"
				+ "  --gsdFromHdr\n          Enable this flag to use the gsd value in the supplied <fitsFile> rather than derive it using the mean edge length of the\n"
				+ "          OBJ shape model. This requires --copyHdr to also be set. Overrides the value supplied by --gsd if present\n"

				+ "  --fennebexName\n"
				+ "          Enable this flag to use FENNEBEX naming convention when creating output file.\n"
				+ "          Otherwise output filename will just be \"<gravity-file> + ancillary product .fits\"\n"
				+ "  --sigmaNan\n"
				+ "          Enable this flag to force sigma values to be NaN.\n"
				+ "  --gsd <gsd>\n"
				+ "          Explicitly specify the ground sample distance (gsd) in millimeters. Use this when the OBJ shape model\n"
				+ "          is such that one cannot get a mean edge length for the plates that matches the gsd for the associated DTM fits file\n"
				+ "          For example, a local DTM created using Maplet2FITS with a gsd of 320mm may lead to an OBJ with a mean edge length of 389mm.\n"
				+ "          By default the tool finds the mean edge length of the input OBJ and uses that for the gsd.\n"
				+ "  --local\n"
				+ "          Enable this flag if OBJ describes a local region. Determines whether the fits header contains\n"
				+ "          keywords applicable to the global region or to the local region. Default is to assume\n"
				+ "          a global product.\n"
				+ "  --verbose\n          If set then will turn on more verbose output. Will printout every NaN encountered. Used for debugging\n"
				+ "  --productOutput\n          Prints out the ancillary products created by this tool. Exits after the printout, regardless\n"
				+ "          of any other arguments.\n\n";

		return o;
	}

	/**
	 * Option flags must come before the positional arguments: parsing stops at the first token
	 * that is not a known flag, and exactly three tokens must remain after it.
	 */
	public static void main(String[] args) throws Exception
	{

		// set up default tool arguments
		List<AltPipelnEnum> fennebexConfig = new ArrayList<>();
		// Stays true unless --local is given; it chooses both the ANCIGLOBAL pipeline entry and
		// the global or local header type.
		boolean doGlobal = true;

		// parse user args
		int argCount;
		String fitsConfigFile = "";
		String copyFitsHdr = "";
		boolean gsdFromHdr = false;
		// NaN marks "no gsd supplied"; if it is still NaN after the header step, the gsd is
		// derived from the OBJ mean edge length.
		double gsd = Double.NaN;
		boolean printDesc = false;
		boolean verbose = false;
		boolean forceNan = false;
		for (argCount = 0; argCount < args.length; argCount++)
		{
			// Uses a single dash, unlike the other flags, and exits at once with status 0.
			if (args[argCount].equals("-shortDescription"))
			{
				System.out.println(defaultGravToAnci.shortDescription());
				System.exit(0);
			}
			else if (args[argCount].equals("--configFile"))
			{
				argCount++;
				fitsConfigFile = args[argCount];
			}
			else if (args[argCount].equals("--copyHdr"))
			{
				argCount++;
				copyFitsHdr = args[argCount];
			}
			else if (args[argCount].equals("--gsdFromHdr"))
			{
				gsdFromHdr = true;
			}
			else if (args[argCount].equals("--gsd"))
			{
				// set throwEx to true so that if string is not convertible to a
				// numeric, an exception will be throw
				boolean throwException = true;

				argCount++;

				// With throwException set, a value such as "abc" raises an exception here instead
				// of quietly becoming NaN.
				gsd = StringUtil.parseSafeDException(args[argCount], throwException);
			}

			else if (args[argCount].equals("--fennebexName"))
			{
				fennebexConfig.add(AltPipelnEnum.PDSNAMING);
			}
			else if (args[argCount].equals("--verbose"))
			{
				verbose = true;
			}
			else if (args[argCount].equals("--sigmaNan"))
			{
				forceNan = true;
			}
			else if (args[argCount].equals("--productOutput"))
			{
				printDesc = true;
			}
			else if (args[argCount].equals("--local"))
			{
				doGlobal = false;
			}
			else
				break;
		}

		// Checked after the flag loop but before the positional count check, so --productOutput
		// works even without the three required arguments.
		if (printDesc)
		{
			printProductDesc();
			System.out.println("Exiting tool.");
			System.exit(0);
		}

		// Added only after parsing so that a --local anywhere among the flags turns it off.
		if (doGlobal)
			fennebexConfig.add(AltPipelnEnum.ANCIGLOBAL);

		int numberRequiredArgs = 3;
		// Example: for "--local a.obj g.txt OLA", the loop stops at argCount 1, and 4 - 1 = 3
		// passes; any other remainder prints the usage text and exits with status 1.
		if (args.length - argCount != numberRequiredArgs)
		{
			System.out.println(defaultGravToAnci.fullDescription());
			System.exit(1);
		}

		// Positional order is fixed: OBJ path, gravity file path, then data source.
		String objfile = args[argCount++];
		String gravityfile = args[argCount++];
		String source = args[argCount++];

		// load native vtk library
		NativeLibraryLoader.loadVtkLibraries();

		// see if we are copying over a hdr
		FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();
		// The copied header is applied first, so config-file keywords applied next can overwrite
		// it.
		if (copyFitsHdr.length() > 0)
		{
			System.out.println("Copying fits header from:" + copyFitsHdr);
			hdrBuilder = FitsHdr.copyFitsHeader(new File(copyFitsHdr));
		}

		// see if a config file was specified and copy those fits
		// keywords to the fits header
		if (fitsConfigFile.length() > 0)
		{
			// Takes the current builder as its base, which is why the config file takes precedence
			// over --copyHdr.
			hdrBuilder = FitsHdr.configHdrBuilder(fitsConfigFile, hdrBuilder);
		}

		// parse gravity header
		hdrBuilder = DistributedGravity.parseGravityHeader(gravityfile, hdrBuilder);

		// load gravity in memory
		HashMap<FennebexDataType, float[]> cellDataArrays = loadGravity(gravityfile, hdrBuilder, verbose);

		// load OBJ file and get the gsd
		vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(objfile);
		// A header gsd overrides any --gsd value; a warning is printed when both are present.
		if (gsdFromHdr)
		{
			// Reading gsd from a header needs a header to have been copied.
			if (copyFitsHdr.length() < 1)
			{
				String errMesg = "ERROR! User wanted to copy gsd from fits header, but "
						+ "--copyHdr argument was not supplied!";
				throw new RuntimeException(errMesg);
			}
			if (Double.isNaN(gsd) == false)
				System.out.println("WARNING! --gsd will be overridden by gsd in fits header!");
			System.out.println("Trying to determine GSD from copied fits header.");
			gsd = PDSNamer.gsdFromHdr(hdrBuilder);
		}

		// Still NaN here when no gsd was given in any form, or when the header lookup produced
		// NaN; in both cases the OBJ mean edge length is used.
		if (Double.isNaN(gsd))
		{
			gsd = PolyDataUtil2.getGsd(polydata);
			System.out.println("Calculating gsd from mean edge length of OBJ (mm):" + gsd);
		}
		else
			System.out.println("Using supplied gsd (mm):" + Double.toString(gsd));

		// update the gsd and gsdi based on what we read in
		// from the obj or from what the user supplied
		hdrBuilder.setVCbyHeaderTag(HeaderTag.GSD, gsd, HeaderTag.GSD.comment());
		// Math.round gives a long that is widened back to double; for example 389.4 becomes 389.0
		// and 389.5 becomes 390.0.
		double gsdRounded = Math.round(gsd);

		// The GSDI comment carries an "[unk]" unit placeholder, which is replaced with "[mm]"
		// because gsd is in millimetres here.
		String comment = HeaderTag.GSDI.comment().replace("[unk]", "[mm]");
		hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDI, gsdRounded, comment);

		// update a few other keywords
		// update OBJ_FILE andf DATASRCF
		hdrBuilder.setVbyHeaderTag(HeaderTag.OBJ_FILE, new File(objfile).getName());
		// Only the file name goes into the header, without its directory.
		hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCF, new File(gravityfile).getName());
		// Upper-casing first means "ola" and "OLA" are treated the same.
		SrcProductType productType = SrcProductType.getType(source.toUpperCase());

		hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, productType.toString());
		// now create fits files with full headers for each gravity type
		final String basename = FilenameUtils.removeExtension(gravityfile);

		// Starts as the local header type and switches to global only when --local was not given.
		FitsHeaderType hdrType = FitsHeaderType.ANCILOCALALTWG;
		if (doGlobal)
		{
			hdrType = FitsHeaderType.ANCIGLOBALALTWG;
			// if the user wrote out a global product and one or both of the lat/lon values are not known,
			// then we must force both to be unknown for the global product
			hdrBuilder = FitsHdr.FitsHdrBuilder.checkGlobalLatLon(hdrBuilder);
		}
		else
		{
			// The return value is not assigned here, unlike the global branch.
			FitsHdr.FitsHdrBuilder.checkLocalLatLon(hdrBuilder);
		}

		// Sets the production date as the last header change before writing.
		hdrBuilder = hdrBuilder.setDateprod();
		// Output names are built from the gravity path without its extension, so the files land
		// beside the gravity file.
		FennebexFits.saveAnciFitsSetwithErrors(polydata, fennebexConfig, hdrBuilder, hdrType, cellDataArrays, forceNan, gravitySet,
				basename);

	}

	/**
	 * Builds the initial gravitySet from FennebexDataType.anciGravitySet.
	 */
	private static List<FennebexDataType> initProductSet()
	{
		List<FennebexDataType> productList = new ArrayList<>();
		// This copies the entries into a new list, so editing gravitySet does not change
		// FennebexDataType.anciGravitySet.
		productList.addAll(FennebexDataType.anciGravitySet);
		return productList;
	}

	/**
	 * Expects one ignored line, then density, rotation rate and reference potential lines (the
	 * last whitespace token of each is the value), then a comma-separated column header, then
	 * comma-separated data rows in column order. The three scalars go into hdrBuilder. Columns
	 * whose names map to no data type are dropped from the returned map.
	 */
	public static HashMap<FennebexDataType, float[]> loadGravity(String gravityfile, FitsHdr.FitsHdrBuilder hdrBuilder,
			boolean verbose) throws IOException, HeaderCardException
	{
		// The reader chain is closed in the finally block, even when parsing throws.
		InputStream fs = new FileInputStream(gravityfile);
		InputStreamReader isr = new InputStreamReader(fs);
		BufferedReader in = new BufferedReader(isr);
		try
		{

		// Insertion order matters: the i-th key must pair with the i-th comma-separated token on
		// each data row.
		LinkedHashMap<String, List<Double>> data = new LinkedHashMap<>();

		// skip first line
		String line = in.readLine();

		// parse density from second line
		line = in.readLine();
		// Example: "density = 1.19" splits into three tokens and only "1.19" is parsed.
		String[] tokens = line.trim().split("\\s+");
		double density = StringUtil.parseSafeD(tokens[tokens.length - 1].trim());
		if (Double.isNaN(density))
			System.out.println("WARNING! density value is NaN in file:" + gravityfile);
		else
			System.out.println("Parsed DENSITY from gravity file");

		// Written to the header even when NaN, after the warning is printed.
		hdrBuilder.setVCbyHeaderTag(HeaderTag.DENSITY, density, HeaderTag.DENSITY.comment());

		// parse rotation rate from third line
		line = in.readLine();
		tokens = line.trim().split("\\s+");
		double rotationRate = StringUtil.parseSafeD(tokens[tokens.length - 1].trim());
		if (Double.isNaN(rotationRate))
			System.out.println("WARNING! rotation rate value is NaN in file:" + gravityfile);
		else
			System.out.println("Parsed ROT_RATE (rotation rate) from gravity file");
		hdrBuilder.setVCbyHeaderTag(HeaderTag.ROT_RATE, rotationRate, HeaderTag.ROT_RATE.comment());

		// parse reference potential line
		line = in.readLine();
		tokens = line.trim().split("\\s+");
		double refPotential = StringUtil.parseSafeD(tokens[tokens.length - 1].trim());
		if (Double.isNaN(refPotential))
			System.out.println("WARNING! reference potential value is NaN in file:" + gravityfile);
		else
			System.out.println("Parsed REF_POT (reference potential); from gravity file");
		hdrBuilder.setVCbyHeaderTag(HeaderTag.REF_POT, refPotential, HeaderTag.REF_POT.comment());

		line = in.readLine();
		tokens = line.trim().split(",");

		for (String word : tokens)
		{
			// Removes a parenthesised unit before use as a key; "g_x (m/s^2)" becomes "g_x". The
			// greedy match also strips everything between the first "(" and the last ")".
			String key = word.replaceAll("\\(.*\\)", "").trim();
			System.out.println(key);
			data.put(key, new ArrayList<Double>());
		}

		// Zero-based index of the current data row, used only in the error report.
		int counter = 0;
		// Counts unparseable values per column, kept in the order each column first had one.
		HashMap<String, Integer> nanTrack = new LinkedHashMap<String, Integer>();
		while ((line = in.readLine()) != null)
		{
			tokens = line.trim().split(",");
			int i = 0;
			// Walks the columns in header order while i walks the row's tokens.
			for (String arrayName : data.keySet())
			{
				try
				{
					String value = tokens[i++].trim();
					// when parseSafe returns NaN, that means the user did not necessarily have a NaN value
					// in the input file but rather we could not convert it to a numeric so set it to a NaN.
					double dFromString = StringUtil.parseSafeD(value);
					// A NaN here can come from literal NaN text or from text that is not numeric;
					// both are counted the same way.
					if (Double.isNaN(dFromString))
					{
						if (verbose)
						{
							System.out.println("WARNING! could not convert string to double in file:" + gravityfile);
							System.out.println("arrayName:" + arrayName);
							System.out.println("string:" + value);
							System.out.println("Setting to NaN");
						}

						if (nanTrack.containsKey(arrayName))
						{
							int nanCount = nanTrack.get(arrayName);
							nanCount++;
							nanTrack.put(arrayName, nanCount);
						}
						else
							nanTrack.put(arrayName, 1);
					}
					// NaN values are still appended so every column list keeps one entry per data
					// row.
					data.get(arrayName).add(dFromString);
				}
				catch (NumberFormatException ne)
				{
					// Reports the failing row index and text, then ends the whole process with
					// status 1.
					ne.printStackTrace();
					System.out.println("Stopping with error in GravityToAncillaryFits.loadGravity()");
					System.out.println("line#" + String.valueOf(counter));
					System.out.println("line:" + line);
					System.exit(1);
				}
			}
			counter++;
		}

		// Closing a second time in the finally block does nothing, since closing an already closed
		// BufferedReader has no effect.
		in.close();

		// Prints a summary of NaN counts per column once the whole file has been read.
		if (nanTrack.isEmpty() == false)
		{
			System.out.println("Warning! Found NaNs for the following:");
			for (String name : nanTrack.keySet())
				System.out.println(name + ":" + nanTrack.get(name) + " NaNs");
		}

		HashMap<FennebexDataType, float[]> dataPrimitive = new HashMap<FennebexDataType, float[]>();
		for (String key : data.keySet())
		{
			System.out.println("key:" + key);
			// Converts the cleaned column name to a data type; NA means the name has no known
			// mapping.
			FennebexDataType prodFromKey = FennebexDataTypeFactory.fromHeaderValue(key);

			// don't try and add a product that is NA to the gravity set
			// because we don't have a mapping of what that is
			if (prodFromKey == FennebexDataType.NA)
				continue;

			System.out.println("altwgdatatype:" + prodFromKey);
			// Values are narrowed from double to float; if two columns map to the same type, the
			// later column replaces the earlier one.
			dataPrimitive.put(prodFromKey, MathUtil.listDToFloat(data.get(key)));

		}
		return dataPrimitive;
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Prints one "IDENTIFIER:description" line for each entry in gravitySet.
	 */
	private static void printProductDesc()
	{
		System.out.println(
				"Here is the list of products created by this tool, by ENUM identifier and description:");
		for (FennebexDataType thisType : gravitySet)
		{
			System.out.printf("%s:%s\n", thisType.toString(), thisType.getDesc());
		}

	}

	// update the given list of ancillary fits with any header changes for a
	// given gravity plane type
	private static void updateHeaderbyGravType(List<File> anciFits, FennebexDataType gravType,
			Map<AltPipelnEnum, String> pipeConfig)
					throws IOException, FitsException
	{
		// tilt major axis and tilt minor axis are set from the configured value,
		// tilt major axis PA = 0

		double tiltRms = -999.0;
		// Uses the configured GTILTMAJAXIS value when present, otherwise the enum default, so the
		// -999.0 start value is always replaced.
		if (pipeConfig.containsKey(AltPipelnEnum.GTILTMAJAXIS))
			tiltRms = StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.GTILTMAJAXIS));
		else
			tiltRms = StringUtil.parseSafeD(AltPipelnEnum.getDefault(AltPipelnEnum.GTILTMAJAXIS));

		// Example: a configured 0.005 becomes 5.0; a value that does not parse stays NaN after
		// scaling.
		tiltRms *= 1000;
		for (File anciGravFile : anciFits)
		{

			// Files the fragment search matched without a .fits extension are reported and left
			// alone.
			if (anciGravFile.getName().endsWith(".fits"))
			{

				System.out.println("updating:" + anciGravFile.getName());
				System.out.println("tiltRad is:" + Double.toString(tiltRms));

				// update the header fits
				Fits inf = new Fits(anciGravFile);
				try
				{
				// Only the primary HDU header is changed.
				Header primaryHdr = inf.getHDU(0).getHeader();
				HeaderCard mutatedHdrCard = new HeaderCard(HeaderTag.TILT_MAJ.toString(), tiltRms,
						HeaderTag.TILT_MAJ.comment());

				boolean isString = false;
				// MODIFY with isString false writes the card as a numeric value.
				HdrCardMutator mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY,
						mutatedHdrCard.getKey(), mutatedHdrCard, isString);
				HdrCardMutator.doOperation(primaryHdr, mutator);

				// TILT_MIN gets the same scaled value as TILT_MAJ.
				mutatedHdrCard = new HeaderCard(HeaderTag.TILT_MIN.toString(), tiltRms,
						HeaderTag.TILT_MIN.comment());

				isString = false;
				mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY,
						mutatedHdrCard.getKey(), mutatedHdrCard, isString);
				HdrCardMutator.doOperation(primaryHdr, mutator);

				// The position angle is always set to zero.
				mutatedHdrCard = new HeaderCard(HeaderTag.TILT_PA.toString(), 0.0,
						HeaderTag.TILT_PA.comment());

				isString = false;
				mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY,
						mutatedHdrCard.getKey(), mutatedHdrCard, isString);
				HdrCardMutator.doOperation(primaryHdr, mutator);

				// Writes the changed header back into the existing file in place.
				primaryHdr.rewrite();
				}
				finally
				{
					// Closes the file whether or not the rewrite succeeds.
					inf.close();
				}
			}
			else
				System.out.println("Skipping update of:" + anciGravFile.getName() + "; not a fits file.");
		}
	}

	// anciDir is the directory to search within
	public static void updateAnciGravFitsHeader(File anciDir, Map<AltPipelnEnum, String> pipeConfig)
	{
		// try and find the files in the anci directory
		for (FennebexDataType gravType : gravitySet)
		{
			// Files are found by each product's file-name fragment, not by an exact name.
			String fileFrag = gravType.getFileFrag();
			// Searches only the given directory; a product with no match is skipped.
			List<File> filesInDir = FileUtil.findByFrag(fileFrag, anciDir);

			// probably never will find more than one for a given product but
			// still pass it into method as a list since we wrote it to handle
			// a list
			if (filesInDir.size() > 0)
			{
				try
				{
					// update header info
					updateHeaderbyGravType(filesInDir, gravType, pipeConfig);
				}
				catch (IOException | FitsException e)
				{
					// Any failure for a product stops the whole update by throwing, after printing
					// the stack trace.
					e.printStackTrace();
					// The message lists every file matched for that product, each ending with a
					// newline.
					StringBuilder sb = new StringBuilder(
							"ERROR while trying to update fits header for files:");
					for (File thisFile : filesInDir)
						sb.append(thisFile.getAbsolutePath().toString() + "\n");
					throw new RuntimeException(sb.toString());
				}
			}
		}
	}
}
