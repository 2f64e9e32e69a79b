/*
 * Command-line entry point that builds a mapola, a small gridded surface patch, around one center
 * point using lidar points from an SQLite database. main reads leading options until the first
 * argument that matches none of them, then takes five positional arguments. It gets the center
 * either directly from --xyz or, for --ll, from where that lat/lon meets the database's reference
 * shape, and passes everything to the Mapola constructor. The Mapola object is then asked to write
 * the .MAP file and any requested point dumps. Unless --just-maps is given, a FITS data cube is
 * also built from the fitted surface planes and the mapola's vectors and scales.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.Database;
import fennebex.util.FileUtil;
import fennebex.util.FitsData;
import fennebex.util.FitsHdr;
import fennebex.util.LatLon;
import fennebex.util.Mapola;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;
import fennebex.util.SrcProductType;
import fennebex.util.UnitDir;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.math3.util.Pair;

import vtk.vtkPolyData;

/**
 * The interface methods supply the help texts; all the work happens in the static main.
 */
public class CreateMapola implements FENNEBEXTool
{
    /**
     * Single instance that lets the static main reach the instance description methods.
     */
    private static final CreateMapola defaultObj = new CreateMapola();

    @Override
    public String shortDescription()
    {
        final String o = "Create a mapola (and mapola fits file) from points read from a SQLite database.";
        return o;
    }

