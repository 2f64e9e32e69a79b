/*
 * Command-line tool that reads an OBJ shape model, a gravity table and a tilt table, and writes
 * one ancillary FITS file for each product in productSet. main parses the options with JCommander
 * and builds a single FITS header builder: a fresh one, or one copied from an existing FITS file,
 * with an optional config file then applied to it. It loads the OBJ and sets the GSD keywords,
 * then calls createProducts. createProducts merges the gravity and tilt per-cell arrays once, then
 * for each product writes source and data-source keywords into the same builder before saving. The
 * builder is one shared object that is mutated and passed along, so these steps must run in this
 * order.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.FitsHdr;
import fennebex.util.JCommanderUsage;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCardException;

import vtk.vtkPolyData;

/**
 * Create ancillary fits which are dependent on both gravity and tilt tables.
 */
public class GravAndTiltToAnciFits implements FENNEBEXTool
{
    /**
     * Built by initProductSet and holding only SLOPE, this list drives both the --productOutput
     * listing and the loop in createProducts. Every entry needs a case in getDataSourceFile, or
     * createProducts throws.
     */
    public static List<FennebexDataType> productSet = initProductSet();
    
    /**
     * Used only to reach the description methods from the static usage() and from the
     * -shortDescription branch of main.
     */
    private static final GravAndTiltToAnciFits defaultObj = new GravAndTiltToAnciFits();

    @Override
    public String shortDescription()
    {
        String description = "Create ancillary fits which are dependent on both gravity and tilt tables.";
        return description;
    }

