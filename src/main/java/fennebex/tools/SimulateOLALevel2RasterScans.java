/*
 * Generates simulated lidar raster scans of a shape model, one scan per triangle of a subdivided
 * unit icosphere, and writes each scan as a binary Level 2 record file plus, for small scans, a
 * text listing. main parses options, loads the VTK and SPICE native libraries and a leap-second
 * kernel, builds the icosphere, and submits one task per plate to a fixed thread pool. Each task
 * places the camera at the plate's unit-length center looking at the origin and calls
 * simulateRasterScan. simulateRasterScan casts a grid of rays, perturbs every hit with
 * addErrorToPoint and timestamps hits in shot order.
 */
package fennebex.tools;

import fennebex.util.LatLon;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SPICEUtil;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.geometry.euclidean.threed.RotationConvention;
import org.apache.commons.math3.geometry.euclidean.threed.RotationOrder;
import org.apache.commons.math3.random.RandomDataGenerator;

import spice.basic.CSPICE;
import spice.basic.SpiceErrorException;

import vtk.vtkIdList;
import vtk.vtkLoopSubdivisionFilter;
import vtk.vtkPlatonicSolidSource;
import vtk.vtkPoints;
import vtk.vtkPolyData;

public class SimulateOLALevel2RasterScans
{
	/**
	 * Systematic error applied to every simulated hit: a 10 degree rotation about the x axis, used
	 * as a vector operator so applyTo rotates the vector itself.
	 */
	private static final Rotation errorRotation = new Rotation(RotationOrder.XYZ, RotationConvention.VECTOR_OPERATOR, Math.toRadians(10.0), 0.0, 0.0);

    // Returns the center of the cell with the given cellId
    public static double[] getCellCenter(int cellId, vtkPolyData polyData)
    {
        vtkIdList idList = new vtkIdList();
        polyData.GetCellPoints(cellId, idList);

        int numberOfCells = (int) idList.GetNumberOfIds();

        // Only triangles are accepted; for any other vertex count the cell's point ids are printed
        // and null is returned, which callers must handle.
        if (numberOfCells != 3)
        {
            System.err.printf("Shape2Tilt.getCellCenter(): cell %d must have 3 vertices but %d in list\n", cellId, idList.GetNumberOfIds());
            for (int i=0; i<idList.GetNumberOfIds(); i++)
                System.err.printf("cellIdList[%d] = %d\n", i, idList.GetId(i));
            return null;
        }

        double[] pt0 = polyData.GetPoint(idList.GetId(0));
        double[] pt1 = polyData.GetPoint(idList.GetId(1));
        double[] pt2 = polyData.GetPoint(idList.GetId(2));

        double[] center = new double[3];
        // The center is computed by MathUtil.triangleCenter from the three vertex coordinates into
        // a freshly allocated array, so callers may keep it.
        MathUtil.triangleCenter(pt0, pt1, pt2, center);

        // Frees the native VTK id list once its ids have been read.
        idList.Delete();

        return center;
    }

    /**
     * Fills cx with the unit up vector, cz with the unit viewing direction from position toward
     * focalPoint, and cy with the normalized cross product cz x cx. cx is not made orthogonal to
     * cz, so upVector must already be perpendicular to the viewing direction for the three axes to
     * form a rotation; main ensures this by taking upVector as position x z-axis while looking at
     * the origin.
     */
    static void getCameraOrientation(double[] position, double[] focalPoint, double[] upVector, double[] cx, double[] cy, double[] cz)
    {
        cx[0] = upVector[0];
        cx[1] = upVector[1];
        cx[2] = upVector[2];

        MathUtil.vhat(cx, cx);

        cz[0] = focalPoint[0] - position[0];
        cz[1] = focalPoint[1] - position[1];
        cz[2] = focalPoint[2] - position[2];

        MathUtil.vhat(cz, cz);

        MathUtil.vcrss(cz, cx, cy);

        MathUtil.vhat(cy, cy);
    }

