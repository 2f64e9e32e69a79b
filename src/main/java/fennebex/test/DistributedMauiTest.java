/*
 * Splits a fixed range of 100000 indices into chunks, builds one MauiTestJob command line per
 * chunk, and runs the list through a batch submitter. main reads the leading options, requires
 * exactly two positional arguments, and stores everything in the constructor's fields. batchSubmit
 * then builds the commands and may switch to sequential mode. It gets a submitter from
 * BatchSubmitFactory, may cap the local cores, and blocks while the jobs run.
 */
package fennebex.test;

import fennebex.util.BatchSubmitFactory;
import fennebex.util.BatchSubmitI;
import fennebex.util.BatchType;
import fennebex.util.GridType;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Main class to test maui grid engine
 *
 */
public class DistributedMauiTest
{
    int numCores;
    BatchType batchType;
    GridType gridType;
    String objfile;
    String outfile;
    String outputFolder;
    
    /**
     * @param batchType
     * @param gridType
     * @param numCores
     * @param objFile 
     * @param outputFolder
     * @param outfile
     */
    public DistributedMauiTest(BatchType batchType, GridType gridType, int numCores, String objFile, String outputFolder, String outfile)
    {
        this.gridType=gridType;
        this.batchType = batchType;
        this.numCores = numCores;
        this.objfile = objFile;
        this.outputFolder = outputFolder;
        this.outfile  = outfile;
    }
    

