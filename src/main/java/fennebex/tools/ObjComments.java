package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.XML.AsciiFile;
import fennebex.util.FileUtil;
import fennebex.util.FitsUtil;
import fennebex.util.JCommanderUsage;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataStatistics;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

import vtk.vtkPolyData;

/**
 * Builds an OBJ file with a header of comment-symbol lines: the comment file verbatim, then
 * optional FITS keywords, then mesh statistics. The original OBJ contents follow the header.
 */
public class ObjComments {

    
    private String objFile;
    private String outFile;
    private String commentFile;
    private String fitsFile;
    /**
     * Prefixes every generated line. It is also the marker used to detect an OBJ that already has
     * comments.
     */
    private String comSymbol = "#";
    
    public ObjComments(String objFile, String outFile, String commentFile, String fitsFile)
        {
        this.objFile = objFile;
        this.outFile = outFile;
        this.commentFile = commentFile;
        // An empty string means no FITS file. The value must not be null, because addComments()
        // calls length() on it.
        this.fitsFile = fitsFile; // optional input
        }
    
    /*****************************************************************
     * Inner class used by JCommander to parse the input arguments.
     * 
     *******************************************************************/
    private static class Arguments
        {
        // Define the usage message:
        private final String commandDescription = ToolsVersion.getVersionString()+
                "\n\nAdds comments to OBJ file. Comments are copied verbatim from the commentFile.\n"
                + "Can also copy hardcoded fits keywords from a fits file (optional).\n";

        @Parameter(names = "-help", help=true)
        private boolean help;
        
        /**
         * Defaults to "" so that leaving the option out skips FITS keywords instead of leaving a
         * null.
         */
        @Parameter(names="--fitsFile", description="optional fits file to be used for extracting"
                + " specific fits keyword/values", required=false)
        private String fitsFile   ="";
        
        /**
         * Collects all positional arguments. main() requires exactly three, in this order.
         */
        @Parameter(description="Usage: ObjComments [options] <objFile> <commentFile> <outFile>\n"
                + "\nWhere:"
                + "\n   <objFile>         = path to OBJ file to add comments to."
                + "\n   <commentFile>     = path to comments file."
                + "\n   <outFile>         = path to output  file\n" )
        private List<String> files = new ArrayList<String>();
        }
    
