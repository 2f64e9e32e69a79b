/*
 * Scans a directory for g_*.fits files. For each file it reads the primary header and compares the
 * ROT_RATE and REF_POT values as strings, printing a warning when they are equal and the value
 * does not contain -999. main parses the arguments with JCommander and accepts at most one
 * positional directory; checkRotRate does the scan. A file missing either keyword ends the whole
 * run with status 1, so later files are not checked.
 */
package fennebex.test;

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

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

/**
 * Checks keywords in the primary header of fits files in a directory.
 * Currently warns when ROT_RATE and REF_POT have the same known value.
 */
public class CheckKeywords {

    /**
     * JCommander fills these fields by reflection during parse.
     */
    private static class Arguments { 
        private final String commandDescription = "\n" +
                "Check various keywords in fits files.\n" + 
                "For now will check whether ref potential is the same as the rotation rate\n";
        
        @Parameter(names="-help", help=true)
        private boolean help;
        
        // a Parameter without the "names" field is used for the required inputs
        // the order in which they are defined here is the order they have to be passed in
        @Parameter(description="Usage: CheckKeywords <checkDir>\n\n" +
                "Where:\n" +
                "   <checkDir>        = path to directory containing fits files to check\n")
        private List<String> inputs = new ArrayList<String>();
        
    }
    
    private static void usage() {
        StringBuilder builder = new StringBuilder();
        
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("ObjComments");
        
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, 
                "\n" +
                        "Check various keywords in fits files.\n" + 
                        "For now will check whether ref potential is the same as the rotation rate\n");

        System.out.println("");
        System.out.println(builder.toString());
    
    }

    public static void main(String[] args) throws FitsException, IOException {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try {
            command.parse(args);
        } catch (ParameterException ex) {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        // With no arguments or -help, the help is printed and the run exits with status 0.
        if ( (args.length < 1) || arg.help) {
            usage();
            System.exit(0);
        }
        List<String> inputs = arg.inputs;       
        // More than one positional is rejected. The extra inputs are echoed, then the run exits
        // with status 1.
        if (inputs.size() > 1) {
            System.out.println("Error! Number of inputs inconsistent with tool:\n");
            for (String thisInput : inputs) {
                System.out.println(thisInput);
            }
            System.exit(1);
        }
        
        Path checkPath = Paths.get(inputs.get(0));
        System.out.println("checking directory:" + checkPath.toAbsolutePath().toString());
        checkRotRate(checkPath);
    }

    private static void checkRotRate(Path checkPath) throws FitsException, IOException {
        // A non-directory path ends the run with status 1 instead of throwing.
        if (!Files.isDirectory(checkPath)) {
            System.out.println("Error! " + checkPath.toString() + " is not a directory!");
            System.exit(1);
        }
        //get all the g_*.fits files
        String glob = "g_*.fits";
        List<Path> foundFits = FileUtil.findByGlob(glob, checkPath);
        for (Path fitsPath : foundFits) {
            // The header is taken from HDU 0 before the Fits is closed; only the Header object is
            // used after that.
            Fits thisFits = new Fits(fitsPath.toFile());
            Header primaryHdr = thisFits.getHDU(0).getHeader();
            thisFits.close();
            String keyword = "ROT_RATE";
            HeaderCard rotRate = FitsHdr.getHeaderCard(primaryHdr, keyword);
            // A null card is treated as the keyword being absent.
            if (rotRate == null) {
                System.out.println("ERROR!:" + fitsPath.getFileName().toString() + " does not have keyword:" + keyword);
                System.exit(1);
            }
            keyword = "REF_POT";
            HeaderCard refPot  = FitsHdr.getHeaderCard(primaryHdr, keyword);
            if (refPot == null) {
                System.out.println("ERROR!:" + fitsPath.getFileName().toString() + " does not have keyword:" + keyword);
                System.exit(1);
            }
            String rotValue = rotRate.getValue();
            String refValue = refPot.getValue();
            // The comparison is exact on the string values, so 1.0 and 1.00 count as different.
            if (rotValue.equals(refValue)) {
                //want to know if the value is not unknown -999.00
                if (!rotValue.contains("-999")) {
                    System.out.println("WARNING: values are the same for file:" + fitsPath.getFileName().toString());
                }
            }
        }
    }

}
