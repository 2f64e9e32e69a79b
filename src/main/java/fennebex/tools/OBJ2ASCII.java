/*
 * Reads a list of OBJ plate-model paths, loads each as VTK polydata and writes a subsample of its
 * vertices to one text file, one latitude, longitude and radius line per vertex. The VTK native
 * libraries are loaded before any model is read. All models share one BufferedWriter. A fixed
 * stride picks at most 100 evenly spaced vertices from each model. A failure on any model prints
 * the error and ends the whole run with status 1.
 */
package fennebex.tools;

import fennebex.util.FileUtil;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.ArrayList;

import vtk.vtkPolyData;

/** Convert an OBJ to a text file for use as input to LL2SHAPE */
public class OBJ2ASCII implements FENNEBEXTool {

	private static final OBJ2ASCII defaultObj = new OBJ2ASCII();

	/** Returns short description of this tool */
	@Override
	public String shortDescription() {
		String description = "Convert an OBJ to a text file for use as input LL2SHAPE.";
		return description;
	}

	/** Returns the full description of this tool */
	@Override
	public String fullDescription() {
		String description = ToolsVersion.getVersionString() +
				"\n\n" +
				"This program converts one or more plate models in OBJ format\n" +
				"and saves out the vertices in spherical coordinates to an ascii file\n" +
				"for use as input to LL2SHAPE. At most 100 points per OBJ file is saved out\n" +
				"and the points are chosen evenly.\n" +
				"\n" +
				"Usage: OBJ2ASCII <input-obj-filelist> <output-ascii-file>\n" +
				"\n" +
				"Where:\n" +
				"  <input-obj-filelist>\n" +
				"          path to file list with each line in the file containing a path to an\n" +
				"          OBJ file.\n" +
				"  <output-ascii-file>\n" +
				"          path to output ASCII file containing vertices in spherical coordinates.\n";
		return description;
	}


	public static void main(String[] args) throws Exception {
		// "-shortDescription" is honoured at any position and exits with status 0 before the
		// argument count is checked.
		for (int i = 0;i < args.length; i++) {
			if (args[i].equals("-shortDescription")) {
				System.out.println(defaultObj.shortDescription());
				System.exit(0);
			}
		}
        if (args.length != 2) {
		System.out.println(defaultObj.fullDescription());
        	System.exit(1);
        }
        
        String infile = args[0];
        String outfile = args[1];
        int maxPointsPerSurface=100;
        
        // load in vtk libraries
        NativeLibraryLoader.loadVtkLibraries();

        // setup output stream
	    FileWriter fstream = new FileWriter(outfile);
		BufferedWriter out = new BufferedWriter(fstream);
        // allocate array to store point coords
        double[] p = new double[3];

        ArrayList<String> lines = FileUtil.getFileLinesAsStringList(infile);
        // process each obj file and store the output in ascii format.
        for (String file : lines) {
	        try {
		        vtkPolyData inpolydata = PolyDataUtil.loadOBJShapeModel(file);
		        int numberPoints = (int)inpolydata.GetNumberOfPoints();
		        int pointsToSave = maxPointsPerSurface;
		        if (pointsToSave > numberPoints)
		        	pointsToSave = numberPoints;
		        // Ceiling division, so at most pointsToSave indices are visited. For example, 250
		        // vertices give stride (250+99)/100 = 3 and write indices 0, 3, ..., 249, which is
		        // 84 points. With 80 vertices, pointsToSave becomes 80, the stride is 1 and all of
		        // them are written. A model with no vertices makes this a division by zero, and
		        // the catch block ends the run.
		        int stride = (numberPoints + pointsToSave - 1)/pointsToSave;
		        
		        for (int i = 0;i < numberPoints;i+=stride) {
		            inpolydata.GetPoint(i, p);
		            // reclat turns the Cartesian vertex into latitude, longitude and radius, and
		            // toDegrees converts the angles. The values are written in lat, lon, rad order
		            // with 16 fractional digits and CRLF line endings.
		            LatLon llr = MathUtil.reclat(p).toDegrees();
		            out.write(String.format("%.16e %.16e %.16e\r\n", llr.lat,llr.lon,llr.rad));
		        }
		        // Flushing after each model keeps finished models on disk, because a later
		        // System.exit in the catch block never reaches close.
		        out.flush();
	        }
	        catch (Exception e) {
	        	System.err.println("Error reading " + file);
	        	e.printStackTrace(System.err);
	        	System.exit(1);
	        }
        }
		out.close();		        
	}
}
