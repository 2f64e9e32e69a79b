/*
 * Merges gravity results that were computed in pieces, one acceleration/potential file pair per
 * index, into a single comma-separated file. main builds each pair's file names from the arguments
 * and passes them to readGravityResults. That method pairs the two files row by row into
 * GravityValues records. main then writes one line per record: the two source file names, the
 * three acceleration components and the potential.
 */
package fennebex.tools;

import fennebex.XML.AsciiFile;
import fennebex.util.FileUtil;
import fennebex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompileGravResults
{
    public static void main(String args[]) throws Exception
    {	
        int numberRequiredArgs=5;
        if(args.length!=numberRequiredArgs)
        {
            System.out.println("ERROR! Need to supply "+numberRequiredArgs+" arguments!\n");
            System.exit(1);
        }

        // Arguments are read in a fixed order: source directory, base name, shape name, output
        // file, number of file pairs.
        int ii=0;
        //Directory with input acceleration and potential files
        String sourceDir=args[ii++];

        //Base name of the acceleration and potential files
        String baseName=args[ii++];

        //Name of shape file used to compute gravity
        String shapeOutName=args[ii++];
        
        //Name of file to save combined results
        String outFname=args[ii++];
        
        //Number of files
        int coresToUse = Integer.parseInt(args[ii++]);
        
        ArrayList<DistributedGravity.GravityValues> results=new ArrayList();
        // Pairs are read for indices 0 to coresToUse-1 in order, so output rows keep that order. A
        // count of 0 writes no rows.
        for(int jj=0;jj<coresToUse;jj++)
        {
            // The shape name is appended after the ".txt" suffix and the index follows it. For
            // base "b", shape "s" and index 2 this gives "b-acceleration.txts2".
            String accFilename=new File(sourceDir+File.separator+baseName+"-acceleration.txt"+shapeOutName+""+jj).toString();
            System.out.println("loading:"+accFilename);
            
            File accFile=new File(sourceDir+File.separator+baseName+"-acceleration.txt"+shapeOutName+""+jj);
            File potFile=new File(sourceDir+File.separator+baseName+"-potential.txt"+shapeOutName+""+jj);
            results.addAll(readGravityResults(accFile,potFile));
        }
        
        AsciiFile outFile=new AsciiFile(outFname);
        for(DistributedGravity.GravityValues thisVal : results)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(thisVal.srcAccFile);
            sb.append(",");
            sb.append(thisVal.srcPotFile);
            sb.append(",");
            List<Object> row=new ArrayList();
            for(double val : thisVal.acc)
                row.add(Double.toString(val));
            row.add(thisVal.potential);
            String rowD = StringUtil.concatStringsWSep(row, ",");
            sb.append(rowD);
            outFile.streamSToFile(sb.toString(),0);
        }
        outFile.closeFile();
    }
    
    /**
     * The row count comes from the potential file. The acceleration file needs at least that many
     * rows, each with at least three values; extra acceleration rows are ignored.
     */
    private static List<DistributedGravity.GravityValues> readGravityResults(File accFile, File potFile) throws IOException
    {
        ArrayList<double[]> accelerationVector = new ArrayList();
        ArrayList<Double> potential = new ArrayList();
        
        accelerationVector.addAll(FileUtil.loadPointDataArray(accFile.getAbsolutePath(),0));
        potential.addAll(FileUtil.getFileLinesAsDoubleList(potFile.getAbsolutePath()));
        
        ArrayList<DistributedGravity.GravityValues> results=new ArrayList();
        int numLines = potential.size();
        
        for(int i=0;i<numLines;i++)
        {
            DistributedGravity.GravityValues r=new DistributedGravity.GravityValues();
            r.srcAccFile = accFile.getName();
            r.srcPotFile = potFile.getName();
            
            r.potential = potential.get(i);
            r.acc[0] = accelerationVector.get(i)[0];
            r.acc[1] = accelerationVector.get(i)[1];
            r.acc[2] = accelerationVector.get(i)[2];
            results.add(r);
        }
        return results;
    }
}
