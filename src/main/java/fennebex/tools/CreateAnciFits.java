/*
 * Builds an ancillary FITS table from an OBJ triangle shape model. The per-facet values come
 * either from a CSV file or, in template mode, are all zero. main defines and parses the options,
 * loads the native VTK libraries and checks that the OBJ file exists. It then sends any data value
 * containing "TEMPLATE" to makeTemplate and everything else to makeAnci. Both paths build header
 * cards from an optional copied FITS header and an optional config file, and compute each facet's
 * center latitude, longitude and radius with the cell index as facet id. They then pass the column
 * arrays and cards to FennebexFits.saveAncillaryFits.
 */
package fennebex.tools;

import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;
import fennebex.util.StringUtil;

import fennebex.util.NativeLibraryLoader;
import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import vtk.vtkIdList;
import vtk.vtkPolyData;

public class CreateAnciFits implements FENNEBEXTool {
	
	/**
	 * Option set built in main; fullDescription needs it to render the usage and option list.
	 */
	private Options options;
	
	@Override
	public String shortDescription() {
		String description = "Write an ancillary FITS file from an OBJ and CSV containing data values for each facet.";
	    return description;
	}

	@Override
	public String fullDescription() {
		// Help text is assembled in memory in this order: version string, usage line, formatted
		// options, then the footer.
		StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);

	    String header = "";
	    
	    String footer = "\n" + 
	    		"This program reads an OBJ file along with a CSV file containing facet indices, values, and uncertainties " +
	    		"and writes an ancillary FITS file containing the provided data values.\n" +
	    		"The program also supports CSV containing vector data in the form:\n" +
	    		"facet, data_x, sigma_x, data_y, sigma_y, data_z, sigma_z.\n" +
	    		"For vector CSV files the '-isVector' argument should also be set.\n" +
	    		"Finally, the program can be run with just the OBJ file to create an ancillary template fits file." +
	    		"See the description of the '-data' argument for details.\n";

	    pw.println(ToolsVersion.getVersionString() + "\n");
	    
	    HelpFormatter formatter = new HelpFormatter();
	    formatter.printHelp(pw, formatter.getWidth(), "CreateAnciFits [options]", header, options,
	            formatter.getLeftPadding(), formatter.getDescPadding(), footer);
	    
