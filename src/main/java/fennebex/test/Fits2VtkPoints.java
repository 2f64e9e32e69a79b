/*
 * Writes a local FITS model out as comma-separated text in two forms. main loads the VTK native
 * libraries and has PolyDataUtil2 build polydata plus per-point float arrays from the file. It
 * then writes up to 100 triangles, each with its corners' coordinates and values from data array
 * 0, and separately writes the raw FITS planes as one x, y, z, value row per grid cell. Both
 * writers format rows through concatStringsWSep and end lines with CRLF.
 */
package fennebex.test;

import fennebex.util.FitsUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nom.tam.fits.FitsException;

import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Load a local FITS model and write its points and data values
 * to comma-separated text files.
 *
 */
public class Fits2VtkPoints
{   
    public String infile;
    public String outfile;

    public Fits2VtkPoints(String infile, String outfile)
    {
        this.infile=infile;
        this.outfile=outfile;
    }
    
    public static void main(String[] args) throws Exception
    {
        int ii=0;
        String infile = "/Users/someuser/projects/osirisRex/fennebex/sampleData/testData/maplets30/l_0030cm_spc_dtm_3000n10500_v999.fits";
        String outfile= "/Users/someuser/projects/osirisRex/fennebex/sampleData/testData/maplets30/l_0030cm_spc_dtm_3000n10500_v999.vtk.txt";
        
        String outfile2 ="/Users/someuser/projects/osirisRex/fennebex/sampleData/testData/maplets30/l_0030cm_spc_dtm_3000n10500_v999.fits.txt";
        
        // The native libraries must be loaded before PolyDataUtil2 creates any VTK object.
        NativeLibraryLoader.loadVtkLibraries();
        
        List<vtkFloatArray> pointDataArrays = new ArrayList<vtkFloatArray>();

        // The loader fills pointDataArrays. Index 0 is passed to writePlanetoText, so at least one
        // array must have been added.
        vtkPolyData polydata = PolyDataUtil2.loadLocalFitsLLRModel(infile,pointDataArrays);

        Fits2VtkPoints fits2vtk = new Fits2VtkPoints(infile,outfile);
        fits2vtk.writePlanetoText(infile, outfile, polydata, pointDataArrays, 0);
        fits2vtk.writefits2text(infile, outfile2);
        
    }
    
    
    
    /**
     * 
     * @param fitsFile
     * @param outfile
     * @throws FitsException 
     * @throws IOException 
     */
    private void writefits2text(String fitsFile, String outfile) throws FitsException, IOException
    {
        int[] axes = new int[3];
        
        // loadFits fills axes. axes[1] and axes[2] give the grid size, and the result is indexed
        // as [plane][m][n].
        double[][][] data = FitsUtil.loadFits(fitsFile, axes);
        
        
        int liveSizeX = axes[1];
        int liveSizeY = axes[2];
        
        
        // Planes 3, 4 and 5 supply x, y and z, and plane 6 supplies the value, so the file needs
        // at least seven planes.
        int xIndex = 3;
        int yIndex = 4;
        int zIndex = 5;
        int dataIndex = 6;
        FileWriter outFileWriter = new FileWriter(outfile);
        BufferedWriter bufferedWriter = new BufferedWriter( outFileWriter );

        // m is the outer loop, so all n values for m = 0 are written before m = 1.
        for (int m=0; m<liveSizeX; m++)
        {
            for (int n=0; n<liveSizeY; n++)
            {
                double x = data[xIndex][m][n];
                double y = data[yIndex][m][n];
                double z = data[zIndex][m][n];
                double dataP = data[dataIndex][m][n];
                
                List<Double> row = new ArrayList<Double>();
                row.add(x);
                row.add(y);
                row.add(z);
                row.add(dataP);
                
                bufferedWriter.write(concatStringsWSep(row,",") + "\r\n");
           }
        }
        
        bufferedWriter.close();
        
        System.out.println("done writing to:"+outfile);
    }
    
    /**
     * 
     * @param fitsFile
     * @param anciFitsFile
     * @param polydata
     * @param pointDataArrays 
     */
    private void saveVertexError(String fitsFile, String anciFitsFile, vtkPolyData polydata, List<vtkFloatArray> pointDataArrays)
    {
        
        
    }


