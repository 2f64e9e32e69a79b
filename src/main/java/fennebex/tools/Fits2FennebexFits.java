package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.XML.AsciiFile;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexDataTypeFactory;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

import org.apache.commons.io.FileUtils;

/**
 * Fits2FennebexFits.java
 *
 * routine to rename fits files to the FENNEBEX file name format
 * and update their fits headers.
 * 
 */
public class Fits2FennebexFits implements FENNEBEXTool {

  // need a default instance for the help to print out
  private static final Fits2FennebexFits defaultObj = new Fits2FennebexFits();
  
  @SuppressWarnings("unused")
  private static class Arguments {
    // class just to collect arguments,
    // all values can be accessed directly from Arguments Object
    
    // version of this tool followed by the full help text
    private final String commandDescription = ToolsVersion.getVersionString()+"\n\n"+
        "Converts fits files to the FENNEBEX naming convention and with a header as specified by the FENNEBEX SIS document.\n"+
        "It will try to derive the appropriate values needed for the FENNEBEX file name and fits header from the\n"+
        "input fits file. However, there are ATLWG fits keywords that cannot be derived from the input fits file.\n"+
        "If desired, the keywords can be specified within the <fits-config-file>. Any keywords that cannot be\n" +
        "derived from the input fits file and are not set by a <fits-config-file> will be set to default values.\n" +
        "The default values are either 'unknown' or '-999.0' to indicate the value is not known.\n" +
        "The user can either specify a single input fits file or a directory with a wildcard extension. In this case the tool\n" +
        "will try to process all files matching the wildcard extension.\n"+
        "Usage: Fits2FennebexFits --fitsFile <input-fits-file> --prodType <product-type> (options).\n"+
        "\n"+
        "Where:\n"+
          "  --fitsFile <input-fits-file>\n"+
          "          pointer to fits file to convert to FENNEBEX naming convention and FENNEBEX fits header.\n"+
          "          can also specify a directory with wildcard extension,\n"+
          "          ex. /path/to/directory/*.<ext> where <ext> is the extension. This allows handling of\n"+
          "          *.fits, *.FITS, *.fit, etc.\n"+
          "          By default it assumes the fits header in the input-fits-file already conforms to FENNEBEX format.\n"+
          "          Only the input fits file needs to be specified. The output fits file will be created in the same\n"+
          "          location and follow the FENNEBEX naming convention.\n"+
          "          If using wildcards the program will assume all fits files matching the wildcard have the same\n"+
          "          product type!\n"+
          "  --prodType <product-type>\n"+
          "          specifies FENNEBEX product type. Must provide one of the following strings to define the FENNEBEX\n"+
          "          product type: dtm, nftdtm, obj.\n"+
          "Options:\n"+
          "  --configFile <configFile>\n"+
          "          points to fits header configuration file. Contains fits keyword-value pairs which will be used to update\n"+
          "          the FENNEBEX fits header for the output fits file.\n"+
          "  --global\n"+
          "          The FENNEBEX fits header is slightly different between the global and regional fits files.\n"+
          "          By default the program assumes the input is a regional fits file.\n"+
          "          Passing this argument tells the program to treat the input as a global fits file.\n"+
          "  --noUpdateHdr\n"+
          "          Specify that the new fits header will be exactly the same as the old fits header, i.e. no update of\n"+
          "          the fits header. By default it assumes the user would at least like to update the DATASRCF and \n"+
          "          DATASRCD keywords. If this argument is present then the new fits header will be exactly the same as\n"+
          "          the input fits header, regardless of any other setting.\n"+
          "  --printOnly\n"+
          "          Just print out the new name of the file in the FENNEBEX naming convention. Used mainly for debugging\n"+
        "\n";
    
    /**
     * Marking this as help lets JCommander accept -help without the required --fitsFile and
     * --prodType.
     */
    @Parameter(names = "-help", help = true)
    private boolean help;

    @Parameter(names = "--configFile", description = "(optional) path to config file. Sets fits keyword values in the fits header"
        + " which cannot be parsed from the input fits file. Will just use header values copied from input fits if this is not specified."
        , required = false)
    private String cfgFile=null;
  
