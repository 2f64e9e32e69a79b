/*
 * Copies one FENNEBEX-named FITS file to a new name whose fifth underscore-separated field is
 * replaced by an ID cut from the file's DATASRCF header value. main parses and checks the command
 * line with JCommander, works out the output directory, and passes the paths and slicing settings
 * to a RenameNFTFits instance. renameFile then reads the header, slices and validates the ID,
 * shortens a six-character ID to five, builds the new name, and either prints it or copies the
 * file there. Each error path prints a message and ends the process with exit status 1.
 */
package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.JCommanderUsage;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.HeaderCard;
import nom.tam.fits.HeaderCardException;

/**
 * This class contains methods needed to change NFT FENNEBEX filenames
 * to have a proper NFT id.
 *
 */
public class RenameNFTFits {
    
    /**
     * Used both as the JCommander program name in the help text and in the startup banner.
     */
    private static String progName = RenameNFTFits.class.getSimpleName();
    
    private Path inputFPath;
    private Path outputPath;
    /**
     * An end index rather than a length: the ID runs from index skipChars up to this index of the
     * DATASRCF value, so it has fragLength minus skipChars characters.
     */
    private int fragLength;
    private int skipChars;
    private boolean testOnly;
    /**
     * Gates the six-to-five-character ID conversion in renameFile.
     */
    private boolean fiveOnly = true;
    
    /**
     * Constructor
     * @param inputFPath path to input NFT file
     * @param outputPath path to output directory to place new NFT file
     * @param fragLength end index of NFT frag within the DATASRCF header field
     * @param skipChars characters to skip from beginning of DATASRCF
     * @param testOnly test only if true
     */
    RenameNFTFits(Path inputFPath, Path outputPath, int fragLength, int skipChars,
            boolean testOnly) {
        // The values are stored unchecked; main has already confirmed that the input file exists
        // and that any explicit output path is a directory, and renameFile relies on that.
        this.inputFPath = inputFPath;
        this.outputPath = outputPath;
        this.fragLength = fragLength;
        this.skipChars = skipChars;
        this.testOnly = testOnly;
    }
    
    private static class Arguments { 

        private final String commandDescription = ToolsVersion.getVersionString()+"\n"+
        "\n"+
        "Renames NFT FENNEBEX fits file such that <center_location> is\n"+
        "replaced by the NFT feature ID. It is assumed that the feature ID\n"+
        "is embedded in the value referenced by the DATASRCF keyword in the NFT fits\n"+
        "header.\n";

        /**
         * With the defaults of 6 and a skip of 0, the ID is the first six characters of DATASRCF.
         */
        @Parameter(names = "--fragLength", order = 0,
                description = "By default the tool extracts the first 6 characters of the DATASRCF value. "+
                        "This argument changes that behavior. For example, the source filename "+
                        "may be N123456 where '123456' is the NFT ID. fraglength should then be "+
                        "set to 7 and --skipChar set to 1.",
                        required = false)
        private int fragLength = 6;

        @Parameter(names = "--skipChar", order = 1,
                description = "Specifies the amount of characters to skip from the beginning of the DATASRCF "+
                        "value when parsing the NFT ID. See --fraglength for an example of how "+
                        "this argument can be used.",
                        required = false)
        private int skipChar = 0;

        @Parameter(names = "--outputPath", order = 2,
                description = "By default the new NFT filename is placed in the same directory as the input NFT file. "+
                        "Use this argument to specify the full path to an output directory where the "+
                        " new NFT filename will be created. The outputPath MUST already exist!",
                        required = false)
        private String outputPath = "";

        @Parameter(names = "--test", order = 3,
        description = "This argument disables the creation of the new NFT filename. "+
                "Instead it just outputs the original filename and the new filename so "+
                "the user can evaluate whether it is correct.",
        required = false)
        private boolean testOnly;
        
        @Parameter(names="-help", help = true)
        private boolean help;

        @Parameter(description = "Usage: RenameNFTFits [options] <inputNFTFile>\n"+
                "Where:\n"+
                "   <inputNFTFile>   = path to input NFT file to rename\n")
        private List<String> files = new ArrayList<>();
    }
    
