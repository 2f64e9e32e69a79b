/*
 * Converts binary OLA level 2 lidar files into records for the SQLite database built by the
 * inherited run method. getNextRecord reads the records one at a time. main fills the static
 * configuration before constructing the generator, because the constructor already opens the first
 * file from lidarFileList. Each record is read at fixed byte offsets with byte-swapped doubles.
 * Its position values are divided by 1000, and it is flagged as noise by flag status, ignored time
 * ranges, emission angle or range. Records are flagged, never dropped. The reference shape model
 * is loaded lazily and also serves the emission angle ray casts. After run, an optional pass
 * rereads the finished database and writes its points and albedo as a binary VTK point cloud.
 */
package fennebex.tools;

import fennebex.util.Database;
import fennebex.util.DoublePair;
import fennebex.util.FileUtil;
import fennebex.util.LidarSqlDatabaseGenerator;
import fennebex.util.MathUtil;
import fennebex.util.SmallBodyModel;
import fennebex.util.TimeUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import vtk.vtkCellArray;
import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataWriter;

public class OLAL2SqlDatabaseGenerator extends LidarSqlDatabaseGenerator {
    private static String pathToFilelist = null;
    private static String shapeModelPath = null;
    private static String dbName = null;
    private static SmallBodyModel smallBodyModel = null;
    /**
     * Queue of files still to read; openNextFile takes and removes the head each time it opens a
     * file.
     */
    private static ArrayList<String> lidarFileList;
    /**
     * Defaults to an empty list, so the time-range check works when no noise file is given.
     */
    private static List<DoublePair>ignoreTimeRangeList = new ArrayList<>();
    /**
     * Null disables the emission filter. Otherwise it holds an inclusive [min, max] range in
     * degrees, parsed from "min,max".
     */
    private static double[] validEmissionInterval = null;
    /**
     * Null disables the range filter. Otherwise it holds an inclusive [min, max] compared against
     * the range value computed in getNextRecord.
     */
    private static double[] validRangeInterval = null;

    private static final String usage = ToolsVersion.getVersionString() +
            "\n\n" +
            "This program takes binary OLA level2 lidar data and stores it an SQLite database for future querying.\n" +
            "\n" +
            "Usage: OLAL2SqlDatabaseGenerator [options] <lidar-data-file-path> <reference-shape-model> <database-path>\n" +
            "\n" +
            "Where:\n" +
            "  <lidar-data-file-path>     = path to file containing list of level 2 lidar data files\n" +
            "  <reference-shape-model>    = path to the reference shape model in OBJ format. You should use the \n" +
            "                               best shape model available since the points in the database will be aligned" +
            "                               using this reference shape model." +
            "  <database-path>            = path where database should be saved to\n" +
            "\n" +
            "Options:\n" +
            "  --noise-time-ranges < file> = path to file containing list of time ranges which are noise. All data points\n" +
            "                               within the time ranges specified will have the noise flag set to true when\n" +
            "                               imported into the SQLite database. This is an alternative to setting the\n" +
            "                               flag_status field to invalid in the original data. The format of the file\n" +
            "                               is as follows. Each line must contain exactly 2 ephemeris time floating point\n" +
            "                               values seperated by spaces. The first time is the start time of the interval\n" +
            "                               and the second time is the end time of the interval. Any lidar values acquired\n" +
            "                               within any of these time intervals will be imported into the database with the\n" +
            "                               noise field set to true.\n" +
            "  --range-interval <min>,<max> = Mark as noise any shots whose range is outside this interval. Units: meters\n" +
            "  --emission-interval <min>,<max> = Mark as noise any shots whose emission angle is outside this interval. Units: degrees\n" +
            "  --dumpVTK < file> = Save database in VTK format.  Much faster for ErrorFromSQL queries.\n";

    /**
     * The stream for the current file, replaced each time openNextFile moves on to another file.
     */
    private DataInputStream in;

    /**
     * Opens the first lidar file straight away, so lidarFileList must already be loaded, as main
     * does.
     */
    public OLAL2SqlDatabaseGenerator() throws IOException {
        openNextFile();
    }