    @Parameter(names = "--fitsFile", description = "path to input fits file. The data and header from"
        + "this file will be used as the basis for the new fits file in the FENNEBEX naming convention"
        + "and with filled out FENNEBEX headers. Note: User can also pass directory/*.<ext> in which case the software will rename all fits files w/ the given extension. This allows handling of  *.fits, *.FIT, etc."
        , required = true)
    private String fitsFname;
    
    @Parameter(names = "--prodType", description = "FENNEBEX product type. Use one of the strings that defines the product type in the FENNEBEX "
        + "file naming convention. E.g, 'dtm', 'nftdtm', 'obj'"
        , required = true)
    private String prodType;
    
    @Parameter(names = "--global", description = "(optional) Program defaults to assume input is a local regional fits file"
        + "unless this argument is passed. Needed by the FENNEBEX naming convention."
        , required = false)
    private boolean globalFits = false;
   
    @Parameter(names = "--makeHeader", description = "(optional) Creates a new fits header conforming to the FENNEBEX Fits header document. By default it assumes the input "
        + "fits header is already in the FENNEBEX header format. "
        , required = false)
    private boolean makeHeader = false;
     
    @Parameter(names = "--noUpdateHdr", description = "(optional) Specify that the new fits header will be exactly the same as "
        + "the old fits header, i.e. no update of fits header. By default it assumes the user would at least like to update "
        + "the DATASRCF and DATASRCD keywords. If this argument is present then the new fits header will be exactly the same as "
        + "the input fits header, regardless of any other settings."
        , required = false)
    private boolean noupdateHdr = false;
    
    @Parameter(names = "--printOnly", description = "(optional) Just print out the new name, do not do the actual renaming."
        , required = false)
    private boolean printOnly = false;

    @Parameter(names = "-shortDescription", hidden = true)
    private boolean shortDescription = false;
  }
  
  @Override
  public String shortDescription() {
    String description= "Convert FITS files to the FENNEBEX naming convention and with a "
        + "header as specified by the FENNEBEX SIS document.";
    return description;
  }

  @Override
  public String fullDescription() {
    // need to create a new Arguments object so that jcommander is fresh
    // if we re-use Arguments arg field from main, will get exceptions
    StringBuilder builder=new StringBuilder();
    // A fresh Arguments and JCommander are built here so that repeated calls do not reuse a parser
    // that already ran.
    Arguments arguments=new Arguments();
    JCommander jcommander=new JCommander(arguments);
    jcommander.setProgramName("Fits2AltwgFits");
    builder.append(arguments.commandDescription);
    jcommander.getUsageFormatter().usage(builder);
    return builder.toString();
    
  }

