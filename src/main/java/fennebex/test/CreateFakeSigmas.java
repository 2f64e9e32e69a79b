/*
 * Reads an OBJ shape model through VTK and writes a text file that lists every vertex with one
 * constant sigma value. main needs exactly three arguments, loads the VTK native libraries, and
 * then calls loadObj to fill objPolyData before writeSigmas reads it. Failures while loading end
 * the process with status 1. A write failure is printed, and main then returns normally.
 */
package fennebex.test;

import fennebex.util.NativeLibraryLoader;
import fennebex.util.StringUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import vtk.vtkPolyData;

/**
 * Create fake sigma file taking as input an obj file
 */
public class CreateFakeSigmas
{
    vtkPolyData objPolyData; // polydata for input obj file
    File objFile;            // location of obj file
    File sigmaFile;          // location to write sigma file
    double sigmaVal;         // fake sigma value to use. 
    
    /**
     * 
     * @param objFile
     * @param sigmaVal 
     * @param sigmaFile
     */
    CreateFakeSigmas(File objFile, double sigmaVal, File sigmaFile)
    {
        this.objFile = objFile;
        this.sigmaVal = sigmaVal;
        this.sigmaFile = sigmaFile;
    }
    

    private static void usage()
    {
        String o ="\n\n" +
                "This program creates a fake SIGMA.TXT file for a given OBJ file.\n" +
                " The fake SIGMA.TXT file contains the vertices in the OBJ file and\n" +
                " the fake sigma value that the user wants.\n" +
                "Usage: CreateFakeSigmas <input-obj-file> <sigma-value> <output-sigma-file>\n" +
                "Where:\n" +
                " <input-obj-file>    = path to input OBJ file\n" +
                " <sigma-value>       = value to use for sigma. 'NAN' to indicate IEEE NAN value\n" +
                " <output-sigma-file>   = path to output sigma file\n\n";
        System.out.println(o);
        System.exit(1);
    }

    /**
     * @param args
     */
    public static void main(String[] args)
    {
        int ii=0;

        int numberRequiredArgs = 3;

        // ii is 0 here, so exactly three arguments are required. Any other count prints the usage
        // text, which exits with status 1.
        if (args.length-ii != numberRequiredArgs)
        {
            usage();
        }

        System.out.println("Running CreateFakeSigmas");

        String objFile = args[ii++];
        double sigmaD = StringUtil.parseSafeD(args[ii++]);
        String outputFile = args[ii++];
        
        // The native libraries must be loaded before loadObj creates any VTK object.
        NativeLibraryLoader.loadVtkLibraries();
        
        CreateFakeSigmas fakeSigmas = new CreateFakeSigmas(new File(objFile),sigmaD,new File(outputFile));
        
        fakeSigmas.loadObj();
        try
        {
            System.out.println("Writing to:"+fakeSigmas.sigmaFile.getAbsolutePath());
            fakeSigmas.writeSigmas();
            System.out.println("Done writing to:"+fakeSigmas.sigmaFile.getAbsolutePath());
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.out.println("Could not write fake sigmas to " + fakeSigmas.sigmaFile.getAbsolutePath());
        }
        
    }

    private void loadObj()
    {
        // A missing file, or any exception from the loader, exits the process. writeSigmas is
        // therefore never reached with objPolyData still null.
        if (objFile.exists())
        {
            try
            {
                objPolyData = PolyDataUtil.loadOBJShapeModel(objFile.getAbsolutePath().toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
                System.out.println("ERROR loading file:"+objFile.getAbsolutePath().toString());
                System.out.println("Exiting!");
                System.exit(1);
            }
        }
        else
        {
            System.out.println("ERROR! OBJ file:" + objFile.getAbsolutePath().toString() + " does not exist! Exiting!");
            System.exit(1);
        }
        
    }


    /**
     * 
     * @throws IOException
     */
    private void writeSigmas() throws IOException
    {
        FileWriter outFileWriter = new FileWriter( sigmaFile.getAbsolutePath() );
        BufferedWriter out = new BufferedWriter( outFileWriter );
        
        int numPoints = (int)objPolyData.GetNumberOfPoints();

        /*-- Write the header line containing q = sqrt(N_points/6)-1. */
        
        double temp = (numPoints)/6.0;
        // The header is q = (int)(sqrt(N/6) - 1). For example, 600 points give sqrt(100) = 10 and
        // q = 9, while 601 points give about 10.008, which truncates to q = 9.
        temp = Math.sqrt(temp);
        int q = (int)(temp - 1);
        
        out.write ( String.format("%d", q) + "\r\n");
        
        double[] p = new double[3];
        
        for (int ii=0; ii<numPoints; ii++)
        {
            objPolyData.GetPoint(ii,p);
            
            // Each vertex line holds x, y and z with five decimals in 11-wide fields, then sigma
            // in exponent form in a 19-wide field. A NaN sigma is written as NaN, and lines end
            // with CRLF.
            String line = String.format("%11.5f %11.5f %11.5f %19.5e", p[0], p[1], p[2], sigmaVal);
            
            out.write( line + "\r\n");
        }
        
        out.close();

    }
}
