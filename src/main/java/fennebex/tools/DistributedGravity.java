/*
 * Evaluates the gravity of a constant-density shape model in parallel and writes the merged
 * result. main first gathers evaluation points, each with a normal and a weight: either the plate
 * centers of an OBJ model, weighted by plate area, or the X, Y, Z pixels of a local DTM cube,
 * weighted 1. It splits the point indices into consecutive ranges and runs one
 * GravityFromShapeModel command per range through BatchSubmit. It then reads each job's
 * acceleration and potential files back in job order and deletes them. From a reference potential
 * it derives magnitude, elevation and slope for each point. The rows go either to a text table
 * through writeTable, or to a gravity cube through writeFits plus a per-plate table beside it.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.FileUtil;
import fennebex.util.FitsData;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.JCommanderUsage;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import vtk.vtkIdList;
import vtk.vtkPointLocator;
import vtk.vtkPoints;
import vtk.vtkPolyData;

/**
 * Computes the gravity of a constant-density shape model at its plate centers (or at the pixels of
 * a local DTM fits file) by splitting the points over GravityFromShapeModel jobs run through
 * BatchSubmit, then merges the job outputs into a gravity table (or a gravity fits file) with
 * potential, acceleration, elevation and slope.
 */
public class DistributedGravity implements FENNEBEXTool
{
    /**
     * A throwaway instance, used only to produce the description texts printed by usage() and
     * -shortDescription.
     */
    private static final DistributedGravity defaultObj = new DistributedGravity();

    /**
     * One evaluated point as read back from a job's acceleration and potential files.
     */
    public static class GravityValues
    {
        public String srcAccFile;
        public String srcPotFile;
        public double potential;
        /**
         * Holds the three acceleration components copied from one row of a job's acceleration
         * file.
         */
        public double[] acc = new double[3];
    }

    @Override
    public String shortDescription()
    {
        return "Compute gravity of a shape model in parallel jobs and write a gravity table.";
    }

    /**
     * Builds the help text from the Arguments annotations, wrapped at 100 columns and indented by
     * 4.
     */
    @Override
    public String fullDescription()
    {
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("DistributedGravity");
        JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
        jcUsage.setColumnSize(100);
        jcUsage.usage(builder, 4, arguments.commandDescription);
        return builder.toString();
    }

    public static class Arguments
    {
        private final String commandDescription = ToolsVersion.getVersionString() + "\n\n"
                + "Computes gravitational potential and acceleration of a constant-density shape model at its plate "
                + "centers, split over GravityFromShapeModel jobs, and writes the gravity table read by "
                + "GravityToAncillaryFits and InterpolateFITSGravity: four header lines (name, density, rotation "
                + "rate, reference potential), a line of comma-separated column names and one row per plate. With "
                + "--fits-local the points are the pixels of a local DTM and the output is that fits file with "
                + "gravity planes added, beside it <output file>.gravtab, the table at the plates of the DTM's OBJ.\n";

        @Parameter(names = "-help", help = true)
        private boolean help;

        /**
         * main accepts only "local" or "grid", compared case-insensitively. Any other value prints
         * an error and exits with status 1.
         */
        @Parameter(names = "--batch-type", description = "<local|grid> run the jobs on this machine or on the grid engine.")
        private String batchType = "local";

        /**
         * main clamps this to between 1 and the number of points, so no job gets an empty index
         * range.
         */
        @Parameter(names = "--num-jobs", description = "<n> number of jobs the points are split over. Default is the number of processors.")
        private int numJobs = Runtime.getRuntime().availableProcessors();

        @Parameter(names = "--num-slots", description = "<n> slots per grid engine job.")
        private int numSlots = 1;

        @Parameter(names = "--werner", description = "Use the Werner and Scheeres algorithm (default).")
        private boolean werner = false;

        /**
         * main passes CHENG only when this flag is set and WERNER otherwise, whatever --werner
         * holds.
         */
        @Parameter(names = "--cheng", description = "Use the Cheng algorithm.")
        private boolean cheng = false;

