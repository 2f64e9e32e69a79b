package fennebex.tools;

import fennebex.Fits.HeaderTag;
import fennebex.XML.AsciiFile;
import fennebex.pipeline.GravityLine;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.JCommanderUsage;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

/**
 * This class handles the renaming of global gravity cube files
 * which conform to the simple naming convention:
 * 
 * shapeN.obj.fits-gravity.fits
 * 
 * to a more verbose and descriptive naming convention.
 * The current one being used is the FENNEBEX naming convention
 * but could change to allow a user to select a different
 * naming convention.
 *
 */
public class RenameGlobalGravFits implements FENNEBEXTool {
    
    /**
     * Static main has no instance of its own, so this one supplies the description text. The
     * private constructor leaves it as the only instance.
     */
    private static final RenameGlobalGravFits defaultObj = new RenameGlobalGravFits();
    
    @Override
    public String shortDescription() {
        String description = "Rename global DTM with gravity fits planes from basic to FENNEBEX naming convention.";
        return description;
    }

    @Override
    public String fullDescription() {
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("RenameGlobalGravFits");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);
        return builder.toString();
    }

    /**
     * Private constructor. Users should invoke main() directly.
     */
    private RenameGlobalGravFits() {
    }
    
    private static class Arguments { 

        private final String commandDescription =ToolsVersion.getVersionString()+"\n"+
                "\n"+
                "This program renames global gravity fits files from a basic name:\n"+
                "shapeN.obj.fits-gravity.fits\n"+
                "to a more descriptive naming convention (such as the FENNEBEX naming convention).\n"+
                "The program will also create a cross-reference file: shapeN.dtm.crf which contains\n"+
                "the associated base filename (no extension) in the new naming convention.\n"+
                "It utilizes the fits header to determine how the descriptive name is formed.\n"+
                "Currently the descriptive name follows the FENNEBEX naming convention but this class\n"+
                "can be updated to allow the user to choose the descriptive naming convention in the future.\n"+
                "\n";
	
        @Parameter(names="-help", help = true)
        private boolean help;

        @Parameter(description = "Usage: RenameGlobalGravFits <gravDir> <outDir> <shapeNames>\n"+
                "\n"+
                "Where:\n"+
                "  <gravDir>    Path to directory containing the shapeN.obj.fits-gravity.fits files\n"+
                "  <outDir>     Path to output directory which will contain renamed files and\n"+
                "               cross-reference files (shapeN.dtm.crf)\n"+
                "  <shapeNames> List of shape filenames to search on. Must be comma separated, only\n"+
                "               base filename and no spaces between them.\n"+
                "               Ex. shape0,shape1,shape2,shape3,shape4\n")
        private List<String> files = new ArrayList<>();
        
        @Parameter(names="-shortDescription", hidden=true)
        private boolean shortDescription = false;
}
    
    public static void main(String[] args) {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try {
            command.parse(args);
        } catch (ParameterException ex) {
            System.out.println(defaultObj.fullDescription());
            String mesg = "Error parsing input arguments:"+ex.getMessage();
            throw new RuntimeException(mesg);
        }
        // print out the short description if requested
        if (arg.shortDescription) {
            System.out.println(defaultObj.shortDescription()); 
            System.exit(0);
        }
        // print out full description if no-args given
        if (args.length < 1 || arg.help) {
            // Reached only when -shortDescription was not given, since that flag exits first.
            System.out.println(defaultObj.fullDescription());
            System.exit(0);
        }
        System.out.println(StringUtil.timenow()+" starting RenameGlobalGravFits");
        List<String> inputs = arg.files;
        // check for required inputs
        int numberRequiredArgs = 3;
        // Exactly three positional arguments are needed. The error lists what was received, so a
        // shape list broken up by stray spaces shows up as extra inputs.
        if (inputs.size() != numberRequiredArgs) {
            System.out.println(defaultObj.fullDescription());
            StringBuilder sb = new StringBuilder();
            sb.append("\nERROR: <gravDir>, <outDir> and <shapeFiles> are required inputs.\n");
            sb.append("Please check your command syntax.\n");
            sb.append("List of arguments:\n");
            for (String inputArg : inputs) {
                sb.append("input:"+inputArg+"\n");
            }
            throw new RuntimeException(sb.toString());
        }
        // process the input arguments
        File gravDir = new File(inputs.get(0));
        File outDir = new File(inputs.get(1));
        // Every gravity file is checked here before any copying starts, so one missing file ends
        // the run with nothing written to outDir.
        List<String> shapeNames = parseShapes(inputs.get(2), gravDir);
        // Call the rename code
        if (shapeNames.size() > 0) {
            // Reached only with at least one verified name. An argument made only of commas ends
            // in the message below instead.
            renameGlobalGravDTM(gravDir, outDir, shapeNames);
        } else {
            System.out.println("No DTM files to rename!");
        }
        System.out.println(StringUtil.timenow()+" Done renaming global gravity DTM fits");
    }

    /**
     * Parses the shape file names and verifies each gravity file exists.
     * @param shapeList comma separated list of shape filenames
     * @param gravDir directory that should contain the matching gravity fits file
     * 
     * @return a list of shape base file names
     */
    private static List<String> parseShapes(String shapeList, File gravDir) {
        // Empty entries between commas, as in "shape0,,shape1", stay in the list and are checked
        // like any other name. A list made only of commas splits to no names at all.
        String[] files = shapeList.split(",");
        List<String> shapeNames = new ArrayList<>();
        for (String thisFile : files) {
            // Removes whitespace anywhere in the name, not only at its ends, so " shape 1" becomes
            // "shape1".
            thisFile = thisFile.replaceAll("\\s",""); // take out white space
            File gravityFile = GravityLine.getFitsGravFile(gravDir, thisFile);
            if (!gravityFile.exists()) {
                String errMesg = "ERROR! file:"+gravityFile.getAbsolutePath()+" does not exist!";
                throw new RuntimeException(errMesg);
            }
            shapeNames.add(thisFile);
        }
        return shapeNames;
    }
    
    /**
     * Public method called by other classes to rename the global gravity fits
     * @param gravDir directory containing raw gravity fits files
     * @param outDir output directory where to place renamed files
     * @param shapeNames list of shape file names (w/o extension)
     */
    public static void renameGlobalGravDTM(File gravDir, File outDir, List<String> shapeNames) {
        System.out.println("Renaming global gravity DTM files to FENNEBEX naming convention.");
        System.out.println("Will also copy the file from:"+gravDir.getAbsolutePath());
        System.out.println("to:"+outDir.getAbsolutePath());
        // call the renaming code for each list of shape names
        for (String shapeName: shapeNames) {
            // Built the same way as in parseShapes. Callers other than main get no existence check
            // here, and renameDTMFits only warns about a missing file.
            File oldGravityFile = GravityLine.getFitsGravFile(gravDir, shapeName);
            // try moving global grav fits file to new name
            try {
                // The .obj part is swapped for .dtm inside renameDTMFits.
                String crfFilename = shapeName+".obj.crf";
                renameDTMFits(oldGravityFile.toPath(),  outDir.getAbsolutePath(), crfFilename);
            } catch (IOException | FitsException e) {
                // whoops something is wrong so throw a RTE.
                String errMesg = "ERROR while trying to rename "+oldGravityFile.getName().toString()+
                        " to fennebex convention";
                // The first failing shape ends the loop. Files already copied and cross-reference
                // files already written for earlier shapes stay in outDir.
                throw new RuntimeException(errMesg);
            }
        }
    }

    /**
     * This method actually renames the global gravity fits filename and also copies it to it's new
     * location.  It also generates the corresponding dtm FENNEBEX crf file.
     * 
     * The method also updates the PRODNAME entry inside the copied file.
     * 
     * @param oldFitsPath path to the original global gravity fits filename to be renamed.
     * @param outputDir root directory for new fits file 
     * @param crfFilename base name of cross-reference file to be generated
     * @return crf file with full path
     * 
     * @throws FitsException
     * @throws IOException 
     */
    private static String  renameDTMFits(Path oldFitsPath, String outputDir, String crfFilename) 
            throws FitsException, IOException {
        // initialize crf filename
        String newcrfFname = "";
        // if path doesn't exist, only print a warning
        if (Files.exists(oldFitsPath)) {
            String dtmFitsName = "blankgrav.fits";
            // parse header from the fits file to build the correct
            // descriptive name
            FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(oldFitsPath.toFile());
            // get fits name from header
            FennebexDataType altType = FennebexDataType.DTM;
            boolean isGlobal = true;
            // The DTM type and the global flag select the form of the FENNEBEX name. Every keyword
            // the name needs comes from the original file's header.
            String baseName = PDSNamer.fennebexBaseName(hdrBuilder, altType, isGlobal);
            // set new name
            dtmFitsName = baseName+".fits";
            Path newFitsPath = Paths.get(outputDir, dtmFitsName);
            // copy to new location
            System.out.println("copying from:" + oldFitsPath.toString());
            System.out.println("to:" + newFitsPath.toString());
            FileUtil.copyPaths(oldFitsPath, newFitsPath, 1);
            /* Now need to create the associated crf filename
             * create crfFilename with full path 
             * just change from context needed .obj to .dtm
             */
            // Turns the shapeN.obj.crf name passed in into shapeN.dtm.crf, the name given in the
            // usage text.
            newcrfFname = new File(outputDir, crfFilename.replaceAll("\\.obj\\.crf$", ".dtm.crf")).getAbsolutePath();
            System.out.println("generating cross-reference file:"+newcrfFname);
            AsciiFile crfFile = new AsciiFile(newcrfFname);
            // The cross-reference file holds only the new base name without extension, so
            // shape0.dtm.crf names the DTM that was copied for shape0.
            crfFile.streamSToFile(FileUtil.getBaseName(dtmFitsName), 0);
            crfFile.closeFile();
            // edit the newFitsFile to update the header PRODNAME tag
            // using the new name
            Fits inFits = new Fits(newFitsPath.toString());
            // Only the header of the primary HDU (index 0) is edited.
            Header thisHeader = inFits.getHDU(0).getHeader();
            List<HeaderCard> fitsHeader = FitsUtil.getFitsHeader(newFitsPath.toString());
            HeaderTag keyword = HeaderTag.PRODNAME;
            // Each PRODNAME card gets the new file name, including the .fits extension. If the
            // header has no PRODNAME card, the copy keeps its header unchanged.
            for (HeaderCard thisCard : fitsHeader) {
                if (thisCard.getKey().equals(keyword.toString())) {
                    // update the header value to new name
                    thisCard.setValue(dtmFitsName);
                    // now update the header
                    thisHeader.updateLine(keyword.toString(),thisCard);
                }
            }
            // Writes the edited header back into the copied file in place. The file in gravDir is
            // never opened for writing, so its PRODNAME keeps the old value.
            thisHeader.rewrite();
            inFits.close();
        } else {
            // A missing input is not an error here: nothing is copied, no cross-reference file is
            // written, and the method returns an empty string.
            System.out.println("Warning! Original fits file:"+oldFitsPath.toString()+" does not exist! "+
                    "Cannot rename to FENNEBEX naming convention!");

        }
        return newcrfFname;
    }
    

}
