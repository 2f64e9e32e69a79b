/*
 * Converts an existing FITS model into ancillary FITS files. main reads leading options into a
 * list of AltPipelnEnum flags, an optional header config path and an optional product list, then
 * takes two positional arguments. It loads VTK and the model's polydata along with its per-vertex
 * data arrays. Both the all-products path and the chosen-products path end in
 * saveSpecificPlanesToAncillaryFits. That method builds one header from the input header plus the
 * config overlay and writes any VERTEX_ERROR output from vertex data. It then converts the data to
 * per-cell arrays, reprojects sigma, and writes the listed products.
 */
package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexDataTypeFactory;
import fennebex.util.FennebexFits;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

import vtk.vtkFloatArray;
import vtk.vtkPolyData;

/**
 * Command-line tool that writes the planes after the first six (lat, lon, radius, x, y, z) of an
 * FENNEBEX FITS file as separate ancillary FITS files.
 */
public class FITS2AncillaryFits implements FENNEBEXTool {

    /**
     * Instance used only so the static main can print the instance description methods.
     */
    private static final FITS2AncillaryFits defaultObj = new FITS2AncillaryFits();


    @Override
    public String shortDescription() {      return    "Convert planes beyond the first 6 to ancillary FITS format.";}

    @Override
    public String fullDescription()
    {
        // This text is printed by main when the count of positional arguments is wrong, before
        // exiting with status 1.
        String description = ToolsVersion.getVersionString()+
                "\n\n"+
                "This program converts the extra planes (i.e. beyond plane 6) in an FENNEBEX fits file\n"+
                "(with lat, lon, radius, x, y, z in as the first 6 planes) into ancillary FITS format.\n"+
                "Only the planes that are required by the FENNEBEX are saved out, not necessarily all of\n"+
                "them. The program will attempt to parse values from the input fits header which are part\n"+
                "of the FENNEBEX fits header and use them in the output Ancillary Fits header. Any values which\n"+
                "cannot be parsed from the input fits header will be set to 'unk' or -999.\n" +
                "Usage: "+FITS2AncillaryFits.class.getSimpleName()+" [options] <input-fits-file> <output-prefix>\n"+
                "\n"+
                "Where:\n"+
                "  <input-fits-file>\n"+
                "          path to existing FITS file\n"+
                "  <output-prefix>\n" +
                "          output prefix. All generated files will be prefixed with this path.\n" +
                "          For example, if <output-prefix> is entered as /tmp/abcde, then the generated\n" +
                "          FITS files would be /tmp/abcde-slope.fits, /tmp/abcde-elevation.fits, etc.\n" +
                "          However, if --fennebexName is enabled then the output-prefix will be parsed such that\n " +
                "         the ancillary output files will be written to just the path. So in the above examples\n " +
                "         the output files will be written to /tmp/ and have the FENNEBEX naming convention\n"+
                "\n"+
                "Options:\n"+
                "  --configFile <configFile>\n"+
                "          configuration file with metadata used in ancillary fits header. If no configFile\n" +
                "          specified then ancillary fits header will contain default values. Either\n " +
                "         'unknown' or -999.0 to indicate the value is not known. \n" +
                "  --fennebexName\n"+
                "          Output file will use FENNEBEX naming convention. Will parse output-prefix string to use just\n"+
                "          the path portion.\n"+
                "  --global\n"+
                "          input fits covers global region. Default assumes local fits file.\n"+
                "  --txtTable\n"+
                "          OPTIONAL. Output files written as ASCII tables. Default is binary.\n"+
                "  --anciProducts\n"+
                "          OPTIONAL Provide the specific list of ancillary fits files to generate.\n"+
                "          Values need to match the FennebexProductType exactly, separated by commas,\n"+
                "          with no spaces. Use --anciProducts help to get a list of the allowed names.\n"+
                "\n";

        return description;
    }

