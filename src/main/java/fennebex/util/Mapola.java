/*
 * Fits a local gridded height surface, with per-cell point counts, height statistics and albedo,
 * to a 3-D point cloud around a centre V, and writes the surface and its points out in several
 * formats. Points come either from a database, where a record is kept only if a
 * PointInCylinderChecker accepts it after the search radius has grown far enough, or from a list
 * handed in, whose centroid is used as V when V is null. Local axes ux, uy, uz are then set,
 * either by an SVD plane fit turned to match the shape-model normal or from the rotation of a
 * GMTGridUtil. Four side planes at plus and minus scaleKm times halfSize along ux and uy bound the
 * square that the point writers keep. buildMapola regrids the points through the grid utility into
 * fittedSurface and fittedAlbedo, which the maplet writer later scales into shorts and bytes. All
 * of this is instance state filled in during construction, so the save methods assume a
 * constructor has finished.
 */
package fennebex.util;

import fennebex.Fits.PlaneInfo;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import nom.tam.fits.FitsException;

import org.apache.commons.math3.geometry.euclidean.threed.Rotation;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;
import org.apache.commons.math3.linear.SingularValueDecomposition;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;
import org.apache.commons.math3.util.Pair;

import spice.basic.Vector3;

import vtk.vtkPolyData;

/***
 * Creates a mapola to fit the point cloud data
 */
public class Mapola {

    /**
     * Centre of the surface in the points' own frame; every offset, side plane and rotation in the
     * class is taken relative to it.
     */
    private double[] V = {0,0,0};
    /**
     * Local axes, starting as the identity basis; they are overwritten either by fitPlaneToMapola
     * or from the grid utility's rotation rows.
     */
    private double[] ux = {1,0,0};
    private double[] uy = {0,1,0};
    private double[] uz = {0,0,1};
    /**
     * Number of cells on each side of the centre, so grids span 2*halfSize+1 cells per axis and
     * the square has half-width halfSize*scaleKm.
     */
    private int halfSize;
    private double scaleKm;
    private String name;
    private List<Database.Record> lidarPoints;
    /**
     * Its matrix columns are ux, uy, uz. It stays IDENTITY unless fitPlaneToMapola builds it, so
     * the list-based constructor leaves it unchanged.
     */
    private Rotation rotationMatrixToFittedPlane = Rotation.IDENTITY;
    /**
     * Indexed [plane][x][y]; the planes follow the label order returned by getFittedSurface,
     * except after gmtFitsToLidarSpace, which replaces it with four planes.
     */
    private double[][][] fittedSurface;
    private double[][] fittedAlbedo;
    /**
     * Each holds plane coefficients a, b, c, d with a*x+b*y+c*z+d = 0 and is set by
     * buildSidePlanesFromAxes.
     */
    private double[] sidePlane1, sidePlane2, sidePlane3, sidePlane4;
    private String additionalGMTArgs = "";
    /**
     * A zero vector means no normal was supplied, so uz is fitted from the points; any non-zero
     * value must be unit length within 0.001.
     */
    private double[] userUz = {0,0,0};
    /**
     * Largest absolute height found on the grid; calcHscale derives the maplet height scale from
     * it.
     */
    private double maxHeight = 0.0;
    private GMTGridUtil gmu;

    /**
     * Delegates with no user normal (all zeros), a fresh search (reUseGMT false) and at least 5
     * normals required near the centre.
     */
    public Mapola(double[] V, int halfSize, double scale, String name,
                  String sqlfile, String additionalGMTArgs, String outputFolder, boolean savePointsToNewDatabase) throws Exception {
        this(V, halfSize, scale, name, sqlfile, additionalGMTArgs, outputFolder, savePointsToNewDatabase, 0.0, 0.0, 0.0,
                false, 5);
    }

    public Mapola(double[] V, int halfSize, double scale, String name,
                  String sqlfile, String additionalGMTArgs, String outputFolder,
                  boolean savePointsToNewDatabase, double userZ0, double userZ1, double userZ2,
                  boolean reUseGMT, int minNormals) throws Exception {

        this.userUz[0] = userZ0;
        this.userUz[1] = userZ1;
        this.userUz[2] = userZ2;
        // Example: (0, 0, 0.9985) has norm 0.9985 and |1-0.9985| = 0.0015 > 0.001, so it is
        // rejected, while (0, 0, 0) skips the check and means fit uz.
        double uzMag = MathUtil.vnorm(userUz);

        //impose minimum error threshold
        if(uzMag > 0 && Math.abs(1 - uzMag) > .001) {
            throw new RuntimeException("ERROR! supplied uz normal vector is not sufficiently normalized! Exiting.");
        }

        // Cloned so that later changes to the caller's array do not move the centre.
        this.V = V.clone();
        this.halfSize = halfSize;
        this.scaleKm = scale;
        this.name = name;
        this.additionalGMTArgs = additionalGMTArgs;
        // Points must be collected first because buildMapola reads lidarPoints. This call also
        // ends in fitPlaneToMapola, which sets the axes and side planes.
        searchForPointsWithinCylindarCenteredAtMapola(sqlfile, savePointsToNewDatabase, outputFolder, minNormals, reUseGMT);

        // false keeps the axes from fitPlaneToMapola instead of replacing them with the grid
        // utility's rotation.
        buildMapola(false);
    }

