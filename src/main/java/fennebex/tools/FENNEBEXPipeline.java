/*
 * Entry point of the product pipeline. It parses command-line options for a config file, loads
 * that file's key:value lines into a map keyed by AltPipelnEnum, checks required keys and per-key
 * values, and then runs OlaFactory with the whole map. The same map is kept in pipeConfig and
 * shared with the factory and the optional ReportLine. The static helpers turn config strings into
 * typed values: pixel-per-degree lists, ICQDUMBER levels, resolution numbers and the initial shape
 * resolution. They stop the run either by throwing RuntimeException or by calling System.exit(1).
 */
package fennebex.tools;

import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.OlaFactory;
import fennebex.pipeline.PDSNamer;
import fennebex.pipeline.ReportLine;
import fennebex.pipeline.RunTool;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.JCommanderUsage;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCardException;

/**
 * Main entry of the product pipeline. It reads a key:value config file, validates it, then runs
 * OlaFactory for the configured data source.
 */
public class FENNEBEXPipeline extends RunTool {

    /**
     * The map from parseCfgFile is stored as given, not copied, and passed by reference to
     * OlaFactory and ReportLine in doList.
     */
    Map<AltPipelnEnum, String> pipeConfig;

    String inputDir;
    String outputDir;

    /**
     * Builds a separate JCommander on a fresh Arguments only to render the help text, wrapped at
     * 100 columns with an indent of 4, using the class description as the header.
     */
    private static void usage() {
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("FENNEBEXPipeline");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);
        System.out.println("");
        System.out.println(builder.toString());
    }

    private static class Arguments {



        /**
         * Shown as the header of the usage text built in usage().
         */
        private final String commandDescription = ToolsVersion.getVersionString() + "\n\n"
                + "This is the main program for FENNEBEX product generation software pipeline. It\n"
                + "generates the FENNEBEX global and regional OBJ, DTM, and ancillary files from either SPC or\n"
                + "OLA data sources or from a combination of both.It is meant to be run on a pipeline production server, \n"
                + "ex. one under version control at the SPOC\n"
                + "or at APL.\n";


        @Parameter(names = "-help", help = true)
        private boolean help;

        /**
         * Marked required, so parsing any arguments without -configFile raises ParameterException,
         * which main turns into usage output plus a RuntimeException.
         */
        @Parameter(names = "-configFile",
                   description = "File containing the configuration parameters that control different "
                                 + "aspects of the FENNEBEX product generation pipeline. For example, it specifies "
                                 + "whether the data source is SPC, OLA, or SPC-OLA, controls whether to generate"
                                 + " all or a subset of the FENNEBEX products, and specifies the input and output"
                                 + " folders for a given FENNEBEX pipeline run.", required = true)
        private String cfgFile;

        /**
         * Collects any unnamed arguments so that they do not fail parsing; nothing reads this
         * list.
         */
        @Parameter(description = "Usage: FENNEBEXPipeline -configFile <configuration-file>\n")
        private List<String> files = new ArrayList<>();
    }



    /**
     * Caches the input and output directories from the map. Either is null if its key is absent.
     */
    public FENNEBEXPipeline(Map<AltPipelnEnum, String> todoList)  {
        this.pipeConfig = todoList;
        inputDir = pipeConfig.get(AltPipelnEnum.INDATADIR);
        outputDir = pipeConfig.get(AltPipelnEnum.OUTPUTDIR);
    }

    public static void main(String[] args) throws Exception {

        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        command.setProgramName("FENNEBEXPipeline");

        // With no arguments, usage is printed and the process exits with status 0 before any
        // parsing.
        if(args.length < 1) {
            usage();
            System.exit(0);
        }

        try {
            // Parse errors print usage first, then abort with a RuntimeException that carries
            // JCommander's message.
            command.parse(args);
        } catch (ParameterException ex) {
            usage();
            String mesg = "Error parsing input arguments:" + ex.getMessage();
            throw new RuntimeException(mesg);
        }

        if(arg.help){
            usage();
            System.exit(0);
        }
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        Date date = new Date();
        System.out.println(dateFormat.format(date) + " Running FENNEBEXPipeline!");

        String configFname = arg.cfgFile;

        // The config is loaded and validated before the VTK native libraries are loaded, so a bad
        // config fails before any native setup.
        Map<AltPipelnEnum, String> toDoList = parseCfgFile(configFname);

        NativeLibraryLoader.loadVtkLibraries();
        FENNEBEXPipeline fennebexPipeln = new FENNEBEXPipeline(toDoList);

        fennebexPipeln.doList();
        date = new Date();
        System.out.println(dateFormat.format(date) + " Done running FENNEBEXPipeline!");
    }

    /**
     * Returns the first line of the cross-reference file. A missing file only prints a warning and
     * returns the empty initial value. A read failure exits with status 1.
     */
    public static String crefFile(String crfName) {
        String crossRef ="";
        File crfFile = new File(crfName);

        if(crfFile.exists()){
            try {
                ArrayList<String> contents = FileUtil.getFileLinesAsStringList(crfName);
                crossRef = contents.get(0);
            }
            catch(IOException e){
                e.printStackTrace();
                System.out.println("ERROR! Could not parse crfFile:" + crfName);
                System.exit(1);
            }
        }
        else{
            System.out.println("WARNING! cross-reference file:" + crfName + " does not exist!");
        }
        return crossRef;
    }


    /**
     * Required keys come from AltPipelnEnum.reqTags and are checked before validateMap, so a
     * missing key is reported before any per-value check.
     */
    public static Map<AltPipelnEnum, String> parseCfgFile(String configFname)
            throws IOException {
        // first get a Map for all the key, values in the config file
        Map<AltPipelnEnum, String> toDoMap = loadCfgFile(configFname);

        // check for required tags in tool's list of needed tags
        for(AltPipelnEnum anciType:AltPipelnEnum.reqTags){
            if(!toDoMap.containsKey(anciType)){
                String errMesg = "ERROR! configFile:" + configFname + " missing keyword:"
                        + anciType.toString();
                throw new RuntimeException(errMesg);
            }
        }
        validateMap(toDoMap);

        return toDoMap;
    }

    /**
     * Each line is split on ':' and only the first two pieces are used. For example,
     * OUTPUTDIR:/data/out gives key OUTPUTDIR and value /data/out, while a:b:c keeps only b. Lines
     * without a colon, lines with nothing after the colon (split drops the trailing empty piece)
     * and keys that fromString maps to null are skipped. A repeated key keeps the value from its
     * last line, because put replaces the earlier entry.
     */
    public static Map<AltPipelnEnum, String> loadCfgFile(String configFname) throws IOException {
        if(!new File(configFname).exists()) {
            String errMesg = "\nERROR! config file:" + configFname + " does not exist!\n"
                                                                       + "Exiting FENNEBEXPipeline!";

            throw new RuntimeException(errMesg);
        }

        Map<AltPipelnEnum, String> toDoMap = new HashMap<AltPipelnEnum, String>();

        ArrayList<String> contents = FileUtil.getFileLinesAsStringList(configFname);

        for(String line: contents) {
            String[] temp = line.split(":"); // array of strings [key, value]
            if(temp.length > 1) {
                AltPipelnEnum thisEnum = AltPipelnEnum.fromString(temp[0]);
                if(thisEnum != null) {
                    toDoMap.put(thisEnum, temp[1]);
                }
            }
        }

        return toDoMap;
    }

    /**
     * Strips all whitespace and splits on commas. For example, " 2, 4.5 " becomes "2,4.5" and then
     * {2.0, 4.5}. A value made only of commas, such as ",,", splits to zero parts and triggers the
     * error branch. Each part goes through parseSafeDException with throwing enabled.
     */
    public static double[] parsePixPerDeg(Map<AltPipelnEnum, String> pipeConfig) {
        double[] pxPerDeg = null;
        String value  = pipeConfig.get(AltPipelnEnum.PXPERDEG);
        System.out.println("PXPERDEG value:" + value);
        if(value == null){
            String errMesg= "ERROR! PXPERDEG not set in pipeline config file!";
            throw new RuntimeException(errMesg);
        }

        value = value.replaceAll("\\s", "");
        String[] parts = value.split(",");

        if(parts.length > 0){
            pxPerDeg = new double[parts.length];

            for(int jj = 0; jj < parts.length; jj++){
                boolean throwException = true;
                pxPerDeg[jj] = StringUtil.parseSafeDException(parts[jj], throwException);
            }
        }
        else{
            String errMesg= "ERROR! No pixperDeg found for this keyword! Needs to be comma delimiated!";
            throw new RuntimeException(errMesg);
        }
        return pxPerDeg;
    }

    /**
     * Reads a comma-separated list of ICQDUMBER levels, checks it and returns it with a leading 0
     * guaranteed. Any failed check prints the problem and exits with status 1.
     */
    public static int[] parseDumber(Map<AltPipelnEnum, String> pipeConfig) {

        String value  = pipeConfig.get(AltPipelnEnum.DUMBERVALUES);
        Scanner scanner = new Scanner(value);
        // useDelimiter returns the same Scanner, so scanner and scanTest are one object. Reading
        // stops at the first token that is not an int.
        Scanner scanTest = scanner.useDelimiter( "\\s*,\\s*" );
        List<Integer> dumber = new ArrayList<Integer>();
        while( scanTest.hasNextInt() ) {
            dumber.add(scanTest.nextInt());
        }
        scanner.close();
        scanTest.close();

        String[] temp = value.split(",");
        // Detects partial parses by comparing the count of scanned ints with the count of
        // comma-separated pieces. For example, "0, 4x, 16" scans only 0, giving 1 int against 3
        // pieces, and the run exits.
        if(temp.length != dumber.size()){
            System.out.println("ERROR in parsing integers from DUMBERVALUES string! Parsed the following:");
            for(int thisNum: dumber){
                System.out.println(thisNum);
            }
            System.out.println("from original string:" + value);
            System.out.println("Exiting with error!");
            System.exit(1);
        }

        // Allowed levels are 0 and the powers of two from 2 to 128.
        List<Integer> validDumbers = new ArrayList<Integer>();
        validDumbers.add(0);
        validDumbers.add(2);
        validDumbers.add(4);
        validDumbers.add(8);
        validDumbers.add(16);
        validDumbers.add(32);
        validDumbers.add(64);
        validDumbers.add(128);


        int thisInt = dumber.get(0);
        // is dumber on list of values
        if(!validDumbers.contains(thisInt)){
            System.out.println("ERROR! ICQDUMBER value:" + thisInt + " is not valid!");
            System.out.println("valid dumber values:");
            for(int validVal: validDumbers){
                System.out.println(validVal);
            }
            System.out.println("Exiting with error!");
            System.exit(1);
        }

        // Each level must be allowed and no smaller than the previous one. The test is a strict
        // '<', so repeats such as 4,4 pass.
        for(int ii=1; ii < dumber.size(); ii++){
            if(dumber.get(ii) < thisInt) {
                System.out.println("ERROR! ICQDUMBER values should be monotomically increasing!");
                System.out.println("Exiting with error!");
                System.exit(1);
            }

            if(!validDumbers.contains(dumber.get(ii))){
                System.out.println("ERROR! ICQDUMBER value:" + dumber.get(ii) + " is not valid!");
                System.out.println("valid dumber values:");
                for(int validVal: validDumbers){
                    System.out.println(validVal);
                }
                System.out.println("Exiting with error!");
                System.exit(1);
            }

            thisInt = dumber.get(ii);
        }

        List<Integer> outList = new ArrayList<Integer>();
        // A list that does not start at 0 gets one prepended. For example, "4,16" becomes {0, 4,
        // 16}, and "0,4" stays {0, 4}.
        if(dumber.get(0) != 0) {
            outList.add(0);
        }
        outList.addAll(dumber);

        int[] outArr = new int[outList.size()];
        for(int ii = 0; ii < outList.size(); ii++){
            outArr[ii] = outList.get(ii);
        }

        return outArr;
    }

    /**
     * Gives each ICQDUMBER level a resolution number that counts down to 0. For example, levels
     * {0, 4, 16} give {2, 1, 0}, so the first level gets the highest number.
     */
    public static int[] makeResNumbers(Map<AltPipelnEnum, String> pipeConfig) {

        int[] dumber = parseDumber(pipeConfig);

        int[] resNumber = new int[dumber.length];

        for(int ii = 0; ii < dumber.length; ii++) {
            resNumber[ii] = dumber.length - (ii + 1);
        }

        return resNumber;
    }

    /**
     * Parses GLOBALRES0 as a double and truncates it to int. validateMap has already required an
     * integral value of at least 1 when the key is present.
     */
    public static int initialShapePPD(Map<AltPipelnEnum, String> pipeConfig){
        String value = pipeConfig.get(AltPipelnEnum.GLOBALRES0);
        double ppd = StringUtil.parseSafeD(value);
        return (int) ppd;
    }

    /**
     * The data source name is lower-cased, so SPC, Ola and the like match. spc, ola and truth each
     * build an OlaFactory from the full config and run it. Any other name exits with status 1.
     */
    private void doList() throws IOException, FitsException {
        long startTime = System.nanoTime();

        String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE).toLowerCase();

        if(dataSource.equals("spc")){
            OlaFactory spcFactory = new OlaFactory(this.pipeConfig);
            spcFactory.runFactory();
        }
        else if(dataSource.equals("ola")){
            OlaFactory olaFactory = new OlaFactory(this.pipeConfig);
            olaFactory.runFactory();
        }
        else if(dataSource.equals("truth")){
            OlaFactory spcFactory = new OlaFactory(this.pipeConfig);
            spcFactory.runFactory();
        }
        else{
            System.out.println("ERROR! Data source:" + dataSource + " not recognized!");
            System.out.println("Exiting with error!");
            System.exit(1);
        }

        // Nanoseconds are converted to hours by dividing by 1e9 times 3600. For example, 5.4e12 ns
        // gives 1.5 hours.
        double elapsedTimeHours = (System.nanoTime() - startTime)/(1e9*3600);

        System.out.println("FENNEBEXPipeline done. Elapsed time:" + Double.toString(elapsedTimeHours) + " hours.");

        // The report is written only when DOREPORT is set, and it uses the elapsed time and the
        // product type for the data source.
        if(AltPipelnEnum.isTrue(this.pipeConfig, AltPipelnEnum.DOREPORT)){
            ReportLine reportLine = new ReportLine(this.pipeConfig);
            reportLine.fennebexGenPDSReport(elapsedTimeHours, SrcProductType.getType(dataSource));
        }
    }

    /**
     * Checks only the keys that are present, in HashMap iteration order. When several values are
     * bad, which one is reported first is not fixed. Some checks have side effects: OUTPUTDIR
     * creates the directory, and FITSCONFIGFILE leads to a version comparison.
     */
    private static void validateMap(Map<AltPipelnEnum, String> toDoMap)
            throws NumberFormatException, IOException {

        System.out.println("Pipeline configuration:");
        for(AltPipelnEnum thisKey: toDoMap.keySet()){


            switch(thisKey){
            case FITSCONFIGFILE:
                File configF = new File(toDoMap.get(thisKey));

                if(!configF.exists()) {

                    String errMesg = "\nERROR! Fits Config file:" + configF.toString()
                                     + " does not exist!\n"
                                     + "Stopping w/ error in FENNEBEXPipeline.parseCfgFile()\n";

                    throw new RuntimeException(errMesg);
                }
                else {
                    // Reached only when the FITS config file exists. It requires VERSION to match
                    // the version read from that file.
                    checkVersion(configF, toDoMap);
                }
            break;
            case DSKERNEL:
                String dsKernel = toDoMap.get(thisKey);
                if(dsKernel.length() > 80){
                    String errMesg= "\nERROR! Path to DSK Metakernel longer than 80 chars!\n"
                                       + "This is a limitation with mkdsk tool.\n"
                                       + "Suggest you shorten length to kernel file by using symbolic link\n" ;
                    throw new RuntimeException(errMesg);
                }
            break;

            case OUTPUTDIR:
                FileUtil.createDir(new File(toDoMap.get(thisKey)));
            break;
            case ANCITXTTABLE:
                System.out.println("Will save ancillary fits files in ASCII format!");
            break;
            case DUMBERVALUES:
                System.out.println("ICQDUMBER values to use:" + toDoMap.get(thisKey));
            break;
            // These flags are parsed with Double.valueOf, so a non-numeric value throws
            // NumberFormatException out of validateMap. LOCALPARALLEL also has its numeric value
            // bounded below.
            case DOGLOBALSHAPE:
            case DOGRAVGLOBAL:
            case DOGLOBALGRAV_ANCI:
            case DOGLOBALTILT_ANCI:
            case DOGLOBALMISC_ANCI:
            case DOLOCALMAP1:
            case DOLOCALMAP2:
            case DOLOCALTAG:
            case USEOLDMAPLETS:
            case DODTMFITSOBJ:
            case DOGRAVLOCAL:
            case DOLOCALANCI:
            case LOCALPARALLEL:
            case DOGLOBALTILT:
            case DOGLOBALDSK:
            case DOLOCALDSK:
                System.out.println("key:" + thisKey.toString());
                double value = Double.valueOf(toDoMap.get(thisKey));
                System.out.println("numeric value:" + value);

                if(thisKey.equals(AltPipelnEnum.LOCALPARALLEL) && value <= 1.){
                    String errMesg="\nERROR! value of LOCALPARALLEL needs to be greater than 0 or remove this keyword!\n";
                    throw new RuntimeException(errMesg);
                }
            break;
            case SMDENSITY:
            case SMRRATE:
            case GRAVCONST:
                // Unlike the flags above, these values are parsed with parseSafeD, and a NaN
                // result is turned into a RuntimeException that includes the raw text.
                double checkVal = StringUtil.parseSafeD(toDoMap.get(thisKey));

                if(Double.isNaN(checkVal)){
                    String errMesg="\nERROR! Value of " + thisKey.toString() + " could not be parsed as a double!\n"
                            + " Here is the original value:" + toDoMap.get(thisKey) + "\n";

                    throw new RuntimeException(errMesg);
                }
            break;
            case GLOBALRES0:
                double ppd = Double.valueOf(toDoMap.get(thisKey));
                String errMesg = "ERROR! Need to specify initial resolution (pixels per degree) of starting"
                        + " global shape model (SHAPE.TXT) as a positive integer value!."
                        + Double.valueOf(ppd) + " is invalid! Stopping with error";

                // The value must be integral and at least 1. For example, 2.5 fails the integer
                // test, 0 passes it but fails the bound, and 4 is accepted.
                if(MathUtil.isInteger(ppd)){
                    System.out.println("Initial resolution of starting global shape model (SHAPE.TXT) in pixels per degree:"
                                        + Double.valueOf(ppd));
                    if(ppd < 1.0)
                    {
                        throw new RuntimeException(errMesg);
                    }
                }
                else {
                    throw new RuntimeException(errMesg);
                }
            break;
            case GLOBALGRAVSLOTS:
                System.out.println("key:" + thisKey.toString());
                int numSlots = Integer.valueOf(toDoMap.get(thisKey));

                // The slot count is run through BatchType.getSlotsType before it is reported.
                // Integer.valueOf has already rejected non-integer text.
                BatchType.getSlotsType(numSlots);
                System.out.println("number of slots per job for global DistributedGravity call" + numSlots);
            break;
            case LOCALGRAVSLOTS:
                System.out.println("key:" + thisKey.toString());
                int numSlots1 = Integer.valueOf(toDoMap.get(thisKey));
                BatchType.getSlotsType(numSlots1);
                System.out.println("number of slots per job for local DistributedGravity call" + numSlots1);
            break;
            default:
            break;
            }
        }

    }

    /**
     * Builds a FITS header builder from the config file and compares its version with the
     * pipeline's VERSION value by exact string equality. A HeaderCardException while reading is
     * rethrown as a RuntimeException naming the file.
     */
    private static void checkVersion(File fitsconfigFile,
                                     Map<AltPipelnEnum, String> toDoMap) {

        try {
            FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.initHdrBuilder(fitsconfigFile.getAbsolutePath());
            String pipeConfigVersion = toDoMap.get(AltPipelnEnum.VERSION);
            String fitsConfigVersion = PDSNamer.getVersion(hdrBuilder);
            if(!pipeConfigVersion.equals(fitsConfigVersion)){
                String errMesg = "ERROR! pipeConfig VERSION is " + pipeConfigVersion
                        + " but fitsConfig version is " + fitsConfigVersion + "! They must match!";
                throw new RuntimeException(errMesg);
            }
        } catch (HeaderCardException e) {
            String errMesg= "Error trying to parse fits config file:" + fitsconfigFile.getAbsolutePath();
            throw new RuntimeException(errMesg);

        }


    }

}
