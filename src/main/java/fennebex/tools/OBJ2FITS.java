/*
 * Converts an OBJ shape model into a FITS data cube. The model is resampled onto a
 * latitude/longitude grid at a given number of pixels per degree and stored as latitude,
 * longitude, radius and X, Y, Z planes. main reads leading options up to the first unrecognised
 * token, requires exactly three positional arguments and checks the data source name. It then
 * loads the VTK native libraries and passes everything to run. Callers that use run directly must
 * load those libraries first and pass a non-null product type. run builds the header from the
 * optional config file, the data source, the pixel density and a ground sample distance derived
 * from the mesh's mean edge length, then writes the cube.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.FitsData;
import fennebex.util.FitsHdr;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataStatistics;
import fennebex.util.SmallBodyModel;
import fennebex.util.SrcProductType;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import vtk.vtkPolyData;

/** Convert an OBJ shape file to FITS format */
public class OBJ2FITS implements FENNEBEXTool {

	/**
	 * Exists only so the static main can call the instance description methods.
	 */
	private static final OBJ2FITS defaultObj = new OBJ2FITS();

	/** Returns short description of this tool */
	@Override
	public String shortDescription() {
		String description = "Convert an OBJ shape file to SPICE DSK format.";
		return description;
	}

	/** Returns the full description of this tool */
	@Override
	public String fullDescription() {
		String description = ToolsVersion.getVersionString() +
				"\n\n" +
				"This program converts a global triangular plate model in OBJ format\n" +
				"and resamples the vertices along a lat/lon grid of a specified spacing\n" +
				"and saves out the resulting shape model as a FITS file.\n" +
				"\n" +
				"By default the program does not try to determine the corner lat/lon values because it\n" +
				"assumes a global shape model. However, one can pass the '--local' argument\n" +
				"which causes the program to try to determine the lat,lon of the corner points.\n" +
				"Usage: OBJ2FITS [options] <pixels-per-degree> <input-obj-file> <output-fits-file>\n" +
				"\n" +
				"Where:\n" +
				"  <pixels-per-degree> = number of pixels per degree in output grid.\n" +
				"                        May be a fraction if its reciprocal is an exact integer.\n" +
				"  <input-obj-file>    = path to OBJ file\n" +
				"  <output-fits-file>  = path to place converted FITS file\n" +
				"Options:\n" +
				"  --fennebexNaming\n" +
				"          name output file according to fennebex naming convention. Supercedes the <output-fits-file>\n" +
				"          output file is hardcoded to be of type 'obj' fits.\n" +
				"  --configFile <filename>\n" +
				"          Path to fits header configuration file. Contains fits keyword, values, and comments for\n" +
				"          output fits header. These are fits header values that cannot be derived from the data, such as\n" +
				"          mission phase or data source version.\n" +
				"  --dataSrc <dataSrc>\n" +		// TODO ...replace this with config file?
				"          Specify whether data source is \'ola\' or \'spc\'. Defaults to \'spc\'\n" +		// TODO ...replace this with config file?
				"  --gsdcmRound\n" +
				"          Specify whether to round gsd to the nearest cm. Use this when default gsd is in mm and" +
				"          you only want to specify ground sample distance to the nearest cm.\n" +
				"  --local\n" +
				"          If present then program will try to determine lat,lon corner points\n" +
				"\n";
		return description;
	}


	public static void main(String[] args) throws Exception {
		int i = 0;
		FennebexDataType fennebexProduct = FennebexDataType.OBJ;	// This tool only converts from OBJ, so should only be the one type
		boolean fennebexName = false;
		boolean isGlobal = true;
		boolean gsdcmRound = false;
		String fitsConfigFile = null;
		String dataSrc = "spc";
		// Options must come before the positional arguments. Value options consume the following
		// argument through ++i, and the first unrecognised token stops the loop, leaving i at the
		// first positional argument. For example, "--local --dataSrc ola 4 in.obj out.fits" leaves
		// i = 3, and 6 - 3 = 3 passes the count check below.
		for (;i < args.length; i++) {
			if (args[i].equals("-shortDescription")) {
				System.out.println(defaultObj.shortDescription());
				System.exit(0);
			}
			else if (args[i].equals("--fennebexNaming"))
				fennebexName = true;
			else if (args[i].equals("--configFile"))
				fitsConfigFile = args[++i];
			else if (args[i].equals("--dataSrc"))
				dataSrc = args[++i];
			else if (args[i].equals("--local"))
				isGlobal = false;
			else if (args[i].equals("--gsdcmRound"))
				gsdcmRound = true;
			else
				break;
		}

		int numberRequiredArgs = 3;
        // Any extra or missing argument after the options prints the full usage and exits with
        // status 1.
        if (args.length-i != numberRequiredArgs)
		{
        	if (args.length > 0)
        		System.out.println("number of arguments:" + String.valueOf(args.length));
        	System.out.println(defaultObj.fullDescription());
        	System.exit(1);
        }

        // The pixel density may be fractional, for example 0.25 for four degrees per pixel; zero
        // is rejected later inside run.
        double pixelsPerDegree = Double.parseDouble(args[i]);
        String infile = args[i+1];
        String outfile = args[i+2];
        // Names that getType cannot map return UNKNOWN. That value stops the tool with an
        // exception listing every SrcProductType value.
        SrcProductType srcType = SrcProductType.getType(dataSrc);
        if (srcType.equals(SrcProductType.UNKNOWN)) {
        	StringBuilder sb = new StringBuilder("ERROR! Source product type:");
        	sb.append(dataSrc);
        	sb.append(" cannot be parsed. Must be one of:\n");
        	List<SrcProductType> values = Arrays.asList(SrcProductType.values());
        	for (SrcProductType thisType : values)
        		sb.append(thisType.toString());
        	throw new RuntimeException(sb.toString());
        }

        // load in vtk libraries
        NativeLibraryLoader.loadVtkLibraries();
        // fennebexProduct is always OBJ here, so the null check in run only matters for other
        // callers.
        run(pixelsPerDegree, infile, outfile, fennebexProduct, fitsConfigFile, fennebexName, srcType, isGlobal, gsdcmRound);
	}