    /**
     * Return the emission angle for the Record.
     *
     * @param smallBodyModel The shape model to use for normal at the intersection point
     */
    private double getEmissionAngle(SmallBodyModel smallBodyModel, Database.Record record)
    {
        // The boresight runs from the spacecraft position to the lidar point and is then
        // normalised in place.
        double[] boresight = { record.pt[0] - record.scpos[0], record.pt[1] - record.scpos[1],
                record.pt[2] - record.scpos[2] };

        MathUtil.vhat(boresight, boresight);

        double[] intersectPoint = new double[3];
        // Casts a ray from the spacecraft along the boresight. A negative cell id means the ray
        // hits no plate.
        int cellId = smallBodyModel.computeRayIntersection(record.scpos, boresight, intersectPoint);

        // There are cases where we have a lidar point but no ray intersection.
        // If this is the case, return a negative emission that we can use as a
        // flag to mark the point as noise.
        if (cellId < 0) {
            // A sentinel that lies outside any interval given in ordinary degree values, so a shot
            // with no hit ends up flagged as noise.
            return -1000000.0;
        }

        double[] normal = smallBodyModel.getCellNormals().GetTuple3(cellId);

        // make boresight point in opposite direction of ray
        boresight[0] = -boresight[0];
        boresight[1] = -boresight[1];
        boresight[2] = -boresight[2];

        return Math.toDegrees(MathUtil.vsep(normal, boresight));
    }

    private boolean isInEmissionInterval(Database.Record record) {
        // With no interval set, every record passes and the costly ray cast is skipped.
        if (validEmissionInterval == null) {
            return true;
        }
        double emission = getEmissionAngle(smallBodyModel, record);
        return (emission >= validEmissionInterval[0] && emission <= validEmissionInterval[1]);
    }

    private boolean isInRangeInterval(double range) {
        if (validRangeInterval == null) {
            return true;
        }
        return (range >= validRangeInterval[0] && range <= validRangeInterval[1]);
    }

    /**
     * Returns false when no files remain, or when the next file is empty or missing. An empty or
     * missing file ends all reading, even if later files exist. The previous stream is closed
     * before that size check, so it is closed in either case.
     */
    private boolean openNextFile() throws IOException
    {
        if (lidarFileList.isEmpty()) {
            return false;
        }

        if (in != null) {
            in.close();
        }

        // stop at empty or missing files
        if (new File(lidarFileList.get(0)).length() <= 0) {
            System.out.println("Error: file " + lidarFileList.get(0) + " is empty or does not exist");
            return false;
        }

        in = new DataInputStream(new BufferedInputStream(new FileInputStream(lidarFileList.get(0))));
        lidarFileList.remove(0);

        return true;
    }

    /**
     * Reads byte by byte and ignores the return value, so skipping past end of file raises no
     * error.
     */
    private void skip(int n) throws IOException {
        for (int i = 0; i < n; i++) {
            in.read();
        }
    }