  public static void main(String[] args) throws Exception {
    // first look for a request for short description
    for (String arg : args) {
      // This is scanned before parsing, so the short description prints even though the required
      // options are absent.
      if (arg.equals("-shortDescription")) {
        System.out.println(defaultObj.shortDescription());
        System.exit(0);
      }
    }
    
    Arguments arg = new Arguments();
    JCommander command = new JCommander(arg);
    try {
      command.parse(args);
    } catch (ParameterException ex) {
      // The full help is printed before the parse error so the user sees the valid options.
      System.out.println(defaultObj.fullDescription());
      System.out.println("Error parsing input arguments:");
      System.out.println(ex.getMessage());
      command = new JCommander(arg);
      System.exit(1);
    }
    if ((args.length < 1) || (arg.help)) {
      System.out.println(defaultObj.fullDescription());
      System.exit(0);
    }
    
    // parse arguments and set global variables
    System.out.println("Running Fits2FennebexFits!");
    String configFname = arg.cfgFile;
    String inputFitsFname = arg.fitsFname;
    boolean makeGlobalFits = arg.globalFits;
    boolean makeHeader = arg.makeHeader;
    String prodType = arg.prodType;
    // When this is false, DATASRCF, the config file, PRODNAME and DATEPRD are all skipped. The
    // header is written exactly as read.
    boolean updateHdr = true;
    if (arg.noupdateHdr) {
      updateHdr = false;
     }
    boolean printOnly = false;
    if (arg.printOnly) {
      printOnly = true;
    }
    
    // convert prodType to FennebexDataType
    FennebexDataType fennebexType = FennebexDataTypeFactory.fromFileFrag(prodType);
    // Only these three types pass. Every other type exits before any file is read.
    switch (fennebexType) {
      case NFTDTM:
      case DTM:
      case OBJ:
        break;
      default:
        System.out.println("ERROR: --prodType:" + prodType
            +" is not yet supported. Needs to be 'nftdtm', 'dtm', or 'obj'");
        System.exit(1);
        break;
    }
    
    // currently does not support creation of the fits header from scratch
    if (makeHeader) {
      // This branch always exits with status 1, so only existing FENNEBEX headers are handled.
      System.out.println("Will create a new fits header in FENNEBEX format. Will use input fits header to fill out as much as possible");
      System.out.println("Not yet supported. Exiting...");
      System.exit(1);
    } else {
      System.out.println("Assuming input fits header already has correct keywords.");
      if (updateHdr) {
        if (configFname != null) {
          System.out.println("Will try to update fits header with config file.");
        }
      } else {
        System.out.println("Will preserve fits header from input fits file.");
      }
      // A '*' anywhere in the argument selects directory mode. Only the directory and extension
      // are used after that, not the rest of the pattern.
      if (inputFitsFname.contains("*")) {
        System.out.println("User passed a directory and wildcard.");
        updateAllFits(inputFitsFname,configFname,fennebexType,makeGlobalFits,updateHdr,printOnly);
      } else {
        updateFennebexFits(inputFitsFname,configFname,fennebexType,makeGlobalFits,updateHdr,printOnly);
      }
    }

  }
  
  /**
   * for a directory and file extension, loads all fits files 
   * with the given extension in the directory and its subdirectories.
   * Then calls updateFennebexFits to update each fits file
   * with the FENNEBEX naming convention and fits header
   * @param inputFitsFname the directory, must include a wildcard extension ex. dir/*.<ext>
   * @param configFname the fits header configuration file
   * @param prodType the prodType
   * @param doGlobal does user want to create a global file name?
   * @param updateHdr flag indicate user want to update the fits header?
   * @param printOnly just print out the new file name to the console?
   * @throws IOException 
   */
  public static void updateAllFits(String inputFitsFname, String configFname,
      FennebexDataType prodType, boolean doGlobal, boolean updateHdr, boolean printOnly) throws IOException {
    
    // from inputFitsFname, which includes extension, get directory and extension
    // the wildcard is replaced by a placeholder so the path can be parsed
    inputFitsFname = inputFitsFname.replace("*", "moe");
    // The path is made absolute so getParent is defined even for a bare "*.fits".
    Path inPath = Paths.get(inputFitsFname);
    inPath = inPath.toAbsolutePath();
    String inDir = inPath.getParent().toString();

    String[] inName = inPath.getFileName().toString().split("\\.");
    String fileExt = "fits";
    if (inName.length < 2) {
      System.out.println("error! filename:"+inPath.toString()+" does not have an extension! Fits files have one!");
      System.out.println("Stopping with error in Fits2FennebexFits!");
      System.exit(1);
    } else {
      fileExt = inName[1];
    }
    
    // Commons IO matches the extension as a case-sensitive suffix and recurses into
    // subdirectories. So "*.fits" and "*.FITS" select different files. The list is built before
    // the loop, so files written during the loop are not picked up again.
    Collection<File> list = FileUtils.listFiles(new File(inDir), new String[] {fileExt}, true);
    
    // for each input fits file, update it to FENNEBEX format
    for (File thisFile : list) {
      // Each file is handled on its own. A load, header or config failure in updateFennebexFits calls
      // System.exit, which ends the whole batch and leaves the remaining files unprocessed.
      updateFennebexFits(thisFile.getCanonicalPath(), configFname, prodType, doGlobal, updateHdr, printOnly);  
    }
    
  }
  
