/*
 * Loads an OBJ shape model and a text table of x, y, z and sigma values, then prints a diagnostic
 * dump that compares per-vertex sigma with per-cell sigma. main checks the arguments, loads the
 * VTK native libraries, calls loadObj to build the polydata and SmallBodyModel, then calls
 * mergeWithCells to read the table and print the first few cells. The instance fields carry the
 * two input files and the loaded model from loadObj to the later method, so loadObj must run
 * first.
 */
package fennebex.test;

import fennebex.util.CellInfo;
import fennebex.util.FileUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import nom.tam.fits.HeaderCardException;

import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPolyData;

public class VtkPointsToFits {

    /**
     * Shape model read from objFile by loadObj; null until then, and mergeWithCells dereferences
     * it.
     */
    vtkPolyData objPolyData;
    /**
     * Built from objPolyData at the end of loadObj.
     */
    SmallBodyModel smallBody;
    File objFile;
    File csvFile;

    /**
     * Only stores the two paths; nothing is read until loadObj and mergeWithCells are called.
     */
    VtkPointsToFits(File objFile, File csvFile){
        this.objFile = objFile;
        this.csvFile = csvFile;
    }

    /**
     * Exits with status 1 after printing, so a wrong argument count in main never reaches the
     * array reads below it.
     */
    private static void usage() {
        String o = "\n\nThis program tries to merge the OBJ shape model with a points and data\n file.\n"
                     + "Usage: VtkPointsToFits <input-obj-file> <input-data-file>\n"
                     + "Where:\n"
                     + " <input-obj-file>    = path to input OBJ file\n"
                     + " <input-data-file>   = path to input points and data file\n"
                     + "\n";

        System.out.println(o);
        System.exit(1);
    }

    /**
     * Takes exactly two positional arguments, the OBJ path and then the data table path, read in
     * that order through the ii cursor.
     */
    public static void main(String args[]) {
        int ii = 0;
        final int numberRequiredArgs = 2;
        if (args.length - ii != numberRequiredArgs) {
            usage();
        }
        String objFile = args[ii++];
        String csvFile = args[ii++];

        // The VTK native libraries are loaded before loadObj creates any vtk objects.
        NativeLibraryLoader.loadVtkLibraries();
        VtkPointsToFits pointsToFits = new VtkPointsToFits(new File(objFile),
                                                           new File(csvFile));

        // loadObj exits the process on a missing or unreadable OBJ, so mergeWithCells only runs
        // with objPolyData and smallBody set.
        pointsToFits.loadObj();
        try {
            pointsToFits.mergeWithCells();
        } catch (HeaderCardException | IOException e) {
            e.printStackTrace();
        }
    }

    private void mergePoints() {
        int linesToSkip = 1;
        List<double[]> dataPoints = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        keys.add("x");
        keys.add("y");
        keys.add("z");
        keys.add("sigma");
        // now try to read array stack of x,y,z,sigma
        // points
        try {
            dataPoints = FileUtil.loadPointDataArray(csvFile.getAbsolutePath().toString(),
                                                            linesToSkip);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ERROR parsing file:" + csvFile.getAbsolutePath().toString());
            System.out.println("Exiting!");
            System.exit(1);
        }


        double xyz[] = new double[3];
        double smallClosest[] = new double[3];
        for(double[] pointData: dataPoints){

            xyz[0] = pointData[0];
            xyz[1] = pointData[1];
            xyz[2] = pointData[2];
            smallBody.findClosestCell(xyz, smallClosest);

            System.out.println("closest point in small body:");
            System.out.printf("%10.6f, %10.6f, %10.6f\n", smallClosest[0], smallClosest[1],smallClosest[2]);
            System.out.println("point in data file:");
            System.out.printf("%10.6f, %10.6f, %10.6f\n\n", xyz[0], xyz[1],xyz[2]);
        }
    }


