/*
 * Copies an OBJ shape model into an output directory under a generated product name whose
 * resolution field comes from the mesh's mean edge length. main first scans for -shortDescription,
 * then parses the options with JCommander into Arguments, builds an instance from the parsed
 * values and calls copyToPDSFile. That method checks the input, creates the output directory,
 * loads VTK, measures the mesh, builds the name through PDSNamer and copies the file, storing the
 * results in fields that getpdsBaseName reads afterwards. A missing input or a failed model load
 * prints a message and ends the process with System.exit(1) instead of throwing.
 */
package fennebex.tools;

import fennebex.pipeline.PDSNamer;
import fennebex.util.FileUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataStatistics;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;

import vtk.vtkPolyData;

public class Obj2PDSName implements FENNEBEXTool
    {
    
    /**
     * Built with the private no-argument constructor, so all its fields stay null; main uses it
     * only to print the short and full descriptions.
     */
    private static final Obj2PDSName defaultObj = new Obj2PDSName();
    
    private String  objFname;
    private String  outPath;
    private String  cDTime; 
    private String  dataSource;
    private String  version;
    private String  lahLon;
    private String  region;
    /**
     * Stays null until copyToPDSFile has finished, so getpdsBaseName returns null before that
     * call.
     */
    private String  pdsBaseName;
    private File    pdsFname;

    @Override
    public String shortDescription()
        {
        String description = "Modifies the fits header to change values for existing keywords or\n"
                + "add new keyword/value pairs or delete existing keyword/value pairs..";
        return description;
        }

    @Override
    public String fullDescription()
        {
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("Obj2PDSName");
        builder.append(arguments.commandDescription);
        // The usage formatter appends the generated option list after the description text already
        // in the builder.
        jcommander.getUsageFormatter().usage(builder);
        return builder.toString();
        }
    
    private Obj2PDSName()
        {
        }
    
    /**
     * Only stores the arguments; nothing is checked or read from disk until copyToPDSFile runs.
     */
    public Obj2PDSName( String objFile, String outPath, String dataSource, String lahLon, String region, 
            String version )
        {
        this.objFname  = objFile;
        this.outPath   = outPath;
        this.dataSource = dataSource;
        this.version = version;
        this.lahLon = lahLon;
        this.region = region;
        }

    private static class Arguments
        {
        /**
         * Used only as the header of fullDescription; the JCommander option descriptions below are
         * printed after it.
         */
        private final String commandDescription = ToolsVersion.getVersionString() +
                "\n\nCopies an input OBJ file into an output directory and renames it to follow the FENNEBEX naming convention.\n"
                + "The PDS naming convention is still in flux so this tool may need to be updated if the naming convention is\n"
                + "changed. The current naming convention requires information that cannot be parsed from the input OBJ file\n"
                + "and must therefore be provided by the user via arguments."
                + "\nUsage: Obj2PDSName -objFile <input-obj-file> -outPath <output-path> -dataSource <dataSource> -version <version>"
                + "\n   -lahLon <latLonString> -region <region>\n"
                + "\nWhere:"
                + "\n  -objFile <input-obj-file>"
                + "\n          pointer to input obj file."
                + "\n  -outPath <output-path>"
                + "\n          path to where renamed OBJ will be copied."
                + "\n  -dataSource <dataSource>"
                + "\n          data source used to create OBJ file.  e.g. ola, spc"
                + "\n  -version <version>"
                + "\n          The FENNEBEX three digit version number."
                + "\n  -lahLon <latLonString>"
                + "\n          latitude longitude of the center of the shapefile. Expressed as a 4-digit lat + hemisphere (N) or (S)"
                + "\n          + 5 digit lon. The 4 digit latitude corresponds to a %04.2f format with no decimal point and"
                + "\n          the 5 digit longitude correponds to a %05.2f format with no decimal point. Defaults to"
                + "\n          0000N00000 (assumes global obj file)."
                + "\n  -region <region>"
                + "\n          Denotes whether the file corresponds to a local (L) or global (G) region."
                + "\n\n";
        
        @Parameter(names={ "-help" }, help=true)
        private boolean help;
        
        @Parameter(names={ "-objFile" }, description="path to obj filenam", required=true)
        private String objFile;
        
        @Parameter(names={ "-outPath" }, description="directory in which to create PDS-named obj file.", required=true)
        private String outPath;
        
        @Parameter(names={ "-dataSource" }, description="data source used to create OBJ file", required=true)
        private String dataSource;
        
        @Parameter(names={ "-version" }, description="three digit version number", required=true)
        private String version;
            
        @Parameter(names={ "-lahLon" }, description="latitude, longitude of center of shapefile. Expressed as 4-digit lat + hemisphere (N) or (S)"
                + " + 5 digit lon. Defaults to 0000N00000 (assumes global obj file)", required=false)
        private String lahLon = "0000N00000";
        
        @Parameter(names={ "-region" }, description="Denotes whether this is a local (L) or global (G) obj file."
                + "Defaults to global (G)", required=false)
        private String region = "G";
                
        @Parameter(names={ "-shortDescription" }, hidden=true)
        private boolean shortDescription = false;
        
        }
    
    /*-*****************************************************************
     * Main method.
     * 
     *******************************************************************/
    public static void main(String[] args) throws IOException
        {
        
        // Scanned before parsing so the short description can be printed without supplying the
        // required options, which would otherwise make parse fail.
        for (String arg : args)
            if (arg.equals("-shortDescription"))
                {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
                }
        
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        command.setProgramName("Obj2PDSName");
        try {
            command.parse(args);
            }
        catch(ParameterException ex)
            {
            System.out.println(defaultObj.fullDescription());
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
            }
        
        // Reached only after a successful parse; -help is declared with help=true so JCommander
        // does not enforce required options when it is given.
        if (args.length < 1 || arg.help)
            {
            System.out.println(defaultObj.fullDescription());
            System.exit(0);
            }
        
        String objFname = arg.objFile;
        String outPath  = arg.outPath;
        String version = arg.version;
        String lahLon = arg.lahLon;
        String region = arg.region;
        String dataSource = arg.dataSource;
        System.out.println("obj file:"+objFname);
        System.out.println("outpath:"+outPath);
        Obj2PDSName namer = new Obj2PDSName(objFname, outPath, dataSource, lahLon, region, version);
        namer.copyToPDSFile();
        }
    
    
    /**
     * Returns the absolute path of the copied file and records the new base name for
     * getpdsBaseName.
     */
    public String copyToPDSFile() throws IOException
        {
        
        // An existing path that is a directory or other non-file is rejected separately from a
        // missing path, and both end the process.
        File checkF = new File(objFname);
        // check if obj file exists:
        if (checkF.exists())
            {
            if (!checkF.isFile())
                {
                System.out.println("ERROR! obj file:"+objFname+" is not a file!");
                System.out.println("Stopping with error in Obj2PDSName!");
                System.exit(1);
                }
            }
        else
            {
            System.out.println("ERROR! obj file:"+objFname+" does not exist!");
            System.out.println("Stopping with error in Obj2PDSName!");
            System.exit(1);
            }
        
        // create output path:
        checkF = new File(outPath);
        // Created before the model is loaded, so the directory may exist even if the load later
        // fails.
        FileUtil.createDir(checkF);
        
        // get the gsd using the PolyDataStatistics class:
        NativeLibraryLoader.loadVtkLibraries();
        Double meanEdgeLength = 0.0;
        String units = "m";
        int gsdRounded = 0;
        try {
            vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(objFname);
            PolyDataStatistics stat = new PolyDataStatistics(polydata);
            meanEdgeLength = stat.getMeanEdgeLength();
            // scale up before rounding:
            meanEdgeLength = meanEdgeLength*100000;
            double roundD  = Math.round(meanEdgeLength);
            meanEdgeLength = roundD * 10; // to get GSD in mm
            units = "mm";
            } catch (Exception e)
              {
              System.out.println("ERROR when trying to load OBJShapeModel:"+objFname);
              System.out.println("Stopping with error in Obj2PDSName");
              e.printStackTrace();
              System.exit(1);
              }
        System.out.println("mean edge length:"+Double.toString(meanEdgeLength)+" units:"+units);
        // Truncation loses nothing here because the value is already whole; formatting with %05d
        // then pads it, turning 1230 into "01230mm", while values above 99999 print more than five
        // digits.
        gsdRounded = meanEdgeLength.intValue();
        String pdsName = PDSNamer.fennebexBaseName(region, String.format("%05d", gsdRounded)+units, dataSource,
                "OBJ", lahLon, version)+".obj";
        // The name is resolved inside outPath, so any existing file there with the same name is
        // the copy target.
        pdsFname  = new File(outPath,pdsName);
        // copy the objFname to pdsFname:
        FileUtil.copywChannel(new File(objFname), pdsFname);
        pdsBaseName = FileUtil.getBaseName(pdsName);
        System.out.println("base name:"+pdsBaseName);
        System.out.println("done copying to new file:"+pdsFname);
        return pdsFname.getAbsolutePath();
        }
        
    public String getpdsBaseName()
        {
        return this.pdsBaseName;
        }
    
    }