        @Parameter(names = "--centers", description = "Evaluate at the plate centers (default).")
        private boolean centers = false;

        @Parameter(names = "-d", description = "<density> density of the shape model in g/cm^3.")
        private double density = 1.0;

        @Parameter(names = "-r", description = "<rate> rotation rate of the shape model in rad/s.")
        private double rotationRate = 0.0;

        @Parameter(names = "--gravConst", description = "<G> gravitational constant in m^3/(kg s^2).")
        private double gravConst = 6.67408e-11;

        @Parameter(names = "--sigma-global", description = "<file> vertex sigma file. Accepted for the pipeline's "
                + "command line; the gravity products carry no uncertainty, so it is not read.")
        private String sigmaGlobal = "";

        @Parameter(names = "--sigmaFileType", description = "<type> format of the --sigma-global file.")
        private String sigmaFileType = "";

        @Parameter(names = "--output-folder", description = "<folder> folder for the jobs' files. Default is the current folder.")
        private String outputFolder = ".";

        /**
         * The file gets the reference potential as a single number on one line, which is the form
         * --ref-potential reads back.
         */
        @Parameter(names = "--save-ref-potential", description = "<file> save the reference potential to this file.")
        private String saveRefPotential = "";

        @Parameter(names = "--ref-potential", description = "<file> read the reference potential from this file "
                + "(as written by --save-ref-potential) instead of computing it.")
        private String refPotential = "";

        @Parameter(names = "--min-ref-potential", description = "Use the minimum potential as the reference potential. "
                + "Default is the area-weighted mean potential.")
        private boolean minRefPotential = false;

        @Parameter(names = "--fits-local", description = "<fitsFile> evaluate at the X, Y, Z pixels of this local DTM "
                + "and write it with gravity planes added to the output file.")
        private String fitsLocal = "";

        /**
         * Kilometres, like the point coordinates that vtkPointLocator searches.
         */
        @Parameter(names = "--tilt-radius", description = "<km> radius within which surface normals are averaged "
                + "for the slope. Default 0 uses the normal at the point.")
        private double tiltRadius = 0.0;

        @Parameter(description = "<shape model> <output file>")
        private List<String> files = new ArrayList<>();

        @Parameter(names = "-shortDescription", hidden = true)
        private boolean shortDescription = false;
    }

    private static void usage()
    {
        System.out.println("");
        System.out.println(defaultObj.fullDescription());
    }