    @Override
    public String fullDescription()
    {
        // The version string is placed ahead of the usage text, and main prints this whole text
        // whenever the argument count or center options are invalid.
        final String o = ToolsVersion.getVersionString() +
        "\n\n" +
        "This program takes a lidar data SQLite database and\n" +
        "generates a mapola at a desired location. By default the tool will also create a \n" +
        "fits file that contains the mapola data and additional planes.\n" +
        "A mapola is small rectangular surface patch of a region stored in a file format identical to that of SPC maplets.\n" +
        "Additional planes in the mapola fits file are:\n" +
        "      Number of OLA points used\n" +
        "      Mean residual between points and fitted plane (km)\n" +
        "      Sqrt of mean variance between points and fitted plane (km)\n"+
        "This program searches for all the lidar data within the region specified and fits \n" +
        "a surface to the points in this region using GMT.\n" +
        "This tool executes GMT code via the GMTSurface script, which itself calls the\n" +
        "GMT 'surface' utility.\n" +
        "Users are recommended to visit the GMT wiki page: http://gmt.soest.hawaii.edu/ for documentation\n" +
        "on the available GMT parameters and to understand the spline fitting algorithm.\n" +
        "The region to search for is specified with the --ll, --xyz, <half-size>,\n" +
        "and <scale> options. The steps used by this program are as follows:\n" +
        "\n" +
        "1. Search for lidar points within region as specified with the --ll, --xyz, <half-size>, and <scale> options\n" +
        "2. Fit a plane to these points\n" +
        "3. Rotate lidar points so that fitted plane corresponds to XY plane and center of mapola is at the origin\n" +
        "4. Run GMT blockmedian on rotated points\n" +
        "5. Run GMT surface on output of blockmedian\n" +
        "6. Convert the output of GMT surface (which is NetCDF) to FITS format\n" +
        "7. Load in FITS file from step 6 and rotate surface to original orientation and position\n" +
        "   of the lidar data (by inverting rotation of step 3). Save out a new FITS file\n" +
        "   with this new rotated surface.\n" +
        "8. Save out same surface to SPC Maplet format\n" +
        "\n" +
        "All the files created in these steps are saved out to the folder specified by <output-folder>. They are all prefixed by <mapola-name>.\n" +
        "The following list is an example of all the files that would be generated using 90E45N as <mapola-name>:\n" +
        "\n" +
        "1. 90E45N-block-median-input.bin: input file to block median in binary format. Note the output of blockmedian is piped directly to surface.\n" +
        "2. 90E45N-surface-output.grd: output of gmt surface in netCDF format\n" +
        "3. 90E45N-surface-output.fits: output of gmt surface converted to FITS format\n" +
        "4. 90E45N.fits: same FITS file as in previous item, but rotated back to original orientation of lidar data\n" +
        "                This should also be the same as running Maplet2Fits on the mapola.\n" +
        "5. 90E45N.MAP: same surface converted to SPC Maplet format (rotated back to original orientation of lidar data)\n" +
        "6. (optional) 90E45N.bin: If the --save-points is specified, then all the points within the region of the Mapola are saved to this file,\n" +
        "                          which is a binary file that can be loaded into the SBMT\n" +
        "7. (optional) 90E45N.txt: If the --save-points-ascii is specified, then all the points within the region of the Mapola are saved to this file,\n" +
        "                          which is an ASCII file, one point per line\n" +
        "8. (optional) 90E45N.sqlite.db: If the --save-points-to-db is specified, then all the points within the region of the Mapola are saved\n" +
        "                                to a new SQLite database file\n" +
        "\n" +
        "Usage: CreateMapola {--ll <lat>,<lon> | --xyz <x>,<y>,<z>} [other-options] <lidar-sqlite-db> <output-folder> <mapola-name> <half-size> <scale>\n" +
        "\n" +
        "Where:\n" +
        "  <lidar-sqlite-db>  = Path to SQLite database containing lidar data.\n" +
        "  <output-folder>    = Folder where to place generated files\n" +
        "  <mapola-name>      = Base filename for output products. File extensions are:\n" +
        "                         .MAP for output Mapola\n" +
        "                         .txt for output Mapola boundary as ascii file\n" +
        "                         .bin for output Mapola boundary as binary file\n" +
        "                         .fits for output Mapola fits file\n" +
        "  <half-size>        = Half size in pixels of mapola\n" +
        "  <scale>            = Scale of Mapola (i.e. size of pixel) in meters\n" +
        "\n" +
        "Options:\n" +
        "  --ll <lat>,<lon>   = Latitude and longitude in degrees of center of mapola (comma separated without spaces).\n" +
        "                       Either this option or the --xyz option must be provided.\n" +
        "  --xyz <x>,<y>,<z>  = X, Y, and Z coordinates in kilometers of center of mapola (comma separated without spaces).\n" +
        "                       Either this option or the --ll option must be provided.\n" +
        "  --pNormal <ux>,<uy>,<uz> = X, Y, and Z coordinates defining a unit vector normal to the plane of the surface. This\n"+
        "                       bypasses the calculation where a plane is fit to the points using singular value decomposition and\n" +
        "                       forces the code to use a plane specified by the user.\n" +
        "  --minN <value>     = minimum number of normal vectors that must be found within the user desired search radius. Defaults to 5 if\n"+
        "                       not specified. Can be used if the output maplet is not well defined and the cause is suspected to be an\n"+
        "                       insufficient number of normal vectors to create an averaged vector normal to the maplet surface.\n"+
        "  --gmt-args <value> = Additional arguments to pass to GMT's surface program. See GMT documentaion for further information.\n" +
        "                       No GMT arguments are passed by default.\n" +
        "                       IT IS STRONGLY SUGGESTED that you include --gmt-args -T0.35 to set the tension factor.\n" +
        "                       WARNING: using the 'nearestneighbor' argument will cause the tool to fail before a mapola is generated.\n" +
        "                       This is because the 'nearestneighbor' algorithm is not sufficient for calculating the mapola grid points.\n" +
        "                         --just-maps        = If specified, the program will only create Mapolas. Otherwise it will also create a fits file!\n" +
        "  --save-points      = If specified, the points within the region of a Mapola are saved out to a binary file which can be loaded into the SBMT.\n" +
        "  --save-points-ascii = If specified, the points within the region of a Mapola are saved out to a text file, one point per line.\n" +
        "  --save-points-to-db = If specified, the points within the region of a Mapola are saved out to a new SQLite database file.\n" +
        "\n";
        return o;
    }


