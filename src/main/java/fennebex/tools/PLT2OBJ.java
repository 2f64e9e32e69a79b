/*
 * Converts a Gaskell PLT shape model to OBJ by reading it into a VTK polydata object and writing
 * that object back out. main checks for exactly two arguments, loads the VTK native libraries and
 * calls run, which can also be called directly once those libraries are loaded.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import vtk.vtkPolyData;

public class PLT2OBJ
    {
        public static void main( String[] args ) throws Exception
            {
            // Any other argument count prints the usage text and exits with status 1 before VTK is
            // loaded.
            if (args.length != 2)
                {
                String description = ToolsVersion.getVersionString()+
                        "\n\nThis program converts a shape model in Gaskell PLT format to OBJ format.\n"
                        + "\nUsage: PLT2OBJ <input-plt-file> <output-obj-file>"
                        + "\n\nWhere:"
                        + "\n  <input-plt-file>  = path to Gaskell PLT file"
                        + "\n  <output-obj-file> = path to place converted OBJ file"
                        + "\n";
                System.out.println( description );
                System.exit( 1 );
                }

            NativeLibraryLoader.loadVtkLibraries();

            String infile = args[ 0 ];
            String outfile = args[ 1 ];

            run( infile, outfile );
            }

        public static void run( String infile, String outfile ) throws Exception
            {
            vtkPolyData inpolydata = PolyDataUtil.loadPDSShapeModel(  infile );
            PolyDataUtil.saveShapeModelAsOBJ( inpolydata, outfile );
            // Releases the native VTK object once it is saved, since Java garbage collection alone
            // does not free that native memory promptly.
            inpolydata.Delete();
            }

    }
