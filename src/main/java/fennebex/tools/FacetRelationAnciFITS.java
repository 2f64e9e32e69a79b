/*
 * Builds an ancillary FITS table that maps each facet of a fine OBJ shape model to the closest
 * facet of a coarse one. main parses the command line and assembles a FITS header builder: first
 * an optional header copied from a FITS file, then an optional config file, then keywords taken
 * from the options. It hands that builder, the two OBJ paths and any given GSD values to
 * generateAnci. generateAnci fills in the GSD keywords, measuring them from the meshes when they
 * are not given, then loads both models. For each fine triangle it records the center as latitude,
 * longitude and radius plus the closest coarse cell, and writes these arrays with the header
 * cards. main loads the VTK native libraries before calling generateAnci.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.AnciFitsHeader;
import fennebex.util.FitsHdr;
import fennebex.util.FitsHeaderFactory;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SmallBodyModel;
import fennebex.util.StringUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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

public class FacetRelationAnciFITS implements FENNEBEXTool {

    /**
     * Set only by the private constructor; fullDescription reads it to list the options.
     */
    private Options options;
    /**
     * These four are set by the public constructor and read by generateAnci; fhb is also
     * reassigned from updateFitsKeywords' result.
     */
    FitsHdr.FitsHdrBuilder fhb;
    String coarseOBJ;
    String fineOBJ;
    String outFITS;

    @Override
    public String shortDescription() {
        String description = "Creates an ancillary FITS file containing the facet mapping from a fine to coarse shape model.";
        return description;
    }

    @Override
    public String fullDescription() {
        // The help is rendered into a StringWriter so it can be returned as text at the
        // formatter's default width.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String header = "";
        String footer = "\nThis program takes high and low resolution OBJ files and "
                + "creates an ancillary FITS file containing the mapping for each facet in the "
                + "fine model to a facet in the coarse model.\n";
        pw.println(ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, formatter.getWidth(),
                "FacetsToAncillaryFITS [options]", header, options,
                formatter.getLeftPadding(), formatter.getDescPadding(), footer);
        pw.flush();
        return sw.toString();
    }

    /**
     * Used only to print descriptions; the header builder and paths stay null.
     */
    private FacetRelationAnciFITS(Options options) {
        this.options = options;
    }

    public FacetRelationAnciFITS(FitsHdr.FitsHdrBuilder fhb, String coarseOBJ,
                                 String fineOBJ, String outFITS) {
        this.fhb = fhb;
        this.coarseOBJ = coarseOBJ;
        this.fineOBJ = fineOBJ;
        this.outFITS = outFITS;
    }

    /**
     * Prints the version and help at width 90, then always exits with code 1.
     */
    static void usage(Options options) {

        String header = "";
        String footer = "\nThis program takes high and low resolution OBJ files and "
                + "creates an ancillary FITS file containing the mapping for each facet in the "
                + "fine model to a facet in the coarse model.\n";
        System.out.println(ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.setWidth(90);
        formatter.printHelp("FacetsToAncillaryFITS [options]", header, options,
                footer);
        System.exit(1);
    }

    /**
     * Prints a sample config to stdout: comment lines, a blank line, then KEYWORD#value lines
     * ending with END.
     */
    public static void dumpConfig() {

        System.out.println("// sample configuration file for FacetRelationAnciFITS");
        System.out.println("// all fits keyword values that cannot be derived from the data should be included here");
        System.out.println("");
        // keyword/value pairs that will be written to the output fits file.
        // Example keys/values:
        ArrayList<String> tags = new ArrayList<String>();
        tags.add("MISSION#OSIRIS-REx");
        tags.add("HOSTNAME#OREX");
        tags.add("TARGET#101955 BENNU");

        tags.add("ORIGIN#OREXSPOC");
        tags.add("MPHASE#Orbit B");
        tags.add("DATASRCF#SourceFileNotSet");
        tags.add("DATASRCV#DataSourceVersionNotSet");
        tags.add("SOFTWARE#ALT PIPELINE");
        tags.add("SOFT_VER#1");
        tags.add("DATASRCD#DataSourceDateNotSet");
        tags.add("MAP_VER# ***** PRODUCT VERSION NUMBER *****");
        tags.add("MAP_TYPE#global");
        tags.add("END");

        for (String tag : tags) {
            System.out.println(tag);
        }
    }

    public static void main(String[] args) throws Exception {

        // Handled before the options are built and parsed, because the parser would reject a
        // command line that lacks the required options.
        for (String arg : args) {
            if (arg.equals("-dumpConfig")) {
                dumpConfig();
                System.exit(0);
            }
        }

        final Options options = new Options();
        options.addOption(Option
                .builder("coarseOBJ")
                .required()
                .hasArg()
                .desc("Required.  Name of coarse resolution OBJ file to find matching facets.")
                .build());
        options.addOption(Option
                .builder("fineOBJ")
                .required()
                .hasArg()
                .desc("Required.  Name of high resolution OBJ file containing points to evaluate.")
                .build());
        options.addOption(Option
                .builder("mapType")
                .hasArg()
                .desc("Map type of high resolution OBJ file. 'global' or 'local'.\nIf not passed then will default to 'global'.")
                .build());
        options.addOption(Option
                .builder("facetRelation")
                .required()
                .hasArg()
                .desc("Required. Short description of facet relationship between high and low resolution OBJs. Used to populate the MAP_TYPE fits keyword.\nExample: '79cmTo314cm' or  '30cmTo1252cm'. Values must be in units of cm, as they may be used for derivation of other metadata.")
                .build());
        options.addOption(Option.builder("outFITS").required().hasArg()
                .desc("Name of ancillary FITS file to create.").build());
        options.addOption(Option
                .builder("fitsConfig")
                .hasArg()
                .desc("Recommended but not required.  Name of configuration file containing FITS header information.")
                .build());
        options.addOption(Option
                .builder("copyFromFits")
                .hasArg()
                .desc("input fits file from which to copy the fits header parameters that will be passed to "
                        + "the output fits file. A handy shortcut instead of having to provide all the keywords "
                        + "in a config file. Can be used in conjunction with a small config file to change "
                        + "specific keyword values.").build());
        options.addOption(Option
                .builder("fineGSD")
                .hasArg()
                .desc("explicitly define the GSD of the high resolution OBJ. If not set then the tool will determine the mean edge length of the high resolution OBJ and use it for the GSD value in the fits header. GSD Units are always in mm.")
                .build());
        options.addOption(Option
                .builder("coarseGSD")
                .hasArg()
                .desc("explicitly define the GSD of the coarse resolution OBJ. If not set then the tool will determine the mean edge length of the coarse resolution OBJ and use it for the GSDINDX value in the fits header. GSD Units are always in mm.")
                .build());

        options.addOption(Option.builder("dumpConfig")
                .desc("Print a default config file to stdout.").build());

        CommandLine cl = null;

        // With no arguments the full description is printed and the run exits with code 0.
        if (args.length == 0) {
            System.out.println(new FacetRelationAnciFITS(options)
                    .fullDescription());
            System.exit(0);
        }

        // check if shortDescription requested and don't do anything else
        for (String arg : args) {
            // Checked before parsing for the same reason as -dumpConfig.
            if (arg.equals("-shortDescription")) {
                System.out.println(new FacetRelationAnciFITS(options)
                        .shortDescription());
                System.exit(0);
            }
        }

        try {
            // On a parse error the message and the full description are printed, and the run exits
            // with code 0.
            cl = new DefaultParser().parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            System.out.println(new FacetRelationAnciFITS(options)
                    .fullDescription());
            System.exit(0);
        }

        String coarseOBJ = cl.getOptionValue("coarseOBJ");
        String fineOBJ = cl.getOptionValue("fineOBJ");
        String outFITS = cl.getOptionValue("outFITS");

        // Both header sources are optional; getOptionValue returns null when the option is absent.
        String config = cl.getOptionValue("fitsConfig");
        String fitshdrCopy = cl.getOptionValue("copyFromFits");

        // Used unless -mapType is given.
        String mapType = "global";
        String facetRelation = cl.getOptionValue("facetRelation");

        // The header starts empty; -copyFromFits replaces it with a builder copied from that
        // file's header, and -fitsConfig is then applied to whichever builder results.
        FitsHdr.FitsHdrBuilder fhb = FitsHdr.getBuilder();

        if (cl.hasOption("copyFromFits")) {
            fhb = FitsHdr.copyFitsHeader(new File(fitshdrCopy));
        }

        if (cl.hasOption("fitsConfig")) {
            try {
                fhb = FitsHdr.configHdrBuilder(config, fhb);
            } catch (IOException e) {
                // A config read failure prints the trace and exits with code 1.
                e.printStackTrace();
                String errmesg = "Error in FitsHdr.configHdrBuilder()!"
                        + " IO error with config file:" + config + ". Exiting...";
                System.err.println(errmesg);
                System.exit(1);
            }
        }

        if (cl.hasOption("mapType")) {
            mapType = cl.getOptionValue("mapType");
        }

        // at the very least set the map_type, map_name and obj file fits keywords
        fhb.setVbyHeaderTag(HeaderTag.MAP_TYPE, mapType);
        fhb.setVbyHeaderTag(HeaderTag.MAP_NAME, facetRelation);
        fhb.setVbyHeaderTag(HeaderTag.OBJ_FILE, new File(fineOBJ).getName());
        fhb.setVbyHeaderTag(HeaderTag.OBJINDX, new File(coarseOBJ).getName());

        // NaN marks a GSD that was not given, so generateAnci computes it from the mesh.
        double fineGSD = Double.NaN;
        String gsd = "";
        if (cl.hasOption("fineGSD")) {
            gsd = cl.getOptionValue("fineGSD");
            fineGSD = StringUtil.parseSafeD(gsd);
        }

        double coarseGSD = Double.NaN;
        if (cl.hasOption("coarseGSD")) {
            gsd = cl.getOptionValue("coarseGSD");
            coarseGSD = StringUtil.parseSafeD(gsd);
        }

        // Uses the public constructor so the instance carries the finished header builder and the
        // three paths.
        FacetRelationAnciFITS facetAnciFits = new FacetRelationAnciFITS(fhb, coarseOBJ, fineOBJ, outFITS);
        // Load VTK libraries
        NativeLibraryLoader.loadVtkLibraries();

        // Exceptions from generateAnci propagate out of main.
        facetAnciFits.generateAnci(fineGSD, coarseGSD);

    }

    /**
     * A missing OBJ throws RuntimeException before any header keyword is touched.
     */
    public void generateAnci(double fineGSD, double coarseGSD) throws Exception {
        File checkF = new File(coarseOBJ);
        if (!checkF.exists()) {
            String errMesg = "ERROR! obj:" + coarseOBJ + " not found!";
            throw new RuntimeException(errMesg);
        }

        checkF = new File(fineOBJ);
        if (!checkF.exists()) {
            String errMesg = "ERROR! obj:" + fineOBJ + " not found!";
            throw new RuntimeException(errMesg);
        }

        // When the caller gave no value, the GSD is computed by PolyDataUtil2.getGsd from the
        // loaded mesh; the option text gives its unit as mm.
        if (Double.isNaN(fineGSD)) {
            fineGSD = PolyDataUtil2.getGsd(PolyDataUtil
                    .loadOBJShapeModel(fineOBJ));
        }

        if (Double.isNaN(coarseGSD)) {
            coarseGSD = PolyDataUtil2.getGsd(PolyDataUtil
                    .loadOBJShapeModel(coarseOBJ));
        }

        // update gsd fits keywords if possible.
        fhb = updateFitsKeywords(fhb, fineGSD, coarseGSD);

        // at the very least set the prodname and data source file fits keywords
        String fileName = Paths.get(outFITS).getFileName().toString();
        // Set here, after any copy or config step, so PRODNAME is the output file name and
        // DATASRCF the fine OBJ name, whatever those sources held.
        fhb.setVbyHeaderTag(HeaderTag.PRODNAME, fileName);
        fileName = Paths.get(fineOBJ).getFileName().toString();
        fhb.setVbyHeaderTag(HeaderTag.DATASRCF, fileName);

        // data quality and sigma keywords do not apply to this product
        fhb.setCbyHeaderTag(HeaderTag.DQUAL_1, "Data quality metric; not applicable");
        fhb.setCbyHeaderTag(HeaderTag.DQUAL_2, "Data quality metric; not applicable");
        // The sigma definitions get the value N/A and a comment, whereas the two data quality
        // keywords above only get their comments changed.
        fhb.setVCbyHeaderTag(HeaderTag.DSIG_DEF, "N/A", "uncertainty not applicable");
        fhb.setVCbyHeaderTag(HeaderTag.SIG_DEF, "N/A", "sigma not applicable");

        System.out.println("Generating ancillary file");
        // load the model
        SmallBodyModel smallBodyModelCoarse = null;
        SmallBodyModel smallBodyModelFine = null;
        try {
            // A load failure prints the trace and is rethrown to the caller.
            smallBodyModelCoarse = new SmallBodyModel(
                    PolyDataUtil.loadOBJShapeModel(coarseOBJ));
            smallBodyModelFine = new SmallBodyModel(
                    PolyDataUtil.loadOBJShapeModel(fineOBJ));
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        // VTK returns cell counts as long, and they are cast to int here.
        int numCoarse = (int)smallBodyModelCoarse.getSmallBodyPolyData().GetNumberOfCells();
        int numFine = (int)smallBodyModelFine.getSmallBodyPolyData().GetNumberOfCells();

        // Equal counts pass; only a fine model with fewer cells than the coarse one stops the run,
        // with exit code 1.
        if (numFine < numCoarse) {
            System.err.println("ERROR! Number of cells in fine model < number of cells in coarse model");
            System.err.println("Perhaps the files should be reversed? Cannot continue. Exiting...");
            System.exit(1);
        }

        vtkPolyData polyDataFine = smallBodyModelFine.getSmallBodyPolyData();
        vtkIdList idList = new vtkIdList();
        double[] pt0 = new double[3];
        double[] pt1 = new double[3];
        double[] pt2 = new double[3];
        double[] center = new double[3];

        // All six output arrays have one entry per fine cell, indexed by cell id.
        int numCells = (int)polyDataFine.GetNumberOfCells();
        int[] ids = new int[numCells];
        float[] lats = new float[numCells];
        float[] lons = new float[numCells];
        float[] rads = new float[numCells];
        float[] errors = new float[numCells];
        int[] coarseCells = new int[numCells];

        System.out.println("Evaluating cells in fine OBJ");
        for (int i = 0; i < numCells; i++) {
            // Fills idList with the point ids of cell i.
            polyDataFine.GetCellPoints(i, idList);
            int numberOfCells = (int)idList.GetNumberOfIds();
            // A cell that is not a triangle prints an error and returns normally, so no FITS file
            // is written and the partly filled arrays are dropped.
            if (numberOfCells != 3) {
                System.err.println("Error: Cells must have exactly 3 vertices!");
                return;
            }

            polyDataFine.GetPoint(idList.GetId(0), pt0);
            polyDataFine.GetPoint(idList.GetId(1), pt1);
            polyDataFine.GetPoint(idList.GetId(2), pt2);

            // The triangle center is converted to latitude, longitude and radius, with the angles
            // in degrees.
            MathUtil.triangleCenter(pt0, pt1, pt2, center);
            LatLon llr = MathUtil.reclat(center).toDegrees();

            // coarse cell closest to the fine cell center
            int cellIDCoarse = smallBodyModelCoarse.findClosestCell(center);
            // The id column runs 0..numCells-1, and every error entry is zero.
            ids[i] = i;
            lats[i] = (float) llr.lat;
            lons[i] = (float) llr.lon;
            rads[i] = (float) llr.rad;
            errors[i] = 0f;
            coarseCells[i] = cellIDCoarse;

        }

        // The six arrays are passed in this order: ids, lats, lons, rads, coarseCells, errors.
        Object[] fitsData = { ids, lats, lons, rads, coarseCells, errors };
        boolean isAscii = false;
        boolean isVector = false;
        // The column name and units come from the FACET_MAP data type; the sigma units are fixed
        // as 'NA'.
        String colName = FennebexDataType.FACET_MAP.getAnciColName();
        String colUnits = FennebexDataType.FACET_MAP.getUnits();
        String sigmaUnits = "NA";
        // The header cards are built from the finished builder just before writing, so every
        // keyword set above is included.
        List<HeaderCard> headerCards = getFitsHeader(fhb,
                FitsHeaderType.ANCIG_FACETRELATION_FENNEBEX);
        try {
            System.out.println("Writing to output:" + outFITS);
            // Write errors print the trace and are rethrown.
            FennebexFits.saveAncillaryFits(fitsData, headerCards, outFITS,
                    isAscii, colName, colUnits, sigmaUnits, isVector);
        } catch (FitsException | IOException e) {
            // Write failures are printed and passed on to the caller.
            e.printStackTrace();
            throw e;
        }

        System.out.println("FacetRelationAnciFITS done");
    }

    /**
     * Freezes the builder with build() and asks the factory for the ancillary header of the given
     * type, which produces the cards.
     */
    private List<HeaderCard> getFitsHeader(FitsHdr.FitsHdrBuilder fhb,
            FitsHeaderType headerType) throws HeaderCardException {

        AnciFitsHeader fitsHeader = FitsHeaderFactory.getAnciHeader(fhb.build(),
                headerType);
        List<HeaderCard> headerCards = fitsHeader.createFitsHeader();

        return headerCards;
    }

    /**
     * Sets the exact and rounded GSD of both models, replacing '[unk]' with '[mm]' in each
     * comment. For example, fineGSD 79.4 gives GSD 79.4 and GSDI 79.0, and coarseGSD 313.5 gives
     * GSDINDX 313.5 and GSDINDXI 314.0, since Math.round rounds halves up.
     */
    private FitsHdr.FitsHdrBuilder updateFitsKeywords(FitsHdr.FitsHdrBuilder hdrBuilder,
            double fineGSD, double coarseGSD) throws HeaderCardException {

        String comment = HeaderTag.GSD.comment().replace("[unk]", "[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSD, fineGSD, comment);

        double gsdRounded = Math.round(fineGSD);
        comment = HeaderTag.GSDI.comment().replace("[unk]", "[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDI, gsdRounded, comment);

        comment = HeaderTag.GSDINDX.comment().replace("[unk]", "[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDINDX, coarseGSD, comment);
        gsdRounded = Math.round(coarseGSD);
        comment = HeaderTag.GSDINDXI.comment().replace("[unk]", "[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDINDXI, gsdRounded, comment);

        return hdrBuilder;
    }

}
