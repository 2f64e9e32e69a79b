/*
 * Reads netCDF files laid out as either latitude, longitude and radius or X, Y and Z, and turns
 * their variables into 2D Java arrays or a text dump. The constructor drives setup in a fixed
 * order: getNCvars picks the layout and checks the expected variables, whichPlane2ID names the
 * third plane, and setNCStats records the grid size and global attributes. The image readers
 * depend on imgRows, imgCols and ncPlane2ID from that setup, so they need isGood to be true. No
 * NetcdfFile is kept between calls; each method that opens the file does so by name and closes it
 * in a finally block. Errors are printed, and several paths end the process with System.exit.
 */
package fennebex.netCDF;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.DataType;
import ucar.ma2.IndexIterator;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.Attribute;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;

/**
 *
 * Routines for reading Osiris Rex netcdf files!
 */
public class OsirisNCDF {
    /**
     * Path that every file-reading instance method reopens; nothing keeps the file open between
     * calls.
     */
    String ncFname;

    /**
     * Keys for the three expected variables: PLANE0 is LATITUDE or X, PLANE1 is LONGITUDE or Y,
     * and PLANE2 is the gridded RADIUS or Z.
     */
    private enum Planes {
        PLANE0, PLANE1, PLANE2
    }

    /**
     * Replaced by the map from getNCvars when validation succeeds; if getNCvars throws, the
     * assignment never runs and this empty map remains.
     */
    private Map<Planes, NCVariable> orexNCVars = new HashMap<>();

    /**
     * Filled by setNCStats from the file's global attributes; set to null when the file fails
     * validation.
     */
    private LinkedList<Attribute> globalAtts = new LinkedList<>();

    /**
     * Length of the LATITUDE or Y axis, set by setNCStats; -1 for a rejected file.
     */
    private int imgRows;
    /**
     * Length of the LONGITUDE or X axis, set by setNCStats; -1 for a rejected file.
     */
    private int imgCols;
    /**
     * True only when getNCvars returned without throwing; callers should check it before reading
     * planes or the cube.
     */
    public final boolean isGood;
    /**
     * Either RADIUS or Z for an accepted file and null for a rejected one; getPlane0ID and
     * getPlane1ID derive the other two planes from it.
     */
    private final OreGrid ncPlane2ID;

    public int getImgRows() {
        return imgRows;
    }

    public int getImgCols() {
        return imgCols;
    }

    /**
     * Maps the third plane to its first axis: RADIUS gives LATITUDE and Z gives X. Any other value
     * prints an error and exits with status 1.
     */
    public OreGrid getPlane0ID() {
        OreGrid ncPlane0ID = null;
        if(ncPlane2ID.equals(OreGrid.RADIUS)) {
            ncPlane0ID = OreGrid.LATITUDE;
        } else if (ncPlane2ID.equals(OreGrid.Z)) {
            ncPlane0ID = OreGrid.X;
        } else {
            System.err.println("ERROR! ncPlane2ID not equal to "+ OreGrid.RADIUS.longName()+" or "+
            OreGrid.Z.longName()+"! Stopping with error!");
            System.exit(1);
        }
        return ncPlane0ID;
    }

    /**
     * Maps the third plane to its second axis: RADIUS gives LONGITUDE and Z gives Y. Any other
     * value exits with status 1.
     */
    public OreGrid getPlane1ID() {
        OreGrid ncPlane1ID = null;
        if(ncPlane2ID.equals(OreGrid.RADIUS)) {
            ncPlane1ID = OreGrid.LONGITUDE;
        } else if (ncPlane2ID.equals(OreGrid.Z)) {
            ncPlane1ID = OreGrid.Y;
        } else {
            System.err.println("ERROR! ncPlane2ID not equal to "+ OreGrid.RADIUS.longName()+" or "+
                    OreGrid.Z.longName()+"! Stopping with error!");
            System.exit(1);
        }
        return ncPlane1ID;
    }

    public OreGrid getPlane2ID() {
        return ncPlane2ID;
    }

