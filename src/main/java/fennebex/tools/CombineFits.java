/*
 * Concatenates the image cubes of two FITS files into a new FITS file. combine loads the first
 * cube and its header, then takes the first file's plane header cards plus a 1-based range of the
 * second file's cards from getSecondPlanes. loadSecondFits loads the matching planes of the second
 * cube using 0-based bounds. combine then renumbers the plane cards as consecutive PLANE keys,
 * concatenates the arrays and saves them with the adjusted header. main parses the command line
 * with JCommander and handles the short-description and help flags. Load and save failures print a
 * message and exit with status 1.
 */
package fennebex.tools;

import fennebex.util.FennebexFits;
import fennebex.util.FitsUtil;
import fennebex.util.JCommanderUsage;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * Creates a fits file that consists of the combined image cubes from two input
 * fits files. The planes of the first fits file are followed by a (optionally
 * subset) range of planes from the second fits file.
 *
 */
public class CombineFits implements FENNEBEXTool {

	/**
	 * Built with the private constructor and used only to print the descriptions.
	 */
	private static final CombineFits defaultObj = new CombineFits();

	@Override
	public String shortDescription() {
		String o = "Creates a fits file that consists of the combined image cubes from "
				+ "two input fits files. Work in Progress.";
		return o;
	}

	@Override
	public String fullDescription() {
		StringBuilder builder = new StringBuilder();
		Arguments arguments = new Arguments();
		JCommander jcommander = new JCommander(arguments);
		jcommander.setProgramName("CombineFits");
		// Usage is laid out by JCommanderUsage at a column width of 100, with commandDescription
		// passed in as the leading text.
		JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
		jcUsage.setColumnSize(100);
		jcUsage.usage(builder, 4, arguments.commandDescription);
		return builder.toString();
	}

	private CombineFits() {

	}
	private String fits1File;
	private String fits2File;
	private String outFile;

	/**
	 * Only stores and echoes the three paths; nothing is checked or opened until combine runs.
	 */
	public CombineFits(String fits1, String fits2, String outFile) {
		this.fits1File = fits1;
		this.fits2File = fits2;
		this.outFile = outFile;
		System.out.println("fits1 file:" + this.fits1File);
		System.out.println("fits2 file:" + this.fits2File);
		System.out.println("output fits file:" + this.outFile);

	}

	private static class Arguments {

		private final String commandDescription = ToolsVersion.getVersionString()
				+ "\n" + "Creates a fits file that consists of the combined image cubes\n"
				+ "from two input fits files. The input files must have the same\n"
				+ "NAXIS1, NAXIS2 values (i.e. rows, cols in the image cube).\n"
				+ "The new image cube will contain planes from fits1 followed by\n"
				+ "planes from fits2. Planes order will remain the same as the \n"
				+ "order in the input fits files. I.e. cubes are concatenated.\n"
				+ "PLANES keywords in either fits header are assumed to describe the\n"
				+ "planes contained; the output FITS file will contatenate the PLANES\n"
				+ "keywords found in both input files.\n"
				+ "All planes from fits1 will be included in the output fits file. The user\n"
				+ "has the option of defining a subset of planes from fits2 that will be included\n"
				+ "in the output fits file. This is done by using the --startPlane and --endPlane\n"
				+ "arguments.\n";

		@Parameter(names = "-help", help = true)
		private boolean help;

		@Parameter(names = "--startPlane", description = "optional, defines the first plane from fits2"
				+ "to be included in the output fits file. Plane numbering starts at 1 for the first plane."
				+ "The default start plane is 1.", required = false)
		private int startPlane = 1;

		/**
		 * A negative value means "through the last plane of fits2": both getSecondPlanes and
		 * loadSecondFits replace a negative end with the plane count.
		 */
		@Parameter(names = "--endPlane", description = "optional, defines the last plane from fits2"
				+ "to be included in the output fits file. Plane numbering starts at 1 for the first plane."
				+ "The default end plane is N, where N is the last plane in fits2.", required = false)
		private int endPlane = -1;

		/**
		 * Positional arguments, in order: fits1, fits2 and the output path.
		 */
		@Parameter(description = "Usage: CombineFits <fits1> <fits2> <outFits>\n\n"
				+ "Where:\n"
				+ "   <fits1>     = path to first fits file. Planes from this file\n"
				+ "                 will be first in the output fits file.\n"
				+ "   <fits2>     = path to second fits file. Planes from this file\n"
				+ "                 will appear after planes from the first fits file.\n"
				+ "   <outFits>   = path to output fits file\n\n")
		private List<String> files = new ArrayList<>();