    public Mapola(double[] V, int halfSize, double scale, String name,
                  String additionalGMTArgs, List<Database.Record> lidarPoints, double userZ0, double userZ1, double userZ2)
            throws Exception {

        this.userUz[0] = userZ0;
        this.userUz[1] = userZ1;
        this.userUz[2] = userZ2;
        double uzMag = MathUtil.vnorm(userUz);

        //impose minimum error threshold
        if(uzMag > 0 && Math.abs(1 - uzMag) > .001) {
            throw new RuntimeException("ERROR! supplied uz normal vector is not sufficiently normalized! Exiting.");
        }

        // With no centre given, the list must be non-empty, since its size is the divisor of the
        // centroid.
        if(V == null) {
            // center of maplet not provided
            // take the average of all points in lidarPoints, and use that as the center of the maplet
            V = new double[3];

            for(Database.Record lidarPoint : lidarPoints) {
                double[] pt = lidarPoint.pt;
                MathUtil.vadd(V, pt, V);
            }
            this.V = MathUtil.vscl(1.0 / lidarPoints.size(), V);
        } else {
            // center of maplet is provided. Use that.
            this.V = V.clone();
        }

        this.halfSize = halfSize;
        this.scaleKm = scale;
        this.name = name;
        this.additionalGMTArgs = additionalGMTArgs;
        // Keeps a reference to the caller's list, so the save methods later iterate over that same
        // list.
        this.lidarPoints = lidarPoints;

        // true takes ux, uy, uz from the grid utility's rotation, and the side planes are built
        // afterwards because they depend on ux and uy.
        buildMapola(true);
        buildSidePlanesFromAxes();
    }

    /***
     * Once all points are selected that are within maplet, this will do the gmt interpolation thing
     * @param needRotation whether to take ux, uy, uz from the grid utility's rotation
     * @throws Exception
     */
    private void buildMapola(boolean needRotation) throws Exception {
        // A new grid utility per build. getRotation and the albedo pass below both rely on this
        // instance keeping its inputs.
        gmu = new GMTGridUtil(halfSize, scaleKm);
        int mapolaSize = lidarPoints.size();
        // Transposes the records into three coordinate arrays, the x, y, z layout that setXYZ
        // takes.
        double[][] points = new double[3][mapolaSize];
        double[] albedo = new double[mapolaSize];
        for (int i = 0; i < mapolaSize; i++) {
            double[] target = lidarPoints.get(i).pt;
            points[0][i] = target[0];
            points[1][i] = target[1];
            points[2][i] = target[2];
            albedo[i] = lidarPoints.get(i).albedo;
        }
        gmu.setGMTArgs(additionalGMTArgs);
        gmu.setXYZ(points[0], points[1], points[2]);
        gmu.setTranslation(V);
        // The rotation from the user normal is set before getRotation is read, so with
        // needRotation the axes reflect the supplied uz.
        if(MathUtil.vnorm(userUz) > 0) gmu.setRotationFromUz(new Vector3(userUz));
        gmu.setFieldToHeight();
        if (needRotation) {
            double[][] rotation = gmu.getRotation();
            // Row i of the rotation becomes axis i: row 0 goes to ux, row 1 to uy, row 2 to uz.
            for (int i = 0; i < 3; i++) {
                this.ux[i] = rotation[0][i];
                this.uy[i] = rotation[1][i];
                this.uz[i] = rotation[2][i];
            }
        }

        // regridded is indexed [plane][x][y]; plane 0 gives the grid dimensions used for every
        // plane.
        double[][][] regridded = gmu.regridField();
        int nX = regridded[0].length;
        int nY = regridded[0][0].length;
        // With N = first6HTags.size(), planes 0..N-1 hold the tag planes, N the height, N+1 the
        // count, N+2 the mean and N+3 the standard deviation.
        this.fittedSurface = new double[PlaneInfo.first6HTags.size() + 4][nX][nY];

        //fill with plane and height
        for (int j = 0; j < PlaneInfo.first6HTags.size() + 1; j++) {
            // Copies the N tag planes plus the height plane, so regridded must have at least N+1
            // planes.
            for (int k = 0; k < nX; k++) {
                System.arraycopy(regridded[j][k], 0, this.fittedSurface[j][k], 0, nY);
            }
        }

        //get max height
        this.maxHeight = -Double.MAX_VALUE;
        // Starts at -MAX_VALUE, but because absolute values are compared, any grid with at least
        // one cell ends with a non-negative maximum. Example: heights -0.3 and 0.1 give 0.3.
        for (int j = 0; j < nX; j++) {
            for (int k = 0; k < nY; k++) {
                this.maxHeight = Math.max(this.maxHeight,
                        Math.abs(this.fittedSurface[PlaneInfo.first6HTags.size()][j][k]));
            }
        }

        //fill with stats
        HashMap<Pair<Integer, Integer>, DescriptiveStatistics> stats = gmu
                .getStats(this.fittedSurface[PlaneInfo.first6HTags.size()]);
        // Cells with no statistics entry keep the zeros Java puts in a new array, so count, mean
        // and standard deviation read 0 there.
        for (int j = 0; j < nX; j++) {
            for (int k = 0; k < nY; k++) {
                DescriptiveStatistics cellStats = stats.get(Pair.create(j, k));
                if (cellStats != null) {
                    this.fittedSurface[PlaneInfo.first6HTags.size() + 1][j][k] = cellStats.getN();
                    this.fittedSurface[PlaneInfo.first6HTags.size() + 2][j][k] = cellStats.getMean();
                    // The standard deviation is the square root of the sample variance from
                    // DescriptiveStatistics.
                    this.fittedSurface[PlaneInfo.first6HTags.size() + 3][j][k] = Math
                            .sqrt(cellStats.getVariance());
                }
            }
        }

        //albedo
        gmu.setField(albedo);
        // Reuses the same coordinates, translation and rotation with only the field changed, so
        // albedo lands on the same cells as the height grid. Its values are read from plane N,
        // where the field is stored.
        regridded = gmu.regridField();
        this.fittedAlbedo = new double[nX][nY];
        for (int k = 0; k < nX; k++) {
            System.arraycopy(regridded[PlaneInfo.first6HTags.size()][k], 0, this.fittedAlbedo[k], 0, nY);
        }
    }

