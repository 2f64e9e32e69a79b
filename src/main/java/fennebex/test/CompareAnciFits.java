/*
 * Compares the binary-table columns of two ancillary FITS files and prints statistics on how they
 * differ; headers are not compared. main parses the command line with JCommander, checks that
 * exactly two existing files were given, and then calls compare. compare reads the six columns of
 * the first extension of each file. It then runs each float field through the same three helpers:
 * compareFields forms the per-row differences, findMaxandIndex finds the largest absolute
 * difference and its row, and getStats gives the mean and standard deviation of the signed
 * differences.
 */
package fennebex.test;

import fennebex.tools.ToolsVersion;
import fennebex.util.JCommanderUsage;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.BinaryTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

/**
 * Program to compare the content of 2 ancillary FITs files and report on the result.
 * 
 * THis only checks content of binary table in FITs file, NOT the headers, as these data are
 * likely to be non-identical.
 */
public class CompareAnciFits
{
    /**
     * Both paths are set only by the constructor and are read by compare, which opens each one by
     * its absolute path.
     */
    private File anci1Fname;
    private File anci2Fname;

    /**
     * 
     * @param anci1Fname
     * @param anci2Fname
     */
    public CompareAnciFits(File anci1Fname, File anci2Fname)
    {
        this.anci1Fname = anci1Fname;
        this.anci2Fname = anci2Fname;
    }

    /**
     * JCommander binds -help and every unnamed argument into this holder. The description string
     * is used only by usage, as the header of the help text.
     */
    private static class Arguments
    {
        private final String commandDescription = ToolsVersion.getVersionString()
                + "\n\n" +
                "This program compares two ancillary binary fits files and prints out statistics on the results\n" +
                "It does not do error checking to determine whether the ancillary fits files contain the same data values.\n" + 
                "For example, you could ask it to compare 1 file of gravitational magnitude with another file containing tilts\n" + 
                "And it will show the differences between the two.\n" + 
                "It does not compare header content, only content in the binary table.\n\n\n";

        @Parameter(names = "-help", help = true)
        private boolean help;

        /**
         * The unnamed parameter collects all positional arguments in order. main later requires
         * exactly two of them.
         */
        @Parameter(description =
                "Usage: CompareAnciFits <ancifitsfile1> <ancifitsfile2>\n" +
                "\n" +
                "Where:\n" +
                "  <ancifitsfile1>       Path to first ancillary fits file\n" +
                "  <ancifitsfile2>       Path to second ancillary fits file\n"
                  )

        private List<String> files = new ArrayList<String>();

    }

    /**
     * Builds the help text from a fresh Arguments instance, with a column width of 100 and an
     * indent of 4, and prints it. It does not exit, so each caller chooses the exit status.
     */
    private static void usage()
    {
        StringBuilder builder = new StringBuilder();
        
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("CompareAnciFits");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);
        