		@Parameter(names = "-shortDescription", hidden = true)
		private boolean shortDescription = false;

	}

	public static void main(String[] args) throws IOException {

		Arguments arg = new Arguments();
		JCommander command = new JCommander(arg);
		try {
			command.parse(args);
		} catch (ParameterException ex) {
			System.out.println(defaultObj.fullDescription());
			System.out.println("Error parsing input arguments:");
			System.out.println(ex.getMessage());
			command = new JCommander(arg);
			System.exit(1);
		}

		// Checked only after parsing, so unlike ChangeFitsHeader a parse error prints the full
		// usage even when -shortDescription is given.
		if (arg.shortDescription) {
			System.out.println(defaultObj.shortDescription());
			System.exit(0);
		}

		if (args.length < 1 || arg.help) {
			System.out.println(defaultObj.fullDescription());
			System.exit(0);
		}
		
		System.out.println("Warning: Still a work in progress. Exiting...");
		System.exit(1);

		System.out.println("Running CombineFits!");

		// make sure JNI libraries loaded
		NativeLibraryLoader.loadVtkLibraries();

		List<String> filenames = arg.files;
		if (filenames.size() != 3) {
			System.out.println("ERROR! fits1 file, fits2 file, output fits file are required!");
			System.out.println("Exiting!");
			System.exit(1);
		} 
		final String fits1 = filenames.get(0);
		final String fits2 = filenames.get(1);
		final String outFile = filenames.get(2);
		final int startPlane = arg.startPlane;
		final int endPlane = arg.endPlane;

		final CombineFits combineFits = new CombineFits(fits1, fits2, outFile);

		try {
			combineFits.combine(startPlane, endPlane);
		} catch (final HeaderCardException ex) {
			ex.printStackTrace();
			final String errMesg = "ERROR with HeaderCards";
			throw new RuntimeException(errMesg);
		}
	}

	/**
	 * @param startPlane first plane from fits2 to include in output fits file.
	 * Planes start at 1.
	 * @param endPlane last plane from fits2 to include in output fits file.
	 * Planes start at 1
	 */
	private void combine(final int startPlane, final int endPlane) throws IOException, HeaderCardException {
		final int[] axes1 = new int[3];
		double[][][] indata = null;
		try {
			indata = FitsUtil.loadFits(fits1File, axes1);
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			System.out.println("Error trying to load input fits file:" + fits1File);
			System.exit(1);
		}
		
		// Retrieve fits1 header to use when generating output fits file.
		Map<String, HeaderCard> map = null;
		try {
			// The output header starts from fits1's header map, so each fits1 keyword not replaced
			// below is carried into the output file.
			map = FitsUtil.getFitsHeaderAsMap(fits1File);
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			System.out.println("Error trying to retrieve fits header as map from:" + fits1File);
			System.exit(1);
		}

		// retrieve HeaderCards that pertain to planes
		List<HeaderCard> planes = new ArrayList<>();
		try {
			planes = FennebexFits.getPlaneHeaderCards(fits1File);
		} catch (FitsException e1) {
			e1.printStackTrace();
			System.out.println("Error trying to retrieve plane names from:" + fits1File);
			System.exit(1);
		}
		
		List<HeaderCard> planes2 = new ArrayList<>();
		try {
			// getSecondPlanes takes the 1-based range as given, while loadSecondFits below
			// receives it shifted by one. With the defaults (1, -1), getSecondPlanes returns every
			// card, and loadSecondFits gets (0, -2); that end is still negative, so it also
			// selects the whole cube.
			planes2 = getSecondPlanes(startPlane, endPlane);
		} catch (FitsException e1) {
			e1.printStackTrace();
			final String errMesg = "ERROR trying to get plane list from " + fits2File;
			throw new RuntimeException(errMesg);
		}
		// fits1's cards come first, so the output plane order is all fits1 planes followed by the
		// chosen fits2 planes.
		planes.addAll(planes2);

		// load fits2 file
		final double[][][] indata2 = loadSecondFits(startPlane - 1,
				endPlane - 1); // input is in terms of planes [1, N] while array
								// indices are [0, N-1]

		// concatenate planes into one hashmap
		int cc = 1;
		// Renumbers from 1 in list order. With 3 fits1 cards and fits2 planes 2 to 3, PLANE1 to
		// PLANE3 hold fits1's values and PLANE4 and PLANE5 hold fits2's planes 2 and 3. Each card
		// keeps its value and comment, and put replaces any existing map entry with the same key.
		for (HeaderCard planeCard : planes) {
			final String key = "PLANE" + cc;
			System.out.println("plane:" + key + ", val:" + planeCard.getValue());
			map.put(key, new HeaderCard(key, planeCard.getValue(), planeCard.getComment()));
			cc++;
		}
		
		System.out.println("indata length:" + indata.length);
		System.out.println("indata2 length:" + indata2.length);
		final double[][][] inData = MathUtil.concat3D(indata, indata2);
		System.out.println("inData length:" + inData.length);
		
		// reset the naxis3 parameter in the map (aka header)
		map.put("NAXIS3", new HeaderCard("NAXIS3", inData.length, null));

		// NAXIS3 has just been set to inData.length, so the saved header's third axis counts the
		// concatenated planes rather than fits1's original count.
		try {
			System.out.println("writing new fits file to:" + outFile);
			FitsUtil.saveFits(inData, outFile, FitsUtil.map2HeaderCards(map));
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			System.out.println("Error trying to save fits file to:" + outFile);
			System.exit(1);
		}
	}