    public static void main(String[] args) throws Exception
    {
        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try
        {
            command.parse(args);
        }
        catch (ParameterException ex)
        {
            usage();
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            System.exit(1);
        }
        if (arg.shortDescription)
        {
            System.out.println(defaultObj.shortDescription());
            System.exit(0);
        }
        // Running with no arguments at all prints the help and exits with status 0 rather than 1.
        if (args.length < 1 || arg.help)
        {
            usage();
            System.exit(0);
        }
        if (arg.files.size() != 2)
        {
            usage();
            System.out.println("ERROR! A shape model and an output file are required!");
            System.exit(1);
        }
        // Example: "--batch-type local --num-jobs 1" gives LOCAL_SEQUENTIAL, while "--batch-type
        // grid --num-slots 4" gives the grid type that BatchType.getSlotsType returns for 4 slots.
        BatchType batchType;
        if (arg.batchType.equalsIgnoreCase("local"))
            batchType = arg.numJobs > 1 ? BatchType.LOCAL_PARALLEL_MAKE : BatchType.LOCAL_SEQUENTIAL;
        else if (arg.batchType.equalsIgnoreCase("grid"))
            batchType = BatchType.getSlotsType(arg.numSlots);
        else
        {
            System.out.println("ERROR! --batch-type must be local or grid, not " + arg.batchType);
            System.exit(1);
            // System.exit is not known to the compiler to end the method, so this return is what
            // lets batchType count as assigned below.
            return;
        }
        // The paths are made absolute because they are written into job commands, which may not
        // run in this folder.
        File shapeFile = new File(arg.files.get(0)).getAbsoluteFile();
        File outFile = new File(arg.files.get(1)).getAbsoluteFile();
        File outputFolder = new File(arg.outputFolder).getAbsoluteFile();
        outputFolder.mkdirs();

        // The VTK native libraries must be loaded before the first vtk object below is created.
        NativeLibraryLoader.loadVtkLibraries();

        // Points to evaluate, the surface normal and the weight (plate area) at each.
        double[][] points;
        double[][] normals;
        double[] weights;
        double[][][] fitsData = null;
        File pointsFile = null;
        // Planes 3, 4 and 5 of the cube are read as X, Y and Z, following the LAT, LON, RAD, X, Y,
        // Z order of PlaneInfo.first6HTags.
        if (arg.fitsLocal.length() > 0)
        {
            int[] axes = new int[3];
            fitsData = FitsUtil.loadFits(arg.fitsLocal, axes);
            int numRows = fitsData[0].length;
            int numCols = fitsData[0][0].length;
            points = new double[numRows * numCols][];
            normals = new double[points.length][];
            weights = new double[points.length];
            for (int i = 0; i < numRows; i++)
                for (int j = 0; j < numCols; j++)
                {
                    // Points are stored row-major, and writeFits unpacks them with the same
                    // formula. Example: with 3 columns, pixel (2, 1) is point 7.
                    int k = i * numCols + j;
                    points[k] = fitsPoint(fitsData, i, j);
                    normals[k] = gridNormal(fitsData, i, j);
                    weights[k] = 1.0;
                }
            // One "x y z" line per pixel, in the same row-major order. The jobs read it through
            // -evaluate FILE, and it is deleted after the merge.
            pointsFile = new File(outputFolder, outFile.getName() + "-points.txt");
            try (PrintWriter pw = new PrintWriter(pointsFile))
            {
                for (double[] pt : points)
                    pw.println(pt[0] + " " + pt[1] + " " + pt[2]);
            }
        }
        else
        {
            // Each cell is taken as a triangle from its first three point ids. The plate area
            // becomes the weight used by referencePotential and meanNormals.
            vtkPolyData polyData = PolyDataUtil.loadOBJShapeModel(shapeFile.getPath());
            int numPlates = (int) polyData.GetNumberOfCells();
            points = new double[numPlates][];
            normals = new double[numPlates][];
            weights = new double[numPlates];
            vtkIdList idList = new vtkIdList();
            for (int i = 0; i < numPlates; i++)
            {
                polyData.GetCellPoints(i, idList);
                double[] p0 = polyData.GetPoint(idList.GetId(0));
                double[] p1 = polyData.GetPoint(idList.GetId(1));
                double[] p2 = polyData.GetPoint(idList.GetId(2));
                points[i] = new double[3];
                normals[i] = new double[3];
                MathUtil.triangleCenter(p0, p1, p2, points[i]);
                MathUtil.triangleNormal(p0, p1, p2, normals[i]);
                weights[i] = MathUtil.triangleArea(p0, p1, p2);
            }
        }

        // Split the points over the jobs; job k writes <shape>-potential.txt<suffix>k and
        // <shape>-acceleration.txt<suffix>k in the output folder, the names CompileGravResults reads.
        int numJobs = Math.max(1, Math.min(arg.numJobs, points.length));
        // Putting the output file name into the suffix keeps the job files of different runs
        // sharing one output folder apart.
        String suffix = "-" + outFile.getName() + "-";
        List<String> commands = new ArrayList<>();
        for (int k = 0; k < numJobs; k++)
        {
            // The (long) cast keeps k times points.length from overflowing int. Example: 10 points
            // over 3 jobs gives the boundaries 0, 3, 6 and 10.
            long start = (long) k * points.length / numJobs;
            long end = (long) (k + 1) * points.length / numJobs;
            StringBuilder sb = new StringBuilder("GravityFromShapeModel");
            sb.append(" -plateModel '").append(shapeFile.getPath()).append("'");
            sb.append(" -algorithm ").append(arg.cheng ? "CHENG" : "WERNER");
            sb.append(" -density ").append(arg.density);
            sb.append(" -rotation ").append(arg.rotationRate);
            sb.append(" -gravConst ").append(arg.gravConst);
            // Without this option, the merge below still pairs the i-th merged result with
            // points[i]. The jobs' outputs must therefore follow this index order.
            if (pointsFile != null)
                sb.append(" -evaluate FILE -filename '").append(pointsFile.getPath()).append("'");
            sb.append(" -startIndex ").append(start).append(" -endIndex ").append(end);
            sb.append(" -suffix '").append(suffix).append(k).append("'");
            sb.append(" -outputFolder '").append(outputFolder.getPath()).append("'");
            commands.add(sb.toString());
        }
        // The job files are read right after this call, so the merge relies on every job having
        // finished by the time it returns.
        BatchSubmit.submitJobs(commands, outputFolder.getPath(), batchType, numJobs);

        // Merge the jobs' results in job order.
        String baseName = shapeFile.getName();
        List<GravityValues> values = new ArrayList<>();
        List<File> jobFiles = new ArrayList<>();
        for (int k = 0; k < numJobs; k++)
        {
            File accFile = new File(outputFolder, baseName + "-acceleration.txt" + suffix + k);
            File potFile = new File(outputFolder, baseName + "-potential.txt" + suffix + k);
            // The acceleration file is read as rows of three values starting at column 0. The
            // potential file is read as one value per line. Only as many acceleration rows as
            // there are potentials are used.
            List<double[]> acc = FileUtil.loadPointDataArray(accFile.getPath(), 0);
            List<Double> pot = FileUtil.getFileLinesAsDoubleList(potFile.getPath());
            for (int i = 0; i < pot.size(); i++)
            {
                GravityValues v = new GravityValues();
                v.potential = pot.get(i);
                System.arraycopy(acc.get(i), 0, v.acc, 0, 3);
                values.add(v);
            }
            jobFiles.add(accFile);
            jobFiles.add(potFile);
            // The per-job csv files are not read here. They are only listed so they get deleted
            // with the others.
            jobFiles.add(new File(outputFolder, baseName + "-gravity" + suffix + k + ".csv"));
        }
        // This check runs before any deletion, so the job files of a short run stay in the output
        // folder.
        if (values.size() != points.length)
        {
            throw new RuntimeException("ERROR! The jobs returned " + values.size() + " results for " + points.length
                    + " points!");
        }
        for (File f : jobFiles)
            f.delete();
        if (pointsFile != null)
            pointsFile.delete();

        double refPotential = referencePotential(arg, values, weights);
        if (arg.saveRefPotential.length() > 0)
        {
            try (PrintWriter pw = new PrintWriter(arg.saveRefPotential))
            {
                pw.println(refPotential);
            }
            System.out.println("Saved reference potential " + refPotential + " J/kg to " + arg.saveRefPotential);
        }

        double[][] meanNormals = meanNormals(points, normals, weights, arg.tiltRadius);
        // Columns follow FennebexDataType.gravityPlanes: acc x, y, z, |acc|, potential, elevation, slope.
        double[][] gravity = new double[points.length][];
        for (int i = 0; i < points.length; i++)
        {
            GravityValues v = values.get(i);
            double gMag = MathUtil.vnorm(v.acc);
            // Elevation is potential above the reference divided by the gravity magnitude, in
            // metres. Example: potential -2.0, reference -2.1 and magnitude 1e-4 give 1000.
            double elevation = (v.potential - refPotential) / gMag;
            // The slope is the angle between the outward normal and the direction opposite to
            // gravity; NaN gravity (e.g. Werner at a vertex) gives a NaN slope.
            double cos = -MathUtil.vdot(meanNormals[i], v.acc) / gMag;
            // Rounding can push cos slightly past plus or minus 1, where acos returns NaN, so it
            // is clamped first. Example: 1.0000000002 becomes 1, giving a slope of 0. A NaN cos
            // passes through Math.max and Math.min unchanged.
            double slope = Math.toDegrees(Math.acos(Math.max(-1.0, Math.min(1.0, cos))));
            gravity[i] = new double[] { v.acc[0], v.acc[1], v.acc[2], gMag, v.potential, elevation, slope };
        }

        if (fitsData != null)
        {
            writeFits(arg, fitsData, gravity, refPotential, outFile);
            // Beside it, the table GravityToAncillaryFits reads with the OBJ made from the same DTM:
            // one row per plate of that OBJ, at its center, the mean of its corners' values.
            vtkPolyData plates = PolyDataUtil2.loadLocalFitsLLRModel(arg.fitsLocal, null);
            // Both arrays start at zero, and each corner adds one third of its value. The slope
            // and elevation columns are therefore corner means, not values recomputed at the
            // center.
            double[][] centers = new double[(int) plates.GetNumberOfCells()][3];
            double[][] plateGravity = new double[centers.length][gravity[0].length];
            vtkIdList ids = new vtkIdList();
            for (int i = 0; i < centers.length; i++)
            {
                plates.GetCellPoints(i, ids);
                for (int c = 0; c < 3; c++)
                {
                    int id = (int) ids.GetId(c);
                    for (int k = 0; k < 3; k++)
                        centers[i][k] += points[id][k] / 3;
                    for (int g = 0; g < plateGravity[i].length; g++)
                        plateGravity[i][g] += gravity[id][g] / 3;
                }
            }
            writeTable(arg, shapeFile, centers, plateGravity, refPotential, new File(outFile.getPath() + ".gravtab"));
        }
        else
            writeTable(arg, shapeFile, points, gravity, refPotential, outFile);
    }