    public static void main(String[] args) throws Exception {
        double[] intersectPoint = null;
        LatLon llr = null;
        String additionalGMTArgs = "";
        boolean savePointsAscii = false;
        boolean savePointsBinary = false;
        boolean savePointsToNewDatabase = false;
        boolean justMaps = false;
        boolean userDefinedPlane = false;
        double[] userUz = {0,0,0};
        int minN = 5; //default minN value
        
        // i is declared outside the loop because, once option parsing ends, it indexes the first
        // positional argument.
        int i = 0;
        for (; i < args.length; ++i) {
            // -shortDescription is honored at any position among the options and ends the program
            // with status 0 before anything else is checked.
            if (args[i].equals("-shortDescription")) {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
            else if (args[i].equals("--ll")) {
                // Options that take a value advance i past it so the loop resumes at the next
                // option. The value is comma separated with no spaces, e.g. --ll 45,90 gives lat
                // 45 and lon 90 in degrees.
                ++i;
                String[] vals = args[i].split(",");
                llr = new LatLon();
                llr.lat = Double.parseDouble(vals[0]);
                llr.lon = Double.parseDouble(vals[1]);
            }
            else if (args[i].equals("--xyz")) {
                ++i;
                String[] vals = args[i].split(",");
                // If both --ll and --xyz are given, these coordinates win, because the lat/lon
                // lookup further down runs only while intersectPoint is still null.
                intersectPoint = new double[3];
                intersectPoint[0] = Double.parseDouble(vals[0]);
                intersectPoint[1] = Double.parseDouble(vals[1]);
                intersectPoint[2] = Double.parseDouble(vals[2]);
            }
            else if (args[i].equals("--gmt-args")) {
                // Each occurrence appends with a leading space, so --gmt-args -T0.35 yields "
                // -T0.35", and repeated occurrences accumulate in order.
                additionalGMTArgs += " " + args[++i];
            }
            else if (args[i].equals("--save-points")) {
                savePointsBinary = true;
            }
            else if (args[i].equals("--save-points-ascii")) {
                savePointsAscii = true;
            }
            else if(args[i].equals("--just-maps")){
                justMaps = true;
            }
            else if(args[i].equals("--pNormal")){
                userDefinedPlane = true;
                i++;
                String[] vals = args[i].split(",");
                // Replaces the all-zero default that otherwise reaches the Mapola constructor.
                userUz = new double[3];
                userUz[0] = Double.parseDouble(vals[0]);
                userUz[1] = Double.parseDouble(vals[1]);
                userUz[2] = Double.parseDouble(vals[2]);
                
                if(userDefinedPlane){System.out.printf("user supplied plane normal unit vector:\n%f\n%f\n%f\n",userUz[0],userUz[1],userUz[2]);}
                
                String error = "ERROR! User supplied pNormal is not a unit vector! Exiting code.";
                double mag = MathUtil.vnorm(userUz);
                // The norm must be within 0.001 of one, and the vector is used as given rather
                // than renormalized: magnitude 0.9995 passes, while 0.998 prints the difference
                // and aborts with a RuntimeException.
                if(Math.abs(1-mag)>0.001){
                    System.out.printf("difference between magnitude 1 and planeNormal mag is %f\n",Math.abs(1-mag));
                    throw new RuntimeException(error);
                }
                
            }
            else if(args[i].equals("--save-points-to-db")){
                savePointsToNewDatabase =true;
            }
            else if(args[i].equals("--minN")){
                i++;
                String val = args[i];
                // Integer.valueOf throws NumberFormatException for a value that is not an integer,
                // such as 2.5.
                minN = Integer.valueOf(val);
                System.out.println("User desires a minimum of "+minN+" normal vectors to average.");
            }
            else {
                // The first unrecognized argument ends option parsing. Options written after the
                // positional arguments are therefore never read as options; they add to the
                // remaining count and make the check below fail.
                break;
            }
        }

        final int numberRequiredArgs =5;
        // Exactly five arguments must remain after the options, and a center must come from --ll
        // or --xyz; otherwise the full help is printed and the exit status is 1.
        if ( args.length-i != numberRequiredArgs || (intersectPoint == null && llr == null)) {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }

        // Positional order is database path, output folder, mapola name, half size in pixels, then
        // scale.
        String sqlfile = args[i++];
        final String outputFolder = args[i++];

        final String name = args[i++];

        final int halfSize = Integer.parseInt(args[i++]);

        final Path outPath = Paths.get(outputFolder);
        // The output folder is created before any lookups, so it may exist even when the run later
        // exits on a missing intersection.
        FileUtil.createDir(outPath);

        // The scale argument is in meters and is converted to kilometers, e.g. 0.35 becomes
        // 0.00035.
        final double scaleKm = 0.001*Double.parseDouble(args[i++]);

        // The native libraries are loaded before the reference shape is read below, since vtk
        // objects such as vtkPolyData depend on them.
        NativeLibraryLoader.loadVtkLibraries();
        NativeLibraryLoader.loadSpiceLibraries();

        if (intersectPoint == null)
        {
            // Lat/lon case: the database is closed right after its reference shape is read, then
            // the shape is wrapped in a model that fills intersectPoint with the surface point at
            // the given lat/lon, converted from degrees to radians.
            intersectPoint = new double[3];

            Database database = new Database(sqlfile, true);
            vtkPolyData inpolydata = database.getReferenceShape();
            database.close();
            SmallBodyModel smallBodyModel = new SmallBodyModel(inpolydata);

            int cellId = smallBodyModel.getPointAndCellIdFromLatLon(Math.toRadians(llr.lat), Math.toRadians(llr.lon), intersectPoint);
            // A negative cell id means the lat/lon did not hit the shape, so the program exits
            // with status 1 before any mapola files are made.
            if (cellId < 0) {
                System.err.println("Error: no intersection!");
                System.exit(1);
            }
        }

        // Passed as false, so the Mapola constructor is always asked to run without reusing
        // earlier GMT results.
        final boolean reuseGMT = false;
        
        // a zero normal vector (no --pNormal given) lets the plane be fitted to the points
        Mapola mapola = new Mapola(intersectPoint, halfSize, scaleKm, name, sqlfile, additionalGMTArgs, outputFolder, savePointsToNewDatabase, userUz[0], userUz[1], userUz[2], reuseGMT,minN);
        
        // The maplet is always written, at outputFolder/name.MAP, whatever the other options say.
        final String mapletFile = outputFolder + File.separator + name + ".MAP";
        System.out.println("Creating maplet:" + mapletFile);
        mapola.saveMapolaSurfaceToMapletFormat(mapletFile);

        // Optional dump of the points inside the mapola region as text, next to the maplet with a
        // .txt extension.
        if (savePointsAscii) {
            final String outfile = outputFolder + File.separator + name + ".txt";
            mapola.savePointsInMapolaAscii(outfile);
        }

        // Optional binary dump of the same points, saved with a .bin extension.
        if (savePointsBinary) {
            final String outfile = outputFolder + File.separator + name + ".bin";
            mapola.savePointsInMapolaBinary(outfile);
        }

        if(!justMaps){
            // The Pair holds the plane descriptions first and the three-dimensional surface data
            // array second; the builder gets the array and the save call gets the descriptions.
            Pair<List<PlaneInfo>,double[][][]> fittedSurface = mapola.getFittedSurface();
            // Passed as false to the builder, marking this cube as a local patch rather than a
            // global product.
            boolean isGlobal = false;
            FitsData.FitsDataBuilder fitsDataB = new FitsData.FitsDataBuilder(fittedSurface.getSecond(), isGlobal);
            
            //assemble the data for the fits file            
            FennebexDataType fennebexProduct = FennebexDataType.DTM;
            // gsd is the mapola scale multiplied by 1e6, e.g. a scale of 0.00035 gives 350.
            double gsd = mapola.getScale()*1e6;
            
            // Each unit vector is tagged with its direction (UX, UY, UZ) so the builder keeps the
            // three apart. The scale stored is the one from gethScale, not the getScale value used
            // for gsd.
            FitsData fitsData = fitsDataB.setV(mapola.getV())
                                        .setAltProdType(fennebexProduct)
                                        .setSrcProdType(SrcProductType.OLA)
                                        .setU(mapola.getUx(), UnitDir.UX)
                                        .setU(mapola.getUy(), UnitDir.UY)
                                        .setU(mapola.getUz(), UnitDir.UZ)
                                        .setScale(mapola.gethScale())
                                        .setGSD(gsd)
                                        .build();

            FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();
            // DATASRCF records only the maplet file name, with the folder stripped by
            // File.getName.
            hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCF, new File(mapletFile).getName());
            hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, SrcProductType.OLA.toString());

            FitsHeaderType hdrType = FitsHeaderType.DTMLOCALALTWG;
            final String fitsFile = outputFolder + File.separator + name + ".fits";
            boolean fennebexName = false;
            // Writes outputFolder/name.fits with the local DTM header type. fennebexName is passed
            // as false and the given fitsFile path is used.
            FennebexFits.saveDataCubeFits(fitsData, fittedSurface.getFirst(), fitsFile, hdrBuilder, hdrType,fennebexName);
            System.out.println("Use FITS2OBJ to convert fits file to OBJ format.");
        }
    }
}