	/**
	 * @param startPlane first plane, starting at 1
	 * @param endPlane last plane, starting at 1; negative means the last plane
	 * @return subset of plane names in fits2File for the range [startPlane, endPlane]
	 */
	private List<HeaderCard> getSecondPlanes(final int startPlane, int endPlane) throws FitsException, IOException {
		List<HeaderCard> planes = new ArrayList<>();
		planes = FennebexFits.getPlaneHeaderCards(fits2File);
		// Shortcut for the default range: returns the full card list unchanged.
		if (startPlane == 1 && endPlane < 0) {
			return planes;
		}
		final int nPlanes = planes.size();
		// Example with 5 plane cards: start 2 and end 9 warns and clamps end to 5, and the loop
		// then copies indices 1 to 4, which are planes 2 to 5; start 4 and end 2 throws.
		if (endPlane < 0) {
			endPlane = nPlanes;
		} else if (endPlane > nPlanes) {
			System.out.println("WARNING! user desired endplane:" + endPlane + " is greater than "
					+ "the " + nPlanes + " planes found in " + fits2File + "!");
			System.out.println("Setting endPlanes to " + nPlanes);
			endPlane = nPlanes;
		}
		if (startPlane > endPlane) {
			final String errMesg = "ERROR! startPlane:" + startPlane + " > endPlane:" + endPlane;
			throw new RuntimeException(errMesg);
		}
		
		// copy subset of planes
		final List<HeaderCard> newPlanes = new ArrayList<>();
		// Maps the inclusive 1-based range to list indices startPlane-1 through endPlane-1.
		for (int ii = startPlane - 1; ii < endPlane; ii++) {
			newPlanes.add(planes.get(ii));
		}
		return newPlanes;
	}
	
	/**
	 * Takes 0-based bounds from combine. The pair (0, negative) returns the whole cube; otherwise
	 * a negative end becomes the plane count and a larger end is clamped to it, before
	 * MathUtil.subsetPlaneArray extracts the range.
	 */
	private double[][][] loadSecondFits(final int startPlane, int endPlane) {
		final int[] axes2 = new int[3];
		double[][][] indata2 = null;
		try {
			indata2 = FitsUtil.loadFits(fits2File, axes2);
		} catch (FitsException | IOException e) {
			e.printStackTrace();
			System.out.println("Error trying to load input fits file:" + fits2File);
			System.exit(1);
		}
		if (startPlane == 0 && endPlane < 0) {
			return indata2;
		}
		final int nPlanes = indata2.length;
		if (endPlane < 0) {
			endPlane = nPlanes;
		} else if (endPlane > nPlanes) {
			System.out.println("WARNING! user desired endplane:" + endPlane + " is greater than "
					+ "the " + nPlanes + " planes found in " + fits2File + "!");
			System.out.println("Setting endPlanes to " + nPlanes);
			endPlane = nPlanes;
		}
		
		double[][][] subsetArray = MathUtil.subsetPlaneArray(indata2, startPlane, endPlane);
		return subsetArray; 
	}
	
}