    /**
     * Reference potential: read from --ref-potential, else the minimum potential with
     * --min-ref-potential, else the mean potential weighted by plate area.
     */
    private static double referencePotential(Arguments arg, List<GravityValues> values, double[] weights)
            throws IOException
    {
        if (arg.refPotential.length() > 0)
        {
            // Only the first whitespace-separated token of the first line is parsed. An empty or
            // non-numeric file makes parseDouble throw.
            String first = FileUtil.getFirstLine(arg.refPotential).trim().split("\\s+")[0];
            return Double.parseDouble(first);
        }
        if (arg.minRefPotential)
        {
            double min = Double.POSITIVE_INFINITY;
            for (GravityValues v : values)
                min = Math.min(min, v.potential);
            return min;
        }
        // Area-weighted mean. Example: areas 1 and 3 with potentials -2 and -4 give (-2 - 12) / 4
        // = -3.5. A total weight of 0 gives NaN.
        double sum = 0;
        double totalWeight = 0;
        for (int i = 0; i < values.size(); i++)
        {
            sum += weights[i] * values.get(i).potential;
            totalWeight += weights[i];
        }
        return sum / totalWeight;
    }

    /**
     * Weighted mean of the unit normals of the points within radius of each point; a radius of 0
     * keeps each point's own normal.
     */
    private static double[][] meanNormals(double[][] points, double[][] normals, double[] weights, double radius)
    {
        double[][] mean = new double[points.length][3];
        if (radius <= 0)
        {
            for (int i = 0; i < points.length; i++)
                MathUtil.vhat(normals[i], mean[i]);
            return mean;
        }
        // The locator is built over the points themselves, so every radius search also returns
        // point i.
        vtkPoints vtkPts = new vtkPoints();
        for (double[] pt : points)
            vtkPts.InsertNextPoint(pt);
        vtkPolyData pd = new vtkPolyData();
        pd.SetPoints(vtkPts);
        vtkPointLocator locator = new vtkPointLocator();
        locator.SetDataSet(pd);
        locator.BuildLocator();
        vtkIdList ids = new vtkIdList();
        double[] unit = new double[3];
        for (int i = 0; i < points.length; i++)
        {
            locator.FindPointsWithinRadius(radius, points[i], ids);
            for (int k = 0; k < ids.GetNumberOfIds(); k++)
            {
                int j = (int) ids.GetId(k);
                // Each neighbour normal is made a unit vector before weighting, so only the
                // weights set its influence. The sum is normalized afterwards.
                MathUtil.vhat(normals[j], unit);
                for (int c = 0; c < 3; c++)
                    mean[i][c] += weights[j] * unit[c];
            }
            MathUtil.vhat(mean[i], mean[i]);
        }
        return mean;
    }

