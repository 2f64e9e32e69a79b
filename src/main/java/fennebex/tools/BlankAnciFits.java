/*
 * Writes an ancillary FITS file that is either header-only or a template whose table columns come
 * from a source FITS file. main parses leading flags, requires exactly one remaining argument as
 * the output path, and picks a header type from --makeTemplate and --local. createBlankAnciFits
 * and createTemplateFits both start with initBuilder, which seeds a header builder from the source
 * file's header and then lets a config file override it. The template path then reads the source
 * table's columns, sets PRODNAME from the output file name or a generated FENNEBEX name, and
 * writes those columns with the assembled header cards.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.AnciFitsColumn;
import fennebex.util.AnciFitsHeader;
import fennebex.util.FitsHdr;
import fennebex.util.FitsHeaderFactory;
import fennebex.util.FitsUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nom.tam.fits.BasicHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;
import nom.tam.fits.TableHDU;

public class BlankAnciFits  implements FENNEBEXTool
{
	/**
	 * Null when no config file was given, and initBuilder then skips the override step.
	 */
	private final Path configFile;
	/**
	 * Null when no source file was given; createTemplateFits refuses to run in that case, while
	 * the blank path starts from an empty builder.
	 */
	private final Path sourceFits;
	/**
	 * Not final: createTemplateFits may swap the file-name part for the FENNEBEX name.
	 */
	private String outAnciFile;

	@Override
	public String shortDescription()
	{
		String description =
				"Creates an ancillary fits file that contains only header information or a template ancillary fits file.";
		return description;
	}

	@Override
	public String fullDescription()
	{
		String description =
				ToolsVersion.getVersionString() +
						"\n\n" +
						"This program creates a blank FENNEBEX ancillary fits file that contains only header information.\n" +
						"This program can also create a GENERIC template ancillary file when the user passes\n" +
						"the --makeTemplate argument. If so then it uses the source fits file to create\n" +
						"a GENERIC template anci file.\n" +
						"When creating a GENERIC template anci file the program uses the data contained in the source\n" +
						"fits file to fill out the facet number, lat, lon, radius, and example data and sigma columns.\n" +
						"Fits keyword content can be modified using the --configFile argument.\n" +
						"This program supports the creation of scalar\n" +
						"(six column) or vector (10 column) template ancillary files.\n" +
						"Usage: BlankAnciFits [options] <output-ancillary-fits-file> \n\n" +
						"Where:\n" +
						"  <output-ancillary-fits-file>\n" +
						"          complete path to output ancillary FITS file\n" +
						"Options:\n" +
						"  --configFile <configFile>\n" +
						"          configuration file specifying FITS Keyword values to set in output fits header.\n" +
						"          If no configFile specified then output fits header will contain default\n" +
						"          values. If --source-fits is also passed then output fits header\n" +
						"          will initially contain the keyword/value pairs from the source fits file.\n" +
						"          Keyword-value pairs in the configuration file will take precedence\n" +
						"          if there are duplicate keywords found in both the configFile and the\n" +
						"          source-fits file.\n" +
						"  --local\n" +
						"          designates the output anci fits file as a local product type. This affects\n" +
						"          the keywords included in the output fits header as the keyword list is\n" +
						"          slightly different when dealing with local vs. global anci fits files.\n" +
						"  --makeTemplate\n" +
						"          If passed then the user must also pass the source fits file via --source-fits. The\n"+
						"          source fits file data columns used as the basis for the GENERIC template fits file.\n"+
						"  --source-fits <source fits file>\n"+
						"          source fits file whose header will be used to fill out information in the\n" +
						"          ancillary fits header. The source fits file is assumed to contain only 6 columns\n"+
						"          where columns are:                facet number, lat, lon, radius, data value, data value error.\n"+
						"          If the '--isVector' flag is set then the source fits file is assumed to contain 10 columns.\n"+
						"  --isVector Flag denoting that the <source fits file> contains 10 columns, where columns are:\n" +
						"                facet number, lat, lon, radius, data_x value, data_x error, data_y value, data_y error, data_z value, data_z error.\n" +
						"  --fennebexName\n" +
						"          If passed then the output filename will be overridden and replaced with the fennebex naming convention\n\n\n";
		return description;
	}

	/**
	 * Chooses the vector template product type and is passed to saveAncillaryFits for ten-column
	 * output.
	 */
	private boolean isVector = false;

	BlankAnciFits()
	{
		// Empty strings make both paths null; this instance is only used to print descriptions.
		this("", "", "", false);
	}

	BlankAnciFits(final String configFile, final String sourceFits, final String outAnciFile, final boolean isVector)
	{
		// An empty string means the file was not given and becomes a null path, so no Path is ever
		// built from an empty string.
		if (configFile.length() < 1)
			this.configFile = null;
		else
			this.configFile = Paths.get(configFile);

		if (sourceFits.length() < 1)
			this.sourceFits = null;
		else
			this.sourceFits = Paths.get(sourceFits);

		this.outAnciFile = outAnciFile;
		this.isVector = isVector;
	}

	public static void main(String[] args) throws Exception
	{
		int i = 0;
		String fitsConfigFile = "";
		String sourceFitsFile = "";
		boolean makeTemplate = false;
		boolean isVector = false;
		boolean localFits = false;
		boolean fennebexNaming = false;
		for (i = 0; i < args.length; i++)
		{
			if (args[i].equals("-shortDescription"))
			{
				System.out.println(new BlankAnciFits().shortDescription());
				System.exit(0);
			}
			else if (args[i].equals("--configFile"))
			{
				++i;
				// Flags that take a value consume the next argument; parsing ends at the first
				// argument that is not a recognized flag.
				fitsConfigFile = args[i];
			}
			else if (args[i].equals("--makeTemplate"))
			{
				makeTemplate = true;
			}
			else if (args[i].equals("--isVector"))
			{
				isVector = true;
			}
			else if (args[i].equals("--local"))
			{
				localFits = true;
			}
			else if (args[i].equals("--fennebexName"))
			{
				fennebexNaming = true;
			}
			else if (args[i].equals("--source-fits"))
			{
				++i;
				sourceFitsFile = args[i];
			}
			else
			{
				break;
			}
		}

		final int numberRequiredArgs = 1;
		// Exactly one positional argument must remain; with none or more than one, the usage text
		// is printed and the process exits with status 1. Example: "--local out.fits" leaves i at
		// 1 and one argument.
		if ((args.length - i) != numberRequiredArgs)
		{
			System.out.println(new BlankAnciFits().fullDescription());
			System.exit(1);
		}

		String outAnciFile = args[i++];
		BlankAnciFits blankAnciFits = new BlankAnciFits(fitsConfigFile, sourceFitsFile, outAnciFile, isVector);

		// Templates use the GENERIC header types and blank files the FENNEBEX types below; --local
		// picks the local variant in either case.
		FitsHeaderType fitsHeaderType = FitsHeaderType.ANCIGLOBALGENERIC;
		if ( localFits ) fitsHeaderType = FitsHeaderType.ANCILOCALGENERIC;

		if ( makeTemplate )
		{
			blankAnciFits.createTemplateFits(fitsHeaderType, fennebexNaming);
		}
		else
		{
			if ( localFits )
			{
				// Blank files use the ALTWG header types, which replace the GENERIC choice made
				// above.
				fitsHeaderType = FitsHeaderType.ANCILOCALALTWG;
			}
			else
			{
				fitsHeaderType = FitsHeaderType.ANCIGLOBALALTWG;
			}
			blankAnciFits.createBlankAnciFits(fitsHeaderType);
		}
	}

	/**
	 * Builds the starting header. The source file's cards are copied first and the config file is
	 * applied on top of that builder, so config values win for keywords found in both. If either
	 * file is given but missing or unreadable, an error is printed and the process exits with
	 * status 1; with neither file, an empty builder is returned.
	 */
	private FitsHdr.FitsHdrBuilder initBuilder() throws HeaderCardException {
		FitsHdr.FitsHdrBuilder hdrBuilder = new FitsHdr.FitsHdrBuilder();

		if (sourceFits != null) {
			if (!Files.exists(sourceFits)) {
				System.err.println("ERROR! source fits:" + sourceFits.toAbsolutePath().toString() + " is not a valid file!");
				System.err.println("Stopping with error!");
				System.exit(1);
			}

			Map<String, HeaderCard> map = null;
			try {
				map = FitsUtil.getFitsHeaderAsMap(sourceFits.toAbsolutePath().toString());
			} catch (FitsException | IOException e) {
				e.printStackTrace();
				System.err.println("ERROR when trying to parse fits file:" + sourceFits);
				System.err.println("Stopping with error!");
				System.exit(1);
			}
			if (map != null) {
				hdrBuilder = FitsHdr.copyFitsHeader(map);
			}
		}

		if (configFile != null) {
			if (!Files.exists(configFile)) {
				System.err.println("ERROR! fits config file:" + configFile.toAbsolutePath().toString() + " is not a valid file!");
				System.err.println("Stopping with error!");
				System.exit(1);
			}

			try {
				hdrBuilder = FitsHdr.configHdrBuilder(configFile.toAbsolutePath().toString(), hdrBuilder);
			} catch (IOException e) {
				e.printStackTrace();
				System.err.println("ERROR when trying to parse config file:" + configFile);
				System.err.println("Stopping with error!");
				System.exit(1);
			}
		}
		return hdrBuilder;
	}

	public void createBlankAnciFits(final FitsHeaderType fitsHeaderType) throws FitsException, IOException
	{
		FitsHdr.FitsHdrBuilder hdrBuilder = initBuilder();
		// No pipeline entries are passed, so the file receives only header content.
		List<AltPipelnEnum> fennebexConfig = new ArrayList<AltPipelnEnum>();

		try {
			FennebexFits.saveBlankAnciFits(fennebexConfig, outAnciFile, hdrBuilder, fitsHeaderType);
		} catch (FitsException | IOException e) {
			System.err.println("ERROR while trying to create blank Ancillary FITS File!");
			System.err.println("Exiting from BlankAnciFits.createAnciFits()");
			// The exception is rethrown after the message, so main ends with it instead of exiting
			// quietly.
			throw e;
		}
 	}

	/**
	 * Needs a source FITS file whose HDU 1 is a table, and that table's column arrays become the
	 * template's data. fitsHeaderType also sets the global flag for FENNEBEX naming, where only
	 * ANCIGLOBALGENERIC counts as global. outAnciFile is replaced when fennebexNaming is set.
	 */
	public void createTemplateFits(final FitsHeaderType fitsHeaderType, final boolean fennebexNaming) throws IOException, FitsException
	{
		Path outPath = null;
		FitsHdr.FitsHdrBuilder hdrBuilder = initBuilder();
		// DATASRCS gets a placeholder after initBuilder has run, so it overrides any value from
		// the source header or the config file.
		hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCS, "FillMeIn");

		// initBuilder checks for the source file only when sourceFits is set, so a template
		// request without --source-fits is stopped here.
		if (sourceFits == null)
		{
			System.err.println("ERROR! Cannot create a template file with out a source anci fits file!");
			System.exit(1);
		}
		else if (!Files.exists(sourceFits))
		{
			System.err.println("ERROR! file:" + sourceFits.toAbsolutePath().toString() + " does not exist!");
			System.exit(1);
		}
		System.out.println("using fits:" + sourceFits.getFileName().toString() + " as source fits");

		// read the columns from source fits file to use as template
		// getting the columns, so we know the number of columns to use
		Fits inFits = new Fits(sourceFits.toAbsolutePath().toString());
		// Index 1 is the first extension after the primary HDU. The cast assumes it is a table,
		// and the columns are taken before the file is closed.
		BasicHDU<?> h = inFits.getHDU(1);
		Object[] cols = ((TableHDU<?>) h).getColumns();
		inFits.close();

		if ( fennebexNaming )
		{
			System.out.println("changing output filename to match FENNEBEX naming convention");
			FennebexDataType altProdType = FennebexDataType.TPLATEANCI;
			if ( isVector ) altProdType = FennebexDataType.TPLATEANCIVEC;

			boolean isGlobal = false;
			if ( fitsHeaderType.equals(FitsHeaderType.ANCIGLOBALGENERIC) ) isGlobal = true;
			// The base name is derived from the builder's current values, so it reflects both the
			// source header and the config overrides.
			final String altwgbaseName = PDSNamer.fennebexBaseName(hdrBuilder, altProdType, isGlobal);
			final String fennebexFitsName = altwgbaseName + ".fits";

			System.out.println("replacing PRODNAME with:" + fennebexFitsName);
			hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, fennebexFitsName);

			outPath = Paths.get(outAnciFile);
			// resolveSibling swaps only the file-name part for the FENNEBEX name, so PRODNAME and the
			// written file share that name.
			outAnciFile = outPath.resolveSibling(fennebexFitsName).toString();
		}
		else
		{
			outPath = Paths.get(outAnciFile);
			String filePart = outPath.getFileName().toString();

			System.out.println("replacing PRODNAME with:" + filePart);
			// Without FENNEBEX naming, PRODNAME is the output file name without its directory.
			hdrBuilder.setVbyHeaderTag(HeaderTag.PRODNAME, filePart);
		}
		System.out.println("Writing to:" + outAnciFile);

		// The factory chooses the header layout by fitsHeaderType and turns the built values into
		// the list of cards that is written to the file.
		FitsHdr fitsHdr = hdrBuilder.build();
		AnciFitsHeader fennebexFitsHeader = FitsHeaderFactory.getAnciHeader(fitsHdr, fitsHeaderType);
		List<HeaderCard> headerCards = fennebexFitsHeader.createFitsHeader();

		boolean isAscii = false;
		// isAscii is false, so the table is binary, and placeholder unit strings are written for the value
		// and sigma columns.
		FennebexFits.saveAncillaryFits(cols, headerCards, outAnciFile, isAscii, AnciFitsColumn.VALUE.colName(), "TBDCOLUNITS", "TBDSIGMAUNITS", isVector);

		System.out.println("Done writing to:" + outAnciFile);
	}
}