    public static void main(String[] args) throws Exception {
        List<AltPipelnEnum> config = new ArrayList<AltPipelnEnum>();
        String anciList = "";
        // i is declared outside the loop so that after the loop it holds the index of the first
        // positional argument.
        int i = 0;
        String fitsConfigFile = null;
        // Option scanning stops at the first argument that matches no option. If --configFile or
        // --anciProducts is the last argument, its guard fails and the flag itself ends the scan
        // and counts as positional.
        for(;i<args.length;++i) {
            // Uses a single dash, unlike the other options, and exits at once whatever follows it.
            if (args[i].equals("-shortDescription")) {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            } else if (args[i].equals("--configFile") && i + 1 < args.length) {
                ++i;
                fitsConfigFile = args[i];
            } else if (args[i].equals("--fennebexName")) {
                // Repeating a flag adds the same enum to config again.
                config.add(AltPipelnEnum.PDSNAMING);
            } else if (args[i].equals("--global")) {
                config.add(AltPipelnEnum.ANCIGLOBAL);
            } else if (args[i].equals("--txtTable")) {
                config.add(AltPipelnEnum.ANCITXTTABLE);
            } else if (args[i].equals("--anciProducts") && i + 1 < args.length) {
                ++i;
                anciList = args[i];
            } else {
                break;
            }
        }

        List<FennebexDataType> productList = new ArrayList<FennebexDataType>();
        if (anciList.length()>0) {
            // The check is a substring test, so any list containing "help" prints the names and
            // exits before the positional arguments are checked.
            if (anciList.contains("help")) {
                displayAnciProducts();
                System.exit(0);
            }
            // An empty result here leaves productList empty, so the all-products branch below is
            // taken.
            productList = parseAnciList(anciList);
        }


        final int numberRequiredArgs = 2;
        // Example: for args --global in.fits out, the loop breaks at i=1, and 3-1=2 passes.
        if (args.length - i != numberRequiredArgs) {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }
        String infile = args[i++];
        String outfileprefix = args[i++];

        // Only existence is checked; an unreadable file fails later in the load.
        File checkF = new File(infile);
        if (!checkF.exists()) {
            System.out.println("ERROR! File:"+infile+" does not exist!");
            System.exit(1);
        }
        //load vtk libraries
        NativeLibraryLoader.loadVtkLibraries();

        List<vtkFloatArray> pointDataArrays = new ArrayList<vtkFloatArray>();
        // pointDataArrays is filled as a side effect of the load, while the returned polydata
        // holds the geometry.
        vtkPolyData polydata = PolyDataUtil2.loadLocalFitsLLRModel(infile, pointDataArrays);

        // When the model has no data arrays, the program returns without writing any file or
        // printing a message.
        if (pointDataArrays.isEmpty()) {
            return;
        }

        if (productList.size()==0) {
            saveAllPlanesToAncillaryFits(infile, config, fitsConfigFile, outfileprefix, polydata, pointDataArrays);
        } else {
            saveSpecificPlanesToAncillaryFits(infile, config, fitsConfigFile, outfileprefix, polydata, pointDataArrays, productList);
        }
    }

    /**
     * The continue inside the switch skips to the next loop item, so the Y and Z vector components
     * are never listed, although parseAnciList does not reject them.
     */
    public static void displayAnciProducts() {
        System.out.println("Specify the following ancillary products for --anciProducts:");
        for(FennebexDataType anciFitsType: FennebexDataType.ancillaryTypes) {
            switch(anciFitsType) {
                case NORMAL_VECTOR_Y:
                case NORMAL_VECTOR_Z:
                case GRAVITY_VECTOR_Y:
                case GRAVITY_VECTOR_Z: {
                    continue;
                }
                default: System.out.println(anciFitsType.toString());
            }
        }
    }

    /**
     * Starts from a copy of the input header cards, then lets the config file overlay them. A
     * config read failure ends the process with status 1 instead of writing files with a partial
     * header.
     */
    private static FitsHdr.FitsHdrBuilder getHeaderBuilder(Map<String, HeaderCard> prevFits, String fitsHeaderConfigFile) {
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(prevFits);
        if (fitsHeaderConfigFile!=null) {
            try {
                hdrBuilder = FitsHdr.configHdrBuilder(fitsHeaderConfigFile, hdrBuilder);
            } catch (IOException e) {
                e.printStackTrace();
                System.err.println("ERROR! Could not parse fits config file:" + fitsHeaderConfigFile+"!");
                System.exit(1);
            }
        }
        return hdrBuilder;
    }

    private static List<FennebexDataType> parseAnciList(String anciList) {
        // Names are split on commas with no trimming, so a space around a name is kept as part of
        // that name.
        String[] parts = anciList.split(",");
        List<FennebexDataType> productList = new ArrayList<FennebexDataType>();
        for(int partIndex=0; partIndex<parts.length; ++partIndex) {
            FennebexDataType parsedProduct = FennebexDataTypeFactory.fromString(parts[partIndex]);
            // Unparsable names come back as NA; each is skipped with a warning, and the others are
            // kept.
            if (parsedProduct.equals(FennebexDataType.NA)) {
                System.out.println("Warning! Could not parse FennebexProductType from string:"+parts[partIndex]);
                System.out.println("Will not create ancillary file for it!");
            } else {
                productList.add(parsedProduct);
            }
        }
        // An empty list returned here makes main fall back to writing all ancillary types.
        if (productList.size()==0) {
            System.out.println("Warning! Could not parse any strings from --anciProducts!");
            System.out.println("Will create all of them!");
        }
        return productList;
    }