    /**
     * The label list runs parallel to the first index of the returned array; the array itself is
     * the internal field, not a copy.
     */
    public Pair<List<PlaneInfo>, double[][][]> getFittedSurface() {
        List<PlaneInfo> planes = new ArrayList<>();
        planes.addAll(PlaneInfo.first6HTags);
        planes.add(PlaneInfo.HEIGHT);
        planes.add(PlaneInfo.NUMPOINTS);
        planes.add(PlaneInfo.HEIGHT_RESIDUAL);
        planes.add(PlaneInfo.HEIGHT_STDERR);
        return Pair.create(planes, this.fittedSurface);
    }

    public String getName() {
        return name;
    }

    /**
     * These getters return the internal arrays, so a caller that writes into them changes the
     * state the save methods use.
     */
    public double[] getV() {
        return V;
    }

    public double[] getUx() {
        return ux;
    }

    public double[] getUy() {
        return uy;
    }

    public double[] getUz() {
        return uz;
    }

    public int getHalfSize() {
        return halfSize;
    }

    public double getScale() {
        return scaleKm;
    }

    @Deprecated
    public Rotation getRotationMatrixToFittedPlane() {
        return rotationMatrixToFittedPlane;
    }

    /**
     * gmu is created in buildMapola, which every constructor calls, so this is non-null once
     * construction has completed.
     */
    public double[][] getRotation() {
        return this.gmu.getRotation();
    }

    private TreeSet<Integer> getCubeList(SmallBodyModel smallBodyModel, double radius, double[] V) {

        // Builds a circular selection region of the given radius around V on the shape model. Only
        // the bounding box of its interior is used to pick the cubes.
        AbstractEllipsePolygonModel.EllipsePolygon region = new AbstractEllipsePolygonModel.EllipsePolygon(20, "Selection",
                new int[]{0, 0, 0}, AbstractEllipsePolygonModel.Mode.CIRCLE_MODE,
                0);
        region.updatePolygon(smallBodyModel, V, radius, 1.0, 0.0);

        // Use the bounding box of the region to find the intersecting cubes
        return smallBodyModel.getIntersectingCubes(new BoundingBox(region.interiorPolyData.GetBounds()));
    }