    /*-*****************************************************************
     * Method that is called if the user runs the program with invalid
     * arguments or asks for the help.
     * 
     *******************************************************************/
    private static void usage()
        {
        // Use JCommander to print a first part of the help message.
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("ObjComments");
        
        // Get the usage message and set the column size to 100 spaces.
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);
        System.out.println("");
        System.out.println(builder.toString());
        }

    /*-*****************************************************************
     * Main method takes in three file arguments:
     * objFname           = pointer to the OBJ file to which comments
     *                      will be added.
     * commentFile        = pointer to file with comments. Its lines are
     *                      copied verbatim to the top of the output file.
     * outFile            = pointer to the output file.
     * and an optional --fitsFile option:
     * fitsFile           = Optional input fits file. This option was introduced
     *                      to retrieve a few key fits comments that we want to go
     *                      in the obj file but has many limitations:
     *                      a) Hardcodes the keywords that will be in the obj file.
     *                      b) does not ignore HISTORY, COMMENTS, etc
     *******************************************************************/
    public static void main(String[] args) throws IOException
        {
        
        // Define an Arguments object that will be used by JCommander to parse the arguments in args
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        // Parse the arguments in args and catch an exception if invalid arguments were
        // specified.
        try {
            command.parse(args);
            }
        catch(ParameterException ex)
            {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
            }
        
        // If the user specified "-help" print out the help message.
        if (args.length < 1 || arg.help)
            {
            usage();
            System.exit(0);
            }
        
        System.out.println("Running ObjComments!");
        // load vtk libraries:
        NativeLibraryLoader.loadVtkLibraries();
        List<String> filenames = arg.files;
        if (filenames.size() != 3)
            {
            System.out.println("ERROR! OBJ file, comment file, and output file are required!");
            System.out.println("Exiting!");
            System.exit(1);
            }

        String objFname = filenames.get(0);
        String commentFile = filenames.get(1);
        String outFile = filenames.get(2);
        String fitsFile = arg.fitsFile;
        System.out.println("obj file:"+objFname);
        System.out.println("out file:"+outFile);
        System.out.println("comment source:"+commentFile);
        ObjComments objComments = new ObjComments(objFname, outFile, commentFile, fitsFile);
        objComments.addComments();

        }

    /**
     * Exits with status 1 if the OBJ, comment or given FITS file is missing. Returns without
     * writing anything if the OBJ's first line already holds the comment symbol.
     */
    public void addComments() throws IOException
        {
        // check for input existence:
        if (!Files.exists(Paths.get(objFile)))
            {
            System.out.println("ERROR! obj:"+objFile+" does not exist!");
            System.out.println("Exiting ObjComments.addComments()");
            System.exit(1);
            }
        if (!Files.exists(Paths.get(commentFile)))
            {
            System.out.println("ERROR! commentFile:"+commentFile+" does not exist!");
            System.out.println("Exiting ObjComments.addComments()");
            System.exit(1);
            }
        boolean useFits = false;
        // check for fits file existence if present:
        if (fitsFile.length() >0)
            {
            if (!Files.exists(Paths.get(fitsFile)))
                {
                System.out.println("ERROR! fitsFile:"+fitsFile+" does not exist!");
                System.out.println("Exiting ObjComments.addComments()");
                System.exit(1);
                }
            useFits = true;
            }
        // see if the OBJ file already contains comments:
        String objTest = FileUtil.getFirstLine(objFile);
        // Only the first line is checked, and the symbol anywhere in that line counts.
        if (objTest.contains(comSymbol))
            {
            System.out.println("Error! OBJ file already contains comments! Script is not smart enough to "
                    + "take existing comments and append new comments to it!");
            System.out.println("Exiting ObjComments without modifying OBJ file.");
            return;
            }
        // check for the case where the input and outfile are the same. In this case,
        // the file needs to be copied.
        boolean overWrite = false;
        String tempOutFile = this.outFile;
        // Paths are compared as plain strings, so two spellings of the same file are not treated
        // as equal. When they match, the header goes to a .tmp file so the OBJ is still intact
        // when its contents are appended.
        if (objFile.contentEquals(this.outFile))
            {
            tempOutFile = objFile+".tmp";
            overWrite = true;
            }
        AsciiFile asciiOutFile = new AsciiFile(tempOutFile);
        // All lines from the commentFile get written to output file.
        asciiOutFile.lStringToFile(FileUtil.getFileLinesAsStringList(this.commentFile), 0);
        
        if (useFits)
            {
            System.out.println("Adding keywords from fits file:"+fitsFile);
            // FITS keyword lines come after the comment-file lines and before the statistics.
            asciiOutFile.lStringToFile(commentsFromFits(fitsFile),0);
            }
                   
        //get desired stats from polyDataStatistics:
        try {
            vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(objFile);
            PolyDataStatistics polydataStats = new PolyDataStatistics(polydata);
            ArrayList<String> stats =  polydataStats.getShapeModelStats();
            for (String line : stats)
                {
                // append comment character
                line = comSymbol+line;
                asciiOutFile.streamSToFile(line,0);
                }
            } catch (Exception e)
              {
              e.printStackTrace();
              System.out.println("ERROR! Could not get statistics from:"+objFile);
              System.out.println("OBJ comments will not have statistics.");
              }

        
        // done with stream to file. Close:
        asciiOutFile.closeFile();
        // now concatenate the two files together:
        System.out.println("appending to:"+tempOutFile+" with contents of:"+objFile);
        FileUtil.appendFiles(new File(objFile), new File(tempOutFile));
        
        // copy to outFile if need be:
        if (overWrite)
            {
            // The temp file, now header plus OBJ, replaces the input, and is then removed.
            FileUtil.copywChannel(new File(tempOutFile), new File(outFile));
            // delete the temp file:
            FileUtil.deleteFilePath(Paths.get(tempOutFile));
            }
        System.out.println("ObjComments Done.");
        }
    
    /**
     * Returns "#KEY = value" lines in the order of tags2find. Keywords absent from the header are
     * skipped silently. A header read failure exits the process with status 1.
     */
    public ArrayList<String> commentsFromFits(String fitsFile)
        {
        ArrayList<String> comments = new ArrayList<String>();
        ArrayList<HeaderTag> tags2find = new ArrayList<HeaderTag>();
        tags2find.add(HeaderTag.MAP_VER);
        tags2find.add(HeaderTag.MISSION);
        tags2find.add(HeaderTag.TARGET);
        tags2find.add(HeaderTag.ORIGIN);
        tags2find.add(HeaderTag.MPHASE);
        tags2find.add(HeaderTag.DATASRC);
        tags2find.add(HeaderTag.DATASRCV);
        tags2find.add(HeaderTag.SOFTWARE);
        tags2find.add(HeaderTag.SOFT_VER);
        tags2find.add(HeaderTag.DATEPRD);
        tags2find.add(HeaderTag.PRODNAME);
        tags2find.add(HeaderTag.CREATOR);
        tags2find.add(HeaderTag.CLON);
        tags2find.add(HeaderTag.CLAT);
        tags2find.add(HeaderTag.LLCLNG);
        tags2find.add(HeaderTag.LLCLAT);
        tags2find.add(HeaderTag.URCLNG);
        tags2find.add(HeaderTag.URCLAT);
        tags2find.add(HeaderTag.LRCLNG);
        tags2find.add(HeaderTag.LRCLAT);
        tags2find.add(HeaderTag.ULCLNG);
        tags2find.add(HeaderTag.ULCLAT);

        Map<String, HeaderCard> map = null;
        try
            {
            map = FitsUtil.getFitsHeaderAsMap(fitsFile);
            for (HeaderTag findTag : tags2find)
                {
                // Map keys are looked up by the HeaderTag's toString() name.
                String keyword = findTag.toString();
                if (map.containsKey(keyword))
                    {
                    HeaderCard foundCard = map.get(keyword);
                    StringBuilder sb = new StringBuilder();
                    sb.append(comSymbol);
                    sb.append(foundCard.getKey());
                    sb.append(" = ");
                    sb.append(foundCard.getValue());
                    String fitsCom = foundCard.getComment();
                    // The " \ comment" part is appended only when the card has a comment.
                    if (fitsCom != null)
                        {
                        sb.append(" \\ ");
                        sb.append(foundCard.getComment());
                        }
                    comments.add(sb.toString());
                    }
                }
            }
        catch (FitsException | IOException e)
            {
            e.printStackTrace();
            System.out.println("Error trying to retrieve fits header as map from:"+fitsFile);
            System.exit(1);
            }
        return comments;
        }
}
