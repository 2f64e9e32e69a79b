/*
 * Command-line test of batch submission. It reads leading options for grid type, slots per job and
 * sync, then requires an existing output directory and a job count. It builds one identical
 * VolumeMountTest command per job. It then selects a BatchType, gets a submitter from
 * BatchSubmitFactory for the command list, batch type and grid type, and runs it.
 */
package fennebex.test;

import fennebex.tools.ToolsVersion;
import fennebex.util.BatchSubmitFactory;
import fennebex.util.BatchSubmitI;
import fennebex.util.BatchType;
import fennebex.util.GridType;
import fennebex.util.MathUtil;
import fennebex.util.StringUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

import nom.tam.fits.FitsException;

public class GridTest
{
    /**
     * Prints the version and help text, then exits with status 1. It never returns, so main needs
     * no checks after calling it.
     */
    private static void usage()
    {
        String o = ToolsVersion.getVersionString()
                + "\n\n"
                + "This program allows one to test the distributed processing (or grid) engine. "
                + "Sends <numJobs>\n" 
                + "jobs to the queue which create uniquely named output log files, each containing a randomized integer value.\n" 
                + "The tool also will verify whether or not the desired grid engine exists based on the existence\n" 
                + "of specific environment variables.\n"
                + "Finally, the tool can also test whether the grid engine has the ability to wait until all jobs are finished\n"
                + "before continuing. This is an important assumption made by the FENNEBEX pipeline code.\n" 
                + "The command list will consist of executions of 'VolumeMountTest'.\n" 
                + "Usage: GridTest [options] <output-log-path> <numJobs>\n" 
                + "\n"
                + "Where:\n" 
                + "  <output-log-path> = path to log files to be created\n" 
                + "  <numJobs> = number of jobs to submit to grid engine.\n"
                + "Options:\n"
                + "  --sync\n "
                + "\t\t Test whether grid engine has synchronization capability - i.e. waits until all jobs are complete\n"
                + "          before executing the next line.\n"
                + "  --slotsPerJob\n" 
                + "          Used with SUNOPENGRID procType. Specify how many slots should be used per job (2,3,4,6,8)\n"
                + "          Defaults to 2 if not specified.\n"
                + "  --procType\n"
                + "          Specify one of several supported processing types: LOCAL, SUNOPENGRID, or MAUI.\n\n";
        System.out.println(o);
        System.exit(1);
    }
    
    public static void main(String[] args) throws FitsException, IOException, InterruptedException
    {
        // echo the command line arguments
        for (int ii = 0; ii < args.length; ii++)
        {
            System.out.println("ii:" + ii + " arg[ii]:" + args[ii]);
        }
        int i = 0;
        String temp = "";
        boolean testSync = false;
        int slotsPerJob = 2;
        boolean stopWithError = true;
        GridType gridType = GridType.LOCAL; // use 'local' as the default grid type
        
        // Options are recognised only before the positional arguments. The first token that is not
        // an option stops the scan and leaves i pointing at the output path. Options that take a
        // value advance i once more to read that value.
        while (i < args.length)
        {
            if (args[i].equals("--procType"))
            {
                i++;
                temp = args[i];
                gridType =GridType.parseType(temp, stopWithError);
            }
            else if (args[i].equals("--slotsPerJob"))
            {
                i++;
                temp = args[i];
                // Giving a slot count also turns on testSync, the same as --sync.
                slotsPerJob = StringUtil.parseSafeInt(temp);
                testSync = true;
            }
            else if (args[i].equals("--sync"))
            {
                testSync = true;
            }
            else
            {
                break;
            }
            i++;
        }
        int numberRequiredArgs = 2;
        // Exactly two tokens must remain after the options. For example, with "--sync /tmp/logs 4"
        // the scan stops at i=1, and 3-1=2 passes.
        if ((args.length - i != numberRequiredArgs))
        {
            usage();
        }
        String outputPath = args[i++];
        // Integer.valueOf throws NumberFormatException for a count that is not a number. A count
        // of zero or less leaves the command list empty.
        int numJobs = Integer.valueOf(args[i++]);
        Path outPath = Paths.get(outputPath);
        if (!Files.isDirectory(outPath))
        {
            System.out.println("ERROR! " + outputPath + " is not a directory! Exiting...");
            System.exit(1);
        }

        ArrayList<String> cmdList = new ArrayList<String>();
        for (int ii = 0; ii < numJobs; ii++)
        {
            MathUtil.randomInteger(0, 1000);
            // eventually, this will run a grid-enabled tool.  In this case, I'm testing this utility with
            // 'VolumeMountTest'
            String cmd = "VolumeMountTest";
            System.out.println("cmd:" + cmd);
            cmdList.add(cmd);
        }
        
        // GRID_ENGINE applies to every grid type except SUNOPENGRID. For SUNOPENGRID, getSlotsType
        // picks the type from slotsPerJob, which is 2 unless --slotsPerJob was given.
        BatchType batchType = BatchType.GRID_ENGINE;
        // only need to check slots type if we're testing sunopengrid...
        if (gridType.equals(GridType.SUNOPENGRID))
        {
            batchType = BatchType.getSlotsType(slotsPerJob);
        }
        // The factory picks the submitter implementation from the batch and grid types. It is then
        // run with an empty working-directory string.
        BatchSubmitI submitter = BatchSubmitFactory.getBatchSubmit(cmdList, batchType, gridType);
        String workingDir = "";
        submitter.runBatchSubmitinDir(workingDir);
        System.out.println("Done with grid test!\n");
    }
}
