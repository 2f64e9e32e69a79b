/*
 * Builds an ancillary FITS product from an OBJ shape model and a comma-separated table that holds
 * one measurement and its uncertainty per facet. main parses the command line, then assembles a
 * FITS header builder: a copied header is applied first and a config file second. It reads the
 * table into column lists, converts these to float arrays keyed by data type, and loads the OBJ.
 * It records the ground sample distance and the source file names in the header, then passes
 * everything to FennebexFits.saveAnciFitsSetwithErrors. The data source argument chooses between
 * OLA intensity columns and albedo columns, and the static helpers share no state.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexDataTypeFactory;
import fennebex.util.FennebexFits;
import fennebex.util.FitsHdr;
import fennebex.util.JCommanderUsage;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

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

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCardException;

import org.apache.commons.io.FilenameUtils;

import vtk.vtkPolyData;

/*
 * Albedo fits Ancillary
 * Makes an ancillary fits file containing the albedo (or OLA intensity) layer
 * and its uncertainty layer.
 * 
 * User is expected to input an ascii file containing albedo and albedo sigma values
 */
public class AlbedoToAncillaryFits implements FENNEBEXTool
{
   FitsHdr.FitsHdrBuilder hdrBuilder;
   HashMap<FennebexDataType, float[]> cellDataArrays;
   vtkPolyData polydata;
   /**
    * Only the constructor assigns objFile and albedoFile.
    */
   File albedoFile, objFile;
    
    /**
     * Dummy constructor for short/full Description only
     */
    AlbedoToAncillaryFits(File objFile, File albedoFile){
        this.objFile = objFile; this.albedoFile = albedoFile;
    }

    /**
     * Built with null files so that usage() and the -shortDescription path can produce description
     * text without any real inputs.
     */
    private static final AlbedoToAncillaryFits defaultObj = 
                new AlbedoToAncillaryFits(null, null);
    
    @Override
    public String shortDescription(){
        String o = "Create Albedo ancillary fits file.";
        return o;
    }
    @Override
    public String fullDescription(){
        StringBuilder builder = new StringBuilder();
        final Arguments arguments = new Arguments();
        // A fresh Arguments instance is used only so JCommander can read the annotations and
        // render them as help text.
        final JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("AlbedoToAncillaryFits");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        // Writes the option list into builder with an indent of 4, headed by the command
        // description, which starts with the tool version string.
        jcUsage.usage(builder, 4, arguments.commandDescription);
        return builder.toString();
    }
    
    private static class Arguments {
       private final String commandDescription = ToolsVersion.getVersionString() + "\n\n" +
               "Creates Albedo ancillary fits file given a high res csv file of albedo values at the facet centers. " +
               "This is usually provided by ColorSpots.\n";
       
       @Parameter(names="-help", help = true)
       private boolean help;
       
       @Parameter(names="--configFile", description =
                "<configFile> configuration file with metadata used in ancillary fits header. " +
                "If no configFile specified then ancillary fits header will contain default values for " +
                "keywords where value cannot be determined from the data. " +  
                "If both configFile and copyHdr are used then copyHdr will be " +
                "applied first, followed by configFile. Thus configFile will " +
                "take precedence when the same keyword is found in both.",
                required=false)
        private String fitsConfigFile = "";

       @Parameter(names="--copyHdr", description =
                "<fitsFile> copy fits header values from <fitsFile>. Used to populate keywords " +
                "such as CNTR_V, UX, UY, UZ keywords. " +
                "Use this to simplify generation of ancillary files that are associated with a DTM fits file",
                required=false)
        private String copyFitsHdr = "";

       @Parameter(names="--gsdFromHdr", description =
               " Enable this flag to use the gsd value in the supplied <fitsFile> rather than derive it using " +
               "the mean edge length of the OBJ shape model. This requires --copyHdr to also be set. Overrides " +
               "the value supplied by --gsd if present", required=false)
        private boolean gsdFromHdr = false;
        
       @Parameter(names="--fennebexName", description =
               " Enable this flag to use FENNEBEX naming convention when creating output file." +
               " Otherwise output filename will just be <albedoFile> + ancillary product.fits", required=false)
        private boolean fennebexNaming = false;
        