    private static double[] fitsPoint(double[][][] data, int i, int j)
    {
        // Reads planes 3, 4 and 5, the X, Y and Z planes of the DTM cube.
        return new double[] { data[3][i][j], data[4][i][j], data[5][i][j] };
    }

    /**
     * Normal of a DTM pixel from the differences to its neighbouring pixels, turned outward (away
     * from the body center).
     */
    private static double[] gridNormal(double[][][] data, int i, int j)
    {
        int rows = data[0].length;
        int cols = data[0][0].length;
        double[] du = new double[3];
        double[] dv = new double[3];
        // Central differences along the row and down the column. At an edge the clamped index
        // gives a one-sided difference; for example, j = 0 uses the pixels at columns 1 and 0.
        MathUtil.vsub(fitsPoint(data, i, Math.min(j + 1, cols - 1)), fitsPoint(data, i, Math.max(j - 1, 0)), du);
        MathUtil.vsub(fitsPoint(data, Math.min(i + 1, rows - 1), j), fitsPoint(data, Math.max(i - 1, 0), j), dv);
        double[] n = new double[3];
        // The cross product is left unnormalized, because meanNormals turns every normal into a
        // unit vector.
        MathUtil.vcrss(du, dv, n);
        // Outward here means pointing along the position vector, which takes the body center to be
        // the origin.
        if (MathUtil.vdot(n, fitsPoint(data, i, j)) < 0)
            MathUtil.vminus(n, n);
        return n;
    }

