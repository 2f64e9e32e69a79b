/*
 * Loads one OBJ shape model named on the command line and hands the polydata to
 * PolyDataStatistics. It then prints each line of the returned statistics to standard output. Any
 * argument count other than exactly one prints the usage text and exits with status 1.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataStatistics;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.util.ArrayList;

import vtk.vtkPolyData;

public class PrintShapeModelStatistics
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1)
        {
            String usage = ToolsVersion.getVersionString() +
                    "\n\n" +
                    "This program takes a shape model in OBJ format and " +
                    "prints out various statistics about it.\n" +
                    "\n" +
                    "Usage: PrintShapeModelStatisics <obj-file>\n" +
                    "\n" +
                    "Where:\n" +
                    "  <obj-file> = path to shape model in OBJ format\n";

            System.out.println(usage);
            System.exit(1);
        }
        String filename = args[0];

        // The VTK native libraries are loaded only after the argument check, so the usage path
        // runs without them.
        NativeLibraryLoader.loadVtkLibraries();

        vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(filename);
        PolyDataStatistics stat = new PolyDataStatistics(polydata);
        ArrayList<String> stats = stat.getShapeModelStats();
        for (String line : stats)
            System.out.println(line);
    }

}
