/*
 * Reads an OBJ shape model, removes duplicate points with PolyDataUtil and writes the result to a
 * second OBJ file. It then reports the point counts before and after the removal. Exactly two
 * arguments are required; otherwise the usage text is printed and the process exits with status 1.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import vtk.vtkPolyData;

public class RemoveDuplicatePoints
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 2)
        {
            String usage = ToolsVersion.getVersionString() +
                    "\n\n" +
                    "This program reads in a shape model in OBJ format and removes any duplicate point\n" +
                    "and also updates the offsets in the facet table as necessary. This is necessary becase\n" +
                    "the shape models created by Alan Prentiss's code contains duplicate points (though not duplicate plates).\n" +
                    "\n" +
                    "Usage: RemoveDuplicatePoints <input-obj-file> <output-obj-file>\n" +
                    "\n" +
                    "Where:\n" +
                    "  <input-obj-file>  = path to input OBJ file\n" +
                    "  <output-obj-file> = path to output OBJ file with duplicate points removed.\n";

            System.out.println(usage);
            System.exit(1);
        }

        NativeLibraryLoader.loadVtkLibraries();

        String infile = args[0];
        String outfile = args[1];

        vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(infile);
        // The count must be taken before the removal, because the same polydata object is passed
        // to removeDuplicatePoints, recounted and then saved.
        int origNumberPoints = (int)polydata.GetNumberOfPoints();
        PolyDataUtil.removeDuplicatePoints(polydata);
        int finalNumberPoints = (int)polydata.GetNumberOfPoints();

        PolyDataUtil.saveShapeModelAsOBJ(polydata, outfile);

        System.out.println("Number of points in original shape model: " + origNumberPoints);
        System.out.println("Number of points in final shape model:    " + finalNumberPoints);
        // Both counts were narrowed from long to int before this subtraction.
        System.out.println("Total number of points removed:           " + (origNumberPoints-finalNumberPoints));
    }
}