  /**
   * loads the input fits file, filename can be full path.
   * then renames it to the FENNEBEX naming convention and
   * fills out the FENNEBEX fits header.
   * @param inputFitsFname the input fits file to load, allows for full path
   * @param configFname the fits configuration file (optional)
   * @param prodType the product type
   * @param doGlobal does the user want the global file name?
   * @param updateHdr flag indicate user want to update the fits header?
   * @param printOnly just print out the new file name to the console?
   */
  public static void updateFennebexFits(String inputFitsFname, String configFname,
      FennebexDataType prodType, boolean doGlobal, boolean updateHdr, boolean printOnly) {
    
    // load the data in the inputFitsFile
    int[] axes = new int[3];
    double[][][] indata = null;
    try {
      // Load failures end the program, so indata is never null past this point.
      indata = FitsUtil.loadFits(inputFitsFname, axes);
    } catch (FitsException | IOException e) {
      e.printStackTrace();
      System.out.println("Error trying to load input fits file:"+inputFitsFname);
      System.exit(1);
    }
    
    // copy the header into a map
    Map<String, HeaderCard> map = null;
    try {
      map = FitsUtil.getFitsHeaderAsMap(inputFitsFname);
    } catch (FitsException | IOException e) {
      e.printStackTrace();
      System.out.println("Error trying to retrieve fits header as map from:"+inputFitsFname);
      System.exit(1);
    } 
    
    // get the path and file name of the input file 
    Path inputFPath = Paths.get(inputFitsFname);
    inputFPath = inputFPath.toAbsolutePath();
    // The directory is kept so the renamed file is placed beside the input.
    String path = inputFPath.getParent().toString();
    String inputFile = inputFPath.getFileName().toString();
    
    // update the DATASRCF keyword
    if (updateHdr) {
      String[] keyValCom = {HeaderTag.DATASRCF.toString(), inputFile};
      try {
        // The exception is only printed. The header then keeps its old DATASRCF and processing
        // continues.
        map = updateMapbyKey(keyValCom, map);
      } catch (HeaderCardException e1) {
        e1.printStackTrace();
      }
    }
    
    // update the fits header with any values from the config file
    if(updateHdr) {
      if (configFname != null) {
        // The check repeats for every file in wildcard mode. A missing config file aborts before
        // any file is written.
        if (!(new File(configFname)).exists()) {
          System.out.println("ERROR! config file:"+configFname+" does not exist!");
          System.out.println("Exiting Fits2FennebexFits!");
          System.exit(1);
        }
        try {
          // This runs after DATASRCF is set, so a DATASRCF line in the config file overrides the
          // input file name.
          map = configMapFromFile(configFname, map);
        } catch (HeaderCardException | IOException e) {
          e.printStackTrace();
          System.out.println("Error trying to modify fits header w/ config file:"+configFname);
          System.exit(1);
        }
      } else {
        System.out.println("No fits header config file specified. Will just use header values from input fits file.");
      }
    }

    // use FitsHdr object to get the new filename (based upon FENNEBEX naming convention)
    FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(map); 
    // The name is derived after the config values are applied, so config entries can change the
    // output name. PRODNAME and DATEPRD are set later and cannot affect it.
    String fennebexFitsFile = PDSNamer.basenameFromFitsHdr(doGlobal, prodType, hdrBuilder.build()) + ".fits";
    
    // print out new filename
    // save new file if printOnly=false
    if (printOnly) {
      System.out.println("fennebexFilename:"+fennebexFitsFile);
    } else {
      
      // update the PRODNAME keyword
      if(updateHdr) {
        // PRODNAME receives the full output file name, including the ".fits" suffix.
        String[] keyValCom = {HeaderTag.PRODNAME.toString(), fennebexFitsFile};
        try {
          map = updateMapbyKey(keyValCom, map);
        } catch (HeaderCardException e1) {
          e1.printStackTrace();
        }
      }
      
      // update the DATEPRD keyword
      if (updateHdr) {
        // DATEPRD records when the output is written. It is only set when a file is actually
        // saved, never in print-only mode.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = new Date();
        String[] keyValCom = {HeaderTag.DATEPRD.toString(), dateFormat.format(date)};
        try {
          map = updateMapbyKey(keyValCom, map);
        } catch (HeaderCardException e1) {
          e1.printStackTrace();
        }
      }
      
      // convert map to header, save updated fits file and write the .crf file
      String fennebexFitsFname = Paths.get(path, fennebexFitsFile).toString();
      try {
        System.out.println("old file:"+inputFitsFname);     
        // The paths are compared as plain strings, so the input file is never overwritten by its
        // own output.
        if (inputFPath.toString().equals(fennebexFitsFname)) {
          System.out.println("Warning: new filename is same as old filename! Skipping!");
        } else {
          System.out.println("writing new fits file to:"+fennebexFitsFname);
          // The data array is written back as loaded, and only the header differs from the input.
          FitsUtil.saveFits(indata, fennebexFitsFname, FitsUtil.map2HeaderCards(map));
          // The input file is kept. The .crf file is named after the input and holds the base name
          // of the new file.
          AsciiFile crfFile = new AsciiFile(inputFitsFname+".crf");
          crfFile.streamSToFile(FileUtil.getBaseName(fennebexFitsFname), 0);
          crfFile.closeFile();
        }
      } catch (FitsException | IOException e) {
        e.printStackTrace();
        System.out.println("Error trying to save fits file to:"+fennebexFitsFname);
        System.exit(1);
      }
      
    }
    
  }
  