       @Parameter(names="--gsd", description = 
                "<gsd> Explicitly specify the ground sample distance (gsd) in millimeters. " +
                "Use this when the OBJ shape model is such that one cannot calculate a mean edge length " +
                "for the plates that matches the gsd for the associated DTM fits file " +
                "For example, a local DTM created using Maplet2FITS with a gsd of 320mm may lead to an OBJ " +
                "with a mean edge length of 389mm. " +
                "By default the tool finds the mean edge length of the input OBJ and uses that for the gsd.",
                required = false)
        private String gsdString = "";
       
       /**
        * main reads this field to choose between the global and local header types and to add
        * ANCIGLOBAL to the pipeline options.
        */
       @Parameter(names="--local",
       description=" Enable this flag if OBJ describes a local region. Determines whether the fits header contains " +
               "keywords applicable to the global region or to the local region. Default is to assume a global product.\n",
               required = false )
       private boolean doGlobal = true;
       
       /**
        * Having no names makes this the positional parameter, so every bare argument lands in
        * files in order; main later requires exactly three of them.
        */
       @Parameter(description =
        "Usage: AlbedoToAncillaryFits [options] <objFile> <albedoFile> <dataSource>\n\n" + 
        "Where:\n" + 
        "   <objFile>         = path to OBJ file corresponding to the albedo file.\n" + 
        "   <albedoFile>      = path to ascii albedo file. Must be albedo file at same res " + 
        "                      as the input OBJ! Assume file is of the form:\n" +
        "                       facet index, albedo, albedo uncertainty\n" +
        "   <dataSource>      = Specifies dataSource. Can be either OLA or SPC.\n" + 
        "                       Used to fill out fits keywords and process flow.\n"
        )
       private List<String> files = new ArrayList<String>();
       
       @Parameter(names="-shortDescription", hidden=true)
       private boolean shortDescription = false;
    }

    private static void usage() {
        String usage = defaultObj.fullDescription();
        System.out.println("");
        System.out.println(usage);
    }
    
