package fennebex.tools;

import fennebex.util.BatchSubmission;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SrcProductType;

import java.io.File;
import java.io.IOException;

/**
 * Driver program that renders the maplets of a shape model to spc format.
 * It runs TileShapeModelWithBigmaps in the plate tool kit to render the maplets.
 * So far it only works on 'spc' product types.
 * Input paramaters are:
 * inputDir, output dir (render maplets through Shapemodel TileShapeModelWithBigmaps to spc format.)
 * 
 */

public class NFTDTMDriver {
    private static String inputDir;
    private static String outputDir;
    private static SrcProductType productType = SrcProductType.SPC;
    private static boolean dryRun = false;

    /**
     * Uses no working directory; everything else is delegated to the three-argument overload.
     */
    public static void run(String command, Object... arguments) throws IOException, InterruptedException {
        run(command, null, arguments);
    }

    // this function runs command from terminal
    public static void run(String command, File workingDirectory, Object... arguments)
            throws IOException, InterruptedException {
        // The command is a format string, so a literal '%' in it must be written as '%%'.
        String fullCommand = String.format(command, arguments);
        System.out.println("Running: " + fullCommand);
        // In a dry run the command is only printed, never executed.
        if (!dryRun) {
            boolean success = BatchSubmission.runProgramAndWait(fullCommand, workingDirectory);
            if (!success) {
                // Any failed command ends the whole JVM with status 1, so later steps never run.
                System.exit(1);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        // input defaults
        int i = 0;

        // Check inputs and print usage if not valid.
        final int numberRequiredArgs = 2;
        // Exactly two arguments are accepted: input directory, then output directory.
        if ((args.length - i) != numberRequiredArgs) { // # of command line args remaining
            System.out.println("ERROR! Needs " + String.valueOf(numberRequiredArgs) + "args!");
            System.exit(1);
        }

        // Load input variables
        inputDir = args[i++];
        outputDir = args[i];

        // run ShapeModelWithBigmaps
        NativeLibraryLoader.loadVtkLibraries();
        String spcDir = inputDir;

        String spcOutputDir = outputDir;

        System.out.println("running TileShapeModelWithBigmaps, modeler32");
        System.out.println("spcDir:" + spcDir + " spcOutputDir:" + spcOutputDir);
        String optionString = "spcbigmaps";

        // The input directory serves directly as the SPC directory.
        FENNEBEXDriver.runTileShapeModelWithBigmaps(spcDir, spcOutputDir, "modeler32", 0.32, 430, true, true, optionString);

    }

}
