/*
 * Computes surface tilt and tilt uncertainties for a triangulated shape model, read either as a
 * global OBJ model or as a local FITS cube, and writes an ASCII table of per-facet results. For
 * FITS input it also regrids the per-facet fields onto the cube's pixel grid and writes a new cube
 * with tilt planes appended. Control runs from main through Shape2TiltMain, which parses options
 * and calls tiltFromOBJ or tiltFromFITS. Both of these call saveResults, which derives per-facet
 * normal and radius uncertainties, splits the facets among a pool of TiltCalculator tasks, merges
 * their TiltMap results and writes the output. The error method, tilt radius and thread count are
 * fixed in the constructor and read by saveResults and calculateNormalUncertainties. Two static
 * helpers build command strings for this tool from a pipeline configuration map.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.CellInfo;
import fennebex.util.FitsData;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.GMTGridUtil;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SigmaFileType;
import fennebex.util.Tilt;
import fennebex.util.TiltCalculator;
import fennebex.util.TiltMap;
import fennebex.util.TiltWriter;
import fennebex.util.UnitDir;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import spice.basic.Matrix33;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkObject;
import vtk.vtkOctreePointLocator;
import vtk.vtkPolyData;
import vtk.vtkPolyDataNormals;

public class Shape2Tilt
{
    /**
     * Chooses how calculateNormalUncertainties reduces each facet's perturbed normals. It is also
     * handed to every TiltCalculator and to TiltWriter.
     */
    private TiltErrorEvaluation method;
    /**
     * Neighbourhood radius in kilometres. It is passed to each TiltCalculator and to TiltWriter,
     * and it is multiplied by 1000 for the TILT_MAJ and TILT_MIN header values.
     */
    private double tiltRadius;
    /**
     * Sets both the thread pool size and the number of facet chunks. It is used as a divisor in
     * saveResults, so it must be at least 1; a value of 0 throws ArithmeticException there.
     */
    private int numCPU;

    public enum HowToEvaluate
    {
        EVALUATE_AT_CENTERS,
        EVALUATE_AT_POINTS_IN_FITS_FILE,
    }

    /**
     * Shape2TiltMain picks the value from --tilt-method by upper-casing the text and calling
     * valueOf.
     */
    public enum TiltErrorEvaluation
    {
        /**
         * In calculateNormalUncertainties this takes exactly the same path as MEDIAN: the
         * eight-corner perturbation followed by the median of each component.
         */
        NOLAN,
        MEDIAN,
        MAX,
        /**
         * This is the default in Shape2TiltMain. Each facet gets 100 Gaussian perturbations, and
         * the result is the standard deviation of each component.
         */
        MONTECARLO,
    }

    public Shape2Tilt(TiltErrorEvaluation method, double tiltRadius, int numCPU)
    {
        this.method = method;
        this.tiltRadius = tiltRadius;
        this.numCPU = numCPU;
    }

    /**
     * Builds a local-map command of the form "Shape2Tilt --tilt-radius <r> --fits-local <fits>
     * <out>". The radius is the pipeConfig value under the major-axis key that matches tiltType,
     * or AltPipelnEnum.getDefault for that key when the key is absent. For example, DOLOCALMAP1
     * with L1TILTMAJAXIS mapped to "0.02" yields "Shape2Tilt --tilt-radius 0.02 --fits-local
     * a.fits out.fits".
     */
    public static String getShape2TiltCmd(Map<AltPipelnEnum,String> pipeConfig,String fitsFname,String outTiltFname,
            AltPipelnEnum tiltType)
    {
        String cmd="";
        StringBuilder sb=new StringBuilder("Shape2Tilt");
        String tiltRad="0.0";
        // Every accepted case overwrites this value, and any other tiltType throws before it is
        // read, so the initial value never reaches the command.
        AltPipelnEnum tiltAxis=AltPipelnEnum.GTILTMAJAXIS; //default
        switch(tiltType)
        {
        case DOLOCALMAP1:
            tiltAxis=AltPipelnEnum.L1TILTMAJAXIS; 
            break;
        case DOLOCALMAP2:
            tiltAxis=AltPipelnEnum.L2TILTMAJAXIS; 
            break;
        case DOGLOBALTILT:
            tiltAxis=AltPipelnEnum.GTILTMAJAXIS; 
            break;
        default:
            String errMesg="ERROR! tiltType:"+tiltType.toString()+" is not a valid tiltType for retrieving the "
                    + "Shape2Tilt  command!";
            throw new RuntimeException(errMesg);
        }//end switch tiltType
        // The check is on key presence, not on a non-null value. A key mapped to null is used as
        // it is, and StringBuilder then appends the text "null".
        if(pipeConfig.containsKey(tiltAxis))
        {
            tiltRad=pipeConfig.get(tiltAxis);
        }//use the passed value
        else
        {
            tiltRad=AltPipelnEnum.getDefault(tiltAxis);
        }
        String dl=" ";
        // The leading space separates the option from the program name already in the builder.
        // Each later token is followed by the single-space delimiter.
        sb.append(" --tilt-radius ");
        sb.append(tiltRad);
        sb.append(dl);
        sb.append("--fits-local ");
        sb.append(fitsFname);
        sb.append(dl);
        sb.append(outTiltFname);
        cmd=sb.toString();
        
        return cmd;
    }//end getShape2TiltCmd()
    
    
    /**
     * Same radius lookup as getShape2TiltCmd, but builds a global OBJ run whose positional
     * argument is the ASCII table file. It also prints the chosen tilt type, axis and radius to
     * standard output.
     */
    public static String getShape2TiltCentersCmd(Map<AltPipelnEnum,String> pipeConfig,String objFname,String
            outTabFname, AltPipelnEnum tiltType)
    {
        String cmd="";
        StringBuilder sb=new StringBuilder("Shape2Tilt");
        String tiltRad="0.0";
        AltPipelnEnum tiltAxis=AltPipelnEnum.GTILTMAJAXIS; //default
        switch(tiltType)
        {
        case DOLOCALMAP1:
            tiltAxis=AltPipelnEnum.L1TILTMAJAXIS; 
            break;
        case DOLOCALMAP2:
            tiltAxis=AltPipelnEnum.L2TILTMAJAXIS; 
            break;
        case DOGLOBALTILT:
            tiltAxis=AltPipelnEnum.GTILTMAJAXIS; 
            break;
        default:
            String errMesg="ERROR! tiltType:"+tiltType.toString()+" is not a valid tiltType for retrieving the "
                    + "Shape2Tilt  command!";
            throw new RuntimeException(errMesg);
        }//end switch tiltType
        if(pipeConfig.containsKey(tiltAxis))
        {
            tiltRad=pipeConfig.get(tiltAxis);
        }//use the passed value
        else
        {
            tiltRad=AltPipelnEnum.getDefault(tiltAxis);
        }
        
        System.out.println("Tilt type:"+tiltType.toString());
        System.out.println("Tilt axis:" +tiltAxis.toString());
        System.out.printf("tilt radius:%s\n",tiltRad);
        
        String dl=" ";
        // The thread count is fixed at 2 here and is not taken from pipeConfig.
        sb.append(" --numCPU 2 ");
        sb.append(" --tilt-radius ");
        sb.append(tiltRad);
        sb.append(dl);
        sb.append(" --obj-global ");
        sb.append(objFname);
        sb.append(dl);
        sb.append(outTabFname);
        
        cmd=sb.toString();
        return cmd;
    }//end getShape2TiltCentersCmd()

    /**
     * Loads a global OBJ model, makes sure it has point and cell normals, and attaches per-vertex
     * sigmas: from the sigma file scaled by sigmaScale, or all zero when no file is given. It then
     * calls saveResults with no FITS path, so only the ASCII table is written, to outFile.
     */
    private void tiltFromOBJ(String outFile, String objfile, String sigmaFilename, SigmaFileType sigmaFileType,
            double sigmaScale,
            boolean verbose) throws IOException, FitsException
    {

        // Existence is checked first so that a missing path fails with a plain message before the
        // loader is called.
        File checkFile=new File(objfile);
        if(!checkFile.exists())
        {
            String mesg="ERROR! Could not find objfile:"+objfile;
            throw new RuntimeException(mesg);
        }

        vtkPolyData globalShapeModelPolyData = null;
        try
        {
            globalShapeModelPolyData = PolyDataUtil.loadOBJShapeModel(objfile);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Normals are recomputed when either point normals or cell normals are absent.
        // SplittingOff stops VTK from duplicating points at sharp edges, which keeps point ids
        // equal to the file's vertex ids so that per-vertex sigmas still line up by index.
        // ConsistencyOn makes the polygon ordering consistent, and AutoOrientNormalsOff leaves the
        // overall orientation as computed.
        if(globalShapeModelPolyData.GetPointData().GetNormals()==null||
                globalShapeModelPolyData.GetCellData().GetNormals()==null)
        {//no normals, so compute them
            vtkPolyDataNormals normalsFilter=new vtkPolyDataNormals();
            normalsFilter.SetInputData(globalShapeModelPolyData);
            normalsFilter.SetComputeCellNormals(1);
            normalsFilter.SetComputePointNormals(1);
            normalsFilter.SplittingOff();
            normalsFilter.ConsistencyOn();
            normalsFilter.AutoOrientNormalsOff();
            normalsFilter.Update();
            vtkPolyData normalsOutput=normalsFilter.GetOutput();
            // DeepCopy replaces the model's contents in place, so the reference later passed to
            // saveResults carries the new normals. The filter is deleted afterwards to free its
            // native memory.
            globalShapeModelPolyData.DeepCopy(normalsOutput);
            normalsFilter.Delete();
        }

        if (sigmaFilename != null)
        {
            List<float[]> sigmasRead = PolyDataUtil2.readSigmaFile(new File(sigmaFilename),sigmaFileType);

            // sigmaCol names the file column that holds the sigma. With unitConversion at 1.0,
            // values keep the file's units and are only multiplied by sigmaScale.
            int sigmaColumn=sigmaFileType.sigmaCol();
            double unitConversion=1.0;

            PolyDataUtil2.addSigmaToPolydata(globalShapeModelPolyData, sigmasRead, sigmaColumn, sigmaScale,unitConversion);
        }
        else
        {
            System.out.println("No sigma file passed by user! Setting all sigmas to 0 for error calculations.");
            // Zero sigmas give the model a sigma array for saveResults to read, so the reported
            // uncertainties come out as zero, as the usage text says.
            PolyDataUtil2.zeroSigmaToPolydata(globalShapeModelPolyData);
        }

        saveResults(outFile, globalShapeModelPolyData, null, verbose);
    }

    /**
     * Passes a null polydata so that saveResults loads the surface, the sigmas and the frame from
     * the FITS cube itself.
     */
    private void tiltFromFITS(String outFile, String inputfitsfile, boolean verbose)
            throws IOException, FitsException
    {
         saveResults(outFile, null, inputfitsfile, verbose);
    }
 
    /**
     * Shared back end for both input modes. It resolves the model and per-vertex sigmas, computes
     * normal uncertainties and per-facet radius uncertainties, runs the threaded tilt calculation,
     * and writes the ASCII table. For FITS input it then regrids the tilt fields onto the cube
     * grid and writes an extended cube to outFile.
     */
    private void saveResults(String outFile, vtkPolyData polydata, String inputfitsfile, boolean verbose)
            throws IOException, FitsException
    {
    	// For OBJ input the table goes to outFile itself. For FITS input outFile is kept for the
    	// cube and the table goes beside it, for example out.fits becomes out.fits.tilttab.
    	String outTabFile=outFile;
        boolean fromFITS = (inputfitsfile!=null); 
        // Only the FITS branch passes this flag on, to FitsDataBuilder, and it sets the flag to
        // false there.
        boolean isGlobal = true;
        if(fromFITS)
        {
            //for the FITS case, we set the true outfile and the tabFile separately
            isGlobal=false;
            outTabFile=outTabFile + ".tilttab";
        }
    	
        vtkFloatArray sigmaData = null;
        double[][] normalUncertainty = null;
        if(fromFITS)
        {
            if(!new File(inputfitsfile).exists())
            {
                String mesg="Error: " + inputfitsfile + " does not exist.";
                throw new RuntimeException(mesg);
            }

            List<vtkFloatArray> ancillaryData = new ArrayList<>();
            try
            {
                // The loader returns the surface built from the cube and fills ancillaryData with
                // the planes that follow the leading geometry planes.
                polydata = PolyDataUtil2.loadLocalFitsLLRModel(inputfitsfile, ancillaryData);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Could not load FITS model from " + inputfitsfile, e);
            }

            List<PlaneInfo> sourcePlanes = FennebexFits.planesFromFits(inputfitsfile);
            // HEIGHT_STDERR is preferred over SIGMA. The ancillary index is the plane index minus
            // the number of first6HTags, because ancillaryData starts after those planes. For
            // example, with six leading planes, a HEIGHT_STDERR plane at index 8 is ancillary
            // entry 2.
            if (sourcePlanes.contains(PlaneInfo.HEIGHT_STDERR))
            {
                sigmaData = ancillaryData.get(sourcePlanes.indexOf(PlaneInfo.HEIGHT_STDERR) - PlaneInfo.first6HTags.size());
            } else if (sourcePlanes.contains(PlaneInfo.SIGMA))
            {
                sigmaData = ancillaryData.get(sourcePlanes.indexOf(PlaneInfo.SIGMA) - PlaneInfo.first6HTags.size());
            } else
            {
                System.err.printf("FITS file %s must include either a HEIGHT_STDERR plane or a SIGMA plane\n", inputfitsfile);
                // The process ends with status 1 here rather than throwing, so no output file is
                // written.
                System.exit(1);
            }

            Map<String, HeaderCard> headerMap = FitsUtil.getFitsHeaderAsMap(inputfitsfile);
            // For a local cube, every vertex is perturbed along this single UZ direction from the
            // header instead of along its own radial direction.
            Vector3 uz = new Vector3(Double.valueOf(headerMap.get("UZ_X").getValue()),
                    Double.valueOf(headerMap.get("UZ_Y").getValue()),
                    Double.valueOf(headerMap.get("UZ_Z").getValue()));

            normalUncertainty = calculateNormalUncertainties(polydata, sigmaData, uz.toArray());
        } 
        else
        {
            // For OBJ input the sigmas are read back from the array attached by tiltFromOBJ. When
            // no array is found, an all-zero uncertainty matrix with one row per cell is used
            // instead.
            sigmaData = PolyDataUtil2.getSigmasFromPolydata(polydata);

            if(sigmaData!=null)
            {
                normalUncertainty = calculateNormalUncertainties(polydata, sigmaData, null);
            }
            else
            {
                normalUncertainty = new double[(int)polydata.GetNumberOfCells()][3];
            }
        }
        
        

        // Facet centers become a point set for an octree locator. All TiltCalculator tasks share
        // this one locator to find the facets near each center within tiltRadius.
        vtkPolyData polyDataCenters = PolyDataUtil2.getPlateCenters(polydata);

        vtkOctreePointLocator pointLocator = new vtkOctreePointLocator();
        pointLocator.FreeSearchStructure();
        pointLocator.SetDataSet(polyDataCenters);
        pointLocator.BuildLocator();

        int numCells = (int)polydata.GetNumberOfCells();
        System.out.println(numCells + " cells in shape model");

        vtkIdList cellPointIDS = new vtkIdList();
        double radiusUncertainty[] = new double[numCells];
        double[] x = new double[numCells];
        double[] y = new double[numCells];
        double[] z = new double[numCells];

        // For each facet, vertexError is the sum over its three vertices of sigma squared divided
        // by the squared vertex distance from the origin. Its square root is then scaled by the
        // facet's radius. For example, three vertices at distance 1 km with sigma 0.001 km give
        // sqrt(3e-6) = 0.00173, times a radius of 1 gives 0.00173 km. Only point ids 0 to 2 are
        // read, so every cell is treated as a triangle.
        for(int i=0; i<numCells; i++)
        {
            // getCellInfo fills cellPointIDS with this facet's vertex ids, and the sigma lookups
            // below index into it.
            CellInfo ci = CellInfo.getCellInfo(polydata, i, cellPointIDS, true);

            double vertexError = sigmaData.GetValue(cellPointIDS.GetId(0)) *
                                    sigmaData.GetValue(cellPointIDS.GetId(0)) /
                                    MathUtil.vdot(ci.pt0, ci.pt0);
            vertexError += sigmaData.GetValue(cellPointIDS.GetId(1)) *
                            sigmaData.GetValue(cellPointIDS.GetId(1)) /
                            MathUtil.vdot(ci.pt1, ci.pt1);
            vertexError += sigmaData.GetValue(cellPointIDS.GetId(2)) *
                            sigmaData.GetValue(cellPointIDS.GetId(2)) /
                            MathUtil.vdot(ci.pt2, ci.pt2);

            radiusUncertainty[i] = Math.sqrt(vertexError) * ci.radius;

            // Facet centers are kept in x, y and z as the source points for regridding in the FITS
            // branch.
            x[i] = ci.center[0];
            y[i] = ci.center[1];
            z[i] = ci.center[2];
        }

        // tiltValues has one row per field, indexed by Tilt.getCol(). The DTM tilt planes come
        // first, and only those first fieldsForDTMPlanes rows are regridded into the cube; the
        // four uncertainty fields go to the ASCII table only.
        int fieldsForDTMPlanes = Tilt.dtmTiltPlanes.size();
        List<Tilt> fields = new ArrayList<>();
        fields.addAll(Tilt.dtmTiltPlanes);
        fields.add(Tilt.TILT_UNCERT);
        fields.add(Tilt.MEAN_TILT_UNCERT);
        fields.add(Tilt.REL_TILT_UNCERT);
        fields.add(Tilt.MAX_HT_UNCERT);
        double[][] tiltValues = new double[fields.size()][numCells];

        // These flags mark the sine-of-direction columns. The regrid loop pairs each flagged
        // column with the column that follows it and combines the two with atan2 into one
        // direction plane in degrees.
        boolean[] isAngle = new boolean[fieldsForDTMPlanes];
        isAngle[Tilt.SIN_TILTDIR.getCol()] = true;
        isAngle[Tilt.SIN_AVG_TILTDIR.getCol()] = true;
        isAngle[Tilt.SIN_REL_TILTDIR.getCol()] = true;

        // Chunk the centers up and have separate threads process each chunk
        ExecutorService executor = Executors.newFixedThreadPool(numCPU);
        ArrayList<Future<TiltMap>> futures = new ArrayList<>();

        // Ceiling division of the facets over the threads. With 10 facets and 4 threads, 10/4 = 2
        // with remainder 2, so the chunk size is 3 and the ranges are [0,3), [3,6), [6,9) and
        // [9,10). With 2 facets and 4 threads the ranges are [0,1), [1,2), [2,2) and [3,2); the
        // last two hold no facets, and the merge loop skips them.
        int numFacetsPerCPU = numCells/numCPU;
        if(numCells % numCPU > 0)
            numFacetsPerCPU++;
        for(int i = 0; i < numCPU; i++)
        {
            int startFacet = i*numFacetsPerCPU;
            int stopFacet = Math.min(numCells, (i+1)*numFacetsPerCPU);
            // Every task receives the same polydata, locator and uncertainty arrays. It returns a
            // TiltMap for its own facet range.
            TiltCalculator tc = new TiltCalculator(i, startFacet, stopFacet, polydata,
                    pointLocator, tiltRadius, normalUncertainty, radiusUncertainty, method);
            futures.add(executor.submit(tc));
        }

        // Results are collected in submit order. Each TiltMap covers only its own [start, end)
        // range, so ranges never overlap. If a task fails, the remaining tasks are stopped and the
        // run fails.
        for (Future<TiltMap> future : futures)
        {
            try
            {
                // get() blocks, so results are merged strictly in submission order, each one after
                // its task finishes.
                TiltMap tiltMap = future.get();
                for (Tilt field : fields)
                {
                    for(int i = tiltMap.getStartIndex(); i < tiltMap.getEndIndex(); i++)
                    {
                        // The value for facet i and this field is stored in row field.getCol().
                        tiltValues[field.getCol()][i] = future.get().get(i, field);
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // The failing future is cancelled and shutdownNow interrupts the running tasks
                // before the error is rethrown.
                future.cancel(true);
                executor.shutdownNow();
                throw new RuntimeException("Tilt calculation failed", e);
            }
        }
        // The pool threads from newFixedThreadPool are non-daemon threads, so without this
        // shutdown they would keep the JVM alive after main returns.
        executor.shutdown();

        // The table is written before any FITS work, so it exists even if building the cube fails
        // later.
        TiltWriter.writeToAscii(new File(outTabFile), tiltRadius, pointLocator, polydata, tiltValues,
                        normalUncertainty, verbose, method);

        System.out.println("Done writing to:"+outTabFile);

        if(fromFITS)
        {
            // loadFits fills axes. The cube data is indexed as [plane][x][y], with nX taken from
            // axes[1] and nY from axes[2].
            int[] axes=new int[3];
            double data[][][]=FitsUtil.loadFits(inputfitsfile, axes);
            int nX=axes[1];
            int nY=axes[2];
            Map<String, HeaderCard> headerMap = FitsUtil.getFitsHeaderAsMap(inputfitsfile);
            // The GSD number comes from the card's value and its unit from the card's comment.
            double gsd = Double.valueOf(headerMap.get(HeaderTag.GSD.toString()).getValue());
            String gsdUnits=headerMap.get(HeaderTag.GSD.toString()).getComment();
            // Converts GSD to km using the unit named in the header card comment. For example, 50
            // cm / 1E5 = 5e-4 km.
            double scalFactor = 1E6;
            // mm divides by 1E6, for example 500 mm gives 5e-4 km. cm divides by 1E5. A comment
            // naming neither unit leaves the value unchanged, so it is taken as kilometres.
            if(gsdUnits.contains("mm"))
            {
                gsd/=scalFactor; //convert to km
            }
            else if(gsdUnits.contains("cm"))
            {
                scalFactor=1E5;
                gsd/=scalFactor; //convert to km
            }

            //retrieve translation and rotation
            Vector3 V;
            Vector3 ux;
            Vector3 uy;
            Vector3 uz;
            Matrix33 r;
            double[] translation;
            double[][] rotation;

            // CNTR_V gives the frame's translation, and the UX, UY and UZ header vectors build its
            // rotation matrix. Both are handed to GMTGridUtil below.
            V = new Vector3(Double.valueOf(headerMap.get("CNTR_V_X").getValue()),
                Double.valueOf(headerMap.get("CNTR_V_Y").getValue()),
                Double.valueOf(headerMap.get("CNTR_V_Z").getValue()));

            ux = new Vector3(Double.valueOf(headerMap.get("UX_X").getValue()),
                Double.valueOf(headerMap.get("UX_Y").getValue()),
                Double.valueOf(headerMap.get("UX_Z").getValue()));

            uy = new Vector3(Double.valueOf(headerMap.get("UY_X").getValue()),
                Double.valueOf(headerMap.get("UY_Y").getValue()),
                Double.valueOf(headerMap.get("UY_Z").getValue()));

            uz = new Vector3(Double.valueOf(headerMap.get("UZ_X").getValue()),
                Double.valueOf(headerMap.get("UZ_Y").getValue()),
                Double.valueOf(headerMap.get("UZ_Z").getValue()));

            r=new Matrix33(ux, uy, uz);
            translation = V.toArray();
            rotation = r.toArray();

            List<PlaneInfo> sourcePlanes = FennebexFits.planesFromFits(inputfitsfile);
            // The X, Y and Z planes are located by name rather than by fixed position. A cube
            // missing any of them is rejected.
            int xIndex = sourcePlanes.indexOf(PlaneInfo.X);
            int yIndex = sourcePlanes.indexOf(PlaneInfo.Y);
            int zIndex = sourcePlanes.indexOf(PlaneInfo.Z);
            if(xIndex == -1) 
            {//print error message
                String mesg=String.format("No X plane found in FITS file %s!\n", inputfitsfile);
                throw new RuntimeException(mesg);
            }

            if(yIndex == -1) 
            {//print error message
                String mesg=String.format("No Y plane found in FITS file %s!\n", inputfitsfile);
                throw new RuntimeException(mesg);
            }

            if(zIndex == -1) 
            {//print error message
                String mesg=String.format("No Z plane found in FITS file %s!\n", inputfitsfile);
                throw new RuntimeException(mesg);
            }

            ArrayList<Vector3> fitsXYZ=new ArrayList<>();
            // Pixels are flattened with m outer and n inner, so pixel (m, n) is at index m*nY + n.
            // For example, with nX=3 and nY=4, pixel (1,2) is at index 6.
            for(int m = 0; m < nX; m++)
            {
                for(int n = 0; n < nY; n++)
                {
                    fitsXYZ.add(new Vector3(data[xIndex][m][n],data[yIndex][m][n],data[zIndex][m][n]));
                }
            }

            // Slots are reserved for the leading geometry planes returned by the regrid, plus one
            // slot per DTM tilt field.
            double[][][] tiltData = new double[PlaneInfo.first6HTags.size() + fieldsForDTMPlanes][nX][nY];

            // The grid matches the cube's size and uses the GSD in kilometres. The facet centers
            // gathered earlier are its source points.
            GMTGridUtil gmu = new GMTGridUtil(nX, nY, gsd);
            gmu.setXYZ(x,y,z);

            //need to initialize fitsXYZ and rotation first
            if(fitsXYZ != null)
            {
                double[] ex = new double[fitsXYZ.size()];
                double[] ey = new double[fitsXYZ.size()];
                double[] ez = new double[fitsXYZ.size()];
                for(int i = 0; i < fitsXYZ.size(); i++)
                {
                    Vector3 v = fitsXYZ.get(i);
                    // getElt can throw SpiceException. If it does, the trace is printed and that
                    // coordinate stays 0.0.
                    try
                    {
                        ex[i] = v.getElt(0);
                        ey[i] = v.getElt(1);
                        ez[i] = v.getElt(2);
                    }
                    catch (SpiceException e)
                    {
                        e.printStackTrace();
                    }
                }
                gmu.setEvaluationXYZ(ex,ey,ez);
            }

            if(translation != null)
                gmu.setTranslation(translation);
            if(rotation != null)
                gmu.setRotation(rotation);

            // Holds the regridded sine plane while the matching cosine field is regridded.
            double[][] buffer = new double[nX][nY];
            int fitsIndex = PlaneInfo.first6HTags.size();
            // Each regridField call returns the geometry planes followed by the current field at
            // index first6HTags.size(). Each pass writes one output plane at fitsIndex.
            for (int i = 0; i < fieldsForDTMPlanes; i++)
            {
                gmu.setField(tiltValues[i]);
                try
                {
                    double[][][] regridded = gmu.regridField();

                    // The geometry planes are copied only once, from the result for the first
                    // field.
                    if (i == 0)
                    {
                        for (int j = 0; j < PlaneInfo.first6HTags.size(); j++)
                        {
                            for (int k = 0; k < nX; k++)
                                System.arraycopy(regridded[j][k], 0, tiltData[j][k], 0, nY);
                        }
                    }

                    // The sine plane is saved, i is advanced to consume the next column, and
                    // atan2(sin, cos) is taken in degrees and mapped into [0, 360). For example,
                    // sin=-1 and cos=0 give -90, which is stored as 270.
                    if (isAngle[i])
                    {
                        for (int k = 0; k < nX; k++)
                            System.arraycopy(regridded[PlaneInfo.first6HTags.size()][k], 0, buffer[k], 0, nY);

                        i++;
                        gmu.setField(tiltValues[i]);
                        regridded = gmu.regridField();

                        for (int k = 0; k < nX; k++)
                        {
                            for (int l = 0; l < nY; l++)
                            {
                                double angle = Math.toDegrees(Math.atan2(buffer[k][l],
                                        regridded[PlaneInfo.first6HTags.size()][k][l]));
                                if (angle < 0) angle += 360;
                                tiltData[fitsIndex][k][l] = angle;
                            }
                        }
                    }
                    else
                    {
                        for (int k = 0; k < nX; k++)
                            System.arraycopy(regridded[PlaneInfo.first6HTags.size()][k], 0, tiltData[fitsIndex][k], 0, nY);
                    }
                    // fitsIndex advances once per output plane, so a sine-cosine pair produces a
                    // single direction plane.
                    fitsIndex++;
                }
                catch (SpiceException | InterruptedException e)
                {
                    throw new RuntimeException("Regridding of tilt field failed", e);
                }
            }

            List<PlaneInfo> fitsPlanes = FennebexFits.planesFromFits(inputfitsfile);
            // The output plane list is the input cube's planes followed by TILT, TILT_DIRECTION
            // and the core tilt planes, and allData is laid out in that same order.
            List<PlaneInfo> planesPlusTilts = new ArrayList<>(fitsPlanes);
            planesPlusTilts.add(PlaneInfo.TILT);
            planesPlusTilts.add(PlaneInfo.TILT_DIRECTION);
            planesPlusTilts.addAll(PlaneInfo.coreTiltPlanes());

            double[][][] allData = new double[planesPlusTilts.size()][nX][nY];
            for(int planeIndex = 0; planeIndex < fitsPlanes.size(); planeIndex++)
            {
                for(int k = 0; k < nX; k++)
                    System.arraycopy(data[planeIndex][k], 0, allData[planeIndex][k], 0, nY);
            }

            for(int planeIndex = fitsPlanes.size(); planeIndex < planesPlusTilts.size(); planeIndex++)
            {
                // The offset skips the regridded geometry planes in tiltData. For example, with 8
                // input planes and 6 geometry planes, output plane 8 takes tiltData plane 6.
                int tiltIndex = planeIndex - fitsPlanes.size() + PlaneInfo.first6HTags.size();
                for(int k = 0; k < nX; k++)
                    System.arraycopy(tiltData[tiltIndex][k], 0, allData[planeIndex][k], 0, nY);
            }

            // Rotation and translation are read back from the grid utility, so the written frame
            // is whatever it holds after regridding.
            rotation=gmu.getRotation();
            translation = gmu.getTranslation();

            
            FitsData.FitsDataBuilder dataBuilder=new FitsData.FitsDataBuilder(allData,isGlobal);
            
            // Each row of the rotation array is passed as one unit vector, UX, UY and UZ in that
            // order. The GSD is converted back from kilometres whatever unit the input card used.
            dataBuilder.setAltProdType(FennebexDataType.DTM)
            .setV(translation)
            .setU(rotation[0],UnitDir.UX)
            .setU(rotation[1],UnitDir.UY)
            .setU(rotation[2],UnitDir.UZ)
            .setGSD(gsd*1E6)  //from km to mm, the unit the header's GSD is written in
            ;

            FitsData fitsData=dataBuilder.build();

            FitsHeaderType hdrType=FitsHeaderType.DTMLOCALALTWG;
            boolean fennebexName=false;
            // The builder from getBuilder is replaced at once by a copy of the input header, so
            // the output header keeps every input card except the tilt tags set below.
            FitsHdr.FitsHdrBuilder hdrBuilder=FitsHdr.getBuilder();
            hdrBuilder = FitsHdr.copyFitsHeader(headerMap);

            //tilt radius from km to m
            hdrBuilder.setVbyHeaderTag(HeaderTag.TILT_MAJ, tiltRadius*1000.0);
            // One radius is used for the whole neighbourhood, so the minor axis equals the major
            // axis and the position angle is 0.
            hdrBuilder.setVbyHeaderTag(HeaderTag.TILT_MIN, tiltRadius*1000.0);
            hdrBuilder.setVbyHeaderTag(HeaderTag.TILT_PA, 0.0);
            //write out to cube file
            FennebexFits.saveDataCubeFits(fitsData,planesPlusTilts,outFile, hdrBuilder, hdrType, fennebexName);

        }//end if fromFITS
    }

    /**
     * Returns, for each cell, the x, y and z deviation of its normal under vertex perturbation.
     * Each vertex moves along its own radial unit vector, or along unitNormalToPlane when that is
     * given, scaled by its sigma and projected onto the vertex position. The perturbed normals are
     * then reduced according to method.
     */
    private double[][] calculateNormalUncertainties(vtkPolyData polydata, vtkFloatArray errors, double[] unitNormalToPlane)
    {
        double normalUncertainty[][] = new double[(int)polydata.GetNumberOfCells()][3];

        double[] a = new double[3];
        double[] b = new double[3];
        double[] c = new double[3];
        double[] an = new double[3];
        double[] bn = new double[3];
        double[] cn = new double[3];
        double[] da = new double[3];
        double[] db = new double[3];
        double[] dc = new double[3];
        double[] apda = new double[3];
        double[] bpdb = new double[3];
        double[] cpdc = new double[3];
        double[] error = new double[3];
        double[] center = new double[3];
        double[] normal = new double[3];

        vtkIdList idList = new vtkIdList();

        for(int id = 0; id < polydata.GetNumberOfCells(); id++)
        {
            polydata.GetCellPoints(id, idList);

            polydata.GetPoint(idList.GetId(0), a);
            polydata.GetPoint(idList.GetId(1), b);
            polydata.GetPoint(idList.GetId(2), c);

            // The reference normal is flipped when needed so that it points away from the origin,
            // having a positive dot product with the facet center.
            MathUtil.triangleNormal(a, b, c, normal);
            MathUtil.triangleCenter(a, b, c, center);
            if(MathUtil.vdot(normal, center) < 0)
                MathUtil.vminus(normal, normal);

            if(unitNormalToPlane == null)
            {
                //use the radial directions of the vertices
                MathUtil.vhat(a, an);
                MathUtil.vhat(b, bn);
                MathUtil.vhat(c, cn);
            }
            else
            {
                //use the given plane normal for every vertex
                an = MathUtil.vscl(1, unitNormalToPlane);
                bn = MathUtil.vscl(1, unitNormalToPlane);
                cn = MathUtil.vscl(1, unitNormalToPlane);
            }

            // da, db and dc are the perturbation steps for each vertex: sigma times the chosen
            // direction, projected onto that vertex's position vector.
            MathUtil.vscl(errors.GetValue(idList.GetId(0)), an, error);
            MathUtil.vproj(error, a, da);
            MathUtil.vscl(errors.GetValue(idList.GetId(1)), bn, error);
            MathUtil.vproj(error, b, db);
            MathUtil.vscl(errors.GetValue(idList.GetId(2)), cn, error);
            MathUtil.vproj(error, c, dc);

            // New statistics objects for every facet, so each facet's values are computed only
            // from its own perturbed normals.
            DescriptiveStatistics xStats = new DescriptiveStatistics();
            DescriptiveStatistics yStats = new DescriptiveStatistics();
            DescriptiveStatistics zStats = new DescriptiveStatistics();
            if(method == TiltErrorEvaluation.MONTECARLO)
            {
                // A new unseeded Random is created for each facet, so Monte Carlo results differ
                // from run to run.
                int numSimulations = 100;
                Random r = new Random();

                for(int i = 0; i < numSimulations; i++)
                {
                    double xScl = r.nextGaussian();
                    MathUtil.vscl(xScl, da, apda);
                    MathUtil.vadd(a, apda, apda);
                    double yScl = r.nextGaussian();
                    MathUtil.vscl(yScl, db, bpdb);
                    MathUtil.vadd(b, bpdb, bpdb);
                    double zScl = r.nextGaussian();
                    MathUtil.vscl(zScl, dc, cpdc);
                    MathUtil.vadd(c, cpdc, cpdc);

                    double thisNormal[] = new double[3];

                    MathUtil.triangleNormal(apda, bpdb, cpdc, thisNormal);
                    MathUtil.triangleCenter(apda, bpdb, cpdc, center);
                    // A perturbed normal that faces away from the reference normal is flipped.
                    // This way the deviations measure small tilts of the facet rather than a
                    // reversal of the normal.
                    if(MathUtil.vdot(thisNormal, normal) < 0)
                        MathUtil.vminus(thisNormal, thisNormal);

                    xStats.addValue(normal[0] - thisNormal[0]);
                    yStats.addValue(normal[1] - thisNormal[1]);
                    zStats.addValue(normal[2] - thisNormal[2]);
                }
            }
            else
            {
                // Math.pow(-1, i) is +1 and then -1, so the three nested loops try every vertex at
                // +d and at -d, which gives 2*2*2 = 8 normals.
                for(int i = 0; i < 2; i++)
                {
                    MathUtil.vscl(Math.pow(-1, i), da, apda);
                    MathUtil.vadd(a, apda, apda);
                    for(int j = 0; j < 2; j++)
                    {
                        MathUtil.vscl(Math.pow(-1, j), db, bpdb);
                        MathUtil.vadd(b, bpdb, bpdb);
                        for(int k = 0; k < 2; k++)
                        {
                            MathUtil.vscl(Math.pow(-1, k), dc, cpdc);
                            MathUtil.vadd(c, cpdc, cpdc);

                            double thisNormal[] = new double[3];

                            MathUtil.triangleNormal(apda, bpdb, cpdc, thisNormal);
                            MathUtil.triangleCenter(apda, bpdb, cpdc, center);
                            if(MathUtil.vdot(thisNormal, normal) < 0)
                                MathUtil.vminus(thisNormal, thisNormal);

                            xStats.addValue(normal[0] - thisNormal[0]);
                            yStats.addValue(normal[1] - thisNormal[1]);
                            zStats.addValue(normal[2] - thisNormal[2]);
                        }
                    }
                }
            }

            // The 50th percentile of the eight signed deviations in each component.
            if(method == TiltErrorEvaluation.MEDIAN || method == TiltErrorEvaluation.NOLAN)
            {
                normalUncertainty[id][0] = xStats.getPercentile(50);
                normalUncertainty[id][1] = yStats.getPercentile(50);
                normalUncertainty[id][2] = zStats.getPercentile(50);
            }
            else if(method == TiltErrorEvaluation.MAX)
            {
                // Keeps the largest deviation by magnitude, with its sign. For example, max 0.002
                // and min -0.005 give -0.005, because |-0.005| > 0.002.
                double max = xStats.getMax();
                if(Math.abs(xStats.getMin()) > max)
                    max = xStats.getMin();
                normalUncertainty[id][0] = max;
                max = yStats.getMax();
                if(Math.abs(yStats.getMin()) > max)
                    max = yStats.getMin();
                normalUncertainty[id][1] = max;
                max = zStats.getMax();
                if(Math.abs(zStats.getMin()) > max)
                    max = zStats.getMin();
                normalUncertainty[id][2] = max;
            }
            else if(method == TiltErrorEvaluation.MONTECARLO)
            {
                // Standard deviation of the 100 deviations in each component.
                normalUncertainty[id][0] = xStats.getStandardDeviation();
                normalUncertainty[id][1] = yStats.getStandardDeviation();
                normalUncertainty[id][2] = zStats.getStandardDeviation();
            }
        }

        return normalUncertainty;
    }

    /**
     * Prints the help text and ends the process with status 1, so no statement after a usage()
     * call ever runs.
     */
    private static void usage()
    {
        String o =
                ToolsVersion.getVersionString() +
                "\n\n" +
                "This program computes the plane normal and tilt of a shape model at specified\n" +
                "points and saves the values to files.  One of --obj-global or --fits-local must be\n" +
                "supplied.\n\n" +
                "Usage: Shape2Tilt [options] <out-file>\n\n" +
                "Where:\n" +
                "  <out-file>               Path to output file which will contain all results.\n" +
                "                           If using --obj-global then <out-file> is the ascii table of tilt results\n" +
                "                           at facet centers.\n" +
                "                           If using --fits-local then <out-file> is the DTM fits file containing the\n" +
                "                           planes of the input fits file plus the tilt results appended as additional\n" +
                "                           planes. The tool also creates a separate output file named\n" +
                "                           <out-file>.tilttab that contains the ascii table of tilt results at the\n" +
                "                           facet centers of the fits file.                           \n" +
                "\n" +
                "Options:\n" +
                "  --obj-global <filename>  Evaluate tilt directly at the centers of plates read from <filename>.\n" +
                "  --sigma-global <filename> Shape model radial vertex errors read from <filename>.  Only used with\n" +
                "                            --obj-global.  If not present, calculated tilt uncertainties will be zero.\n" +
                "                           Sigma values are assumed to already exist in the fits cube for the fits-local case.\n" +
                "  --sigmaFileType <sigmaType> (Optional). If present then will parse the sigma file based on the file format\n" +
                "                            defined for that type. Supported types are 'spc' or 'errorfromsql' (case-insensitive).\n" +
                "                           If not specified then the default format is 'spc'.\n" +
                "                           The SPC sigma file format is 4 column csv where the columns are:\n" +
                "                           vertex x,y,z, and the sigma value.\n" +
                "  --sigmaScale <value>     scale sigma values by value.  Only used when read from file for the global case.\n" +
                "  --fits-local <filename>  Evaluate tilt at points specified in FITS file <filename>.\n" +
                "                           It is assumed the FITS file represents a local surface region\n" +
                "                           (e.g. a maplet or mapola) and contains at least 6 planes with the first 6\n" +
                "                           planes being lat, lon, rad, x, y, and z.\n" +
                "                           The ordering of the first 6 planes is critical, since they will be used to\n " +
                "                          help calculate the values in the output file.\n" +
                "  --numCPU <n>             Run using n threads on the local machine.  Default is 1.  Only implemented\n " +
                "                          for global models at present.\n" +
                "  --site <x,y,z>           Site location in cartesian coordinates, as a comma separated list.\n" +
                "                           (e.g. --site -0.1566,-0.0590,0.1583)\n" +
                "                           If present, tilts will be calculated relative to the site.  Otherwise a global model is assumed.\n" +
                "  --tilt-radius <value>    Radius to use for computing mean and standard deviation of tilt in kilometers.\n" +
                "                           At each point the tilt of all plates within the specified radius is used to\n" +
                "                           compute the mean and standard deviation tilt.\n" +
                "                           The tilt radius should be no bigger than about 2 to 3 times the mean spacing of\n" +
                "                           the points where the gravity is being evaluated. A larger tilt radius will result\n" +
                "                           in very long running times. Note also that all plates within the radius are included\n" +
                "                           even if those plates are not connected via some path along the surface to the tilt\n" +
                "                           point. This would only happen with highly irregular geometry in which the surface\n" +
                "                           somehow almost folds over itself. Defaults to 0.0125km (12.5 meter radius)\n" +
                "  --tilt-method <value>    Method to compute tilt uncertainties.  Valid values are NOLAN, MEDIAN, MAX, and MONTECARLO.\n" +
                "                           NOLAN uses the approximation atan(2 sigma/l) for the tilt uncertainty.  MEDIAN and MAX calculate\n" +
                "                           eight normals for each facet by setting each vertex to its extreme positions allowed by the\n" +
                "                           radial error (3 facets, each +/- radial error yields eight combinations).  MEDIAN sets the\n" +
                "                           normal uncertainty to the median deviation of the normals from the facet normal.  MAX sets\n" +
                "                           the normal uncertainty to the median deviation of the normals from the facet normal in each\n" +
                "                           dimension.  The tilt uncertainty is calculated by propagation of the normal and radial\n" +
                "                           uncertainties.  MONTECARLO runs 100 simulations for each facet, adjusting the vertices by\n" +
                "                           a random gaussian value with mean 0 and standard deviation equal to the vertex uncertainty.\n" +
                "                           Each component of the normal uncertainty is set to the standard deviation of the deviation of\n" +
                "                           the normals from the facet normal.  The default is MONTECARLO.\n" +
                "  --verbose                Enable this flag to get verbose output when tool is converting from ASCII tilt file to\n" +
                "                           JAVA double\n" +
                "\n";

        System.out.println(o);
        System.exit(1);
    }

    /**
     * VTK's Java-side garbage collector is turned on with a 30-second interval for the run and
     * turned off afterwards. Exceptions from the run are printed here, not rethrown.
     */
    public static void main(String[] args)
    {
        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetScheduleTime(30, TimeUnit.SECONDS);
        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetAutoGarbageCollection(true);
        try
        {
            Shape2TiltMain(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetAutoGarbageCollection(false);
    }

    /**
     * Reads options until the first token it does not recognise. Exactly one token must remain,
     * and it is used as the output file. It then loads the native libraries and dispatches to the
     * OBJ or FITS path.
     */
    private static void Shape2TiltMain(String[] args) throws Exception
    {

        String sigmaFile = null;
        String objfile = null;
        String inputfitsfile = null;
        double tiltRadius = 0.0125;  // 12.5 meters
        TiltErrorEvaluation method = TiltErrorEvaluation.MONTECARLO;
        boolean fitsLocal = false;
        boolean verbose = false;
        double localCenter[] = null;
        int numCPU = 1;
        SigmaFileType sigmaFileType=SigmaFileType.SPCSIGMA;
        String sigmaType=null;
        double sigmaScale = 1.0;

        // parse command line arguments
        int i;
        // Options that take a value read it with ++i. The break leaves i pointing at the first
        // token that is not an option.
        for (i=0; i<args.length; ++i) {
            if (args[i].equals("-d")) {
                System.out.println("Warning: density argument no longer used");
            } else if (args[i].equals("-r")) {
                System.out.println("Warning: rotation rate argument no longer used");
            } else if (args[i].equals("--obj-global")) {
                objfile = args[++i];
                fitsLocal = false;
            } else if (args[i].equals("--sigma-global")) {
                sigmaFile = args[++i];
            } else if(args[i].equals("--sigmaFileType")) {
                sigmaType = args[++i];
            } else if (args[i].equals("--sigmaScale")) {
                sigmaScale = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--verbose")) {
                verbose = true;
            } else if (args[i].equals("--fits-local")) {
                inputfitsfile = args[++i];
                fitsLocal = true;
            } else if (args[i].equals("--site")) {
                // The value is split on commas and exactly its first three parts are parsed as
                // numbers.
                String[] parts = args[++i].split(",");
                localCenter = new double[3];
                for(int j = 0; j < 3; j++) {
                    localCenter[j] = Double.parseDouble(parts[j]);
                }
            } else if (args[i].equals("--tilt-radius")){
                tiltRadius = Double.parseDouble(args[++i]);
            } else if (args[i].equals("--tilt-method")) {
                String thisArg = args[++i];
                try {
                    // Matching ignores case. An unknown name keeps the method chosen so far and
                    // prints a notice.
                    method = TiltErrorEvaluation.valueOf(thisArg.toUpperCase());
                } catch (IllegalArgumentException e) {
                    System.out.printf("Unknown tilt method '%s', using default %s\n", thisArg, method.toString());
                }
            } else if (args[i].equals("--numCPU")) {
                numCPU = Integer.parseInt(args[++i]);
            } else {
                break;
            }
        }

        // Sigmas for a local cube come from the cube itself, so a given sigma file is dropped.
        if (sigmaFile != null && fitsLocal) {
            System.err.println("--sigma-global will be ignored for local shape model.");
            sigmaFile = null;
        }
        
        // The sigma type is resolved only when a sigma file is also given; otherwise SPCSIGMA
        // stays in effect. An unrecognised name throws.
        if(sigmaFile != null && sigmaType != null)
        {//set sigmaFileType
            sigmaFileType=SigmaFileType.getFileType(sigmaType);
            if(sigmaFileType.equals(SigmaFileType.NOMATCH))
            {
                String errMesg="ERROR! Could not determine sigma file type from:"+sigmaType+"! " +
                "Possible values are 'spc' or 'errorfromsql'!";
                throw new RuntimeException(errMesg);
            }
        }//end if(sigmaFile != null && sigmaType != null)
        
        if(sigmaFile != null)
        {//print sigma file type
            System.out.println("Assuming "+sigmaFile + "is in "+sigmaFileType.toString()+" format.");
        }

        int numberRequiredArgs = 1;
        // usage() exits the process, so the error line after it is never printed.
        if (args.length - i != numberRequiredArgs){
            usage();
            System.err.println("Error! Number of requiredArgs:"+
                    numberRequiredArgs+" not met!");
        }

        if(inputfitsfile == null && objfile == null)
        {
            usage();
            System.err.println("Error! Both inputfitsfile and objfile are empty!");
        }
        String outfile = args[i];

        Date date = new Date();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        System.out.println(dateFormat.format(date)+":starting Shape2Tilt");
        System.out.println("using tilt-method:"+method.toString());

        // Both native libraries are loaded before any VTK or SPICE object is made. The constructor
        // below touches neither, but model loading does.
        NativeLibraryLoader.loadSpiceLibraries();
        NativeLibraryLoader.loadVtkLibraries();

        Shape2Tilt shape2Tilt = new Shape2Tilt(method, tiltRadius, numCPU);
        if (fitsLocal)
        {
            System.out.println("Computing tilt at plate centers AND vertices read from " + inputfitsfile);
            shape2Tilt.tiltFromFITS(outfile, inputfitsfile, verbose);
        }
        else
        {
            System.out.println("Computing tilt at plate centers");
            shape2Tilt.tiltFromOBJ(outfile, objfile, sigmaFile, sigmaFileType, sigmaScale, verbose);
        }

        date= new Date();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        System.out.println(dateFormat.format(date)+":done Shape2Tilt");
    }// end Shape2TiltMain()
}