    private static void writeTable(Arguments arg, File shapeFile, double[][] points, double[][] gravity,
            double refPotential, File outFile) throws IOException
    {
        List<String> cols = new ArrayList<>();
        cols.add("X (km)");
        cols.add("Y (km)");
        cols.add("Z (km)");
        for (FennebexDataType type : FennebexDataType.gravityPlanes)
            cols.add(type.getHeaderValueWithUnits());
        StringBuilder names = new StringBuilder();
        for (String col : cols)
            names.append(names.length() > 0 ? "," : "").append(String.format("%21s", col));
        // The header lines are padded to at least 21 characters, the width of the first column.
        try (PrintWriter pw = new PrintWriter(outFile))
        {
            pw.println(String.format("%-26s %-21s", "Shape Model", shapeFile.getName()));
            pw.println(String.format("%-26s %-21s", "Density (g/cm^3)", arg.density));
            pw.println(String.format("%-26s %-21s", "Rotation Rate (rad/s)", arg.rotationRate));
            pw.println(String.format("%-26s %-21s", "Reference Potential (J/kg)", refPotential));
            pw.println(names);
            for (int i = 0; i < points.length; i++)
            {
                StringBuilder row = new StringBuilder();
                // Coordinates are written in fixed point with 14 decimals. Gravity values use
                // %21.14e, so very small accelerations keep their significant digits.
                row.append(String.format("%21.14f,%21.14f,%21.14f", points[i][0], points[i][1], points[i][2]));
                for (double value : gravity[i])
                    row.append(String.format(",%21.14e", value));
                pw.println(row);
            }
        }
        System.out.println("Wrote gravity table " + outFile.getPath());
    }