    /**
     * Prints the help text, wrapped at 100 columns with an indent of 4, after a blank line.
     */
    private static void usage() {
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName(progName);
	    JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
	    jcUsage.setColumnSize(100);
	    jcUsage.usage(builder, 4, arguments.commandDescription);
		System.out.println("");
		System.out.println(builder.toString());
   }
	    
    /**
     * Main routine
     * 
     * @param args
     * @throws IOException 
     */
    public static void main(String[] args) throws IOException {
        Arguments arg = new Arguments();
        JCommander command = new JCommander();
        try {
            // The two-argument constructor parses args at once, so an unknown or malformed option
            // throws here and the catch prints help and exits with status 1.
            command = new JCommander(arg, args);
        } catch (ParameterException ex) {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }
        // print out full description if no-args given
        if (args.length < 1 || arg.help) {
            // Running with no arguments at all, or with -help, prints the help text and exits with
            // status 0.
            usage();
            System.exit(0);
        }
        System.out.println("Running "+progName);
        List<String> filenames = arg.files;
        // Exactly one positional argument, the input file, is accepted; zero or several end the
        // run.
        if (filenames.size() != 1) {
            System.out.println("ERROR! Input NFT file is required!");
            System.out.println("Exiting!");
            System.exit(1);
        }
        Path inputFPath = Paths.get(filenames.get(0));
        if (!Files.exists(inputFPath)) {
            System.out.println("ERROR! Input NFT file:"+filenames.get(0)+
                    " not found!");
            System.out.println("Exiting!");
            System.exit(1);
        }
        int fragLength = arg.fragLength;
        int skipChars = arg.skipChar;
        // check output path
        Path outputPath = null;
        if (arg.outputPath.length() < 1) {
            // The parent of the absolute path is taken so that a bare file name still yields a
            // real directory.
            outputPath = inputFPath.toAbsolutePath().getParent();
        } else {
            outputPath = Paths.get(arg.outputPath);
            if (!Files.isDirectory(outputPath)) {
                System.out.println("ERROR! Output path:"+arg.outputPath+" does not exist!");
                System.out.println("Exiting!");
                System.exit(1);
            }
        }
        // print some details
        System.out.println("input NFT file:"+inputFPath.toString());
        System.out.println(" writing output to:");
        if (arg.outputPath.length() < 1) {
            System.out.println(" Same path as input NFT.");
        } else {
            System.out.println(outputPath.toAbsolutePath().toString());
        }
        System.out.println("Parsing first:"+fragLength+" chars from DATASRCF");
        System.out.println("Skipping first:"+skipChars+" character(s).");
        // now process the file
        RenameNFTFits renamer = new RenameNFTFits(inputFPath, outputPath, 
                fragLength, skipChars, arg.testOnly);
        renamer.renameFile();
    }