    /**
     * Reads the table with one header line skipped, takes only the sigma column, and maps it onto
     * cells with CellInfo. It then prints, for the first five cells, the three vertex coordinates,
     * the cell sigma and the three vertex sigmas. This lets the two sets of values be compared by
     * eye.
     */
    private void mergeWithCells() throws HeaderCardException, IOException {
        int linesToSkip = 1;
        List<String> keys = new ArrayList<>();
        keys.add("x");
        keys.add("y");
        keys.add("z");
        keys.add("sigma");

        HashMap<String, vtkFloatArray> dataArrays = FileUtil.asciiFile2vtkArray(csvFile.getAbsolutePath().toString(),
                                                                                keys,
                                                                                linesToSkip);


        // sigmaArray is indexed below by polydata point ids, so row k of the table is taken to be
        // the value for OBJ vertex k.
        vtkFloatArray sigmaArray = dataArrays.get("sigma");
        // The result is read with GetTuple1(ii) using the cell index, so it holds one value per
        // cell, in cell order.
        vtkFloatArray sigmaAtCells =  CellInfo.convertvtkPointToCell(objPolyData, sigmaArray);

        int id0 = 0;
        int id1 = 1;
        int id2 = 2;


        objPolyData.GetNumberOfCells();
        vtkIdList cellPointIDS = new vtkIdList();
        // Fixed at cells 0 through 4. Only the first three point ids of each cell are read, which
        // covers a triangle.
        for(int ii = 0; ii < 5; ii++){
            System.out.printf("\n\n");
            System.out.println("cell:" + ii);
            objPolyData.GetCellPoints(ii, cellPointIDS);
            double pt0[] = objPolyData.GetPoint(cellPointIDS.GetId(0));
            double pt1[] = objPolyData.GetPoint(cellPointIDS.GetId(1));
            double pt2[] = objPolyData.GetPoint(cellPointIDS.GetId(2));
            System.out.printf("pt0: %10.6f, %10.6f, %10.6f\n", pt0[0], pt0[1], pt0[2]);
            System.out.printf("pt1: %10.6f, %10.6f, %10.6f\n", pt1[0], pt1[1], pt1[2]);
            System.out.printf("pt2: %10.6f, %10.6f, %10.6f\n", pt2[0], pt2[1], pt2[2]);

            double sig0 = sigmaAtCells.GetTuple1(ii);
            System.out.printf("sigma center: %10.6f\n", sig0);

            id0 = (int)cellPointIDS.GetId(0);
            id1 = (int)cellPointIDS.GetId(1);
            id2 = (int)cellPointIDS.GetId(2);

            System.out.printf("ids: %10d, %10d, %10d\n", id0, id1, id2);
            // sig0 is reused here: after printing the cell value it is overwritten with the sigma
            // of the cell's first vertex.
            sig0 = sigmaArray.GetTuple1(cellPointIDS.GetId(0));
            double sig1 = sigmaArray.GetTuple1(cellPointIDS.GetId(1));
            double sig2 = sigmaArray.GetTuple1(cellPointIDS.GetId(2));

            System.out.printf("sigmas: %10.6f, %10.6f, %10.6f", sig0, sig1, sig2);
        }
    }

    /**
     * Either failure path prints an error and exits with status 1, so no exception escapes to
     * main.
     */
    private void loadObj() {
        if(objFile.exists()){
            try{
                this.objPolyData = PolyDataUtil.loadOBJShapeModel(objFile.getAbsolutePath().toString());
            }
            catch(Exception e){
                e.printStackTrace();
                System.out.println("ERROR loading file:" + objFile.getAbsolutePath().toString());
                System.out.println("Exiting!");
                System.exit(1);
            }
        }
        else{
            System.out.println("ERROR! OBJ file:" + objFile.getAbsolutePath().toString()
                               + " does not exist! Exiting!");
            System.exit(1);
        }
        // Only reached after a successful load, because both failure branches call System.exit
        // first.
        this.smallBody  = new SmallBodyModel(objPolyData);
    }

}