    /**
     * 
     * @param infile
     * @param outfile
     * @param polydata
     * @param pointDataArrays
     * @throws IOException 
     */
    private void writePlanetoText(String infile, String outfile, vtkPolyData polydata, List<vtkFloatArray> pointDataArrays, int arrayIndex) throws IOException
    {
        vtkIdList idList = new vtkIdList();
        double[] pt0 = new double[3];
        double[] pt1 = new double[3];
        double[] pt2 = new double[3];
        double[] center = new double[3];
        
        int numCells = (int)polydata.GetNumberOfCells();
        
        vtkFloatArray thisVtkArray = pointDataArrays.get(arrayIndex);
        // The copied array only reports the length. The values written below are read from
        // thisVtkArray by point id.
        float[] javaArray = vtkFloatArrayToJavaArray(thisVtkArray);
        System.out.println("thisArray size:"+javaArray.length);
        
        System.out.println("numcells in polydata:"+numCells);
        
        FileWriter outFileWriter = new FileWriter( outfile );
        BufferedWriter bufferedWriter = new BufferedWriter( outFileWriter );
        
        int pointId=0;
                
        // Output is capped at the first 100 cells.
        if (numCells > 100)
        {
            numCells=100;
        }
        for (int ii=0; ii<numCells; ii++)
        {
            // Only the first three point ids are read, so each cell must have at least three
            // points. Any further points of a larger polygon are ignored.
            polydata.GetCellPoints(ii, idList);
            
            int id0 = (int)idList.GetId(0);
            int id1 = (int)idList.GetId(1);
            int id2 = (int)idList.GetId(2);
            
            polydata.GetPoint(id0, pt0);
            polydata.GetPoint(id1, pt1);
            polydata.GetPoint(id2, pt2);
            
            
            // Values are looked up by point id, so the array needs one tuple per point.
            double data0 = thisVtkArray.GetTuple1(id0);
            double data1 = thisVtkArray.GetTuple1(id1);
            double data2 = thisVtkArray.GetTuple1(id2);
            
            // we now have all needed information to write line in csv file.
            // write in this order to file, storing in arraylist
            // x, y, z of point0, data0
            // x, y, z of point1, data1
            // x, y, z of point2, data2
            List<Double> row = new ArrayList<Double>();
            row.add(pt0[0]);
            row.add(pt0[1]);
            row.add(pt0[2]);
            row.add(data0);
            row.add(pt1[0]);
            row.add(pt1[1]);
            row.add(pt1[2]);
            row.add(data1);
            row.add(pt2[0]);
            row.add(pt2[1]);
            row.add(pt2[2]);
            row.add(data2);

            // Each line carries 12 numbers: x, y, z and the value for each of the three corners.
            bufferedWriter.write(concatStringsWSep(row,",") + "\r\n");

            
           
        }
        
        bufferedWriter.close();
        
        System.out.println("done writing to:"+outfile);
    }

    
    /**
     * @param vtkarray
     * @return
     */
    private static float[] vtkFloatArrayToJavaArray( vtkFloatArray vtkarray)
    {
        // Copies the first component of each tuple and narrows the double from GetTuple1 back to
        // float.
        int size = (int)vtkarray.GetNumberOfTuples();
        
        float[] array = new float[size];
        for (int ii=0; ii<size; ii++)
        {
            array[ii] = (float)vtkarray.GetTuple1(ii);
        }
        
        return array;
    }
   
   /**
   * @param strings
   * @param separator
   * @return values joined by separator, null values written as NA
   */
  private static String concatStringsWSep(List<Double> strings, String separator)
  {
      // The separator is added before every value except the first, and a null becomes NA. For
      // example, [1.0, null] with "," gives 1.0000000000000000,NA.
      StringBuilder sb = new StringBuilder();
      String sep = "";
      for(Double s:strings) {
          if ( s == null)
          {
              sb.append(sep).append("NA");
          }
          else
          {
              sb.append(sep).append(String.format("%.16f", s));
          }
          sep = separator;
      }
      return sb.toString();
  }
}