    private static void usage()
    {
        String o;
        
        o ="\n\n" +
                "This program tests the SPOC maui grid engine and tries to figure out how it\n" +
                "works in the context of the FENNEBEX pipeline.\n" +
                "Usage: DistributedMauiTest [options] <platemodelfile> <out-file>\n\n" +
                "Where:\n" +
                "  <platemodelfile>         Path to global shape model file in OBJ format.\n" +        
                "  <out-file>               Path to output file which will contain all results.\n\n" +
                "Options:\n" +
                "  --output-folder <folder> Path to folder in which to place output files. These are temporary files created by\n" +
                "                           gravity executable (default is current directory).\n" +
                "  --num-jobs <num>         Number of jobs to divide processing into. This should be equal to\n" +
                "                           or less than number of cores across all machines. Default is 1.\n" +
                "                           If running locally and num-jobs is less than actual number of cores\n" +
                "                           on the local machine the program will respect it and run on the specified number of cores\n" +
                "  --batch-type grid|local  Because the gravity program can take a very long time for large shape models,\n" +
                "                           this program supports 2 forms of parallelization, grid or local. In either case,\n" +
                "                           the program first divides the computation into chunks (as specified with the\n" +
                "                           --num-jobs option). If 'local' (the default) is specified, the program utilizes\n" +
                "                           all available processors on the local machine only to process the individual chunks.\n" +
                "                           Unless the user specifies num-jobs less than all available. In which case it will run\n" +
                "                           on the number of processors equal to num-jobs.\n" + 
                "  --grid-type \n" +
                "    SUNOPENGRID|MAUI|LOCAL If this option is set then the appropriate grid engine will be used. If not set\n" +
                "                           then the default grid engine is the Sun Open Grid Engine.\n" +
                        "";
        System.out.println(o);
        System.exit(1);
    }

    
    /**
     * @param args
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception
    {
        int numCores = 1; 
        String outputFolder = ".";
        BatchType batchType = BatchType.LOCAL_PARALLEL_MAKE;
        GridType gridType = GridType.SUNOPENGRID;

        int i;
        // Options are read only while they lead the argument list. The first unrecognized token
        // ends parsing and is taken as the plate model path, and each option consumes the token
        // after it as its value.
        for(i=0; i<args.length; i++)
        {
            if(args[i].equals("--output-folder"))
            {
                outputFolder=args[++i];
            }
            else if (args[i].equals("--num-jobs"))
            {
                numCores = Integer.parseInt(args[++i]);
            }
            else if (args[i].equals("--batch-type"))
            {
                String type = args[++i];
                // Values other than local or grid leave the batch type unchanged.
                if (type.equals("local"))
                    batchType = BatchType.LOCAL_PARALLEL_MAKE;
                else if (type.equals("grid"))
                    batchType = BatchType.GRID_ENGINE_4;
            }
            else if (args[i].equals("--grid-type"))
            {
                // we want to exit on error
                boolean stopwithError = true;
                gridType = GridType.parseType(args[++i], stopwithError);
            }
            else
                break;
        }

        
        int numberRequiredArgs = 2;
        
        // After the options, exactly two tokens must remain, the model path and the output file.
        // Otherwise the usage text is printed and the process exits with status 1.
        if (args.length-i != numberRequiredArgs)
        {
            usage();
        }

        String objFile = args[i++];
        String outfile = args[i++];
        
        Date date = new Date(); 
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        System.out.println(dateFormat.format(date) + ":starting DistributedMauiTest");
        
        DistributedMauiTest mauiTest = new DistributedMauiTest(batchType, gridType, numCores, objFile, outputFolder, outfile);
        mauiTest.batchSubmit();
    }

    public void batchSubmit()
    {
        System.out.println("batch type:"+batchType.toString());
        System.out.println("grid type:"+gridType.toString());
        String command;         // command to be run by each job
        ArrayList<String> commandList;
        
        System.out.println("creating batch submit command list");
        // build one command per core
        commandList= new ArrayList<String>();
        // The total range is fixed. numCores must be at least 1, because 0 makes the division that
        // follows throw ArithmeticException.
        long size = (long)100000;
        int coresToUse = numCores;  // number of cores we will actually use to complete job.
                                    // because chunks must be of length >= 100, we may need less than maximum number 
                                    // of processors indicated by user.
        long chunk = size / coresToUse;
        boolean changedCores=false;
        
        // Each pass divides the core count by 10 until chunks hold at least 100 indices. For
        // example, 5000 cores give chunks of 20, so the count drops to 500, which gives chunks of
        // 200. If the count falls below 1 it is set to 1 and the loop stops.
        while (chunk < 100)      // ensure chunks not too small
        {
            coresToUse /= 10;
            changedCores = true;
            if (coresToUse < 1)
            {
                coresToUse = 1;
                break;
            }
            
            chunk = size / coresToUse;
        }
        // Recomputed after the loop, because the break path resets coresToUse to 1 without
        // updating chunk. That path then gets a single chunk of 100000.
        chunk=size/coresToUse;
        
        // did we change number of cores from user input?
        if (changedCores)
        {
            System.out.printf("changed coresToUse to %d to get chunksize of %d\n", coresToUse, chunk);
        }
        
        for (int i=0; i<coresToUse; i++)
        {
            long startId=i*chunk;
            // The last job ends at size, so it takes the remainder. With 3 cores the chunk is
            // 33333, and the ranges are 0 to 33333, 33333 to 66666, and 66666 to 100000.
            long stopId = (i<coresToUse-1) ? (i+1)*chunk:size;
            command = String.format("MauiTestJob --start-index %d --end-index %d --count %d --output-folder %s %s", startId, stopId, i, outputFolder, objfile);
            commandList.add(command);
        }

        // Tests the requested count, not coresToUse, so one requested job runs sequentially
        // whatever batch type was chosen. It must come before the factory call to have any effect.
        if (numCores == 1)
            batchType = BatchType.LOCAL_SEQUENTIAL;
        
        System.out.println("commandList length:"+commandList.size());
        // configure BatchSubmit class
        BatchSubmitI batchSubmit = BatchSubmitFactory.getBatchSubmit(commandList, batchType, gridType);

        // limit the number of cores available to the BatchSubmit
        if (batchType.equals(BatchType.LOCAL_PARALLEL_MAKE))
        {
            // Only local parallel runs are capped, and only when fewer jobs were requested than
            // the machine has processors.
            int actualCores = Runtime.getRuntime().availableProcessors();
            
            if (numCores < actualCores)
                batchSubmit.limitCores(numCores);
        }
            
        try
        {
            // run the jobs; this blocks until the batch submit finishes.
            System.out.println("running batch submit in dir");
            batchSubmit.runBatchSubmitinDir(null);
        }
        catch (InterruptedException | IOException e)
        {
            e.printStackTrace();
            // Restores the thread's interrupt flag before wrapping the exception, so code above
            // can still see the interruption.
            if (e instanceof InterruptedException)
                Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }

        System.out.println("Done with DistributedMauiTest");
        
    }


    
}
