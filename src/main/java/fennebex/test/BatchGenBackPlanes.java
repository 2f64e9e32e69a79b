/*
 * Builds one BackPlanesGenerator command line for each .FIT file in an input directory and submits
 * these commands to the grid engine in batches. Options are read first, and option parsing stops
 * at the first token that is not an option. After that, exactly four positional arguments must
 * remain. Commands collect in a list. Whenever the list reaches the maximum job count, it is
 * submitted through BatchSubmit with GRID_ENGINE and a fresh list is started. Any remainder is
 * submitted after the loop. Files are visited in sorted order, so the batches are grouped the same
 * way on every run.
 */
package fennebex.test;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class BatchGenBackPlanes {

    /**
     * Prints the help text and exits with status 1, so no caller continues past a call to it.
     */
    private static void printUsage() {
        String o = "This program generates backplanes for all the images found in a given directory.\n" +
"This program does not do any validation of the input arguments. That is left to the\n" +
"BackPlanesGenerator which is called via the OpenGrid engine.\n" +
"Usage: BatchGenBackPlanes [options] <body> <input-folder> <output-folder> <max-array-jobs>\n\n" +
"Where:\n" +
"  <body>                   The name of the body. If not recognized, BackPlanesGenerator\n" +
"                           will list the possible bodies.\n" +
"  <input-folder>           Path to to image files that will be turned into backplanes.\n"+
"  <output-folder>          Path to folder which where to place generated backplanes.\n\n"+
"  <max-arrayjobs>          Maximum number of jobs in the qsub job array.\n"+
"Options:\n" +
"  -c <camera>              The name of the imaging instrument. Default value is the\n" +
"                           first one stored internally in SBMT for the body. If not\n" +
"                           recognized, BackPlanesGenerator will list possible cameras.\n" +
"  -v <version>             The body shape model version. This string must be identical to\n"+
"                           one of the versions for the body in SBMT's configuration.\n"+
"                           If only one version exists, then this input is not needed.\n"+
"  -r <resolution>          Shape model resolution for which the backplanes are generated.\n"+
"                           Resolution is an integer value ranging from 0 (lowest resolution)\n"+
"                           to 3 (highest resolution). Default is to generate backplanes for\n"+
"                           all four resolutions.\n"+
"  -p <pointing type>       Pointing type. Must be one of\n" +
"                           GASKELL,\n"+
"                           CORRECTED,\n"+
"                           SPICE,\n"+
"                           CORRECTED_SPICE.\n"+
"                           (case insensitive). Default is to search for GASKELL pointing\n" +
"                           first, and if not found to traverse the other pointing types in\n" +
"                           the order specified above. Backplanes are generated only for\n" +
"                           images with pointing information.\n" +
"  -f                       Save backplanes as FITS file. Default is IMG.\n" ;
        
        System.out.println(o);
        System.exit(1);
    }
    
    public static void main(String[] args) throws Exception {

        String camera = null;
        String version = null;
        String format = null;
        String resolution = null;
        String ptg = null;
        int i; 
        // Options may come in any order. Each option that takes a value advances i past that
        // value. For example, with -c MAPCAM -f bennu in out 10, the loop leaves i at 3, pointing
        // at bennu.
        for (i=0; i<args.length; i++) {
            if ( args[i].equals("-c") ) {
                camera = args[++i];
            } else if ( args[i].equals("-v") ) {
                version = args[++i];
            } else if ( args[i].equals("-r") ) {
                resolution = args[++i];
            } else if ( args[i].equals("-f") ) {
                // -f takes no value; format only records that the flag was given and is forwarded
                // as a bare -f.
                format = "FITS";
            } else if ( args[i].equals("-p") ) {
                // The pointing type is uppercased, so spice is forwarded as SPICE.
                ptg = args[++i].toUpperCase();
            } else
                break;
        }
        
        int numberRequiredArgs = 4;
        //args should be body  dir of images to run against, output  dir and maxarrayjobs
        if (args.length-i !=  numberRequiredArgs) {
            System.out.println("Incorrectly formed arguments.\n");
            printUsage();
        }
        String bodyStr = args[i++];
        String inputFolder = args[i++];
        String outputFolder = args[i++];
        // A job count that is not an integer throws NumberFormatException out of main. A count of
        // 1 or less submits each command on its own, because the list size is already at least the
        // count after one add.
        int maxJobs = Integer.valueOf(args[i++]);
        File inputDir = new File(inputFolder);
        // listFiles returns null when the folder does not exist or is not a directory; that case
        // is reported before sorting.
        File[] files = inputDir.listFiles();
        if (files == null) {
            System.out.println("Input folder " + inputFolder + " does not exist or is not a directory.\n");
            printUsage();
        }
        // Sorting uses File's natural pathname order.
        Arrays.sort(files);
        // Read in all the fits and generate command
        System.out.println("Finding images in input file");
        ArrayList<String> commandList = new ArrayList<String>();
        for (File f : files)
        {
            // The suffix test is case-sensitive, so files ending in .fit or .fits are skipped.
            if (f.getName().endsWith(".FIT"))
            {
                String inputFile = f.getAbsolutePath().toString();
                String dl = " "; // space delimiter

                // Options come first, then body, absolute image path and output folder, each
                // followed by a space, so the string ends with a space. For example:
                // BackPlanesGenerator -c MAPCAM -f bennu /abs/img.FIT out.
                StringBuilder sb = new StringBuilder("BackPlanesGenerator");
                sb.append(" ");

                // optional inputs. Check for nulls!
                if (camera != null) {
                    sb.append("-c "+camera);
                    sb.append(dl);
                }
                if (version != null) {
                    sb.append("-v "+version);
                    sb.append(dl);
                }
                if (format != null) {
                    sb.append("-f");
                    sb.append(dl);
                }
                if (resolution != null) {
                    sb.append("-r " + resolution);
                    sb.append(dl);
                }
                if (ptg != null) {
                    sb.append("-p " + ptg);
                    sb.append(dl);
                }
                
                // required args: <body>, <input image file>, <output directory>
                sb.append(bodyStr);
                sb.append(dl);
                sb.append(inputFile);
                sb.append(dl);
                sb.append(outputFolder);
                sb.append(dl);
                String cmd = sb.toString();
                System.out.println("Adding command:" + cmd);
                commandList.add(cmd);
                // With a job count of 10 and 23 matching files, this submits 10, then 10, and the
                // last 3 go in the post-loop submission.
                if (commandList.size() >= maxJobs) {
                    BatchSubmit thisSubmission = new BatchSubmit(commandList, BatchType.GRID_ENGINE);
                    String workingDir = null;
                    thisSubmission.runBatchSubmitinDir(workingDir);
                    // clear list, move on
                    commandList = new ArrayList<String>();
                }
            }
        }

        // submit any commands left over from the last partial batch
        if (!commandList.isEmpty()) {
            BatchSubmit thisSubmission = new BatchSubmit(commandList, BatchType.GRID_ENGINE);
            String workingDir = null;
            thisSubmission.runBatchSubmitinDir(workingDir);
        }

        System.out.println("Done executing BatchGenBackPlanes!");
    }

}