    /**
     * Fills lidarPoints from the database and then always calls fitPlaneToMapola. With reUseGMT
     * true the point search is skipped and lidarPoints stays empty.
     */
    private void searchForPointsWithinCylindarCenteredAtMapola(String sqlfile, boolean saveResultsAsNewDatabase,
                                                               String outputFolder, int minNormals, boolean reUseGMT)
            throws Exception {
        lidarPoints = new ArrayList<Database.Record>();

        System.out.println("Extracting reference shape from database");
        Database database_reference = new Database(sqlfile, true);
        vtkPolyData inpolydata = database_reference.getReferenceShape();
        // Only the reference shape is needed from this connection, so it is closed before the
        // shape model is built.
        database_reference.close();

        SmallBodyModel smallBodyModel = new SmallBodyModel(inpolydata);

        if (!reUseGMT) {

            // The starting radius is 1.6 times the half-width, and it may grow to 100 times that
            // before the search gives up.
            double radius = this.halfSize * scaleKm * 1.6;
            double radius0 = this.halfSize * scaleKm * 1.6;
            double maxRadius = radius0 * 100;
            System.out.println("radius(km): " + radius);
            System.out.println(V[0] + " " + V[1] + " " + V[2]);

            TreeSet<Integer> cubeList = getCubeList(smallBodyModel, radius, V);
            // Each step adds 10% of the half-width. Example: halfSize 50 and scaleKm 0.001 give a
            // half-width of 0.05 km, a start of 0.08 km, steps of 0.005 km and a cap of 8 km,
            // reached after about 1585 steps.
            double increment = scaleKm * halfSize * 0.1;


            boolean normalFound = false;
            int numNormals = PointInCylinderChecker.numNormals(smallBodyModel, V, radius);
            if (numNormals >= minNormals) normalFound = true;

            // The loop ends once at least 3 cubes are found and minNormals normals have been seen
            // at some radius; normalFound stays true once it is set, even if later counts drop.
            int loopCounter = 0;
            // grow the search radius until enough cubes and normals are found
            while (cubeList.size() < 3 || !normalFound) {
                if (loopCounter % 100 == 0) {
                    if (cubeList.size() < 1) {
                    }
                }

                radius += increment;
                cubeList = getCubeList(smallBodyModel, radius, V);
                numNormals = PointInCylinderChecker.numNormals(smallBodyModel, V, radius);
                if (numNormals >= minNormals) normalFound = true;

                // The limit is checked after growing, and System.exit ends the whole JVM rather
                // than throwing to the caller.
                if (radius > maxRadius) {
                    System.out.println("ERROR! Reached max search radius of:" + String.valueOf(radius) + "!");
                    System.out.println("Number of cubes found:" + cubeList.size());
                    System.out.println("Number of normal vectors found near center:" + numNormals);
                    System.out.println("Stopping with error!");
                    System.exit(1);
                }

                loopCounter++;
            }
            System.out.println("number of intersecting cubes:" + cubeList.size());

            if (loopCounter > 0) {
                System.out.println("Had to increase radius to:" + Double.toString(radius));
            }

            long startTime = System.currentTimeMillis();
            // Opens the database for the chosen cubes; the surrounding timestamps only feed the
            // timing output.
            Database database = new Database(sqlfile, cubeList);
            long endTime = System.currentTimeMillis();
            double durSec = (endTime - startTime) / 1000.0;
            System.out.println("SQL query processing time: ");
            System.out.println(" millisec:" + (endTime - startTime));
            System.out.println(" or sec:" + durSec);


            // init for saving points that are within this boundary
            Database databaseOut = null;
            if (saveResultsAsNewDatabase) {
                // The copy goes to outputFolder/name.sqlite.db.
                String newDbFilename = outputFolder + File.separator + name +
                        ".sqlite.db";

                // The paths are compared as strings, so the check catches only an identical
                // spelling of the input path.
                if (sqlfile.equals(newDbFilename)) {
                    System.out.println("Error: New database is the same as searched database.");
                    System.exit(1);
                }

                databaseOut = new Database(newDbFilename, smallBodyModel.getSmallBodyPolyData());
            }


            // Only keep points within a vertical cylinder
            System.out.println("checking for points in cylinder");
            startTime = System.currentTimeMillis();
            // The checker uses the final, possibly enlarged, radius, so the cylinder can be wider
            // than the square that the side planes later trim to.
            PointInCylinderChecker checker = new PointInCylinderChecker(smallBodyModel, V, radius);
            endTime = System.currentTimeMillis();
            durSec = (endTime - startTime) / 1000.0;
            System.out.println("PointInCylinder checker processing time: ");
            System.out.println(" millisec:" + (endTime - startTime));
            System.out.println(" or sec:" + durSec);

            startTime = System.currentTimeMillis();
            long resultSetSize = 0;
            // Records are fetched by a sequential index starting at 0 until null is returned.
            // resultSetSize counts every record read, and lidarPoints receives only those inside
            // the cylinder.
            while (true) {
                Database.Record record = database.noCacheget(resultSetSize);
                if (record == null) {
                    break;
                }
                resultSetSize++;
                double[] pt = record.pt;
                if (checker.checkPointIsInRegion(pt)) {
                    lidarPoints.add(record);
                    if (databaseOut != null) {
                        // Only accepted points are copied to the new database, and in the same
                        // order as lidarPoints.
                        databaseOut.add(record);
                    }
                }
            }

            endTime = System.currentTimeMillis();
            durSec = (endTime - startTime) / 1000.0;
            System.out.println("extract results and checkPointIsInRegion processing time: ");
            System.out.println(" millisec:" + (endTime - startTime));
            System.out.println(" or sec:" + durSec);
            System.out.println("Number matching points to sql query: " + resultSetSize);
            System.out.println("Number matching points to mapola: " + lidarPoints.size());
            database.close();
            if (databaseOut != null) {
                databaseOut.addFinalize();  // write last commit to database
                databaseOut.close();
            }
        }

        // Runs on both branches. The plane fit sets uz, ux, uy, the rotation and the side planes,
        // all of which buildMapola and the writers need afterwards.
        fitPlaneToMapola(smallBodyModel);

    }

    /**
     * Gives the plane n.x + d = 0 through the point, with d = -n.p. Example: n = (1,0,0) and p =
     * (2,0,0) give (1, 0, 0, -2).
     */
    private static double[] getPlaneEquation(double[] pointOnPlane, double[] normalToPlane) {
        double[] plane = new double[4];
        plane[0] = normalToPlane[0];
        plane[1] = normalToPlane[1];
        plane[2] = normalToPlane[2];
        plane[3] = -normalToPlane[0] * pointOnPlane[0] -
                normalToPlane[1] * pointOnPlane[1] -
                normalToPlane[2] * pointOnPlane[2];
        return plane;
    }

    private static boolean isLeftSideOfPlane(double[] plane, double[] point) {
        // True strictly on the negative side of the normal. With plane (1,0,0,-2), point (1,5,0)
        // gives -1 and counts as inside, while a point on the plane gives 0 and does not.
        return (plane[0] * point[0]) + (plane[1] * point[1]) + (plane[2] * point[2]) + plane[3] < 0.0;
    }

    /**
     * The side planes are set by fitPlaneToMapola on the database path, and from the grid
     * rotation axes on the list path.
     */
    private boolean isPointContainedInBoundary(double[] point) {
        // The four tests together bound a square prism around V along ux and uy with no limit
        // along uz. All four side planes must be set before this is called.
        return isLeftSideOfPlane(sidePlane1, point) &&
                isLeftSideOfPlane(sidePlane2, point) &&
                isLeftSideOfPlane(sidePlane3, point) &&
                isLeftSideOfPlane(sidePlane4, point);
    }