    /**
     * This is the main method called to rename the file.
     * 
     * It currently parses the value for the DATASRCF header card.
     * Then extracts the characters between skipChars and fragLength for the NFT ID.
     * It renames the file by swapping the original NFT id with
     * the newly parsed one.
     * 
     */
    public void renameFile() {
        // get the current hdr value for DATASRCF
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(inputFPath.toFile());
        FitsHdr fitsHeader = hdrBuilder.build();
        HeaderCard srcFileCard = null;
        try {
            // If the lookup throws, the stack trace is printed and srcFileCard stays null, so the
            // null check below ends the run.
            srcFileCard = fitsHeader.getHeaderCard(HeaderTag.DATASRCF);
        } catch (HeaderCardException e) {
            e.printStackTrace();
            System.out.println("ERROR while trying to find "+HeaderTag.DATASRCF.toString());
        }
        if (srcFileCard == null) {
            System.out.println("ERROR! Could not find "+HeaderTag.DATASRCF.toString()+" in fits header!");
            System.out.println("Exiting!");
            System.exit(1);
        }
        String sourceFilename = srcFileCard.getValue();
        // Only the end index is checked against the value's length; skipChars is not checked here.
        if (fragLength > sourceFilename.length()) {
            System.out.println("ERROR! DATASRCF:"+sourceFilename+" cannot be parsed with");
            System.out.println("fraglength:"+fragLength);
            System.out.println("And skipChars:"+skipChars);
            System.out.println("Exiting!");
            System.exit(1);
        }
        // For example, DATASRCF "N123456" with skipChars 1 and fragLength 7 gives "123456".
        String nftID = sourceFilename.substring(skipChars, fragLength);
        System.out.println("original NFTID:"+nftID);
        // Only IDs of five or six characters get past these two checks.
        if (nftID.length() > 6) {
            System.out.println("ERROR! The parsed NFT id is more than 6 chars long!");
            System.out.println("Exiting!");
            System.exit(1);            
        } 
        if (nftID.length() < 5) {
            System.out.println("ERROR! The parsed NFT ID is less than 5 chars!");
            System.out.println("Exiting!");
            System.exit(1);            
        }  
        // a 6 char NFT ID is shortened to 5 chars by replacing
        // the 2 digit image number with a single character
        if (fiveOnly && nftID.length() == 6) {
            // The first two characters are read as an image number; parseInt needs them to be
            // digits.
            String subString = nftID.substring(0,2);
            int imageNum = Integer.parseInt(subString);
            // 35 is the largest number the conversion below can map: 10 through 35 become the 26
            // letters A through Z.
            int maxNum = 35;
            if (imageNum > maxNum) {
                System.out.println("ERROR! The image number parsed from first 2 digits of " +
                        "NFT ID > "+maxNum+"! imageNum:"+imageNum);
                System.out.println("Exiting!");
                System.exit(1);
            }
            // now convert this imageNum to necessary NFTID scheme
            String alphaNum = String.format("%1d", imageNum);
            if (imageNum >= 10) {
                // all NFT ID's > 9 need to be converted to 
                // A,B,C,...Z
                // first subtract 10 from image number
                imageNum = imageNum - 10;
                // 65 is the character code of 'A', so 12 becomes 2, then 67, then 'C'.
                char temp = (char) (imageNum + 65);
                alphaNum = String.valueOf(temp);
            }
            // The two-digit prefix is replaced by one character, e.g. "123456" becomes "C3456" and
            // "073456" becomes "73456".
            StringBuilder sb = new StringBuilder();
            sb.append(alphaNum);
            sb.append(nftID.substring(2));
            nftID = sb.toString();
        }
        // Parse filename
        String[] tokens = inputFPath.getFileName().toString().split("_");
        String oldFrag = tokens[4];
        // Replace with new frag id
        String fileName = inputFPath.getFileName().toString();
        int fragStart = 0;
        // Each pass moves fragStart just past the next underscore; after four passes it points at
        // the start of the fifth field, e.g. 8 for "a_b_c_d_OLD_e.fits".
        for (int i = 0; i < 4; i++) {
            fragStart = fileName.indexOf('_', fragStart) + 1;
        }
        // Only the fifth field changes, so the example becomes "a_b_c_d_C3456_e.fits" and all
        // other fields and the extension are kept.
        String newFileName = fileName.substring(0, fragStart) + nftID +
                fileName.substring(fragStart + oldFrag.length());
        // Resolved against the output directory, which is the input file's directory unless
        // --outputPath was given.
        Path newFilePath = outputPath.resolve(newFileName);
        // In test mode both names are printed and no file is written.
        if (testOnly) {
            System.out.println("old name:"+inputFPath.toString());
            System.out.println("new name:"+newFilePath.toString());
        } else {
            try {
                int copyOption = 1;
                System.out.println("copying from:"+inputFPath.toString());
                System.out.println("to:"+newFilePath.toString());
                // The input file stays in place. On an IOException a message is printed and
                // the program exits with an error status.
                FileUtil.copyPaths(inputFPath, newFilePath, copyOption);
            } catch (IOException e) {
                e.printStackTrace();
                System.out.println("ERROR! Could not write to :"+newFilePath.toString());
                System.out.println("Exiting!");
                System.exit(1);
            }
        }
        return;
    }
}
