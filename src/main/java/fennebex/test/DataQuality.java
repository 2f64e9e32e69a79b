/*
 * Runs the local FITS data quality check on the mapolas directory given by --mapsDir, with the
 * data source set to spc. If --mapsDir is missing or empty, a RuntimeException is thrown; if it is
 * the last argument with no value after it, ArrayIndexOutOfBoundsException is thrown.
 */
package fennebex.test;

import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.FitsDataQuality;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * FENNEBEX data quality pipeline
 *
 */
public class DataQuality
{

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        String mapsDir = ""; 
        
        // Each --mapsDir takes the argument after it, so when the flag appears more than once the
        // last value wins.
        for (int ii=0; ii<args.length; ii++)
        {
            if (args[ii].equals("--mapsDir"))
                mapsDir = args[++ii];
        }
        
        if ( mapsDir.length() < 1 )
        {
            String errMesg = "ERROR! Could not parse input argument --mapsDir. " +
                    "Required argument, contains path to mapolas!";
            throw new RuntimeException(errMesg);
            
        }
        
        File mapolasDir = new File(mapsDir);
        
        Map<AltPipelnEnum,String> pipeConfig = new HashMap<AltPipelnEnum,String>();
        String dataSource = "spc";
        pipeConfig.put(AltPipelnEnum.DATASOURCE,dataSource);
        
        FitsDataQuality.fennebexLocalDataQuality(mapolasDir, pipeConfig);
        
        
        
    }

}
