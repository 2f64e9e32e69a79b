/*
 * Reads lidar points from an SQLite database and a shape model from an OBJ file, then finds, for
 * each point, the closest point on the model and sums both the distance and the squared distance.
 * After the loop both sums are divided by the number of points and printed as mean, mean square
 * and root mean square distance. The command line must give exactly two paths, database first. The
 * VTK native libraries are loaded before the model is read.
 */
package fennebex.tools;

import fennebex.util.Database;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import vtk.vtkPolyData;

/**
 * This program compares the distances between each point in a lidar file and
 * the closest point to it on the shape model given by an obj file.
 */
public class CompareLidarAndOBJ implements FENNEBEXTool {

    /**
     * Shared instance used only for the description text, so main can print help without opening
     * any files.
     */
    private static final CompareLidarAndOBJ defaultObj = new CompareLidarAndOBJ();

    public String shortDescription() {
        String description = "Compare points in an OBJ and SQLite database.";
        return description;
    }
    public String fullDescription() {
        String description = ToolsVersion.getVersionString()+"\n" +
                "\n" +
                "This program takes an OBJ shape model and an SQLite database file\n" +
                "containing lidar data and calculates the error between them.\n" +
                "More specifically, the program iterates over each lidar point\n" +
                "and finds the closest point to it in the OBJ file and then averages\n" +
                "the distance and squared distance between the corresponding points and\n" +
                "prints them out to the terminal.\n" +
                "\n" +
                "Usage: CompareLidarAndOBJ <input-sqlite-db> <input-obj-file>\n" +
                "\n" +
                "Where:\n" +
                "  <input-sqlite-db>\n" +
                "          path to SQLite database file\n" +
                "  <input-obj-file>\n" +
                "          path to OBJ file\n";

        return description;
    }

    public static void main(String[] args) throws Exception
    {
        for (String arg : args)
        {
            // Scanned before the argument count is checked, so this flag works even when other
            // arguments are present.
            if (arg.equals("-shortDescription"))
            {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
        }

        // Any count other than two prints the full description and exits with status 1.
        if (args.length != 2)
        {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }

        String infile1 = args[0];
        String infile2 = args[1];

        // Done before loading the OBJ, because the model is read into VTK polydata.
        NativeLibraryLoader.loadVtkLibraries();

        Database sqlvector = new Database(infile1, true);
        vtkPolyData inpolydata = PolyDataUtil.loadOBJShapeModel(infile2);

        SmallBodyModel smallBodyModel = new SmallBodyModel(inpolydata);

        long numPoints = sqlvector.size();

        double distanceError = 0.0;
        double distance2Error = 0.0;

        // Example: point distances 1 and 3 give sums 4 and 10, so mean 2, mean square 5 and root
        // mean square about 2.24.
        for (long i=0; i<numPoints; ++i)
        {
            Database.Record record = sqlvector.get(i);
            double[] pt = record.pt;

            double[] closestPoint = smallBodyModel.findClosestPoint(pt);

            distanceError += MathUtil.distanceBetween(pt, closestPoint);
            distance2Error += MathUtil.distance2Between(pt, closestPoint);
        }

        // An empty database gives 0.0/0, so all three printed values are NaN.
        distanceError /= numPoints;
        distance2Error /= numPoints;

        System.out.println("Mean Distance:             " + distanceError + " km");
        System.out.println("Mean Square Distance:      " + distance2Error + " km^2");
        System.out.println("Root Mean Square Distance: " + Math.sqrt(distance2Error) + " km");
    }
}