    /**
     * Write all points within the mapola boundary to a binary output file.
     * For each record inside the boundary:
     * Time of the record (double) / X, Y, Z of the point (3x double) / X, Y, Z of the spacecraft location (3x double)
     * Values are written through FileUtil.writeDoubleAndSwap.
     * Points are written in the order in which they were read from the database.
     *
     * @param filename output file
     * @throws IOException
     */
    public void savePointsInMapolaBinary(String filename) throws IOException {

        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));

        // The finally block closes the stream even when a write throws. Each kept record takes
        // seven doubles, 56 bytes.
        try {
        for (Database.Record record : lidarPoints) {
            double[] pt = record.pt;
            if (isPointContainedInBoundary(pt)) {
                FileUtil.writeDoubleAndSwap(os, record.et);
                FileUtil.writeDoubleAndSwap(os, pt[0]);
                FileUtil.writeDoubleAndSwap(os, pt[1]);
                FileUtil.writeDoubleAndSwap(os, pt[2]);
                FileUtil.writeDoubleAndSwap(os, record.scpos[0]);
                FileUtil.writeDoubleAndSwap(os, record.scpos[1]);
                FileUtil.writeDoubleAndSwap(os, record.scpos[2]);
            }
        }
        } finally {
            os.close();
        }
    }

    /**
     * Write all points within the mapola boundary to a text output file.
     * One line per record inside the boundary: time of the record, then X, Y, Z of the point, separated by spaces.
     * Points are written in the order in which they were read from the database.
     *
     * @param filename output file
     * @throws IOException
     */
    public void savePointsInMapolaAscii(String filename) throws IOException {
        FileWriter fstream = new FileWriter(filename);
        BufferedWriter out = new BufferedWriter(fstream);
        try {
        for (Database.Record record : lidarPoints) {
            double[] pt = record.pt;
            if (isPointContainedInBoundary(pt)) {
                // Values use Java's default double-to-string form, and points outside the side
                // planes are skipped, so the line count can be lower than lidarPoints.size().
                out.write(record.et + " " + pt[0] + " " + pt[1] + " " + pt[2] + "\n");
            }
        }
        } finally {
            out.close();
        }
    }

    @Override
    public String toString() {
        return String.format("Mapola: Name=" + name + ", V=[" + V[0] + " " + V[1] + " " + V[2] + "], HalfSize="
                + halfSize + ", Scale=" + scaleKm);
    }

    private void fitPlaneToMapola(SmallBodyModel smallBodyModel) {
        //build basis vectors

        try {
            // With a user normal, uz refers to the userUz array itself instead of a copy of it.
            if(MathUtil.vnorm(userUz) > 0) {     //utilize user supplied value for uz
                System.out.println("utilizing supplied uz vector");
                this.uz = userUz;
            } else {
                int mapolaSize = lidarPoints.size();
                double[][] points = new double[3][mapolaSize];

                for (int i = 0; i < mapolaSize; i++) {
                    double[] target = lidarPoints.get(i).pt;
                    // Centres each point on V. The 3 x n matrix then has the centred coordinates
                    // as its columns.
                    points[0][i] = target[0] - V[0];
                    points[1][i] = target[1] - V[1];
                    points[2][i] = target[2] - V[2];
                }

                RealMatrix pointMatrix = new Array2DRowRealMatrix(points, false);
                SingularValueDecomposition svd = new SingularValueDecomposition(pointMatrix);
                // Commons Math orders singular values from largest to smallest, so column 2 of U
                // is the direction of least spread, the normal of the best-fit plane. With fewer
                // than three points U has fewer than three columns, getColumn(2) throws, and the
                // catch below prints it.
                RealMatrix u = svd.getU();

                //uz
                uz[0] = u.getColumn(2)[0];
                uz[1] = u.getColumn(2)[1];
                uz[2] = u.getColumn(2)[2];

                //normalize uz
                MathUtil.vhat(uz, uz);
            }

            //flip direction of uz if needed to make normal surface vector and uz point in same direction
            double[] normal = smallBodyModel.getNormalAtPoint(V);
            // The shape-model normal at V only decides the sign of uz, so that uz points the same
            // way as the surface normal.
            MathUtil.vhat(normal, normal);
            if (MathUtil.vdot(normal, uz) <= 0) {
                MathUtil.vscl(-1.0, uz, uz);
                System.out.println("reversing uz to point away from asteroid");
            }

            //uy vector
            if (uz[2] > .9998) {       //parallel to +z
                // A component above 0.9998 means uz is within about 1.15 degrees of the z axis,
                // where the horizontal uy built below would be close to zero length. The axes
                // therefore snap to exact values instead.
                this.uz[0] = 0;
                this.uz[1] = 0;
                this.uz[2] = 1;

                this.uy[0] = 0;
                this.uy[1] = 1;
                this.uy[2] = 0;

            } else if (uz[2] < -.9998) {       //parallel to -z
                this.uz[0] = 0;
                this.uz[1] = 0;
                this.uz[2] = -1;

                this.uy[0] = 0;
                this.uy[1] = 1;
                this.uy[2] = 0;
            } else {
                //uy
                uy[0] = uz[1] * -1;
                // (-uz_y, uz_x, 0) is horizontal and perpendicular to uz. Example: uz = (1,0,0)
                // gives uy = (0,1,0), then ux = uy x uz = (0,0,-1), and uy is recomputed as uz x
                // ux = (0,1,0).
                uy[1] = uz[0];
                uy[2] = 0;
                MathUtil.vhat(uy, uy);
            }

            //ux vector
            MathUtil.vcrssHat(uy, uz, ux);
            //uy vector
            MathUtil.vcrssHat(uz, ux, uy);
            // ux comes from a cross product of uy and uz, and uy is rebuilt from uz and ux, so the
            // three axes are orthonormal and right-handed after snapping or normalising.
            System.out.printf("ux:%f, %f, %f\n", ux[0], ux[1], ux[2]);
            System.out.printf("uy:%f, %f, %f\n", uy[0], uy[1], uy[2]);
            System.out.printf("uz:%f, %f, %f\n", uz[0], uz[1], uz[2]);

            double[][] m = new double[3][3];

            // columns of the rotation matrix are ux, uy, uz
            System.out.println("Rotation matrix Original!");
            // m maps local coordinates to the points' frame as columns. saveMapolaForGMT applies
            // its inverse, and gmtFitsToLidarSpace applies it directly.
            m[0][0] = ux[0];
            m[1][0] = ux[1];
            m[2][0] = ux[2];
            m[0][1] = uy[0];
            m[1][1] = uy[1];
            m[2][1] = uy[2];
            m[0][2] = uz[0];
            m[1][2] = uz[1];
            m[2][2] = uz[2];

            // Commons Math rejects a matrix that is further than the 1.0e-6 threshold from
            // orthogonal, which would end up in the catch below.
            this.rotationMatrixToFittedPlane = new Rotation(m, 1.0e-6);

            // Built last so that the planes use the final ux and uy.
            buildSidePlanesFromAxes();
        } catch (Exception e) {
            // Any failure is printed and not rethrown, so construction carries on with whatever
            // axes and planes were set before it.
            e.printStackTrace();
        }
    }

    private void buildSidePlanesFromAxes() {
        //build the boundary planes to trim points within the cylinder radius to selected region...
        double halfWidth = scaleKm * halfSize;
        // Each plane passes through V plus or minus halfWidth times an axis, with that same
        // outward offset as its normal, so inside is the side facing V. Example: V = 0, ux =
        // (1,0,0), halfWidth 0.05 give (0.05, 0, 0, -0.0025); x = 0.03 gives -0.001 and is inside,
        // x = 0.06 gives 0.0005 and is outside.
        double[] px = new double[3];
        MathUtil.vscl(halfWidth, ux, px);
        double[] nx = new double[3];
        MathUtil.vscl(-halfWidth, ux, nx);
        double[] py = new double[3];
        MathUtil.vscl(halfWidth, uy, py);
        double[] ny = new double[3];
        MathUtil.vscl(-halfWidth, uy, ny);

        double[] pop = new double[3];
        MathUtil.vadd(V, px, pop);
        this.sidePlane1  = getPlaneEquation(pop, px);
        MathUtil.vadd(V, nx, pop);
        this.sidePlane2 = getPlaneEquation(pop, nx);
        MathUtil.vadd(V, py, pop);
        this.sidePlane3 = getPlaneEquation(pop, py);
        MathUtil.vadd(V, ny, pop);
        this.sidePlane4 = getPlaneEquation(pop, ny);
    }

    /**
     * Writes the rotated points, runs the external GMTSurface program over a square of plus and
     * minus halfSize*scaleKm with cell size scaleKm, then loads its FITS output. With reUseGMT
     * only the existing FITS file is read.
     */
    private void fitSurfaceToMapola(String outputFolder, boolean reUseGMT) throws IOException, InterruptedException, FitsException {
        String blockmedianInput = outputFolder + File.separator + name + "-block-median-input.bin";
        String netcdffile = outputFolder + File.separator + name + "-surface-output.grd";
        String fitsfile = outputFolder + File.separator + name + "-surface-output.fits";

        if (!reUseGMT) {
            System.out.println("GMT fits file:" + fitsfile);
            saveMapolaForGMT(blockmedianInput);

            double xmin = -halfSize * scaleKm;
            double xmax = halfSize * scaleKm;
            double ymin = -halfSize * scaleKm;
            double ymax = halfSize * scaleKm;
            String command = String.format("GMTSurface %s %12.8f %f/%f/%f/%f %s %s %s",
                    blockmedianInput, scaleKm, xmin, xmax, ymin, ymax, netcdffile, fitsfile, additionalGMTArgs);
            BatchSubmission.runProgramAndWait(command);
        } else {
            System.out.println("Reusing GMT fits file from a previous run:" + fitsfile);
        }

        gmtFitsToLidarSpace(fitsfile);
    }


    public void gmtFitsToLidarSpace(String fitsfile) throws FitsException, IOException {
        int[] axes = new int[3];
        System.out.println("using gmtFitsToLidarSpace1");
        // axes receives the dimensions of the loaded cube. The code reads axes[1] and axes[2] as
        // rows and columns of data[plane][row][col].
        double[][][] data = FitsUtil.loadFits(fitsfile, axes);

        // Planes 3, 4 and 5 of the FITS cube are taken as the x, y and z coordinates in local
        // space.
        int xIndex = 3;
        int yIndex = 4;
        int zIndex = 5;
        int numRows = axes[1];
        int numCols = axes[2];

        System.out.printf("GMTfits numRows:%d numCols:%d\n", numRows, numCols);
        double[] mapletXYZ = new double[3];
        double[] lidarXYZ = new double[3];
        // Replaces the regridded surface with four planes: x, y and z in the points' frame, plus
        // the local height. Indices run to 2*halfSize, so both axes must be at least 2*halfSize+1.
        this.fittedSurface = new double[4][numRows][numCols];
        boolean printStatus = false;
        boolean addV = true;
        if(addV) {
            System.out.println("adding V back to lidarXYZ");
        } else {
            System.out.println("not adding V back to lidarXYZ");
        }
        System.out.printf("size of fittedSurface:%d x %d\n", numRows, numCols);
        // ii and jj run from -halfSize to halfSize and are shifted by halfSize into array indices.
        // Example: halfSize 2 gives indices 0..4.
        for (int ii = -halfSize; ii <= halfSize; ii++) {
            for (int jj = -halfSize; jj <= halfSize; jj++) {
                // The source is read as [jj][ii] and written as [ii][jj], so rows and columns swap
                // between the FITS cube and fittedSurface.
                mapletXYZ[0] = data[xIndex][jj + halfSize][ii + halfSize];
                mapletXYZ[1] = data[yIndex][jj + halfSize][ii + halfSize];
                mapletXYZ[2] = data[zIndex][jj + halfSize][ii + halfSize];

                if(!printStatus) System.out.printf("before rotating back to lidar space, magnitude is %f\n", MathUtil.vnorm(mapletXYZ));
                // Maps local coordinates back into the points' frame; V is then added to undo the
                // centring done in saveMapolaForGMT.
                rotationMatrixToFittedPlane.applyTo(mapletXYZ, lidarXYZ);
                if(!printStatus) {
                    System.out.printf("after rotating back to lidar space, magnitude is %f\n", MathUtil.vnorm(lidarXYZ));
                    printStatus = true;
                }

                if(addV) {
                    lidarXYZ[0] += V[0];
                    lidarXYZ[1] += V[1];
                    lidarXYZ[2] += V[2];
                }

                this.fittedSurface[0][ii + halfSize][jj + halfSize] = lidarXYZ[0];
                this.fittedSurface[1][ii + halfSize][jj + halfSize] = lidarXYZ[1];
                this.fittedSurface[2][ii + halfSize][jj + halfSize] = lidarXYZ[2];
                this.fittedSurface[3][ii + halfSize][jj + halfSize] = mapletXYZ[2]; // this is z component of maplet space
                // maxHeight is not reset first, so a larger value left by buildMapola remains.
                this.maxHeight = Math.max(this.maxHeight, Math.abs(mapletXYZ[2]));
            }
        }
        System.out.printf("maxheight:%f\n", maxHeight);
    }

    /***
     * Applies the rotation to bring the lidar point cloud into maplet space
     * and writes the points to a binary file readable by GMTBlockMedian
     * to do the blockmedian interpolation
     * @param filename output file
     * @throws IOException
     */
    public void saveMapolaForGMT(String filename) throws IOException {
        System.out.println("Writing to GMT input file:" + filename);
        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));

        boolean printStatus = false;

        // subtractV is fixed to true, so points are always centred on V before rotating.
        boolean subtractV = true;
        if(subtractV) {
            System.out.println("Subtracting V from target vector before rotating to maplet space");
        } else {
            System.out.println("Not subtracting V from target vector. Just rotating it to maplet space.");
        }
        double[] transformed = new double[3];
        double minx = 999999;
        double maxx = -999999;
        double miny = 999999;
        double maxy = -999999;

        for(int i = 0; i < lidarPoints.size(); i++) {
            double[] target = lidarPoints.get(i).pt;

            transformed[0] = target[0];
            transformed[1] = target[1];
            transformed[2] = target[2];

            if(subtractV) {
                transformed[0] -= V[0];
                transformed[1] -= V[1];
                transformed[2] -= V[2];
            }

            if(!printStatus) System.out.printf("Before rotating to maplet space, magnitude is %f\n", MathUtil.vnorm(transformed));

            // The inverse rotation takes centred points into local axes, where x and y lie along
            // ux and uy and z is the height. applyInverseTo writes back into the same array it
            // reads from.
            rotationMatrixToFittedPlane.applyInverseTo(transformed, transformed);
            // The extents are only printed below and do not affect what is written.
            minx = Math.min(transformed[0], minx);
            maxx = Math.max(transformed[0], maxx);
            miny = Math.min(transformed[1], miny);
            maxy = Math.max(transformed[1], maxy);

            if(!printStatus) {
                System.out.printf("After rotating to maplet space, magnitude is %f\n", MathUtil.vnorm(transformed));
                printStatus = true;
            }
            // Each point becomes three doubles, 24 bytes, in the order of lidarPoints.
            FileUtil.writeDoubleAndSwap(os, transformed[0]);
            FileUtil.writeDoubleAndSwap(os, transformed[1]);
            FileUtil.writeDoubleAndSwap(os, transformed[2]);
        }

        os.close();
        System.out.println("from lidar points, rotated to maplet space:");
        System.out.printf("minX:%f\nmaxX:%f\nminY:%f\nmaxY:%f\n", minx, maxx, miny, maxy);
    }

    public void saveMapolaSurfaceToMapletFormat(String filename) throws IOException {
        saveMapolaSurfaceToMapletFormat(null, filename);
    }

    public void saveMapolaSurfaceToMapletFormat(short[] first6Bytes, String filename)
            throws IOException {
        // With leading values given, the header starts with three swapped shorts and ends with
        // flag 0xFF; without them it starts with six zero bytes and ends with 0x00.
        boolean olaMaplet = first6Bytes != null;

        DataOutputStream os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(filename)));

        if (olaMaplet) {
            for (int i = 0; i < 3; i++) {
                os.writeShort(MathUtil.swap(first6Bytes[i]));
            }
        } else {
            for (int i = 0; i < 6; i++) {
                os.writeByte(0);    // write 6 zeros at beginning of file - this is for lidar format
            }
        }

        // Header bytes so far: 6 + 4 (scale) + 2 (halfSize) + 3 = 15. V and the three axes add 48
        // to reach 63, hscale and a zero float add 8 to reach 71, and the flag byte makes 72.
        os.writeFloat((float) scaleKm);
        // Shorts go through MathUtil.swap before writeShort, while the floats are written as
        // DataOutputStream gives them, big-endian.
        os.writeShort(MathUtil.swap((short) halfSize));
        os.writeByte(0x00);
        os.writeByte(0x00);   //no shrink factor
        os.writeByte(0x00);


        //V vector (3 floats), position of the center of the mapola in 3-space
        os.writeFloat((float) V[0]);
        os.writeFloat((float) V[1]);
        os.writeFloat((float) V[2]);
        System.out.printf("writing out V:\n%f\n%f\n%f\n\n", V[0], V[1], V[2]);
        //x axis unit vector (3 floats)
        os.writeFloat((float) ux[0]);
        os.writeFloat((float) ux[1]);
        os.writeFloat((float) ux[2]);
        System.out.printf("writing out ux:\n%f\n%f\n%f\n\n", ux[0], ux[1], ux[2]);
        //Y axis unit vector (3 floats)
        os.writeFloat((float) uy[0]);
        os.writeFloat((float) uy[1]);
        os.writeFloat((float) uy[2]);
        System.out.printf("writing out uy:\n%f\n%f\n%f\n\n", uy[0], uy[1], uy[2]);
        //Z axis unit vector (3 floats)
        os.writeFloat((float) uz[0]);
        os.writeFloat((float) uz[1]);
        os.writeFloat((float) uz[2]);
        System.out.printf("writing out uz:\n%f\n%f\n%f\n\n", uz[0], uz[1], uz[2]);
        double maxHeight = getMaxHeight();
        // hscale * scaleKm equals maxHeight / 30000. Example: maxHeight 0.012 and scaleKm 0.001
        // give hscale 0.4.
        double hscale = calcHscale(maxHeight, this.scaleKm);
        os.writeFloat((float) hscale);
        os.writeFloat(0.0F);

        if(olaMaplet)os.writeByte(0xFF);          //OLA
        else os.writeByte(0x00);    //Maplet
        //finish 72 byte header
        //start of layer 1
        boolean disableRotation = true;
        // disableRotation only prints a warning; V and the axes are still written to the header.
        if(disableRotation) System.out.println("WARNING! Disabling rotation when writing mapolaSurface to Maplet!");

        DescriptiveStatistics albedoStats = new DescriptiveStatistics();
        // Albedo statistics cover only cells 0..2*halfSize on each axis, the same range written
        // below.
        for (int ii = 0; ii <= halfSize * 2; ii++) {
            for (int jj = 0; jj <= halfSize * 2; jj++) {
                albedoStats.addValue(fittedAlbedo[ii][jj]);
            }
        }

        double min = albedoStats.getMin(), max = albedoStats.getMax();
        // Maps the albedo range onto 1..200 before the cap. Example: min 0.1, max 0.3 give z =
        // 995, so 0.2 maps to 100 and 0.3 maps to 200, which is then capped to 199.
        double z = (1.0e0d * 199) / (max - min);
        for (int ii = 0; ii <= halfSize * 2; ii++) {
            for (int jj = 0; jj <= halfSize * 2; jj++) {
                // Dividing by scaleKm*hscale, which is maxHeight/30000, puts the largest absolute
                // height at plus or minus 30000. Example: 0.006 with maxHeight 0.012 gives 15000.
                // The height is read from plane 6 of fittedSurface.
                double height = this.fittedSurface[6][ii][jj] / (scaleKm * hscale);
                short shortVal = (short) ((int) Math.round(height));
                if (shortVal <= -32767 || shortVal >= 32766) {
                    System.out.println("Mapola.saveMapolaSurfaceToMapletFormat() shortval:" + shortVal);
                }
                // writeShort keeps the low 16 bits of the rounded value; unlike the header shorts,
                // it is not passed through MathUtil.swap.
                os.writeShort((int) Math.round(height));

                //albedo scaled to 1..199, 100 if all values are equal
                short albedo = (max == min) ? (short) 100 : (short) (1 + z * (fittedAlbedo[ii][jj] - albedoStats.getMin()));
                // Each cell takes three bytes, a height short followed by an albedo byte.
                os.writeByte(Math.min(199, albedo));
            }
        }


        // pad the file to a multiple of 72 bytes
        int totalWrittenOutSoFar = 72 + (3 * ((2 * halfSize) + 1) * ((2 * halfSize) + 1));
        if (totalWrittenOutSoFar % 72 != 0) {
            int numberExtraBytes = (72 * (totalWrittenOutSoFar / 72 + 1)) - totalWrittenOutSoFar;
            for (int i = 0; i < numberExtraBytes; i++) {
                os.writeByte(0);
            }
        }

        os.close();
    }

    /**
     * get the Statistics of the array values divided by scale
     * @param inputArray values
     * @param scale divisor applied to each value
     * @return statistics of the scaled values
     */
    public Statistics getHeightStats(double[][] inputArray, double scale) {
        // Rows may differ in length because each row's own length is used. A scale of zero gives
        // infinities or NaN under Java double division.
        List<Double> list = new ArrayList<>();
        for(int ii = 0; ii < inputArray.length; ii++) {
            for(int jj = 0 ; jj < inputArray[ii].length; jj++) {
                double scaledHeight = (inputArray[ii][jj] / scale);
                list.add(scaledHeight);
            }
        }
        return new Statistics(list);
    }

    /**
     * Example: maxHeight 0.012 and scaleKm 0.001 give 0.012 / 0.001 / 30000 = 0.0004.
     */
    private double calcHscale(double maxHeight, double scaleKm) {
        // height scale so that the largest height maps to 30000 in the stored short
        return maxHeight / scaleKm / 30000;
    }

    public double gethScale() {
        // Uses the current maxHeight, so the result changes if gmtFitsToLidarSpace later raises
        // it.
        return calcHscale(getMaxHeight(), getScale());
    }

    private double getMaxHeight() {
        return maxHeight;
    }
}