  /**
   * reads a file, each line having the format keyword#value# ,
   * then updates the header map with that information
   * @param configFname the fits header configuration file
   * @param map the fits header as a map
   * @return updated fits header map
   * @throws IOException 
   * @throws HeaderCardException 
   */
  private static Map<String,HeaderCard> configMapFromFile(String configFname, Map<String,HeaderCard> map) throws IOException, HeaderCardException {
    ArrayList<String> content = FileUtil.getFileLinesAsStringList(configFname);
    
    // loop through lines
    // each line is tokenized by '#'
    String[] keyval;
    for (String line : content) {
      // String.split drops trailing empty tokens. "KEY#val#" gives ["KEY","val"] (value only), and
      // "KEY#val#com" gives three tokens (value and comment). "KEY#" gives ["KEY"], and a line
      // with no '#' gives one token. Both of those are skipped.
      keyval = line.split("#");
      if (keyval.length>1) {
        // Lines are applied in file order, so a later line for the same keyword wins.
        map = updateMapbyKey(keyval, map);
      }
    }
    return(map);
  }
  
  /**
   * updates a HeaderCard with a KVC token array, where K=keyword,
   * V=optional value, C=optional comment
   * It searches the fits header for the given keyword and updates the header
   * if the keyword is found.
   * @param keyValCom = K#V# or K#V#C
   * @param map input fits header as a map
   * @return updated fits header
   * @throws HeaderCardException
   */
  public static Map<String,HeaderCard> updateMapbyKey(String[] keyValCom, Map<String,HeaderCard> map) throws HeaderCardException {
    // Only keywords already present in the header are updated, and lookup is an exact string
    // match. A keyword missing from the input header is never added.
    String key = keyValCom[0];
    // find the headerCard that has the matching keyword
    // if doesn't exist then skip and go on to the next one
    if (map.containsKey(key)) {
      // the matching keyword exists in the header, so update the value and comment
      HeaderCard thisCard = map.get(key);
      // With two tokens the existing card is changed in place. With three tokens it is replaced by
      // a new card. Any other length puts the same card back unchanged, so a line like "K#V#C#X"
      // has no effect.
      if (keyValCom.length == 2) {
        // just keyword-value is defined
        thisCard.setValue(keyValCom[1]);
      } else if (keyValCom.length == 3) {
        // keyword-value-comment are defined
        if (keyValCom[2].contains("null")) {
          // comment given as "null", so create the card without a comment
          thisCard = new HeaderCard(key, keyValCom[1], (String) null);
        }
        else {
          // then create a new card with defined key, value, and comment
          thisCard = new HeaderCard(key, keyValCom[1], keyValCom[2]);
        }
      }
      map.put(key, thisCard);
    }
    return(map);
  }

}