    /**
     * Requests every type in FennebexDataType.ancillaryTypes through the same path as an explicit
     * list.
     */
    private static void saveAllPlanesToAncillaryFits(String infile, List<AltPipelnEnum> fennebexConfig,
                                                     String fitsHeaderConfigFile, String outfileprefix,
                                                     vtkPolyData polydata, List<vtkFloatArray> pointDataArrays) throws Exception {

        // Unlike displayAnciProducts, this copies every ancillary type, including the vector Y and
        // Z components.
        List<FennebexDataType> anciProducts = new ArrayList<>();
        for(FennebexDataType anciFitsType: FennebexDataType.ancillaryTypes) {
            anciProducts.add(anciFitsType);
        }

        saveSpecificPlanesToAncillaryFits(infile, fennebexConfig, fitsHeaderConfigFile, outfileprefix,
                polydata, pointDataArrays, anciProducts);
    }

    private static void saveSpecificPlanesToAncillaryFits(String infile, List<AltPipelnEnum> fennebexConfig,
                                                          String fitsHeaderConfigFile, String outfileprefix,
                                                          vtkPolyData polydata, List<vtkFloatArray> pointDataArrays,
                                                          List<FennebexDataType> anciProducts) throws Exception {

        // The header is read from the input file separately from the model load in main.
        Map<String,HeaderCard> map = FitsUtil.getFitsHeaderAsMap(infile);

        FitsHdr.FitsHdrBuilder hdrBuilder = getHeaderBuilder(map, fitsHeaderConfigFile);
        String fileName = new File(infile).getName();
        // DATASRCF records only the input's base name, with no directory. This builder is shared
        // by every file written below.
        hdrBuilder.setVCbyHeaderTag(HeaderTag.DATASRCF, fileName, null);

        for(FennebexDataType anciProduct: anciProducts) {
            // VERTEX_ERROR is written from the per-vertex arrays before they are converted to cell
            // data. It also stays in anciProducts for the list-based save.
            if (anciProduct.equals(FennebexDataType.VERTEX_ERROR)) {
                FennebexFits.saveAnciFitsbyVertex(polydata, fennebexConfig, hdrBuilder, pointDataArrays, outfileprefix);
            }
        }
        // The converted arrays are keyed by data type, which is how updateSigma finds and replaces
        // the SIGMA entry.
        Map<FennebexDataType,float[]> cellDataArrays = PolyDataUtil2.convertPointDataToCellData(polydata, pointDataArrays);
        // This must run before the save below so that the SIGMA output carries the reprojected
        // values, because updateSigma changes cellDataArrays in place.
        updateSigma(map,polydata,cellDataArrays);

        FennebexFits.saveFennebexAnciFitsbyList(polydata, fennebexConfig, hdrBuilder, cellDataArrays, anciProducts, outfileprefix);
    }

    private static void updateSigma(Map<String,HeaderCard> prevFits, vtkPolyData polydata,
                                    Map<FennebexDataType,float[]> cellDataArrays) throws FitsException {
        // The UZ cards come from the original input header, not from the config-modified builder.
        HeaderCard nHat_x = FitsUtil.getCard(prevFits, HeaderTag.UZ_X.toString(), false);
        HeaderCard nHat_y = FitsUtil.getCard(prevFits, HeaderTag.UZ_Y.toString(), false);
        HeaderCard nHat_z = FitsUtil.getCard(prevFits, HeaderTag.UZ_Z.toString(), false);

        // If any one of the three components is absent, sigma is left unchanged. This is the
        // expected case for a global file.
        if (nHat_x==null || nHat_y==null || nHat_z==null) {
            System.out.println("No UZ vector keywords found in fits header. Either this is a global fits file or a local fits file with missing UZ vector. If the latter there is no way to  transform sigma from along normal to plane to along radial vector. Will leave as-is.");
            return;
        }
        double[] nHat = new double[3];
        nHat[0] = StringUtil.parseSafeD(nHat_x.getValue());
        nHat[1] = StringUtil.parseSafeD(nHat_y.getValue());
        nHat[2] = StringUtil.parseSafeD(nHat_z.getValue());
        // The vector components are parsed before the sigma array is checked, so a model without
        // SIGMA still reads the keywords.
        float[] sigmas = cellDataArrays.get(FennebexDataType.SIGMA);
        if (sigmas==null) {
            System.out.println("No sigmas found in cell data!");
            return;
        }

        System.out.println("Converting sigmas from along normal to plane to along facet radial vector.");
        // Projects each cell's sigma from the direction nHat onto that facet's radial direction
        // using the polydata geometry. The result replaces the original array under the same key.
        float[] sigmaProj = PolyDataUtil2.sigmaNToFacetV(polydata, sigmas, nHat);
        cellDataArrays.put(FennebexDataType.SIGMA, sigmaProj);
    }

}
