/*
 * Takes an input and an output directory from the command line, loads the VTK native libraries,
 * and builds one Shape2Tilt command per *.fits file found in the input directory. All commands go
 * to BatchSubmit in a single call with the GRID_ENGINE_8 batch type. The constructor only stores
 * the two paths. makeTilts checks that both are directories before it searches for files.
 */
package fennebex.test;

import fennebex.tools.ToolsVersion;
import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.JCommanderUsage;
import fennebex.util.NativeLibraryLoader;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BatchShape2Tilt {

    private Path outputDir;
    private Path inputDir;

    public BatchShape2Tilt(Path inputDir, Path outputDir) {
        this.inputDir = inputDir;
        this.outputDir = outputDir;
    }

    /**
     * Class to set the JCommander annotations
     */
    private static class Arguments { 
        /**
         * Used as the header text by usage().
         */
        private final String commandDescription = ToolsVersion.getVersionString() + 
                "\n\nFinds all the *.fits files in the input directory and tries to run Shape2Tilt on them. Will try to use GRID engine if it is available.";
        
        @Parameter(names="-help", help=true)
        private boolean help;
        
        @Parameter(names={"--fitsFile"}, description="optional fits file to be used for extracting specific fits keyword/values", required=false)
        private String fitsFile = "";
        

        /**
         * A Parameter without names collects the positional arguments in the order given; main
         * then requires exactly two.
         */
        @Parameter(description="Usage: BatchShape2Tilt [options] <inputDir> <outputDir>\n\n" +
                "Where:\n" +
                "   <inputDir>        = path to directory containing input fits files.\n" +
                "   <outputDir>       = path to output directory.\n")
        private List<String> files = new ArrayList<String>();
    }
    
    /**
     * Builds a fresh Arguments and JCommander so the help text does not depend on any earlier
     * parse. Text wraps at 100 columns with an indent of 4. It only prints; each caller picks its
     * own exit status.
     */
    private static void usage() {
        StringBuilder builder = new StringBuilder();
        
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("BatchShape2Tilt");
        
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);

        System.out.println("");
        System.out.println(builder.toString());
        
    }

    public static void main(String[] args) throws IOException {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try {
            command.parse(args);
        } catch (ParameterException ex) {
            // On a parse failure the help is printed before the parser's message, and the run ends
            // with status 1.
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        // No arguments, or -help, prints the help and exits with status 0.
        if ( (args.length < 1) || arg.help) {
            usage();
            System.exit(0);
        }

        System.out.println("Running BatchShape2Tilt!");
        //need the vtk libs loaded for this.
        NativeLibraryLoader.loadVtkLibraries();
        List<String> filenames = arg.files;
        // Any count other than two positionals, missing or extra, ends the run with status 1.
        if (filenames.size() != 2) {
            System.out.println("ERROR! inputDir and outputDir are required!");
            System.out.println("Exiting!");
            System.exit(1);
        }
        Path inputDir = Paths.get(filenames.get(0));
        Path outputDir = Paths.get(filenames.get(1));
        System.out.println("inputDir:" + inputDir.toString());
        System.out.println("outputDir:" + outputDir.toString());
        BatchShape2Tilt batchShape2Tilt = new BatchShape2Tilt(inputDir, outputDir);
        batchShape2Tilt.makeTilts();
    }


    private void makeTilts() {
        // Unlike the argument checks in main, a bad directory is thrown as a RuntimeException, so
        // the run ends with a stack trace instead of an exit code.
        if (!Files.isDirectory(this.inputDir)) {
            String errMesg = "ERROR! path:" + inputDir.toString() + " is NOT a directory";
            throw new RuntimeException(errMesg);
        }
        if (!Files.isDirectory(this.outputDir)) {
            String errMesg = "ERROR! path:" + outputDir.toString() + " is NOT a directory";
            throw new RuntimeException(errMesg);
        }
        
        List<Path> fitsFiles = FileUtil.findByGlob("*.fits", inputDir);
        ArrayList<String> cmdList = new ArrayList<>();
        for (Path thisFits : fitsFiles) {
            StringBuilder sb = new StringBuilder("Shape2Tilt");
            sb.append(" --fits-local ");
            sb.append(thisFits.toAbsolutePath().toString());
            sb.append(" --tilt-radius 0.0125");
            String outFile = thisFits.getFileName().toString();
            // replace removes every occurrence of _height, so g_0100cm_height.fits becomes
            // g_0100cm.fits inside outputDir.
            outFile = outFile.replace("_height", "");
            Path outPath = Paths.get(outputDir.toAbsolutePath().toString(), outFile);
            sb.append(" ");
            sb.append(outPath.toAbsolutePath().toString());
            System.out.println(sb.toString());
            cmdList.add(sb.toString());
        }
        // If no files matched, the empty command list is still handed to submitJobs. The null
        // argument and the core count of 0 are passed through as they are.
        BatchType batchType = BatchType.GRID_ENGINE_8;
        int numCores = 0;
        //submit the commands as batch jobs
        BatchSubmit.submitJobs(cmdList, null, batchType, numCores);

    }

}