    /**
     * Perturbs point in place; randomGenerator supplies the noise, so a scan's noise depends on
     * its seed, and centerPoint must be non-null because the final rotation is taken about it.
     */
    static void addErrorToPoint(double[] point, double[] cz, double[] centerPoint, RandomDataGenerator randomGenerator)
    {
    	// Add Gaussian noise along the viewing direction
    	double noiseAmount = randomGenerator.nextGaussian(0.0, 1.0e-5);
        // cz is a unit vector, so noiseAmount is the displacement length itself.
        point[0] += noiseAmount*cz[0];
        point[1] += noiseAmount*cz[1];
        point[2] += noiseAmount*cz[2];

        // Move point in direction toward camera by a fixed offset of 0.01.
        point[0] -= 0.01*cz[0];
        point[1] -= 0.01*cz[1];
        point[2] -= 0.01*cz[2];

        // Now systematically rotate about center rotation by 10 degrees
        MathUtil.vsub(point, centerPoint, point);
        errorRotation.applyTo(point, point);
        MathUtil.vadd(point, centerPoint, point);
    }

    /**
     * Simulates one scan from a fixed position: a (2*halfSize+1) by (2*halfSize+1) grid of rays
     * around the boresight, each intersected with the shape model. Hits are perturbed, timestamped
     * and written as Level 2 records; misses are only reported on stdout. halfSize must be
     * positive because it divides the grid index.
     */
    static void simulateRasterScan(double[] position, double[] focalPoint, double[] upVector,
                                   SmallBodyModel smallBodyModel, String outasciifile,
                                   String outL2File, double etStartTime, double timeBetweenShots,
                                   int halfSize) throws IOException, SpiceErrorException
    {
        double[] cx = new double[3];
        double[] cy = new double[3];
        double[] cz = new double[3];

        getCameraOrientation(position, focalPoint, upVector, cx, cy, cz);

        // Rows are the camera axes, so this matrix maps body-frame vectors into camera coordinates
        // and its inverse maps camera directions back into the body frame.
        double[][] m =
        { { cx[0], cx[1], cx[2] }, { cy[0], cy[1], cy[2] },
          { cz[0], cz[1], cz[2] } };

        // The Commons Math constructor rejects a matrix farther from orthogonal than the 1.0e-6
        // threshold, so the axes from getCameraOrientation must be nearly orthonormal.
        Rotation rotation = new Rotation(m, 1.0e-6);

        RandomDataGenerator randomGenerator = new RandomDataGenerator();
        // Adding etStartTime gives tasks started in the same millisecond different seeds, since
        // each plate has its own start time.
        randomGenerator.reSeed(System.currentTimeMillis() + (long)etStartTime);

        FileWriter os = new FileWriter(outasciifile);
        BufferedWriter out = new BufferedWriter(os);
        DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(outL2File)));

        // Ray offsets are footprintHalfSize/distance, the tangent of the half-angle spanning
        // footprintHalfSize at range distance: at i = halfSize the offset is 0.04/0.75, about
        // 0.0533.
        double distance = 0.75;
        double footprintHalfSize = 0.04;

        int count = 0;

        double[] errorCenterOfRotation = new double[3];

        // The boresight hit, if any, is the pivot for the systematic rotation error; when the
        // boresight misses, the first grid hit is used instead, so every point of a scan rotates
        // about one fixed point.
        int cellId = smallBodyModel.computeRayIntersection(position, cz, errorCenterOfRotation);

        if (cellId < 0)
        	errorCenterOfRotation = null;

        int halfNumberAzShots = halfSize;
        int halfNumberElShots = halfSize;
        double z = 1.0;

        double[] intersectPoint = new double[3];
        double[] dir = new double[3];

        // For halfSize 571 each loop runs 1143 times, giving 1143 x 1143 = 1,306,449 rays per
        // scan.
        for (int i=-halfNumberAzShots; i<=halfNumberAzShots; ++i)
        {
            double x = (i / (double)halfNumberAzShots)*footprintHalfSize/distance;
            for (int j=-halfNumberElShots; j<=halfNumberElShots; ++j)
            {
                double y = (j / (double)halfNumberElShots)*footprintHalfSize/distance;

                dir[0] = x;
                dir[1] = y;
                dir[2] = z;

                MathUtil.vhat(dir, dir);

                // dir (x, y, 1) in camera coordinates becomes x*cx + y*cy + cz in the body frame,
                // so i steps along cx and j along cy.
                rotation.applyInverseTo(dir, dir);

                cellId = smallBodyModel.computeRayIntersection(position, dir, intersectPoint);

                if (cellId >= 0)
                {
                	if (errorCenterOfRotation == null)
                        errorCenterOfRotation = intersectPoint.clone();

                    addErrorToPoint(intersectPoint, cz, errorCenterOfRotation, randomGenerator);

                    // count advances only on hits, so times are consecutive among written records;
                    // with 1.0e-4 s per shot from main, the 100th hit is 0.0099 s after
                    // etStartTime.
                    double et = etStartTime + count++*timeBetweenShots;

                    String utc;
                    // UTC conversion and the text listing are limited to scans with halfSize below
                    // 50; larger scans get a blank UTC string and write only the binary records,
                    // though the text file is still created.
                    if (halfSize < 50)
                    	utc = CSPICE.et2utc(et, "ISOD", 6);
                    else
                    	utc = "                        ";

                    LatLon llr = MathUtil.reclat(intersectPoint).toDegrees();

                    double range = MathUtil.distanceBetween(intersectPoint, position);

                    // Every simulated shot is written with flag 0.
                    short flag = 0;

                    LidarPoint lp = new LidarPoint(utc, et, intersectPoint, position, flag, llr.lon, llr.lat, llr.rad, range);

                    if (halfSize < 50)
                    	out.write(lp.toString() + "\n");

                    lp.writeL2Record(dos);
                }
                else
                {
                    System.out.println("No intersection! "+dir[0]+" "+dir[1]+" "+dir[2]+" "+position[0]+" "+position[1]+" "+position[2]+" "+i+" "+j);
                }
            }
        }

        out.close();
        dos.close();
    }


    /**
     * Returns a unit icosphere: an icosahedron refined numSubdivisions times, one Loop subdivision
     * per pass, with every point pushed back onto the unit sphere after each pass. Each pass
     * quadruples the triangles, so 3 subdivisions give 20 x 4^3 = 1280 plates.
     */
    static vtkPolyData createIcoSphere(int numSubdivisions)
    {
        vtkPlatonicSolidSource icoSource = new vtkPlatonicSolidSource();
        icoSource.SetSolidTypeToIcosahedron();
        icoSource.Update();

        vtkPolyData output = icoSource.GetOutput();

        for (int j = 0; j < numSubdivisions; j++)
        {
            vtkLoopSubdivisionFilter subdivide = new vtkLoopSubdivisionFilter();
            subdivide.SetNumberOfSubdivisions(1);
            subdivide.SetInputData(output);
            subdivide.Update();
            output = subdivide.GetOutput();

            // Now normalize each point so that it is equidistant from origin

            output.ShallowCopy(output);
            vtkPoints points = output.GetPoints();

            int numPoints = (int) points.GetNumberOfPoints();

            double[] pt = new double[3];
            for (int i = 0; i < numPoints; ++i)
            {
                points.GetPoint(i, pt);
                // vhat scales the point to unit length, keeping its direction.
                MathUtil.vhat(pt, pt);
                points.SetPoint(i, pt);
            }
        }

        return output;
    }

    static void usage()
    {
        String o = ToolsVersion.getVersionString()+"\n\n"+
                   "This program generates fake OLA Level 2 science data. Currently only orbital phase B\n"+
                   "is simulated. The program creates 1280 raster scans covering the provided shape model\n"+
                   "that are each 1143x1143 shots in size. The footprint is about 80x80 meters in size and\n"+
                   "each shot is separated by about 7 cm from each other. Each scan is 45 minutes apart in\n"+
                   "time and extend from Feb 7, 2019 through about Mar 18, 2019. For each scan, the\n"+
                   "spacecraft as at 1 km distance from the center of the asteroid and does not move\n"+
                   "during the scan.\n\n"+
                   "Usage: SimulateRasterScan <input-obj-file> <output-folder>\n\n"+
                   "Where:\n"+
                   "  <input-obj-file>  = path to existing OBJ file shape model\n"+
                   "  <output-prefix>   = folder to place all generated files\n\n"+
                   "Options:\n"+
                   "  --half-size <int> = half size in pixels of scan. Total size of scan is (2*halfSize+1)^2. Default is 571.\n\n";
        System.out.println(o);
        System.exit(1);
    }

    public static void main(String[] args) throws Exception
    {
        // Default halfSize 571 gives 1143 shots per side of each scan.
        int scanHalfSize = 571;

        int k;
        // Consumes leading --half-size <int> pairs and stops at the first other argument; the last
        // pair wins. Exactly two positional arguments must remain or usage exits.
        for (k=0; k<args.length; k++)
        {
        	if (!args[k].equals("--half-size"))
        		break;

            ++k;
            scanHalfSize = Integer.parseInt(args[k]);
        }

        int numberRequiredArgs = 2;
        if (args.length-k != numberRequiredArgs)
            usage();

        NativeLibraryLoader.loadVtkLibraries();
        NativeLibraryLoader.loadSpiceLibraries();

        // The leap-second kernel must be loaded before CSPICE.et2utc is called in a scan.
        CSPICE.furnsh(SPICEUtil.getLeapSecondFile());

        final vtkPolyData initialShapePolyData = PolyDataUtil.loadOBJShapeModel(args[k++]);
        final String outputFolder = args[k++];

        new File(outputFolder).mkdirs();

        final vtkPolyData icoSphereData = createIcoSphere(3);

        List<Callable<Boolean>> tasks = new ArrayList<>();

        final int numPlates = (int) icoSphereData.GetNumberOfCells();

        for (int i=0; i<numPlates; ++i)
        {
            // Copies into final locals so the anonymous task captures this iteration's values.
            final int counter = i;
            final int halfSize = scanHalfSize;
            Callable<Boolean> task = new Callable<Boolean>()
            {
            	@Override
	            public Boolean call() throws Exception
	            {
                    System.out.println("Starting scan "+(counter+1)+" / "+numPlates);
                    // Load shape model
              	  	vtkPolyData polydata = new vtkPolyData();
                    // Each task deep-copies the shared shape and icosphere so threads never use
                    // the same VTK objects.
                    polydata.DeepCopy(initialShapePolyData);
                    SmallBodyModel smallBodyModel = new SmallBodyModel(polydata);
    
                    double[] position = new double[3];
              	  	double[] focalPoint = new double[] {0.0, 0.0, 0.0};
              	  	double[] upVector = new double[3];
              	  	double[] zAxis = new double[] {0.0, 0.0, 1.0};
                    double etStartTime = 6.0276966718493E08;

                    // Scans are 45 minutes (2700 s) apart: plate 3 starts 8100 s after plate 0.
                    etStartTime += counter*45.0*60.0;

                    vtkPolyData icoSphere = new vtkPolyData();
                    icoSphere.DeepCopy(icoSphereData);

                    // The plate center, normalized to length 1, puts the camera one unit from the
                    // origin in the plate's direction, looking at the origin.
                    position = getCellCenter(counter, icoSphere);

                	MathUtil.vhat(position, position);

                	// position x z is perpendicular to the viewing direction; it is zero only when
                	// position lies on the z axis, and then the x axis, also perpendicular in that
                	// case, is used.
                	MathUtil.vcrss(position, zAxis, upVector);
                	if (MathUtil.vnorm(upVector) != 0.0)
                    	MathUtil.vhat(upVector, upVector);
                    else
                      	upVector = new double[]{1.0, 0.0, 0.0};

                	// Files are placed inside the output folder, with or without a trailing
                	// separator on the folder argument.
                	String outasciifile = new File(outputFolder, String.format("ola-fake-l2-%04d.txt", counter)).getPath();
                	String outL2File = new File(outputFolder, String.format("ola-fake-l2-%04d.tab", counter)).getPath();

                	// Shots are 1.0e-4 s apart within a scan.
                	simulateRasterScan(position, focalPoint, upVector, smallBodyModel, outasciifile, outL2File, etStartTime, 1.0e-4, halfSize);

                	// Releases the model built for this task once its scan is written.
                	smallBodyModel.delete();

                    return true;
                }
            };

            tasks.add(task);
        }

        // One worker per available processor; invokeAll blocks until every task finishes.
        int processors = Runtime.getRuntime().availableProcessors();
        ExecutorService executor = Executors.newFixedThreadPool(processors); //creating a pool of threads

        List<Future<Boolean>> results = executor.invokeAll(tasks);
        executor.shutdown();
        // get rethrows any task failure wrapped in ExecutionException, so main fails if any scan
        // failed.
        for (Future<Boolean> result : results)
            result.get();
    }
}