    /**
     * Each call reads one fixed-size record. The probe byte read here and the skips give 1+17+32
     * bytes before the time, then 8 time, 14 skipped, 2 flag, 8 range, 24 skipped, 8 albedo, 24
     * point, 24 skipped and 24 spacecraft bytes, for 186 bytes per record. An IOException is
     * printed and yields null, the same value returned at end of input.
     */
    @Override
    protected Database.Record getNextRecord()
    {
        Database.Record record = null;

        try {
            // If we are at the end of the file, try to go to the next file
            if (in == null || in.read() < 0) {
                boolean opened = openNextFile();
                if (opened == false) {
                    return null;
                }
                // The probe byte of the new file's first record is consumed here, so the record
                // layout stays aligned just as in the non-empty case.
                in.read();
            }

            // Skip over the first 17 fields
            skip(17);

            // Now skip over header.item 26 which is 8 x 4 bytes long
            skip(32);

            record = new Database.Record();

            // read ET
            record.et = FileUtil.readDoubleAndSwap(in);

            skip(14);

            // read flag status field
            short flagStatus = MathUtil.swap(in.readShort());
            // Flag status = 0 - valid data, return power was high enough to estimate range
            // Flag status = 1 - potentially valid data, return power not high enough to estimate accurate range
            // Everything else, invalid and should be marked noise
            record.noise = (byte)((flagStatus == 0 || flagStatus == 1) ? 0 : 1);

            // mark points inside any of the noise time ranges
            if (DoublePair.containsValue(ignoreTimeRangeList, record.et)) {
                record.noise = 1;
            }

            // read range
            double range = FileUtil.readDoubleAndSwap(in) / 1000.0;

            // Skip over 24 bytes (status, atlas_id, frame_number and shot_number are not used).
            skip(24);

            // TODO -- is the albedo the field I want??
            record.albedo = FileUtil.readDoubleAndSwap(in);

            record.pt[0] = FileUtil.readDoubleAndSwap(in) / 1000.0;
            record.pt[1] = FileUtil.readDoubleAndSwap(in) / 1000.0;
            record.pt[2] = FileUtil.readDoubleAndSwap(in) / 1000.0;

            skip(24);

            record.scpos[0] = FileUtil.readDoubleAndSwap(in) / 1000.0;
            record.scpos[1] = FileUtil.readDoubleAndSwap(in) / 1000.0;
            record.scpos[2] = FileUtil.readDoubleAndSwap(in) / 1000.0;

            // do all point filtering here
            if (!isInEmissionInterval(record)) {
                record.noise = 1;
            }
            if (!isInRangeInterval(range)) {
                record.noise = 1;
            }
        } catch (IOException e) {
            e.printStackTrace();
            record = null;
        }

        return record;
    }

    @Override
    protected SmallBodyModel getSmallBodyModel()
    {
        // Loaded once and cached in the static field that getEmissionAngle also uses. A load
        // failure prints the error and exits with status 1.
        if (smallBodyModel == null) {
            try {
                vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(shapeModelPath);
                smallBodyModel = new SmallBodyModel(polydata);
            } catch (Exception e) {
                e.printStackTrace();
                System.exit(1);
            }
        }
        return smallBodyModel;
    }

    @Override
    protected String getDatabasePath()
    {
        return dbName;
    }