        System.out.println ("");        
        System.out.println(builder.toString());
        

    }

    
    /**
     * @param args
     * @throws FitsException
     * @throws IOException
     */
    public static void main(String[] args) throws FitsException, IOException
    {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try
        {
            command.parse(args);
        }
        catch (ParameterException ex)
        {
            // On a parse error the help text comes first, then the parser's message, and the
            // process exits with status 1.
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        // Running with no arguments, or with -help, prints the help and exits with status 0. This
        // check comes before the file-count check, so -help works without any files.
        if (args.length < 1 || arg.help)
        {
            usage();
            System.exit(0);
        }

        
        List<String> filenames = arg.files;

        // Any count other than two throws a RuntimeException instead of printing the help.
        if (filenames.size() != 2)
        {
            String errMesg = "ERROR! Should have two anci fits files as input arguments!";
            throw new RuntimeException(errMesg);
        }

        File file1 = new File(filenames.get(0));
        File file2 = new File(filenames.get(1));

        if (!file1.exists())
        {
            String errMesg = "ERROR! file:" + file1.toString() + " does not exist!";
            throw new RuntimeException(errMesg);
        }

        if (!file2.exists())
        {
            String errMesg = "ERROR! file:" + file2.toString() + " does not exist!";
            throw new RuntimeException(errMesg);
        }

        CompareAnciFits compareFits = new CompareAnciFits(file1, file2);
        compareFits.compare();
    }

    /**
     * @throws FitsException 
     * @throws IOException 
     */
    private void compare() throws FitsException, IOException
    {
        // HDU 1 is the first extension after the primary HDU. The cast throws ClassCastException
        // if that extension is not a binary table.
        Fits f = new Fits(anci1Fname.getAbsolutePath().toString());
        BinaryTableHDU tableHDU = (BinaryTableHDU) f.getHDU(1);

        Object[] cols = tableHDU.getColumns();

        // Columns are taken by position. Column 0 must be an int[] and columns 1 to 5 must be
        // float[], in the order lat, lon, radius, data, sigma; any other type fails the cast.
        int[] facetNum = (int[]) cols[0];
        float[] lat = (float[]) cols[1];
        float[] lon = (float[]) cols[2];
        float[] radius = (float[])cols[3];
        float[] data = (float[])cols[4];
        float[] sigma = (float[])cols[5];
         
        // All six arrays are taken from the table before this file is closed and the second file
        // is opened.
        f.close();
        
        Fits f2 = new Fits(anci2Fname.getAbsolutePath().toString());
        BinaryTableHDU tableHDU2 = (BinaryTableHDU) f2.getHDU(1);

        Object[] cols2 = tableHDU2.getColumns();

        int[] facetNum2 = (int[]) cols2[0];
        float[] lat2 = (float[]) cols2[1];
        float[] lon2 = (float[]) cols2[2];
        float[] radius2 = (float[])cols2[3];
        float[] data2 = (float[])cols2[4];
        float[] sigma2 = (float[])cols2[5];
        
        f2.close();
        
        float[] diffs;   // difference between fields
        float[] min;
        DescriptiveStatistics stats;
        
        // compute difference between lat values
        System.out.println("Comparing lat values:");
        // compareFields runs before getStats for every field. A length mismatch therefore throws
        // here, before getStats, which does no length check of its own.
        diffs = compareFields(lat,lat2);
        min = findMaxandIndex(diffs);
        stats = getStats(lat,lat2);
        
        System.out.println("mean:"+stats.getMean());        
        System.out.println("stdev:"+stats.getStandardDeviation());        
        System.out.println("abs(maximum difference):"+min[0]);
        // The row index is held in a float array, so it prints as a float, for example 42.0. It
        // prints -1.0 when every difference is zero.
        System.out.println("index of maximum diff:"+min[1]);
      
        
        // compute difference between lon values
        System.out.println("Comparing lon values:");
        diffs = compareFields(lon,lon2);
        min = findMaxandIndex(diffs);
        stats = getStats(lon,lon2);

        System.out.println("mean:"+stats.getMean());        
        System.out.println("stdev:"+stats.getStandardDeviation());        
        System.out.println("abs(maximum difference):"+min[0]);
        System.out.println("index of maximum diff:"+min[1]);        

        // compute difference between radius values
        System.out.println("Comparing rad values:");
        diffs = compareFields(radius,radius2);
        min = findMaxandIndex(diffs);
        stats = getStats(radius,radius2);

        System.out.println("mean:"+stats.getMean());        
        System.out.println("stdev:"+stats.getStandardDeviation());        
        System.out.println("abs(maximum difference):"+min[0]);
        System.out.println("index of maximum diff:"+min[1]);        
        
        // print out data values at indices 1 through 9
        System.out.println("Comparing data values:");
        // Prints rows 1 through 9 of both files side by side. A table with fewer than 10 rows
        // throws ArrayIndexOutOfBoundsException here.
        for (int ii=1; ii<10; ii++)
        {
            System.out.printf("%f %f\n", data[ii],data2[ii]);
        }
        
        // compute difference between data values
        diffs = compareFields(data,data2);
        min = findMaxandIndex(diffs);
        stats = getStats(data,data2);

        System.out.println("mean:"+stats.getMean());        
        System.out.println("stdev:"+stats.getStandardDeviation());        
        System.out.println("abs(maximum difference):"+min[0]);
        System.out.println("index of maximum diff:"+min[1]);        

        // compute difference between sigma values
        System.out.println("Comparing sigma values:");
        diffs = compareFields(sigma,sigma2);
        min = findMaxandIndex(diffs);
        stats = getStats(sigma,sigma2);

        System.out.println("mean:"+stats.getMean());        
        System.out.println("stdev:"+stats.getStandardDeviation());        
        System.out.println("abs(maximum difference):"+min[0]);
        System.out.println("index of maximum diff:"+min[1]);        
        
        System.out.println("done");
        
    }

    /**
     * @param vec1
     * @param vec2
     * @return vector of vec1(i) - vec2(i) for all i
     */
    private float[] compareFields(float[] vec1, float[] vec2)
    {
        // Returns vec1 minus vec2 row by row; for example, lat {10, 20} against {9, 21} gives {1,
        // -1}. Unequal lengths throw before any output array is allocated.
        int numEls = vec1.length;
        
        if (numEls != vec2.length)
        {
            String errMesg = "ERROR! vector1 not same length as vector2!";
            throw new RuntimeException(errMesg);
        }
        
        float[] out = new float[numEls];
        
        for (int ii=0; ii<numEls; ii++)
        {
            out[ii] = vec1[ii] - vec2[ii];
        }
        
        return out;
    }
    
    /**
     * @param vector
     * @return [ value = max(abs(vector(i))) , index = index of max value in vector ]
     */
    private float[] findMaxandIndex(float[] vector)
    {
        // Starts from value 0 and index -1, and replaces them only on a strictly larger absolute
        // value. Ties therefore keep the first row, and NaN entries never win. For example, {0.5,
        // -2, 1, 2} gives [2.0, 1.0].
        int vLen = vector.length;
        
        float[] result = new float[2];
        result[0] = 0.0f;
        result[1] = -1;
        
        for (int ii=0; ii<vLen; ii++)
        {
            float absVal = Math.abs(vector[ii]);
            
            if (absVal > result[0])
            {
                result[0] = absVal;
                result[1] = ii;
            }
        }
        
        
        return result;
    }
    
    /**
     * @param vec1
     * @param vec2
     * @return descriptivestatistics of vector = vec1 - vec2
     */
    private DescriptiveStatistics getStats(float[] vec1, float[] vec2)
    {
        // Recomputes the signed differences instead of taking the compareFields output. The mean
        // therefore shows any bias in direction, which the absolute maximum hides. The loop length
        // comes from vec1 only.
        int vLen = vec1.length;
        
        DescriptiveStatistics stats = new DescriptiveStatistics();
        
        for (int ii=0; ii<vLen; ii++)
        {
            float diff = vec1[ii] - vec2[ii];
            stats.addValue(diff);
            
        }
        
        
        return stats;
    }
}