    /**
     * Writes the local DTM with the gravity planes appended, its header copied from the DTM.
     */
    private static void writeFits(Arguments arg, double[][][] inData, double[][] gravity, double refPotential,
            File outFile) throws Exception
    {
        int numPlanes = inData.length;
        int numRows = inData[0].length;
        int numCols = inData[0][0].length;
        double[][][] outData = new double[numPlanes + gravity[0].length][][];
        // The input planes are reused by reference. Gravity plane g gets column g of the row for
        // pixel (i, j) at i * numCols + j.
        for (int p = 0; p < numPlanes; p++)
            outData[p] = inData[p];
        for (int g = 0; g < gravity[0].length; g++)
        {
            outData[numPlanes + g] = new double[numRows][numCols];
            for (int i = 0; i < numRows; i++)
                for (int j = 0; j < numCols; j++)
                    outData[numPlanes + g][i][j] = gravity[i * numCols + j][g];
        }
        // The plane names must line up with outData: first the planes read from the input file,
        // then one per gravity column.
        List<PlaneInfo> planeList = FennebexFits.planesFromFits(arg.fitsLocal);
        for (FennebexDataType type : FennebexDataType.gravityPlanes)
            planeList.add(type.getPlaneInfo());

        // The header is copied from the input DTM, and only the density, rotation rate and
        // reference potential cards are set here.
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(new File(arg.fitsLocal));
        hdrBuilder.setVCbyHeaderTag(HeaderTag.DENSITY, arg.density, HeaderTag.DENSITY.comment());
        hdrBuilder.setVCbyHeaderTag(HeaderTag.ROT_RATE, arg.rotationRate, HeaderTag.ROT_RATE.comment());
        hdrBuilder.setVCbyHeaderTag(HeaderTag.REF_POT, refPotential, HeaderTag.REF_POT.comment());
        // Stays UNKNOWN when the copied header has no DATASRC card.
        SrcProductType srcType = SrcProductType.UNKNOWN;
        if (hdrBuilder.containsKey(HeaderTag.DATASRC.toString()))
            srcType = SrcProductType.getType(hdrBuilder.getCard(HeaderTag.DATASRC.toString()).getValue());
        FitsData fitsData = new FitsData.FitsDataBuilder(outData, false).setAltProdType(FennebexDataType.DTM)
                .setSrcProdType(srcType).build();
        FennebexFits.saveDataCubeFits(fitsData, planeList, outFile.getPath(), hdrBuilder, FitsHeaderType.DTMLOCALALTWG,
                false);
        System.out.println("Wrote gravity fits " + outFile.getPath());
    }

    /**
     * Puts the density, rotation rate and reference potential of a gravity table (the last word of
     * its lines 2 to 4) into the header builder.
     */
    public static FitsHdr.FitsHdrBuilder parseGravityHeader(String gravityFile, FitsHdr.FitsHdrBuilder hdrBuilder)
            throws IOException
    {
        HeaderTag[] tags = { HeaderTag.DENSITY, HeaderTag.ROT_RATE, HeaderTag.REF_POT };
        try (BufferedReader in = new BufferedReader(new FileReader(gravityFile)))
        {
            // Skips the shape-model line.
            in.readLine();
            for (HeaderTag tag : tags)
            {
                String line = in.readLine();
                // A file that ends early throws an IOException that names the missing tag, instead
                // of setting only some of the three cards.
                if (line == null)
                    throw new IOException("ERROR! " + gravityFile + " ends before its " + tag + " line!");
                String[] tokens = line.trim().split("\\s+");
                hdrBuilder.setVCbyHeaderTag(tag, StringUtil.parseSafeD(tokens[tokens.length - 1]), tag.comment());
            }
        }
        return hdrBuilder;
    }
}