	    pw.flush();
	    return sw.toString();
	}

	/**
	 * Only main creates instances, and only to print the short or full description before exiting.
	 */
	private CreateAnciFits(Options options) {
		this.options = options;
	}

	public static void main(String[] args) throws Exception {
		Options options = new Options();
		// The value is either a CSV path or a TEMPLATE keyword; a vector CSV also needs -isVector,
		// or only its first three columns are read.
		options.addOption(Option.builder("data").
				required().hasArg().
				desc("Required.  CSV file containing three columns:\n" + 
						"facet, value, sigma\n" +
						"or seven columns:\n" +
						"facet, val_x, sigma_x, val_y, sigma_y, val_z, sigma_z\n" +
						"Lines starting with a # will be ignored.\n" +
						"Optionally can be set to 'TEMPLATE6' or 'TEMPLATE10' (no quotes) in order to generate a"
						+ "six column or ten column template ancillary fits file using just the OBJ file.")
				.build());
		options.addOption(Option.builder("obj").required().hasArg().desc(
				"Required.  Name of OBJ file used to generate ancillary data").build());
		options.addOption(
				Option.builder("outFITS").required().hasArg().desc(
						"Required.  Name of ancillary FITS file to create.").build());
		options.addOption(Option.builder("copyFromFits").hasArg()
				.desc("input fits file from which to copy the fits header parameters that will be passed to the output fits file. "
						+ "A handy shortcut instead of having to provide all the keywords in a config file. "
						+ "Can be used in conjunction with a small config file to change specific keyword values.")
				.build());
		options.addOption(Option.builder("fitsConfig").hasArg().desc(
				"Recommended but not required.  Name of configuration file containing FITS header information.").build());
		options.addOption(Option.builder("dataName").hasArg().desc(
				"Name of ancillary data column. For vector data will append column name with '_x', '_y', '_z'")
				.build());
		options.addOption(Option.builder("dataUnits").hasArg().desc(
				"Units of ancillary data.")
				.build());
		options.addOption(Option.builder("sigmaUnits").hasArg().desc("Units of sigma values").build());
		// Takes no argument; its presence alone makes getData read CSV columns 3 through 6.
		options.addOption(new Option("isVector", false, "flag indicating that input CSV contains vector data"));

		// With no arguments the full help is printed and the program exits with status 0.
		if (args.length == 0) {
			System.out.println(new CreateAnciFits(options).fullDescription());
			System.exit(0);
		}

		// Checked before parsing because the parser would reject a command line lacking the
		// required -data, -obj and -outFITS options.
		for (String arg : args) {
			if (arg.equals("-shortDescription")) {
				System.out.println(new CreateAnciFits(options).shortDescription());
				System.exit(0);
			}
		}

		CommandLine cl = null;
		try {
			cl = new DefaultParser().parse(options, args);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			System.out.println(new CreateAnciFits(options).fullDescription());
			System.exit(0);
		}
		
		// Must run before any vtk object such as vtkIdList or vtkPolyData is created or loaded.
		NativeLibraryLoader.loadVtkLibraries(); // Load the native vtk libraries
		
		String objFile = cl.getOptionValue("obj");
		if (!Files.exists(Paths.get(objFile))) {
			String errMesg = "ERROR! OBJ file:" + objFile + " not found!";
			throw new RuntimeException(errMesg);
		}
		
		String data = cl.getOptionValue("data");
		// This is a substring test, so "TEMPLATE6", "TEMPLATE10" and any CSV path containing
		// "TEMPLATE" all take the template path.
		if (data.contains("TEMPLATE")) {
			makeTemplate(cl);			
			return;
		} else {	
			makeAnci(cl);
		}

		
	}
	
	/**
	 * Get sorted data arrays to populate FITS
	 */
	private static Object[] getData(vtkPolyData polyData, TreeMap<Integer, String[]> valueMap, boolean isVector) {
		// Walks cells in polyData order so that array index i is facet i; the CSV values are
		// looked up by that index rather than by CSV row order.
		Object [] data = null;
		vtkIdList idList = new vtkIdList();
		double pt0[] = new double[3];
		double pt1[] = new double[3];
		double pt2[] = new double[3];
		double center[] = new double[3];

		
		int numCells = (int)polyData.GetNumberOfCells();
		int[] ids = new int[numCells];
		float[] lats = new float[numCells];
		float[] lons = new float[numCells];
		float[] rads = new float[numCells];
		float[] values = new float[numCells];
		float[] errors = new float[numCells];
		
		// Only populate these arrays if isVector == TRUE
		float[] val_y = new float[numCells]; 
		// The y and z arrays are always allocated but are filled and returned only when isVector
		// is true.
		float[] err_y = new float[numCells];
		float[] val_z = new float[numCells];
		float[] err_z = new float[numCells];
		
		// loop over every cell in the shape model
		for (int i=0; i< numCells; i++) {
			// idList is reused for every cell and refilled with the vertex ids of cell i.
			polyData.GetCellPoints(i, idList);

			int numberOfCells = (int)idList.GetNumberOfIds();
			// Any non-triangular cell aborts the whole run with a RuntimeException, so no file is
			// written.
			if (numberOfCells != 3){
				String errMesg = "Error: Cells must have exactly 3 vertices!";
				throw new RuntimeException(errMesg);
			}

			polyData.GetPoint(idList.GetId(0),pt0);
			polyData.GetPoint(idList.GetId(1),pt1);
			polyData.GetPoint(idList.GetId(2),pt2);
			MathUtil.triangleCenter(pt0, pt1, pt2, center);
			// The center of the three vertices is converted to a LatLon in degrees, whose lat, lon
			// and rad become the position columns.
			LatLon llr = MathUtil.reclat(center).toDegrees();
			
			ids[i] = i;  // could change this later to be read from the first column of
						// the input CSV. (Assuming that the facet indices are ordered the
						// same as the cell index in vtkPolyData.GetCells())
			lats[i] = (float) llr.lat;
			lons[i] = (float) llr.lon;
			rads[i] = (float) llr.rad;

			// Example: a CSV row "5, 1.2, 0.1" was stored under key 5, so it fills index 5
			// wherever it appeared in the file.
			String records[] = valueMap.get(i);  // key values on facet so that they are sorted in the same order as
								//  the facet indices in the obj file.
			
			if (records == null ) { // facets missing from the CSV get zero values
				// Facets with no CSV row get zero value and zero sigma in every component.
				values[i] = 0;
				errors[i] = 0;
				if (isVector) {
					val_y[i] = 0;
					val_z[i] = 0;
					err_y[i] = 0;
					err_z[i] = 0;
				}
			} else {
				// Column 1 is the value and column 2 the sigma. A row with fewer fields than the
				// mode needs (3 scalar, 7 vector) throws ArrayIndexOutOfBoundsException here.
				values[i] = (float) StringUtil.parseSafeD(records[1].trim());
				errors[i] = (float) StringUtil.parseSafeD(records[2].trim());
				if (isVector) {
					val_y[i] = (float) StringUtil.parseSafeD(records[3].trim());
					err_y[i] = (float) StringUtil.parseSafeD(records[4].trim());
					val_z[i] = (float) StringUtil.parseSafeD(records[5].trim());
					err_z[i] = (float) StringUtil.parseSafeD(records[6].trim());
				}
			}
		}
		
		// Column order is id, lat, lon, rad, then value/sigma pairs: 10 arrays for vector data
		// with x first, 6 otherwise.
		if (isVector) {
			data = new Object[] {ids, lats, lons, rads, values, errors, val_y, err_y, val_z, err_z};
		} else {
			data = new Object[] {ids, lats, lons, rads, values, errors};
		}
		
		return data;
	}
	
	private static void makeAnci (CommandLine cl) throws Exception {
		
		// The whole CSV is read into memory first. Only lines whose trimmed text starts with # are
		// skipped, so a blank line reaches Integer.valueOf and throws NumberFormatException.
		ArrayList<String> lines = new ArrayList<>();
		try(BufferedReader reader = new BufferedReader(new FileReader(cl.getOptionValue("data")))) {
			for(String line = reader.readLine(); line != null; line = reader.readLine()) {
				if (line.trim().startsWith("#")) continue;
				lines.add(line);
			}
		}
		
		// Make a treemap keyed off the facet index
		TreeMap<Integer,String[]> valueMap = new TreeMap<>();
		for (String line : lines) {
			// A plain comma split with no handling of quoted fields.
			String[] records = line.split(",");

			Integer facet = Integer.valueOf(records[0].trim());
			// If a facet appears twice, the later row replaces the earlier one in the map.
			valueMap.put(facet, records);
		}
		

		
		// build the fits header files:
		String outFITS = cl.getOptionValue("outFITS");
		// Starts from an empty builder; a copied header replaces it, and the config file is then
		// applied on top, so config values layer over copied ones.
		FitsHdr.FitsHdrBuilder fhb = new FitsHdr.FitsHdrBuilder();
		
		if (cl.hasOption("copyFromFits")) {
			fhb = FitsHdr.copyFitsHeader(new File(cl.getOptionValue("copyFromFits")));
		}
		if (cl.hasOption("fitsConfig")) {
			String config = cl.getOptionValue("fitsConfig");
			try {
				fhb = FitsHdr.configHdrBuilder(config,fhb);
			} catch (IOException ioException) {
				// An unreadable config file ends the program with status 1 before any output is
				// written.
				ioException.printStackTrace();
				String errmesg = "Error in FitsHdr.configHdrBuilder()! IO error with config file:"
						+ config + ". Exiting...";
				System.err.println(errmesg);
				System.exit(1);;
			}
		}
		
		List<HeaderCard> headerCards = new ArrayList<>();
		try {
			// Header cards are built for the NA data type and include the output file name.
			headerCards = FitsUtil.buildAnciHeaderCards(fhb, FennebexDataType.NA, outFITS);
		} catch (HeaderCardException headerException) {
			headerException.printStackTrace();
			System.err.println("Unable to generate HeaderCards from fits header! Exiting...");
			System.exit(1);
		}
		
		// Both paths pass false here.
		boolean isAscii = false;
		boolean isVector = false;
		if (cl.hasOption("isVector")) {
			isVector = true;
		}
		
        // getData needs the loaded model and the facet-keyed map; the header cards are built
        // independently beforehand.
        vtkPolyData polyData = PolyDataUtil.loadOBJShapeModel(cl.getOptionValue("obj"));
        Object[] fitsData = getData(polyData, valueMap, isVector);
        
        
        // Unset names and units fall back to the NA data type's defaults, except sigma units,
        // which fall back to the literal "NA".
        String colName = (cl.hasOption("dataName")) ?  cl.getOptionValue("dataName") :
        	FennebexDataType.NA.getAnciColName();
        String colUnits = (cl.hasOption("dataUnits")) ? cl.getOptionValue("dataUnits") :
        	FennebexDataType.NA.getUnits();
        String sigmaUnits = (cl.hasOption("sigmaUnits")) ? cl.getOptionValue("sigmaUnits")	:
        	"NA";
    
        try {
        	System.out.println("Writing to output:" + outFITS);
        	// Write failures print the stack trace and exit with status 1.
        	FennebexFits.saveAncillaryFits(fitsData,headerCards,outFITS,isAscii,colName,colUnits,sigmaUnits,isVector);
        } catch(FitsException | IOException writeException) {
        	writeException.printStackTrace();
        	System.exit(1);
        }
        
        
	}
	
	/**
	 * Mirrors makeAnci's header setup but uses the template header builder and reads no CSV; all
	 * data columns are zero.
	 */
	private static void makeTemplate (CommandLine cl) throws Exception {

		// build the fits header files:
		FitsHdr.FitsHdrBuilder fhb = new FitsHdr.FitsHdrBuilder();
		
		if (cl.hasOption("copyFromFits")) {
			fhb = FitsHdr.copyFitsHeader(new File(cl.getOptionValue("copyFromFits")));
		}
		if (cl.hasOption("fitsConfig")) {
			String config = cl.getOptionValue("fitsConfig");
			try {
				fhb = FitsHdr.configHdrBuilder(config,fhb);
			} catch (IOException ioException) {
				ioException.printStackTrace();
				String errmesg = "Error in FitsHdr.configHdrBuilder()! IO error with config file:"
						+ config + ". Exiting...";
				System.err.println(errmesg);
				System.exit(1);;
			}
		}
		
		List<HeaderCard> headerCards = new ArrayList<>();
		String outFITS = cl.getOptionValue("outFITS");
		try {
			headerCards = FitsUtil.buildAnciTemplateHeader(fhb, FennebexDataType.NA, outFITS);
		} catch (HeaderCardException headerException) {
			headerException.printStackTrace();
			System.err.println("Unable to generate HeaderCards from fits header! Exiting...");
			System.exit(1);
		}
		
		// Build a template anci fits
	    // Pull lat/lon/radius from .obj file

	    vtkIdList idList = new vtkIdList();
	    // Scratch buffers for vertex coordinates and the triangle center, reused on every
	    // iteration.
	    double pt0[] = new double[3];
	    double pt1[] = new double[3];
	    double pt2[] = new double[3];
	    double center[] = new double[3];
		
		vtkPolyData polyData = PolyDataUtil.loadOBJShapeModel(cl.getOptionValue("obj"));

		int numCells = (int)polyData.GetNumberOfCells();
		int[] ids = new int[numCells];
		float[] lats = new float[numCells];
		float[] lons = new float[numCells];
		float[] rads = new float[numCells];
		float[] values = new float[numCells];
		float[] errors = new float[numCells];
		
		
		// Same per-cell geometry as getData, but a non-triangular cell prints an error and returns
		// without writing anything instead of throwing.
		for (int i=0; i< numCells; i++) {
			polyData.GetCellPoints(i, idList);

			int numberOfCells = (int)idList.GetNumberOfIds();
			if (numberOfCells != 3){
				System.err.println("Error: Cells must have exactly 3 vertices!");
				return;
			}

			polyData.GetPoint(idList.GetId(0),pt0);
			polyData.GetPoint(idList.GetId(1),pt1);
			polyData.GetPoint(idList.GetId(2),pt2);
			MathUtil.triangleCenter(pt0, pt1, pt2, center);
			LatLon llr = MathUtil.reclat(center).toDegrees();
			
			ids[i] = i;  
			lats[i] = (float) llr.lat;
			lons[i] = (float) llr.lon;
			rads[i] = (float) llr.rad;
			// Template values and sigmas are zero for every facet.
			values[i] = 0;
			errors[i] = 0;
		}

	    Object[] fitsData = null;
	    String data = cl.getOptionValue("data");
	    // "TEMPLATE10" does not contain "TEMPLATE6", so the two branches cannot both match.
	    if (data.contains("TEMPLATE6")) {
		    fitsData = new Object[] {ids, lats, lons, rads, values, errors};	    	
	    } else if (data.contains("TEMPLATE10")) {
	    	// The same zero-filled arrays are referenced in all three value/sigma slots instead of
	    	// separate copies.
	    	fitsData = new Object[] {ids, lats, lons, rads, values, errors, values, errors, values, errors};
	    } else {
    		// Reached for values like "TEMPLATE" or "TEMPLATE8", after the header and geometry
    		// work has already been done.
    		String errMesg = "ERROR! 'TEMPLATE' is a reserved word indicating the creation of a 6 or 10 column template ancillary file." + 
    				" Currently only 'TEMPLATE6' or 'TEMPLATE10' is supported.";
    		throw new RuntimeException(errMesg);
	    	
	    }
	    
		boolean isAscii = false;
		boolean isVector = false;
		// TEMPLATE10 forces the vector layout even when -isVector is absent.
		if (cl.hasOption("isVector") || data.contains("TEMPLATE10"))  isVector = true;
		
		// Defaults come from the TPLATEANCI type, and sigma units default to that type's data
		// units rather than "NA".
		String colName = (cl.hasOption("dataName")) ?  cl.getOptionValue("dataName") :
			FennebexDataType.TPLATEANCI.getAnciColName();
		
		String colUnits = (cl.hasOption("dataUnits")) ? cl.getOptionValue("dataUnits") :
			FennebexDataType.TPLATEANCI.getUnits();
		
		String sigmaUnits = (cl.hasOption("sigmaUnits")) ? cl.getOptionValue("sigmaUnits")	:
			FennebexDataType.TPLATEANCI.getUnits();

	    try {
	    	System.out.println("Writing to output:" + outFITS);
	    	// Write failures print the stack trace and exit with status 1, as in makeAnci.
	    	FennebexFits.saveAncillaryFits(fitsData, headerCards, outFITS, isAscii, colName,
	    			colUnits, sigmaUnits, isVector);	      
	      
	    } catch (FitsException | IOException writeException) {
	      writeException.printStackTrace();
	      System.exit(1);
	    }
		
	}
}