	public static void run(double pixelsPerDegree, String infile, String outfile,
			FennebexDataType fennebexProduct, String fitsConfigFile,
			boolean fennebexName, SrcProductType dataSrc, boolean isGlobal, boolean gsdcmRound) throws Exception
	{
		System.out.println("running OBJ2FITS");
		// Checked first so a missing product type fails before the model is loaded.
		if (fennebexProduct == null) {
			String errMesg = "ERROR! Must set FennebexProductType when calling run() method! Can set to FennebexProductType.NA if not applicable!";
			throw new RuntimeException(errMesg);
		}
		// An explicit existence check gives a clear message naming the OBJ path instead of relying
		// on the loader's own failure.
		File checkFile = new File(infile);
		if (!checkFile.exists()){
			String mesg = "ERROR! Could not find objfile:"+ infile;
			throw new RuntimeException(mesg);
		}
        vtkPolyData inpolydata = PolyDataUtil.loadOBJShapeModel(infile);

		// FITS header stuff
        FitsHdr.FitsHdrBuilder hdrBuilder = new FitsHdr.FitsHdrBuilder();
        // The config file builder is created first, and DATASRC is set on it afterwards, so the
        // command-line data source is applied after any values from the file.
        if (fitsConfigFile != null)
        	hdrBuilder = FitsHdr.configHdrBuilder(fitsConfigFile, hdrBuilder);
        hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, dataSrc.toString());

        // calculate mean edge length and add to header
        PolyDataStatistics stat = new PolyDataStatistics(inpolydata);
        // The factor 100000 is the number of centimetres in a kilometre, so the mesh's edge
        // lengths are taken to be in kilometres.
        double meanEdgeLength = stat.getMeanEdgeLength()*100000; // convert to cm
        double gsd = meanEdgeLength;
        // Rounding happens in centimetres, before the conversion to millimetres. For example, a
        // mean edge of 123.456 cm becomes 123 cm and then a GSD of 1230 mm. Without --gsdcmRound
        // the GSD would be 1234.56 mm.
        if (gsdcmRound) {
        	gsd = Math.round(meanEdgeLength);
        	System.out.println("rounding mean edge length (cm) from:" + meanEdgeLength + " to gsd (cm):" + gsd);
        }
        gsd *= 10;
        System.out.println("gsd (mm):" + Double.toString(gsd));
        hdrBuilder.setVCbyHeaderTag(HeaderTag.PXPERDEG, pixelsPerDegree, HeaderTag.PXPERDEG.comment());
        hdrBuilder.setGSD(gsd);

        // setup small body shape model to help with lat/lon/rad calculation
        if (pixelsPerDegree == 0) {
        	String errMesg = "ERROR! Cannot use pixels-per-degree of zero!";
        	throw new RuntimeException(errMesg);
        }
        SmallBodyModel smallBodyModel = new SmallBodyModel(inpolydata);
        double[][][] data = smallBodyModel.polyDataToLatLonRadGrid(pixelsPerDegree);

        // prepare data into useful structure and writing out
        FitsData.FitsDataBuilder dataBuilder = new FitsData.FitsDataBuilder(data, isGlobal).setAltProdType(fennebexProduct);
        FitsData fitsData = dataBuilder.build();

        // The six planes are handed to saveDataCubeFits in this order: latitude, longitude,
        // radius, then X, Y, Z.
        List<PlaneInfo> planeList = new ArrayList<PlaneInfo>();
        planeList.add(PlaneInfo.LAT);
        planeList.add(PlaneInfo.LON);
        planeList.add(PlaneInfo.RAD);
        planeList.add(PlaneInfo.X);
        planeList.add(PlaneInfo.Y);
        planeList.add(PlaneInfo.Z);
        FitsHeaderType hdrType = FitsHeaderType.DTMGLOBALALTWG;
        if (!isGlobal)
        	hdrType = FitsHeaderType.DTMLOCALALTWG;
        // When fennebexName is true, the usage text says the output name follows the naming
        // convention instead of outfile.
        FennebexFits.saveDataCubeFits(fitsData, planeList, outfile, hdrBuilder, hdrType, fennebexName);

        // This is reached only after the save returns; an exception in any earlier step skips it.
        smallBodyModel.delete();
	}
}