    /**
     * planeLongName is compared with the third plane's long_name attribute. An empty string skips
     * that check, and a mismatch only prints a warning.
     */
    public OsirisNCDF(String fName, String planeLongName) {
        ncFname = fName;
        boolean ncValid;
        try {
            // getNCvars throws when a variable fails its check or the file cannot be opened. If
            // neither layout is found, it exits the process rather than throwing.
            orexNCVars = getNCvars(ncFname,planeLongName);
            ncValid = true;
        } catch (OsirisNCException e) {
            System.out.println("Problem while procesing NC file:" + ncFname + "!");
            ncValid = false;
        }

        // isGood and ncPlane2ID are final, so both branches below must assign ncPlane2ID exactly
        // once.
        isGood = ncValid;
        if (!isGood) {
            System.err.println("ERROR! The file:"+fName+" does not correspond to the expected format for " +
                    "an Osiris Rex NETCDF file! You cannot do any further processing with this!");
            imgRows = -1;
            imgCols = -1;
            globalAtts = null;
            ncPlane2ID = null;
        } else {
            // The order matters: whichPlane2ID needs the variable map, and setNCStats needs the
            // plane ID to choose which axis variables set the grid size.
            ncPlane2ID = whichPlane2ID(orexNCVars);
            setNCStats(ncPlane2ID);
        }
    }

    public OsirisNCDF(String fName) {
        // An empty long name turns off the long_name check in getNCvars.
        this(fName,"");
    }

    /**
     * Builds a [3][imgRows][imgCols] cube. Index 0 holds the first axis, 1 the second and 2 the
     * gridded plane. For example, with latitude [5,6] and longitude [10,20,30], cube[0][1][2] is
     * 6, cube[1][1][2] is 30, and cube[2] is the radius grid.
     */
    public double[][][] getCube() {
        double[][][] ncCube = new double[3][imgRows][imgCols];
        // Requires a file that passed validation; ncPlane2ID is null otherwise.
        OreGrid zID = getPlane2ID();
        List<OreGrid> ncVars = new ArrayList<>();
        if(zID.equals(OreGrid.RADIUS)) {
            ncVars.add(OreGrid.LATITUDE);
            ncVars.add(OreGrid.LONGITUDE);
            ncVars.add(OreGrid.RADIUS);
        } else {
            ncVars.add(OreGrid.X);
            ncVars.add(OreGrid.Y);
            ncVars.add(OreGrid.Z);
        }

        for (int pNum = 0; pNum < 3; pNum++) {
            // Variables with fewer than two dimensions, the axis variables, are spread across the
            // grid by make1D2D. The gridded plane is read directly with getPlaneImg.
            int numDims = ncVars.get(pNum).ncDims();
            double[][] planeArr;
            if (numDims < 2) {
                planeArr = make1D2D(ncVars.get(pNum));
            } else {
                planeArr = getPlaneImg(ncVars.get(pNum));
            }
            // Copies element by element into the cube slice for this plane index.
            for (int rowI = 0; rowI < imgRows; rowI++) {
                for (int colI = 0; colI < imgCols; colI++) {
                    ncCube[pNum][rowI][colI] = planeArr[rowI][colI];
                }
            }
        }

        return ncCube;
    }