    @Override
    public String fullDescription()
    {
        // Usage text is rendered from a fresh Arguments instance, so it shows the declared
        // defaults rather than any parsed values.
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("GravAndTiltToAnciFits");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4 , arguments.commandDescription);
        return builder.toString();
    }


    public static class Arguments
    {
        /**
         * Prefixed with the tool version string and passed as the heading in fullDescription.
         */
        private final String commandDescription = ToolsVersion.getVersionString() + "\n\n"
                + "Creates ancillary fits files which require both the gravity and tilt table files as inputs. "
                + "For example, the slope ancillary product, which is written to the gravity table but which uses tilt uncertainty that is in the tilt table.\n";

        @Parameter(names = "-help", help = true)
        private boolean help;

        @Parameter(names = "--configFile", description = "<configFile> configuration file with metadata used in ancillary fits header. "
                + "If no configFile specified then ancillary fits header will contain default values - either 'unknown' or -999.0 to indicate the value is not known."
                ,required = false)
        private String fitsConfigFile = "";

        @Parameter(names = "--copyHdr", description = "<fitsFile> configuration file with metadata used in ancillary fits header. "
                + "If no configFile specified then ancillary fits header will contain default values - either 'unknown' or -999.0 to indicate the value is not known."
                ,required = false)
        private String copyFitsHdr = "";

        /**
         * evalGSD enforces the dependency on --copyHdr by throwing a RuntimeException when no
         * header path was given.
         */
        @Parameter(names = "--gsdFromHdr", description = " Enable this flag to use the gsd value in the supplied <fitsFile> rather than derive it using "
                + "the mean edge length of the OBJ shape model. This requires --copyHdr to also be set. Overrides the value supplied by --gsd if present"
                ,required = false)
        private boolean gsdFromHdr = false;

        @Parameter(names = "--fennebexName", description = " Enable this flag to use FENNEBEX naming convention when creating output file. "
                + "Otherwise output filename will just be 'gravAndTilt' + ancillary product.fits"
                ,required = false)
        private boolean fennebexNaming = false;

        @Parameter(names = "--verBose", description = " Enable this flag to get verbose output when tool is converting from ASCII tilt file to JAVA double. "
                + "Useful to evaluate whether the ASCII tilt file contains strange ASCII values"
                ,required = false)
        private boolean verboseMode = false;


        /**
         * Kept as a string and parsed in evalGSD; left empty, the GSD stays NaN there and falls
         * back to the mesh's mean edge length.
         */
        @Parameter(names = "--gsd", description = "<gsd> Explicitly specify the ground sample distance (gsd) in millimeters. "
                + "Use this when the OBJ shape model is such that one cannot calculate a mean edge length for the plates that "
                + "matches the gsd for the associated DTM fits file "
                + "For example, a local DTM created using Maplet2FITS with a gsd of 320mm may lead to an OBJ with a mean edge length of 389mm. "
                + "By default the tool finds the mean edge length of the input OBJ and uses that for the gsd."
                ,required = false)
        private String gsdString = "";

        /**
         * main reads this field to decide whether to add ANCIGLOBAL to the pipeline flags, which
         * selects the global or local header keywords.
         */
        @Parameter(names = "--local", description = " Enable this flag if OBJ describes a local region. Determines whether the fits header contains "
                + "keywords applicable to the global region or to the local region. Default is to assume a global product."
                ,required = false)
        private boolean doGlobal = true;

        @Parameter(names = "--sigmaNan", description = " Enable this flag to force all sigma values to be NaN."
                ,required = false)
        private boolean forceSigmaNan = false;

        @Parameter(names = "--productOutput", description = "Prints out the ancillary products created by this tool. Exits after the printout, regardless of any other arguments."
                ,required = false)
        private boolean productOutput = false;

        @Parameter(names = "--outputDir", description = " <outputDir> allows user to specify the directory where output anci files will be written."
                ,required = false)
        private String outputDir = "";

        /**
         * Positional arguments; main accepts exactly four, in the order objFile, gravFile,
         * tiltFile, dataSource.
         */
        @Parameter(description = "Usage: GravAndTiltToAnciFits [options] <objFile> <gravFile> <tiltFile> <dataSource>\n\n"
                + "Where:\n"
                + "   <objFile>      = path to OBJ file file.\n"
                + "   <gravFile>     = path to gravity ascii table file.\n"
                + "   <tiltFile>     = path to tilt ascii table file.\n"
                + "   <dataSource>   = Specifies dataSource. Can be either OLA or SPC.\n"
                + "                       Used to fill out fits keywords and process flow.\n"
                )
        private List<String> files = new ArrayList<>();

        @Parameter(names = "-shortDescription", hidden = true)
        private boolean shortDescription = false;

    }



    private static void usage()
    {
        String usage = defaultObj.fullDescription();
        System.out.println("");
        System.out.println(usage);
    }

    /**
     * @param args
     * @throws FitsException
     * @throws IOException
     */
    public static void main(String[] args) throws FitsException, IOException
    {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);

        try
        {
            // On a parse error, usage is printed with the parser's message, and the process exits
            // with status 1.
            command.parse(args);
        }
        catch (ParameterException ex)
        {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        // Tested before help and the file checks, so -shortDescription prints one line and exits 0
        // whatever else is passed.
        if (arg.shortDescription)
        {
            System.out.println( defaultObj.shortDescription() );
            System.exit(0);
        }


        // With no arguments at all, or with -help, usage is printed and the exit status is 0.
        if ( (args.length < 1) || arg.help )
        {
            usage();
            System.exit(0);
        }
        
        System.out.println("Running GravAndTiltToAnciFits!");
        
        // Tested before the positional count, so --productOutput works without any file arguments.
        if ( arg.productOutput )
        {
            printProductDesc();
            System.exit(0);
        }    
        

        List<String> filenames = arg.files;
        // Fewer or more than four positionals prints what was received and exits with status 1.
        if ( filenames.size() != 4 )
        {
            System.out.println("ERROR! objFile, gravity file, tilt file, and dataSource are required!");
            System.out.println("You passed this:");
            for (String file : filenames)
            {
                System.out.println("file:" + file);
            }
            System.out.println("Exiting!");
            System.exit(1);
        }

        File objFile = new File(filenames.get(0));
        File gravityFile = new File(filenames.get(1));
        File tiltFile = new File(filenames.get(2));
        String dataSource = filenames.get(3);

        // These flags are handed to saveAnciFitsSetwithErrors and also inspected in createProducts
        // to pick the header type.
        List<AltPipelnEnum> fennebexConfig = new ArrayList<>();
        if (arg.fennebexNaming) fennebexConfig.add(AltPipelnEnum.PDSNAMING);
        if (arg.doGlobal) fennebexConfig.add(AltPipelnEnum.ANCIGLOBAL);

        // VTK native libraries must be loaded before loadOBJShapeModel builds any vtkPolyData.
        NativeLibraryLoader.loadVtkLibraries();
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();

        String copyFitsHdr = arg.copyFitsHdr;
        // When a header is copied, it replaces the fresh builder, and the config file below is
        // then applied to whichever builder results.
        if (copyFitsHdr.length() > 0)
        {
            System.out.println("Copying fits header from:" + copyFitsHdr );
            hdrBuilder = FitsHdr.copyFitsHeader(new File(copyFitsHdr));
        }


        String fitsConfigFile = arg.fitsConfigFile;
        if (fitsConfigFile.length() > 0)
        {
            // An IOException from the config file is printed and rethrown unchecked, so main stops
            // before any output is written.
            try
            {
                hdrBuilder = FitsHdr.configHdrBuilder(fitsConfigFile, hdrBuilder);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                String errMesg = "IOException on FitsHdr.configHdrBuilder()!";
                throw new RuntimeException(errMesg);
            }
        }

        vtkPolyData polydata;
        // Any exception from loading the OBJ is wrapped in a RuntimeException whose message names
        // an IOException, whatever the real cause.
        try
        {
            System.out.println( StringUtil.timenow() + " loading obj shape model");            
            polydata = PolyDataUtil.loadOBJShapeModel(objFile.getAbsolutePath());
        } 
        catch (Exception e)
        {
            e.printStackTrace();
            String errMesg = "IOException on loadOBJShapeModel()!";
            throw new RuntimeException(errMesg);
        }

        boolean gsdFromHdr = arg.gsdFromHdr;
        String gsdString = arg.gsdString;
        // This runs after the header copy, because --gsdFromHdr reads the GSD out of the copied
        // builder.
        hdrBuilder = evalGSD(polydata, gsdFromHdr, copyFitsHdr, gsdString, hdrBuilder);
        
        createProducts(polydata, productSet, hdrBuilder, objFile, gravityFile, tiltFile, fennebexConfig, dataSource, arg.verboseMode, arg.forceSigmaNan, arg.outputDir);

    }



    /**
     * The gravity and tilt files are parsed once and the arrays are shared by every product. Each
     * product is saved in its own call with a one-element list, so the DATASRCF keyword set just
     * before can differ per product.
     */
    private static void createProducts(vtkPolyData polydata, List<FennebexDataType> productList, FitsHdr.FitsHdrBuilder hdrBuilder, File objFile, File gravityFile, File tiltFile, List<AltPipelnEnum> fennebexConfig, String dataSource, boolean verboseMode, boolean forceNan, String outputDir) throws FitsException, IOException
    {
        HashMap<FennebexDataType, float[]> cellDataArrays = loadGravAndTilt(gravityFile, tiltFile, verboseMode);
        
        String basename = "gravAndTilt";
        // With --outputDir "out", basename becomes "out/gravAndTilt" on a system that uses "/" as
        // the separator. Otherwise files are based on "gravAndTilt" in the working directory.
        if (outputDir.length() > 0) basename = new File(outputDir, basename).getPath();

        for (FennebexDataType thisType : productList)
        {
            // Throws for any product type without a mapping, which stops the loop partway if
            // productSet holds an unmapped type.
            File dataSrcFile = getDataSourceFile( gravityFile, tiltFile, thisType );
            
            boolean doGlobal = false;
            FitsHeaderType hdrType = FitsHeaderType.ANCILOCALALTWG;
            // The global or local header choice comes from ANCIGLOBAL in fennebexConfig, which main
            // adds whenever arg.doGlobal is true.
            if (fennebexConfig.contains(AltPipelnEnum.ANCIGLOBAL))
            {
                doGlobal = true;
                hdrType = FitsHeaderType.ANCIGLOBALALTWG;            
            }
    
            // The returned builder is reassigned, and each pass overwrites the same keywords, so
            // values from the previous product do not persist for these tags.
            hdrBuilder = updateHdrBuilder(hdrBuilder, objFile, dataSrcFile, doGlobal, dataSource);
            
            List<FennebexDataType> singleProduct = new ArrayList<>();
            singleProduct.add(thisType);

            FennebexFits.saveAnciFitsSetwithErrors(polydata, fennebexConfig, hdrBuilder, hdrType, cellDataArrays, forceNan, singleProduct, basename);
            
        }
    }
    
    
    /**
     * GSD precedence is the copied header when --gsdFromHdr is set, then --gsd, then the mesh mean
     * edge length. For example, --gsd 320 alone writes GSD=320.0 and GSDI=320. A mesh value of
     * 389.6 writes GSD=389.6 and GSDI=390.
     */
    private static FitsHdr.FitsHdrBuilder evalGSD(vtkPolyData polydata, boolean gsdFromHdr, String copyFitsHdr, String gsdString, FitsHdr.FitsHdrBuilder hdrBuilder) throws HeaderCardException
    {
        double gsd = Double.NaN;
        if (gsdString.length() > 0)
        {
            boolean throwException = true;
            // A non-empty --gsd is parsed with throwException set to true. The parsed value is
            // overridden if --gsdFromHdr is also given.
            gsd = StringUtil.parseSafeDException(gsdString, throwException);
        }

        if (gsdFromHdr)
        {
            if (copyFitsHdr.length() < 1)
            {
                 String errMesg = "ERROR! User wanted to copy gsd from fits header, but --copyHdr argument was not supplied!";
                 throw new RuntimeException(errMesg);
            }

            if (!Double.isNaN(gsd)) System.out.println("WARNING! --gsd will be overridden by gsd in fits header!");
            
            System.out.println("Trying to determine GSD from copied fits header.");
            gsd = PDSNamer.gsdFromHdr(hdrBuilder);
        }


        // A NaN from the header lookup also lands here, so a copied header without a usable GSD
        // falls back silently to the mesh value.
        if (Double.isNaN(gsd))
        {
            gsd = PolyDataUtil2.getGsd(polydata);
            System.out.println("Calculating gsd from mean edge length of OBJ (mm):" + gsd);
        }
        else
        {
            System.out.println("Using supplied gsd (mm):" + Double.toString(gsd) );            
        }

        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSD, gsd, HeaderTag.GSD.comment());

        // Math.round returns a long, which is widened back to double, so 389.5 becomes 390.0. The
        // GSDI comment's "[unk]" unit placeholder is rewritten to "[mm]".
        double gsdRounded = Math.round(gsd);
        String comment = HeaderTag.GSDI.comment().replace("[unk]", "[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDI, gsdRounded, comment);
        
        return hdrBuilder;
    }
    
    
    
    /**
     * Only SLOPE is mapped, to the gravity file, even though slope also uses tilt data. Every
     * other product type raises a RuntimeException that names the type.
     */
    private static File getDataSourceFile(File gravityFile, File tiltFile, FennebexDataType productType)
    {
        File srcFile = null;
                
        switch ( productType )
        {
        case SLOPE:
            srcFile = gravityFile;
            break;
        default:
            String errMesg = "ERROR! FennebexDataType:" + productType + " not defined in getDataSourceFile()!";
            throw new RuntimeException(errMesg);
            
        }
        
        return srcFile;
    }
    

    private static List<FennebexDataType> initProductSet()
    {
        List<FennebexDataType> productList = new ArrayList<>();
        productList.add( FennebexDataType.SLOPE );
        
        return productList;
    }
    
    
    
    /**
     * Prints one "IDENTIFIER:description" line for each entry in productSet.
     */
    private static void printProductDesc()
    {
        System.out.println("Here is the list of products created by this tool, by ENUM identifier and description:");
                
        for ( FennebexDataType thisType : productSet )
        {
            System.out.printf("%s:%s\n", thisType.toString(), thisType.getDesc() );
        }
    }
    

    

    /**
     * Both loaders write into a throwaway header builder, so nothing they set reaches the builder
     * used for the output files. The tilt arrays are put after the gravity arrays, so for a data
     * type present in both tables, the tilt array wins.
     */
    static HashMap<FennebexDataType, float[]> loadGravAndTilt(File gravityFile, File tiltFile, boolean verboseMode) throws HeaderCardException, IOException
    {
        FitsHdr.FitsHdrBuilder fitsHdrBuilder = FitsHdr.getBuilder();
        
        HashMap<FennebexDataType, float[]> cellData = GravityToAncillaryFits.loadGravity(gravityFile.getAbsolutePath(), fitsHdrBuilder, verboseMode );
         
        
        HashMap<FennebexDataType, float[]> tiltCellData = TiltToAncillaryFits.loadTiltFile(tiltFile.getAbsolutePath(), fitsHdrBuilder, verboseMode);

        //Combine tiltCellData into cellData loaded from the gravity table
        for ( FennebexDataType thisType : tiltCellData.keySet() )
        {
            cellData.put(thisType, tiltCellData.get(thisType) );
        }

        return cellData;
    }



    static FitsHdr.FitsHdrBuilder updateHdrBuilder(FitsHdr.FitsHdrBuilder hdrBuilder, File objFile, File dataSrcFile,  boolean doGlobal, String dataSource) throws HeaderCardException
    {
        // Only the bare file names are stored, without directories, so the same name in two
        // directories gives identical keywords.
        hdrBuilder.setVbyHeaderTag(HeaderTag.OBJ_FILE, objFile.getName());
        hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCF, dataSrcFile.getName());
        
        // The source is upper-cased first, so "ola" and "OLA" resolve the same way through
        // SrcProductType.getType.
        SrcProductType productType = SrcProductType.getType( dataSource.toUpperCase() );
        hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, productType.toString());        

        FitsHeaderType hdrType = FitsHeaderType.ANCILOCALALTWG;
        // The global path replaces the builder with the one returned by checkGlobalLatLon. The
        // local path calls checkLocalLatLon on the existing builder.
        if (doGlobal)
        {
            hdrType = FitsHeaderType.ANCIGLOBALALTWG;       
            hdrBuilder = FitsHdr.FitsHdrBuilder.checkGlobalLatLon(hdrBuilder);
        }
        else
        {
            FitsHdr.FitsHdrBuilder.checkLocalLatLon(hdrBuilder);
        }

        // The production date is set last, on each call, so every saved product gets a date from
        // just before it is written.
        hdrBuilder = hdrBuilder.setDateprod();
        
        return hdrBuilder;
    }
}