    /**
     * Reopens the database built by run and reads every record by index, adding each point as its
     * own single-vertex cell with its albedo as a float array. The result is written in VTK's
     * binary legacy polydata format. Any exception is printed and not rethrown, so main still
     * returns normally.
     */
    private static void writeVTKDatabase(String vtkDatabase) {
        try {
            Database olaPoints = new Database(dbName, true);
            int dbSize = (int) olaPoints.size();
            long startTime = Instant.now().getEpochSecond();

            vtkPolyData pointSet = new vtkPolyData();
            vtkPoints vtkPoints1 = new vtkPoints();
            vtkCellArray cells = new vtkCellArray();
            vtkFloatArray albedo = new vtkFloatArray();
            albedo.SetName("albedo");
            pointSet.SetPoints(vtkPoints1);
            pointSet.SetVerts(cells);
            pointSet.GetPointData().AddArray(albedo);

            for (long index = 0; index < dbSize; index++) {
                // Reports progress every 1% of the records. The dbSize >= 100 guard keeps
                // dbSize/100 from being zero in the modulo. For example, 250 records report at
                // every second index, and index 100 shows 100 / 2.5 = 40%.
                if (index > 0 && dbSize >= 100 && (index % (dbSize/100)) == 0) {
                    double pctDone = index / (dbSize * 0.01);
                    System.out.printf("%s: read %d of %d points from %s.  %.0f%% complete, projected finish %s\n",
                            TimeUtil.now(), index, dbSize, dbName, pctDone,
                            TimeUtil.estimatedFinish(startTime, pctDone));
                }
                Database.Record r = olaPoints.get(index);
                vtkPoints1.InsertNextPoint(r.pt.clone());
                vtkIdList idl = new vtkIdList();
                // Points are inserted in index order, so the vertex id for record n is n.
                idl.InsertNextId((int) index);
                cells.InsertNextCell(idl);
                albedo.InsertNextValue((float) r.albedo);
            }

            olaPoints.close();

            vtkPolyDataWriter writer = new vtkPolyDataWriter();
            writer.SetInputData(pointSet);
            writer.SetFileName(vtkDatabase);
            writer.SetFileTypeToBinary();
            writer.Update();

            System.out.printf("%s: wrote %s\n", TimeUtil.now(), vtkDatabase);

        } catch (Exception e) {
            System.err.printf("%s: Can't write %s\n", TimeUtil.now(), vtkDatabase);
            e.printStackTrace(System.err);
        }

    }
    /**
     * Load a file containing 2 ephemeris time values per line on every line. The 2 et values represent
     * the start and end times of a time interval to ignore. The format of the file is as follows.
     *   <start_et1> <end_et1>
     *   <start_et2> <end_et2>
     *   etc
     * The tokens on each line are separated by spaces.
     */
    private static List<DoublePair> loadIgnoreTimeRangeList(String ignoreListFile) throws IOException
    {
        // Each line must contain at least two numbers separated by whitespace. A blank line or a
        // line with a single token throws, and the exception propagates out of main.
        ArrayList<String> lines = FileUtil.getFileLinesAsStringList(ignoreListFile);
        ArrayList<DoublePair> pairs = new ArrayList<DoublePair>();
        for (String line : lines) {
            String tokens[] = line.trim().split("\\s+");
            double low = Double.parseDouble(tokens[0].trim());
            double high = Double.parseDouble(tokens[1].trim());
            DoublePair pair = new DoublePair(low, high);
            pairs.add(pair);
        }

        return pairs;
    }

    private static void usage() {
        System.out.println(usage);
        System.exit(1);
    }

    public static void main(String[] args) throws IOException
    {
        int i;

        String noiseRangeListFile = null;
        String vtkDatabaseName = null;

        // Option parsing works as in the other tools: value options take the next argument, and
        // the first unknown token stops the loop. For example, "--emission-interval 0,60" gives
        // [0.0, 60.0].
        for (i = 0; i < args.length; i++) {
            if (args[i].equals("--noise-time-ranges")) {
                noiseRangeListFile = args[++i];
            } else if (args[i].equals("--emission-interval")) {
                String[] vals = args[++i].split(",");
                validEmissionInterval = new double[2];
                validEmissionInterval[0] = Double.parseDouble(vals[0]);
                validEmissionInterval[1] = Double.parseDouble(vals[1]);
            } else if (args[i].equals("--range-interval")) {
                String[] vals = args[++i].split(",");
                validRangeInterval = new double[2];
                validRangeInterval[0] = Double.parseDouble(vals[0]);
                validRangeInterval[1] = Double.parseDouble(vals[1]);
            } else if (args[i].equals("--dumpVTK")) {
                vtkDatabaseName = args[++i];
            } else {
                break;
            }
        }

        int numberRequiredArgs = 3;
        if (args.length - i != numberRequiredArgs) {
            // usage prints the help text and exits with status 1, so the lines below run only with
            // exactly three positional arguments.
            usage();
        }

        pathToFilelist = args[i++];
        shapeModelPath = args[i++];
        dbName = args[i++];

        // Replaces the default empty list only when a noise file was given.
        if (noiseRangeListFile != null) {
            ignoreTimeRangeList = loadIgnoreTimeRangeList(noiseRangeListFile);
        }

        // Must be set before the constructor runs, because the constructor calls openNextFile.
        lidarFileList = FileUtil.getFileLinesAsStringList(pathToFilelist);

        // The VTK dump runs only after run returns, so it reads the finished database.
        new OLAL2SqlDatabaseGenerator().run();
        if (vtkDatabaseName != null) {
            writeVTKDatabase(vtkDatabaseName);
        }
    }
}