    /* This method will grab a 2D plane from a particular netcdf file.
     * I enter the indexing system from which I want the data.
     * If matches the indexing in my java arrays, then I will read it by row.
     * Else, I will read it by column.
     */
    public static double[][] getPlaneImg(String ncFname, String ncVarName, int numRows, int numCols, boolean matchesJavaArr) {
        // Unlike the instance overload, this static version takes the file, the variable name, the
        // grid size and the read order all from the caller. It keeps no instance state.
        NetcdfFile ncFile = null;
        double[][] out2D = new double[numRows][numCols];

        try {

            ncFile = NetcdfFile.open(ncFname);

            Variable ncVar = ncFile.findVariable(ncVarName);
            int numDims = ncVar.getRank();
            System.out.println("number of dimensions for:" + ncVarName + " :" + String.valueOf(numDims));

            int[] ncShape = ncVar.getShape();
            System.out.println("numRows:"+String.valueOf(numRows));
            System.out.println("numCols:"+String.valueOf(numCols));
            // These prints index ncShape[1], so the named variable must have at least two
            // dimensions.
            System.out.println("ncShape[0]:"+String.valueOf(ncShape[0]));
            System.out.println("ncShape[1]:"+String.valueOf(ncShape[1]));
            // When true, reads numRows slabs of 1 by numCols. When false, it reads numCols slabs
            // of 1 by numRows and transposes them into the result.
            if(matchesJavaArr) {
                out2D = readFPlaneByRow(ncVar, numRows, numCols);
                System.out.println("I am reading planebyRow");
            } else {
                out2D = readFPlaneByCol(ncVar, numRows, numCols);
                System.out.println("I am reading planebyCol");
            }

        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf in OsirisNCDF:" + ncFname);
            e.printStackTrace();
            // On an IOException while opening, the method returns null and no array.
            out2D = null;
            return null;
        } finally {

            try {
                // Runs on both success and failure, so the file handle is released before
                // returning.
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
        }

        return out2D;
    }

    /* This method will grab a 2D plane from this object's netcdf file.
     * If the first dimension of the variable matches the number of rows
     * of my java arrays, then I will read it by row.
     * Else, I will read it by column.
     */
    public double[][] getPlaneImg(OreGrid planeID) {
        // Reads the named plane of this file into an imgRows by imgCols array. It returns null if
        // the file cannot be opened.
        NetcdfFile ncFile = null;
        double[][] out2D = new double[imgRows][imgCols];

        try {

            ncFile = NetcdfFile.open(ncFname);

            // The variable is looked up by the OreGrid stringName, the same name getNCvars
            // checked.
            Variable ncVar = ncFile.findVariable(planeID.stringName());
            int numDims = ncVar.getRank();
            System.out.println("opening netCDF file");
            System.out.println("number of dimensions for plane:" + planeID.stringName()+ " :" + String.valueOf(numDims));

            // Only the first dimension length is compared; the second is taken on trust as imgCols
            // or imgRows.
            int[] ncShape = ncVar.getShape();
            boolean matchesJavaArr = false;
            // Row-wise reads are chosen only when the variable's first dimension length equals
            // imgRows; otherwise the variable is read as transposed, one 1 by imgRows slice per
            // column. On a square grid (imgRows
            // == imgCols) this always picks the row-wise path.
            if(ncShape[0] == imgRows) {
                matchesJavaArr = true;
            }
            if(matchesJavaArr) {
                System.out.println("I am reading planebyRow");
                out2D = readFPlaneByRow(ncVar,imgRows, imgCols);
            } else {
                System.out.println("I am reading planebyCol");
                out2D = readFPlaneByCol(ncVar,imgRows, imgCols);
            }


        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf in OsirisNCDF:" + ncFname);
            e.printStackTrace();
            // A failed open yields null, and getCube then has no plane to copy.
            out2D = null;
            return null;
        } finally {

            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
        }

        return out2D;
    }

    public LinkedList<Attribute> getGlobalAtts() {
        return globalAtts;
    }

    /**
     * Opens the file and returns the attribute list of the named variable. It returns null if the
     * file cannot be opened.
     */
    public List<Attribute> getVarAtts(String ncVarName) {
        NetcdfFile ncFile = null;
        List<Attribute> varAtts = new LinkedList<>();
        try {

            ncFile = NetcdfFile.open(ncFname);
            Variable ncVar = ncFile.findVariable(ncVarName);

            varAtts = ncVar.getAttributes();
        } catch (IOException e) {
            System.err.println("ERROR trying to get var:"+ncVarName+ "attributes in OsirisNCDF!");
            e.printStackTrace();
            varAtts = null;
        } finally {
            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
        }
        return varAtts;
    }

    /**
     * This method is used for reading off a predefined 1D var from netcdf and
     * turning it into a two-D plane.
     */
    public double[][] make1D2D(OreGrid grid) {
        // Spreads a 1D axis variable over the whole imgRows by imgCols grid.
        NetcdfFile ncFile = null;
        double[][] out2D = new double[imgRows][imgCols];

        try {

            ncFile = NetcdfFile.open(ncFname);

            // The axis variables are declared with DataType.DOUBLE in getNCvars, and the cast to
            // double[] below depends on that type.
            Variable ncVar = ncFile.findVariable(grid.stringName());

            // This variable contains an array of results for the given variable.
            double[] arr1D = (double[]) ncVar.read().copyTo1DJavaArray();
            int size1D = arr1D.length;

            // setNCStats takes imgCols from the LONGITUDE or X length and imgRows from the
            // LATITUDE or Y length. Each 1D array therefore has exactly the entries its loop
            // indexes.
            switch(grid) {
                // Longitude and X vary along columns, so every row repeats the axis. For example,
                // [10,20,30] with imgRows 2 gives [[10,20,30],[10,20,30]].
                case LONGITUDE:
                    for (int rowi = 0; rowi < imgRows; rowi++) {
                        for (int coli = 0; coli < imgCols; coli++) {
                            out2D[rowi][coli] = arr1D[coli];
                        }
                    }
                    break;
                // Latitude and Y vary along rows, so every column repeats the axis. For example,
                // [5,6] with imgCols 3 gives [[5,5,5],[6,6,6]].
                case LATITUDE:
                    for (int rowi = 0; rowi < imgRows; rowi++) {
                        for (int coli = 0; coli < imgCols; coli++) {
                            out2D[rowi][coli] = arr1D[rowi];
                        }
                    }
                    break;
                case X:
                    for (int rowi = 0; rowi < imgRows; rowi++) {
                        for (int coli = 0; coli < imgCols; coli++) {
                            out2D[rowi][coli] = arr1D[coli];
                        }
                    }
                    break;
                case Y:
                    for (int rowi = 0; rowi < imgRows; rowi++) {
                        for (int coli = 0; coli < imgCols; coli++) {
                            out2D[rowi][coli] = arr1D[rowi];
                        }
                    }
                    break;
                // RADIUS, Z and any other grid are 2D and must be read with getPlaneImg, so this
                // returns null.
                default:
                    System.err.println("ERROR: method make1D2D doesn't work for grid:"+
                    grid.stringName());
                    out2D= null;
            }
        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf in OsirisNCDF:" + ncFname);
            e.printStackTrace();
            out2D = null;
        } finally {

            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
        }

        return out2D;
    }

    /**
     * Converts the PLANE0 variable name back to an OreGrid. X means the X, Y, Z layout, whose
     * third plane is Z; anything else is treated as the latitude layout with RADIUS.
     */
    public OreGrid whichPlane2ID(Map<Planes,NCVariable> ncVars) {
        String varName = ncVars.get(Planes.PLANE0).varname;
        OreGrid thisGrid = OreGrid.stringName2Enum(varName);
        if(thisGrid.equals(OreGrid.X)) {
            return OreGrid.Z;
        } else  {
            return OreGrid.RADIUS;
        }
    }

    /**
     * Writes a text dump: a header with the global attributes, then a line per expected variable
     * with its name, its declared type and its attributes, then "HEADER END". After that come each
     * variable's values, separated by commas.
     */
    public void allToCsv(String outFname) {
        NetcdfFile ncFile = null;
        FileOutputStream out = null;
        try {
            // If the output file cannot be created, the process exits with status 1 before the
            // netCDF file is opened.
            out = new FileOutputStream(outFname);
        } catch (IOException e) {
            System.err.println("Cannot write csv file:"+outFname);
            System.exit(1);
        }
        PrintStream outPrintStream = new PrintStream(out);

        try {
            ncFile = NetcdfFile.open(ncFname);

            // This local list is read fresh from the file and hides the field of the same name.
            List<Attribute> globalAtts = ncFile.getGlobalAttributes();
            outPrintStream.println("HEADER START");
            outPrintStream.println("GLOBAL ATTRIBUTES:");
            for(Attribute att: globalAtts) {
                outPrintStream.println(att.toString());
            }
            outPrintStream.println("VARIABLE LIST:");
            // Iteration follows HashMap order, which need not be PLANE0, PLANE1, PLANE2. The value
            // sections below use the same loop and therefore the same order.
            for(Planes thisPlane: orexNCVars.keySet()) {
                NCVariable ncVar = orexNCVars.get(thisPlane);
                String longName = ncVar.varname;
                outPrintStream.println(longName+","+ncVar.dataType.toString());
                Variable varinFile = ncFile.findVariable(longName);
                List<Attribute> varAtts = varinFile.getAttributes();
                for(Attribute varAtt: varAtts) {
                    outPrintStream.print(varAtt.toString() +",");
                }
                outPrintStream.println();
            }
            outPrintStream.println("HEADER END");

            for(Planes thisPlane: orexNCVars.keySet()) {
                NCVariable ncVar = orexNCVars.get(thisPlane);
                Variable varinFile = ncFile.findVariable(ncVar.varname);
                IndexIterator indexIter = varinFile.read().getIndexIterator();
                DataType varType = varinFile.getDataType();
                int colCount = 0;
                outPrintStream.println("Variable:"+ncVar.varname+", data:");
                while(indexIter.hasNext()) {
                    // Both DOUBLE and FLOAT values are read through getDoubleNext, so float values
                    // print in their widened double form.
                    switch(varType) {
                        case DOUBLE:
                            outPrintStream.print(Double.toString(indexIter.getDoubleNext()));
                            break;
                        case FLOAT:
                            outPrintStream.print(String.valueOf(indexIter.getDoubleNext()));
                            break;
                    }
                    outPrintStream.print(",");
                    colCount++;
                    // colCount reaches 11 after the eleventh value, so each output line holds 11
                    // comma-terminated values. For example, 25 values print as lines of 11, 11 and
                    // 3.
                    if (colCount > 10) {
                        colCount = 0;
                        outPrintStream.println();
                    }
                }
                outPrintStream.println();
            }
            // Closes the underlying stream on success; the finally block also closes the
            // PrintStream wrapped around it.
            out.close();

        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf in OsirisNCDF:" + ncFname);
            e.printStackTrace();
        } finally {
            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
            outPrintStream.close();
        }
    }


    /**
     * Verifies that the netcdf file in input has the
     * variables and sizes needed to conform to the Osiris-Rex
     * datatype.
     */
    private boolean isOsirisNC()  {
        // ANDs matchesFile over every entry in the current variable map, so a single failing
        // variable makes the result false.
        boolean meetsReqs = true;
        NetcdfFile ncFile = null;
        try {

            ncFile = NetcdfFile.open(ncFname);
        for(Planes thisPlane: orexNCVars.keySet()) {
            NCVariable ncVar = orexNCVars.get(thisPlane);
            boolean isPresent = ncVar.matchesFile(ncFile);
            meetsReqs = meetsReqs && isPresent;

        }
    } catch (IOException e) {
        System.err.println("ERROR trying to open netcdf:" + ncFname);
        e.printStackTrace();
    } finally {
        try {
            if (ncFile != null) ncFile.close();
        } catch (IOException ioe) {
            System.err.println("ERROR trying to close netcdf:" + ncFname);
        }
    }

        return meetsReqs;
    }

    /**
     * Verifies that the netcdf file in input has the
     * variables and sizes needed to conform to the Osiris-Rex
     * datatype.
     * @param ncFname
     */
    private Map<Planes,NCVariable> getNCvars(String ncFname, String plane2) throws OsirisNCException {
        // Picks the layout with checkPlane0 and records three expected variables: two DOUBLE axis
        // variables and a FLOAT third plane. It then optionally checks the third plane's long_name
        // and runs matchesFile on all three entries. Any failure throws after the file has been
        // closed.
        Map<Planes,NCVariable> orexNCVars = new HashMap<>();
        NetcdfFile ncFile = null;
        boolean meetsReqs = true;
        try {

            ncFile = NetcdfFile.open(ncFname);
            //determine which plane0 is present
            OreGrid plane0var =  checkPlane0(ncFile);
            // Stays true only when plane2 is non-empty. Both layout branches clear it for an empty
            // name.
            boolean checkPlane2Name = true;
            if (plane0var == null) {
                System.out.println("Could not find either " +
                        OreGrid.LATITUDE.stringName() + " nor " +
                        OreGrid.X.stringName() + " in netcdf file! Not a valid OSIRIS-REX NETCDF!" +
                        "Stopping with error.");
                    // An unrecognized file ends the process with status 1 instead of throwing
                    // OsirisNCException.
                    System.exit(1);
            } else if (plane0var.equals(OreGrid.LATITUDE)) {
                orexNCVars.put(Planes.PLANE0, new NCVariable(OreGrid.LATITUDE.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE1, new NCVariable(OreGrid.LONGITUDE.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE2, new NCVariable(OreGrid.RADIUS.stringName(), DataType.FLOAT, 2));
                if(plane2.length() < 1) {
                    checkPlane2Name = false;
                }
            } else if (plane0var.equals(OreGrid.X)) {
                orexNCVars.put(Planes.PLANE0, new NCVariable(OreGrid.X.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE1, new NCVariable(OreGrid.Y.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE2, new NCVariable(OreGrid.Z.stringName(), DataType.FLOAT, 2));
                if(plane2.length() < 1) {
                    checkPlane2Name = false;
                }
            }

            //check for plane2 long_name if available
            if(checkPlane2Name) {
                Variable testVar = ncFile.findVariable(orexNCVars.get(Planes.PLANE2).varname);
                // A missing third-plane variable marks the file as failing, but the code below
                // still runs and prints the no-attribute warning.
                if (testVar == null) {
                    meetsReqs = false;
                }
                Attribute thisAtt = testVar == null ? null : testVar.findAttribute("long_name");
                if(thisAtt != null) {
                    // A long_name mismatch only prints a warning; it does not reject the file.
                    if(thisAtt.getStringValue().equals(plane2)) {
                        System.out.println("plane2 long_name attribute matches!");
                    } else {
                        System.out.println("Warning! plane2 long_name:"+ thisAtt.getStringValue()+ " does not match desired:"+
                                plane2+"!");
                    }
                } else {
                    System.out.println("Warning! No 'long_name' attributed found for plane2!");
                    System.out.println("Unable to verify that this is the plane we want!");
                }
            }

            //check for all other variables
            for(Planes thisPlane: orexNCVars.keySet()) {
                NCVariable ncVar = orexNCVars.get(thisPlane);
                // All three entries are checked even after one fails, because meetsReqs is
                // combined with each result.
                boolean isPresent = ncVar.matchesFile(ncFile);
                meetsReqs = meetsReqs && isPresent;
            }
        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf:" + ncFname);
            e.printStackTrace();
            // An open failure rejects the file through the same exception path as a failed
            // variable check.
            meetsReqs = false;
        } finally {

            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf:" + ncFname);
            }
        }
        // The exception is thrown after the finally block, so the file is already closed.
        if(!meetsReqs) {
            orexNCVars = null;
            throw new OsirisNCException();
        }
        return orexNCVars;
    }

    /**
     * Returns LATITUDE if that variable matches, else X if that one matches, else null. LATITUDE
     * wins when both are present.
     */
    private OreGrid checkPlane0(NetcdfFile ncFile) {
        NCVariable ncVar = new NCVariable(OreGrid.LATITUDE.stringName(), DataType.DOUBLE, 1);
        if (ncVar.matchesFile(ncFile)) {
            System.out.println("found match for:" + ncVar.varname);
            return OreGrid.LATITUDE;
        } else  {
            ncVar = new NCVariable(OreGrid.X.stringName(), DataType.DOUBLE, 1);
            if(ncVar.matchesFile(ncFile)) {
                System.out.println("found match for:" + ncVar.varname);
                return OreGrid.X;
            }  else {
                //if we didn't find either of these, then this
                //is a broken, unrecognizable NC file, so return null
                //and deal with this later.
                return null;
            }
        }
    }
    /**
     * Verifies that the netcdf file in input has the
     * variables and sizes needed to conform to the Osiris-Rex
     * datatype.
     * @param ncFname
     */
    private Map<Planes,NCVariable> checkNCvars(String ncFname) throws OsirisNCException {
        // Works like getNCvars, but it detects the latitude layout by the LONGITUDE variable and
        // does not check long_name.
        boolean meetsReqs = true;
        NetcdfFile ncFile = null;
        Map<Planes,NCVariable> orexNCVars = new HashMap<>();
        try {

            ncFile = NetcdfFile.open(ncFname);
            //this is to check that it's a netcdf file that I'm familiar with
           NCVariable ncVar = new NCVariable(OreGrid.LONGITUDE.stringName(), DataType.DOUBLE, 1);
            if (ncVar.matchesFile(ncFile)) {
                orexNCVars.put(Planes.PLANE0, new NCVariable(OreGrid.LATITUDE.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE1, new NCVariable(OreGrid.LONGITUDE.stringName(), DataType.DOUBLE, 1));
                orexNCVars.put(Planes.PLANE2, new NCVariable(OreGrid.RADIUS.stringName(), DataType.FLOAT, 2));
            } else {
                ncVar = new NCVariable(OreGrid.X.stringName(), DataType.DOUBLE, 1);
                if(ncVar.matchesFile(ncFile)) {
                    orexNCVars.put(Planes.PLANE0, new NCVariable(OreGrid.X.stringName(), DataType.DOUBLE, 1));
                    orexNCVars.put(Planes.PLANE1, new NCVariable(OreGrid.Y.stringName(), DataType.DOUBLE, 1));
                    orexNCVars.put(Planes.PLANE2, new NCVariable(OreGrid.Z.stringName(), DataType.FLOAT, 2));
                } else {
                    System.out.println("Could not find either " +
                            OreGrid.LONGITUDE.stringName() + " nor " +
                            OreGrid.X.stringName() + " in netcdf file! Not a valid OSIRIS-REX NETCDF!" +
                            "Stopping with error.");
                    // Neither marker variable was found, so the process exits with status 1.
                    System.exit(1);
                }
            }

            //check for all other remaining variables
            for(Planes thisPlane: orexNCVars.keySet()) {
                ncVar = orexNCVars.get(thisPlane);
                boolean isPresent = ncVar.matchesFile(ncFile);
                meetsReqs = meetsReqs && isPresent;
            }
        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf:" + ncFname);
            e.printStackTrace();
        } finally {

            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf:" + ncFname);
            }
        }
        // The exception is thrown after the file is closed, as in getNCvars.
        if(!meetsReqs) {
            orexNCVars = null;
            throw new OsirisNCException();
        }
        return orexNCVars;
    }

    /**
     * Uses the first dimension lengths of the axis variables. For example, a longitude of length
     * 360 and a latitude of length 180 give imgCols 360 and imgRows 180.
     */
    private void setNCStats(OreGrid planeID) {
        NetcdfFile ncFile = null;

        try {

            ncFile = NetcdfFile.open(ncFname);
            //This is assuming that it's a standard OREX netcdf layout.
            Variable xAxisVar;
            Variable yAxisVar;
            // RADIUS selects the longitude and latitude axes; any other plane selects X and Y.
            if(planeID.equals(OreGrid.RADIUS)) {
                xAxisVar = ncFile.findVariable(OreGrid.LONGITUDE.stringName());
                yAxisVar = ncFile.findVariable(OreGrid.LATITUDE.stringName());
            } else {
                xAxisVar = ncFile.findVariable(OreGrid.X.stringName());
                yAxisVar = ncFile.findVariable(OreGrid.Y.stringName());
            }

            int[] size = new int[1];
            size = xAxisVar.getShape();
            imgCols = size[0];
            size = yAxisVar.getShape();
            imgRows = size[0];

            List<Attribute> globalAtts = ncFile.getGlobalAttributes();
            // Appends rather than replaces, so repeated calls would duplicate entries; the
            // constructor calls it once.
            for(Attribute att: globalAtts) {
                this.globalAtts.add(att);
            }
        } catch (IOException e) {
            System.err.println("ERROR trying to open netcdf in OsirisNCDF:" + ncFname);
            e.printStackTrace();
        } finally {
            try {
                if (ncFile != null) ncFile.close();
            } catch (IOException ioe) {
                System.err.println("ERROR trying to close netcdf in OsirisNCDF:" + ncFname);
            }
        }
    }

    /**
     * Reads imgRows slabs into a row-aligned array. For example, with rowI 2 and imgCols 4 the
     * slab has origin {2,0} and shape {1,4}. The cast to float[] requires FLOAT data, the type
     * getNCvars declares for the third plane.
     */
    private static double[][] readFPlaneByRow(Variable ncVar, int imgRows, int imgCols) {
        int[] origin2D = new int[2];
        int[] shape2D = new int[2];

        double[][] javaArr = new double[imgRows][imgCols];
        //Read the variable one row at a time.
        for (int rowI = 0; rowI < imgRows; rowI++) {
            origin2D[0] = rowI;
            origin2D[1] = 0;
            shape2D[0] = 1;
            shape2D[1] = imgCols;
            try {
                Array varArr = ncVar.read(origin2D, shape2D);
                int[] parsedArr = varArr.getShape();
                int size;
                float[] arr1D = (float[]) varArr.copyTo1DJavaArray();
                size = arr1D.length;
                for (int colI = 0; colI < imgCols; colI++) {
                    javaArr[rowI][colI] = arr1D[colI];
                }
            } catch (IOException e) {
                System.err.println("ERROR in readFPlaneByCol, IOException!");
                e.printStackTrace();
                // Any read or range error ends the process with status 1 rather than returning a
                // partial array.
                System.exit(1);
            } catch (InvalidRangeException e) {
                System.err.println("ERROR in readFPlaneByCol, InvalidRangeException!");
                e.printStackTrace();
                System.exit(1);
            }
        }

        return javaArr;
    }

    /**
     * Reads a transposed plane one 1 by imgRows slab at a time. For example, imgRows 5 at colI 3
     * gives origin {3,0} and shape {1,5}. The cast needs FLOAT data.
     */
    private static double[][] readFPlaneByCol(Variable ncVar, int imgRows, int imgCols) {
        // Each slab read at index colI of the file's first dimension fills column colI of the
        // result. File element [colI][rowI] therefore lands at javaArr[rowI][colI].
        int[] origin2D = new int[2];
        int[] shape2D = new int[2];
        double[][] javaArr = new double[imgRows][imgCols];
        //Read the variable one column at a time.
        for (int colI = 0; colI < imgCols; colI++) {
            origin2D[0] = colI;
            origin2D[1] = 0;
            shape2D[0] = 1;
            shape2D[1] = imgRows;
            try {
                Array varArr = ncVar.read(origin2D, shape2D);
                int[] parsedArr = varArr.getShape();
                int size;
                float[] arr1D = (float[]) varArr.copyTo1DJavaArray();
                size = arr1D.length;
                for (int rowI = 0; rowI < imgRows; rowI++) {
                    javaArr[rowI][colI] = arr1D[rowI];
                }
            } catch (IOException e) {
                System.err.println("ERROR in readFPlaneByCol, IOException!");
                e.printStackTrace();
                // Read errors end the process here with status -1, not the 1 used by
                // readFPlaneByRow.
                System.exit(-1);
            } catch (InvalidRangeException e) {
                System.exit(1);
                e.printStackTrace();
                System.exit(-1);
            }
        }

        return javaArr;
    }



}