   public static void main(String[] args) throws FitsException, IOException
   {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try {
            // Any unknown option or malformed value triggers ParameterException, which prints
            // usage and ends with exit code 1.
            command.parse(args);
        } catch (ParameterException ex) {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }
        
        if (arg.shortDescription)
        {
            System.out.println(defaultObj.shortDescription());
            System.exit(0);
        }
        
        // Checked after parsing, so an empty command line parses cleanly and then falls through to
        // the help text with exit code 0.
        if (args.length < 1 || arg.help)
        {
           usage();
           System.exit(0);
        }
       
        System.out.println("Running AlbedoToAncillaryFits!");

        List<String> filenames = arg.files;

        if ( filenames.size() != 3)  {
            System.out.println("ERROR! objFile, albedoFile and dataSource are required!");
            System.out.println("Exiting!");
            System.exit(1);
        }

        String objFile, albedoFile, dataSource;
        // The positions are fixed: OBJ first, table second, data source third.
        objFile = filenames.get(0);
        albedoFile = filenames.get(1);
        dataSource = filenames.get(2);
        
       NativeLibraryLoader.loadVtkLibraries();

       
       FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();

       // The copied header is applied before the config file, and the config step receives that
       // builder, so config keywords override copied ones with the same name.
       if (arg.copyFitsHdr.length() > 0)
       {
          System.out.println("Copying fits header from:" + arg.copyFitsHdr);
          hdrBuilder = FitsHdr.copyFitsHeader(new File(arg.copyFitsHdr));
       }
       
       if (arg.fitsConfigFile.length() > 0)
       {
          try {
               hdrBuilder = FitsHdr.configHdrBuilder(arg.fitsConfigFile, hdrBuilder);
          } catch (IOException e) {
               e.printStackTrace();
               String errMesg = "IOException on FitsHdr.configHdrBuilder()!";
               throw new RuntimeException(errMesg);
          }
       }
      
       // The table is read from its first line with no header row, so loadAlbedoCsv builds the
       // column names itself from the data source.
       int linesToSkip = 0;
       boolean hasColNames = false; // no col names in this csv file!
       boolean olaIntensity = false;
       
       // The source name is upper-cased before lookup, so "ola" and "OLA" both select OLA and
       // switch to intensity column names.
       SrcProductType productType= SrcProductType.getType(dataSource.toUpperCase());
       if (productType.equals(SrcProductType.OLA)) {olaIntensity = true;}

       boolean verbose = false;
       
       HashMap<String, List<Double>> stringLists = null;

       try {
          System.out.println(StringUtil.timenow() + " reading albedo csv file");
          stringLists = loadAlbedoCsv( new File(albedoFile), linesToSkip, hasColNames, olaIntensity, verbose);
       } catch (IOException e) {
          e.printStackTrace();
          String errMesg = "IOException on loadAlbedo()!";
          throw new RuntimeException(errMesg);
       }

       // The size here counts column keys, not data rows.
       if (stringLists.size() < 1) {
            String errMesg = "No strings loaded from:" + albedoFile + "!";
            throw new RuntimeException(errMesg);
       }
       
       System.out.println(StringUtil.timenow() + " converting to cellDataArray");
       HashMap<FennebexDataType, float[]> cellDataArrays = convertToFennebexMap(stringLists);
       
       // An empty map means no column name matched a known data type, so nothing could be written.
       if (cellDataArrays.size() < 1) {
          String errMesg = "No FennebexDataType values parsed from " + albedoFile;
          throw new RuntimeException(errMesg);       
       }

       vtkPolyData polydata = null;
       try {
          System.out.println(StringUtil.timenow() + " loading obj shape model");
          polydata = PolyDataUtil.loadOBJShapeModel(objFile);
       } catch (Exception e) {
          e.printStackTrace();
          String errMesg = "IOException on loadOBJShapeModel()!";
          throw new RuntimeException(errMesg);
       }

       // Must run after the OBJ is loaded, because the mesh is the fallback source for the GSD.
       hdrBuilder = evalGSD(polydata, arg.gsdFromHdr, arg.copyFitsHdr, arg.gsdString, hdrBuilder);
       
       // now put filenames in header
       hdrBuilder.setVbyHeaderTag(HeaderTag.OBJ_FILE, new File(objFile).getName());
       hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCF, new File(albedoFile).getName());
       hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, productType.toString());
       
       FitsHeaderType hdrType = FitsHeaderType.ANCILOCALALTWG;
       
       // doGlobal picks the global or local ancillary header type, and the matching lat/lon check
       // is run on the builder.
       if ( arg.doGlobal)
       {
          hdrType = FitsHeaderType.ANCIGLOBALALTWG;
          hdrBuilder = FitsHdr.FitsHdrBuilder.checkGlobalLatLon(hdrBuilder);
       }
       else
       {
          FitsHdr.FitsHdrBuilder.checkLocalLatLon(hdrBuilder);
       }
      
       // Stamps the production date as the final header edit before saving.
       hdrBuilder = hdrBuilder.setDateprod();

       List<FennebexDataType> albedoSet = new ArrayList<FennebexDataType>();
      
       // The layer chosen here matches the measurement column name that loadAlbedoCsv generated
       // for the same source, so the array exists in cellDataArrays.
       if (productType.equals(SrcProductType.OLA))
         albedoSet.add(FennebexDataType.INTENSITY);
       else
         albedoSet.add(FennebexDataType.ALBEDO);
      
     // removeExtension keeps the directory, so "/data/alb.csv" becomes "/data/alb", and the output
     // is written next to the input table.
     String basename = FilenameUtils.removeExtension(albedoFile);
     
     // PDSNAMING is added only with --fennebexName, and ANCIGLOBAL only when doGlobal is true; the
     // save routine gets whichever of the two were added.
     List<AltPipelnEnum> fennebexConfig = new ArrayList<AltPipelnEnum>();
     if (arg.fennebexNaming)
        fennebexConfig.add(AltPipelnEnum.PDSNAMING);
      
     if (arg.doGlobal)
        fennebexConfig.add(AltPipelnEnum.ANCIGLOBAL);
     
     boolean forceSigmaNan = false;
     
     FennebexFits.saveAnciFitsSetwithErrors(polydata, fennebexConfig,
               hdrBuilder, hdrType,
               cellDataArrays, forceSigmaNan, albedoSet, basename);
      
  } // end main()

    /**
     * Purpose of this method is to parse an ascii file for each facet where
     * format is assumed to be facet #, measurement, sigma.
     *
     * Return hashmap with keys: facetID, measurement header value, uncertainty header value
     *
     * @param csvFile
     * @param linesToSkip
     * @param hasColNames
     * @param olaIntensity
     * @param verbose
     * @return map of column name to the values of that column
     * @throws IOException
     */
    public static HashMap<String, List<Double>> loadAlbedoCsv(File csvFile,
          int linesToSkip, boolean hasColNames, boolean olaIntensity, boolean verbose) throws IOException
    {
        // A missing file raises an unchecked RuntimeException rather than an IOException, so
        // callers catching IOException will not see it.
        if (!csvFile.exists())
        {
            String errMesg = "ERROR! " + csvFile.getAbsolutePath() + " not found!";
            throw new RuntimeException(errMesg);
        }
        
        InputStream fs = new FileInputStream(csvFile);
        InputStreamReader isr = new InputStreamReader(fs);
        BufferedReader in = new BufferedReader(isr);
        try {
        
        // Skipped lines come before the optional header row, so the header, if present, is the
        // line right after them.
        for (int ii=0; ii< linesToSkip; ++ii)
         in.readLine();
        
        // Insertion order matters: row tokens are matched to keys by position, so the i-th key
        // must be the i-th column.
        HashMap<String, List<Double>> data = new LinkedHashMap<>();

        String line;
        
        // Without a header row, three names are synthesized: facetID, the measurement, and its
        // uncertainty, using intensity names for OLA and albedo names otherwise.
        if (hasColNames)
           line = in.readLine();
        else if (olaIntensity)
           line = "facetID," + FennebexDataType.INTENSITY.getHeaderValue() + "," + 
                 FennebexDataType.INTENSITY_UNCERTAINTY.getHeaderValue();
        else        
           line = "facetID," + FennebexDataType.ALBEDO.getHeaderValue() + "," + 
                 FennebexDataType.ALBEDO_UNCERTAINTY.getHeaderValue();
        
        String[] tokens = line.trim().split(",");

        // column names become the keys, with any parenthesized part removed
        for (String word : tokens)
        {
            // The greedy pattern removes everything from the first "(" to the last ")", so "albedo
            // (unitless)" becomes "albedo". Duplicate names collapse into a single key, and the
            // columns then shift.
            String key = word.replaceAll("\\(.*\\)", "").trim();
            data.put(key, new ArrayList<Double>());
        }

        int counter = 0;
        // counter is the zero-based index of data rows only, so reported line numbers exclude
        // skipped lines and any header row.
        while((line = in.readLine()) != null)
        {
           tokens = line.trim().split(",");
           int i = 0;
           
           // Each row consumes tokens left to right, one per key. Extra tokens beyond the key
           // count are ignored.
           for(String arrayName : data.keySet())
           {
              try {
                 String value = tokens[i++].trim();
                 
                 // Unparseable text becomes NaN and is still stored, so every row adds one value
                 // to every list. With the three synthesized keys, a row "12, 0.04, 0.002" adds
                 // 12.0, 0.04 and 0.002 in that order.
                 double dFromString = StringUtil.parseSafeD(value);
                 
                 if(Double.isNaN(dFromString) && verbose)
                 {
                    System.out.println("WARNING! could not convert string to double in file:" +
                          csvFile.getAbsolutePath());
                    System.out.println( "string:" + value);
                    System.out.println("Setting to NaN");
                 }
                 
                 data.get(arrayName).add(Double.valueOf(dFromString));
              }
              catch (NumberFormatException ne)
              {
                 ne.printStackTrace();
                 System.out.println("Stopping with error in GravityToAncillaryFits.loadGravity()" );
                 System.out.println("line#" + String.valueOf(counter));
                 System.out.println("line:" + line);
                 System.exit(1);
              }
           }
           
           ++counter;
        }
        
        // Returning inside the try still runs the finally block, and closing the BufferedReader
        // also closes the wrapped reader and file stream.
        return data;
        } finally {
            in.close();
        }
    }
    
    /**
     * Method converts input of strings into an ALTWGdataType Map
     * 
     * This allows use of the generic FennebexFits.saveAnciFitsSetwithErrors method
     * 
     * @param stringMap
     * @return
     * 
     */
    public static HashMap<FennebexDataType, float[]> convertToFennebexMap(HashMap<String, List<Double>> stringMap)
    {
       
       // Order is not kept here, since each array is now addressed by its data type rather than
       // its column position.
       HashMap<FennebexDataType, float[]> fennebexMap = new HashMap<FennebexDataType, float[]>();
       
       for (String key : stringMap.keySet())
       {
          System.out.println("key:" + key);
          // Column names are looked up by their header value; a name with no matching type comes
          // back as NA and its column is dropped.
          FennebexDataType prodFromKey = FennebexDataTypeFactory.fromHeaderValue(key);
          
          if (prodFromKey == FennebexDataType.NA)
             continue;
          else {
            System.out.println("altwgdatatype:" + prodFromKey);
            
             // Values are narrowed from double to float, so precision beyond float is lost. If two
             // columns map to the same type, the later one replaces the earlier.
             fennebexMap.put(prodFromKey, MathUtil.listDToFloat(stringMap.get(key)) );
          }
          
       }
       return fennebexMap;
    }
    
    /**
     * This private method evaluates the GSD and does various error checks as well
     * as setting header values.
     * 
     * @param polydata
     * @param gsdFromHdr
     * @param copyFitsHdr
     * @param gsdString
     * @param hdrBuilder
     * @return
     * @throws HeaderCardException
     */
    private static FitsHdr.FitsHdrBuilder evalGSD(vtkPolyData polydata, boolean gsdFromHdr, String copyFitsHdr, String gsdString,
          FitsHdr.FitsHdrBuilder hdrBuilder) throws HeaderCardException
    {
       // NaN marks "no GSD chosen yet" through each precedence step.
       double gsd = Double.NaN;

       // A non-empty --gsd must parse; with throwException set, bad text raises an error instead
       // of silently becoming NaN.
       if (gsdString.length() > 0) {
          boolean throwException = true;
          gsd = StringUtil.parseSafeDException(gsdString, throwException);
       }
      
          // If user wanted to get gsd from header, make sure they supplied a header
       if (gsdFromHdr)
       {
          if (copyFitsHdr.length() < 1) {
             String errMesg = "ERROR! User wanted to copy gsd from fits header, but --copyHdr argument " +
                   "was not supplied!";
             throw new RuntimeException(errMesg);
          }
          else
          {
             if ( ! Double.isNaN(gsd))
                System.out.println("WARNING! --gsd will be overridden by gsd in fits header!");
                
             System.out.println("Trying to determine GSD from copied fits header.");
             // Reads from the builder, which already holds the copied header and any config
             // overrides.
             gsd = PDSNamer.gsdFromHdr(hdrBuilder);
          }
       }

       // The mesh is used only when neither source produced a number, including a header lookup
       // that returned NaN. Precedence is header, then --gsd, then the mean edge length.
       if (Double.isNaN(gsd))
       {  
          gsd = PolyDataUtil2.getGsd(polydata);
          System.out.println("Calculating gsd from mean edge length of OBJ (mm):" + gsd);
       }
       else
          System.out.println("Using supplied gsd (mm):" + Double.toString(gsd));
       
       // GSD keeps the full value in millimetres, while GSDI below holds the same value rounded.
       hdrBuilder.setVCbyHeaderTag(HeaderTag.GSD, gsd, HeaderTag.GSD.comment());
       
       // Math.round rounds half up to the nearest millimetre, so 389.4 gives 389 and 389.5 gives
       // 390; the long result is stored back as a double.
       double gsdRounded = Math.round(gsd);
       // The unit placeholder in the stock GSDI comment is replaced so the header states
       // millimetres.
       String comment = HeaderTag.GSDI.comment().replace("[unk]", "[mm]");
      
       hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDI, gsdRounded, comment);
       
       return hdrBuilder;
    }
}
