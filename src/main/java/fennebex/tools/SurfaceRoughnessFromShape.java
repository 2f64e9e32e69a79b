/*
 * Computes a local surface-roughness value for each sample point of a shape model or point cloud,
 * writing comma-separated rows to standard output. The constructor parses the options, turns the
 * input into one sample point per facet center (for meshes) or per cloud point, reads one
 * elevation per sample point and builds an octree locator over the samples. For each sample,
 * calcRoughness fits a plane to neighbours within a wide radius, keeps those within a narrower
 * in-plane radius, and fits a second plane to them. It then fits a third plane to in-plane
 * coordinates paired with elevation, and reports each chosen point's distance from that plane. The
 * fields allPoints, elevation, idList and pointLocator are shared by every calcRoughness call, so
 * the constructor must finish first and calls on one instance must not overlap.
 */
package fennebex.tools;

import fennebex.util.FileUtil;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataSPICEUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkCenterOfMass;
import vtk.vtkIdList;
import vtk.vtkObject;
import vtk.vtkOctreePointLocator;
import vtk.vtkPlaneSource;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataWriter;

public class SurfaceRoughnessFromShape implements FENNEBEXTool
{
    /**
     * Filled by buildOptions; the private constructor receives an already filled set so help text
     * can be printed without parsing arguments.
     */
    private Options options = new Options();

    @Override
    public String shortDescription()
    {
        String description = "Compare mean topography to height of each facet.";
        return description;
    }

    @Override
    public String fullDescription()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        String header = "";                             
        String footer = "\nThis program calculates surface roughness for the input shape model.  Each line of output\n"
                + "consists of point x, y , z, elevation from gravity model, elevation above local plane.";

        pw.println(ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, formatter.getWidth(), "SurfaceRoughnessFromShape [options]", header, options,
                formatter.getLeftPadding(), formatter.getDescPadding(), footer);
        pw.flush();

        return sw.toString();
    }

    /**
     * Used only to render help or the short description before any required option has been
     * checked.
     */
    private SurfaceRoughnessFromShape(Options options)
    {
        this.options = options;
    }
    
    private CommandLine cl = null;
    /**
     * Index of the sample point whose intermediate steps are dumped as VTK files; -1 matches no
     * index, since indices start at 0.
     */
    private int debugFacet;
    /**
     * Elevation in meters, indexed like allPoints: line i of the elevation file belongs to sample
     * point i.
     */
    private List<Double> elevation;
    private double baseline;
    private double plane1scale;
    private double plane2scale;
    private double ringWidth;
    private vtkPoints allPoints;
    /**
     * Scratch list reused by the constructor's cell lookup and by every radius search.
     */
    private vtkIdList idList;
    private vtkOctreePointLocator pointLocator;

    public int getNumPoints()
    {
        return (int)allPoints.GetNumberOfPoints();
    }

    public SurfaceRoughnessFromShape(String[] args)
    {
        buildOptions(args);

        // -1 keeps debugging off when the option is absent.
        debugFacet = -1;
        if (cl.hasOption("debugFacet")) debugFacet = Integer.parseInt(cl.getOptionValue("debugFacet"));
        
        String filename = cl.getOptionValue("shapeFile");
        String extension = FilenameUtils.getExtension(filename);
        
        vtkPolyData polyData = null;
        PointCloudFormatConverter pcfc = null;
        try
        {
            // The extension, compared case-insensitively, picks the loader: plt, obj and fits load
            // a mesh, while dat and vtk set up a point-cloud converter instead. Any other
            // extension leaves both null.
            if (extension.equalsIgnoreCase("plt"))  polyData = PolyDataUtil.loadPDSShapeModel(filename);
            if (extension.equalsIgnoreCase("obj")) polyData = PolyDataUtil.loadOBJShapeModel(filename);
            if (extension.equalsIgnoreCase("fits")) polyData = PolyDataUtil.loadFITShapeModel(filename);
            if (extension.equalsIgnoreCase("dat")) pcfc = new PointCloudFormatConverter(PointCloudFormatConverter.FORMATS.L2, PointCloudFormatConverter.FORMATS.VTK);
            if (extension.equalsIgnoreCase("vtk")) pcfc = new PointCloudFormatConverter(PointCloudFormatConverter.FORMATS.VTK, PointCloudFormatConverter.FORMATS.VTK);
        }
        catch (Exception e)
        {
            // Loading failures end the program with status 1.
            System.err.printf("Can't load file %s\n", filename);
            e.printStackTrace();
            System.exit(1);
        }
        
        idList = new vtkIdList();
        pointLocator = new vtkOctreePointLocator();

        // For a mesh, each sample point is a facet center, so sample index i equals cell id i.
        if (polyData != null)
        {
            allPoints = new vtkPoints();
            
            for (int i=0; i<polyData.GetNumberOfCells(); i++)
            {
                // Only the first three point ids are read, so each cell is treated as a triangle.
                polyData.GetCellPoints(i, idList);
                int id0 = (int)idList.GetId(0);
                int id1 = (int)idList.GetId(1);
                int id2 = (int)idList.GetId(2);

                double[] pt0 = polyData.GetPoint(id0);
                double[] pt1 = polyData.GetPoint(id1);
                double[] pt2 = polyData.GetPoint(id2);

                double[] center = new double[3];
                MathUtil.triangleCenter(pt0, pt1, pt2, center);
                allPoints.InsertNextPoint(center);
            }
        }
        else if (pcfc != null)
        {
            pcfc.read(filename, false);
            allPoints = pcfc.getPoints();
        }
        
        try
        {
            // One value per line is read as a double. calcRoughness indexes this list by sample
            // index, so it needs at least as many lines as there are sample points.
            elevation = FileUtil.getFileLinesAsDoubleList(cl.getOptionValue("elevationFile"));
        }
        catch (IOException e)
        {
            e.printStackTrace();
            System.exit(1);
        }
        
        baseline = Double.parseDouble(cl.getOptionValue("baseline"));
        // Defaults are 15 and 10 baselines for the two fitting radii. A ringWidth of 0 selects the
        // single-closest-point mode in getEvaluationPoints.
        plane1scale = cl.hasOption("plane1") ? Double.parseDouble(cl.getOptionValue("plane1")) : 15;
        plane2scale = cl.hasOption("plane2") ? Double.parseDouble(cl.getOptionValue("plane2")) : 10;
        ringWidth = cl.hasOption("ringWidth") ? Double.parseDouble(cl.getOptionValue("ringWidth")) : 0;
        
        // The samples are wrapped in a fresh poly data only so the octree locator can index them.
        // After this, radius searches return indices into allPoints.
        polyData = new vtkPolyData();
        polyData.SetPoints(allPoints);
        
        // Clears any earlier search structure before indexing the new data set.
        pointLocator.FreeSearchStructure();
        pointLocator.SetDataSet(polyData);
        pointLocator.BuildLocator();
    }

    /**
     * Returns allPoints indices within the radius of pt. When pt is itself a sample, its own index
     * is included.
     */
    private List<Integer> findClosestVerticesWithinRadius(double[] pt, double radius)
    {
        List<Integer> vertices = new ArrayList<>();

        pointLocator.FindPointsWithinRadius(radius, pt, idList);
        int size = (int)idList.GetNumberOfIds();
        for (int i=0; i<size; i++)
        {
            int id = (int)idList.GetId(i);
            vertices.add(id);
        }

        return vertices;
    }

    /**
     * Prints help and exits when there are no arguments or when -shortDescription appears anywhere
     * in them. Only after those checks does it parse, so those two cases never need the required
     * options.
     */
    private void buildOptions(String[] args)
    {
        options.addOption(Option.builder("shapeFile")
                .required()
                .hasArg()
                .desc("Required.  Path to shape model in FITS, OBJ, or PLT format, or point cloud in L2 or VTK format.  Units are assumed to be km.")
                .build());
        
        options.addOption(Option.builder("baseline")
                .required()
                .hasArg()
                .desc("Required.  Distance for elevation comparison.  Should be on the order of the facet size.")
                .build());
        
        options.addOption(Option.builder("elevationFile")
                .required()
                .hasArg()
                .desc("Required.  Output from gravity code.  Contains elevations relative to reference potential surface in meters.  One per line, "
                        + "corresponding to facet centers in shape model, or vertices in point cloud.")
                .build());
        
        options.addOption(Option.builder("debugFacet")
                .hasArg()
                .desc("Write out VTK debug files for intermediate steps determining roughness for specified facet.")
                .build());
        
        options.addOption(Option.builder("plane1")
                .hasArg()
                .desc("baseline for sampling points to determine first plane for fitting.  Default is 15.")
                .build());
        
        options.addOption(Option.builder("plane2")
                .hasArg()
                .desc("baseline for sampling points to determine second plane for fitting.  Default is 10.")
                .build());
        
        options.addOption(Option.builder("ringWidth")
                .hasArg()
                .desc("If present, output roughness for all points within a ring with inner and outer radii of baseline - ringWidth/2 to baseline + ringWidth/2.  Default is to use the "
                        + "point closest to baseline away from center point.")
                .build());

        if (args.length == 0)
        {
            System.out.println(new SurfaceRoughnessFromShape(options).fullDescription());
            System.exit(0);
        }

        for (String arg : args)
        {
            if (arg.equals("-shortDescription"))
            {
                System.out.println(new SurfaceRoughnessFromShape(options).shortDescription());
                System.exit(0);
            }
        }

        try
        {
            // A parse failure, such as a missing required option, prints the parser's message and
            // the full help, then exits with status 0.
            cl = new DefaultParser().parse(options, args);
        }
        catch (ParseException e)
        {
            System.out.println(e.getMessage());
            System.out.println(new SurfaceRoughnessFromShape(options).fullDescription());
            System.exit(0);
        }
    }
    
    /**
     * Returns one row per evaluation point for sample cellId. The result is an empty string if no
     * point qualifies, and null if a SPICE call fails. Other runtime exceptions, such as a
     * too-short elevation list, are not caught here.
     */
    public String calcRoughness(int cellId)
    {
        boolean debug = (cellId == debugFacet);
        try
        {
            double [] pt = allPoints.GetPoint(cellId);
            // The first neighbourhood radius is plane1scale times baseline; for example, baseline
            // 0.01 km with the default 15 gives 0.15 km.
            List<Integer> closestCells = findClosestVerticesWithinRadius(pt, plane1scale * baseline);
            
            vtkPoints fc15L = new vtkPoints();
            List<Double> elevations15 = new ArrayList<>();
            for (Integer closestCell : closestCells)
            {
                double[] thisPt = allPoints.GetPoint(closestCell);
                fc15L.InsertNextPoint(thisPt);
                // Divides by 1000 to turn the elevation file's meters into km, for example 250 m
                // to 0.25 km. The list stays parallel to fc15L by index.
                elevations15.add(elevation.get(closestCell)/1000.);
            }

            Plane plane15 = PolyDataSPICEUtil.fitPlaneToPolyData(fc15L);
            
            // Writes the neighbour points and a plane patch centered on their center of mass with
            // the fitted normal. File names pad the index to seven digits, so cell 42 gives
            // fc15LPoints_0000042.vtk.
            if (debug)
            {
                vtkPolyData fc15LData = new vtkPolyData();
                fc15LData.SetPoints(fc15L);
                
                vtkPolyDataWriter writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("fc15LPoints_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(fc15LData);
                writer.Update();

                vtkCenterOfMass com = new vtkCenterOfMass();
                com.SetInputData(fc15LData);
                com.Update();
                double[] origin = com.GetCenter();

                vtkPlaneSource planeSource = new vtkPlaneSource();
                planeSource.SetCenter(origin);
                planeSource.SetNormal(plane15.getNormal().toArray());

                planeSource.Update();

                writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("fc15LPlane_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(planeSource.GetOutput());
                writer.Update();

            }

            vtkPoints fc10L = new vtkPoints();
            List<Double> elevations10 = new ArrayList<>();
            // Distances are measured between projections onto the first plane, so offsets along
            // its normal are ignored.
            Vector3 projectedCenter = plane15.project(new Vector3(pt));
            for (int i=0; i<fc15L.GetNumberOfPoints(); i++)
            {
                double[] thisPt = fc15L.GetPoint(i);
                Vector3 projectedPoint = plane15.project(new Vector3(thisPt));
                // The bound is strict; for example, baseline 0.01 km with the default 10 keeps
                // projected distances below 0.1 km. The elevations are copied at the same time so
                // elevations10 stays parallel to fc10L.
                if (projectedPoint.sub(projectedCenter).norm() < plane2scale*baseline)
                {
                    fc10L.InsertNextPoint(thisPt);
                    elevations10.add(elevations15.get(i));
                }
            }
            
            Plane plane10 = PolyDataSPICEUtil.fitPlaneToPolyData(fc10L);
            if (debug)
            {
                vtkPolyData fc10LData = new vtkPolyData();
                fc10LData.SetPoints(fc10L);
                
                vtkPolyDataWriter writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("fc10LPoints_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(fc10LData);
                writer.Update();

                vtkCenterOfMass com = new vtkCenterOfMass();
                com.SetInputData(fc10LData);
                com.Update();
                double[] origin = com.GetCenter();

                vtkPlaneSource planeSource = new vtkPlaneSource();
                planeSource.SetCenter(origin);
                planeSource.SetNormal(plane10.getNormal().toArray());

                planeSource.Update();

                writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("fc10LPlane_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(planeSource.GetOutput());
                writer.Update();

            }

            // Each point is re-expressed as its components along the second plane's two spanning
            // vectors, with elevation in km as the third coordinate. The components are taken from
            // the raw position, not from an offset to the plane.
            Vector3[] spanningVectors = plane10.getSpanningVectors();
            vtkPoints c1c2topo = new vtkPoints();
            Map<Integer, double[]> c1c2topoMap = new HashMap<>();
            for (int i = 0; i < fc10L.GetNumberOfPoints(); i++)
            {
                double[] thisPt = fc10L.GetPoint(i);
                Vector3 thisVec = new Vector3(thisPt);
                double[] rotPt = new double[3];
                rotPt[0] = thisVec.dot(spanningVectors[0]);
                rotPt[1] = thisVec.dot(spanningVectors[1]);
                rotPt[2] = elevations10.get(i);
                c1c2topo.InsertNextPoint(rotPt);
                // Keyed by fc10L index so an evaluation index can look up its transformed point
                // directly.
                c1c2topoMap.put(i, rotPt);
            }
            
            // This plane captures the linear trend of elevation across the patch; roughness is
            // each point's departure from it.
            Plane c1c2topoPlane = PolyDataSPICEUtil.fitPlaneToPolyData(c1c2topo);
            if (debug)
            {
                vtkPolyData c1c2topoData = new vtkPolyData();
                c1c2topoData.SetPoints(c1c2topo);
                
                vtkPolyDataWriter writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("c1c2topoPoints_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(c1c2topoData);
                writer.Update();

                vtkCenterOfMass com = new vtkCenterOfMass();
                com.SetInputData(c1c2topoData);
                com.Update();
                double[] origin = com.GetCenter();

                vtkPlaneSource planeSource = new vtkPlaneSource();
                planeSource.SetCenter(origin);
                planeSource.SetNormal(c1c2topoPlane.getNormal().toArray());

                planeSource.Update();

                writer = new vtkPolyDataWriter();

                writer.SetFileName(String.format("c1c2topoPlane_%07d.vtk", cellId));
                writer.SetFileTypeToBinary();
                writer.SetInputData(planeSource.GetOutput());
                writer.Update();

            }

            
            StringBuffer sb = new StringBuffer();
            
            // Evaluation points are chosen from fc10L using plain 3D distance from pt, not the
            // projected distance used above.
            Set<Integer> evalPts = getEvaluationPoints(pt, fc10L);
            for (int evalPt : evalPts)
            {
                double[] fc10Pt = fc10L.GetPoint(evalPt);
                double[] rotPt = c1c2topoMap.get(evalPt);
                Vector3 rotVec = new Vector3(rotPt);
                
                // The distance between a point and its projection onto the trend plane is the
                // perpendicular, unsigned departure of that point from the plane.
                double delta_h = c1c2topoPlane.project(rotVec).sub(rotVec).norm();
                
                // x, y, z, elevation, roughness
                sb.append(String.format("%.20e,%.20e,%.20e,%.20e,%.20e\n", fc10Pt[0], fc10Pt[1], fc10Pt[2], rotPt[2], delta_h));
            }
            
            return sb.toString();
        }
        catch (SpiceException e1)
        {
            e1.printStackTrace();
            return null;
        }
    }
    
    /**
     * With ringWidth > 0, every index with |distance - baseline| < ringWidth/2 is returned; for
     * baseline 0.01 and ringWidth 0.004, that is distances strictly between 0.008 and 0.012.
     * Otherwise only the index with the smallest |distance - baseline| is returned. For example,
     * distances 0.006, 0.011 and 0.02 give differences 0.004, 0.001 and 0.01, so index 1 is
     * chosen. Rows follow HashSet iteration order, not index order.
     */
    private Set<Integer> getEvaluationPoints(double[] centerPt, vtkPoints collection)
    {
        Set<Integer> points = new HashSet<>();
        
        if (ringWidth > 0)
        {
            for (int i=0; i<collection.GetNumberOfPoints(); i++)
            {
                double[] thisPt = collection.GetPoint(i);
                double dist = Math.abs(MathUtil.distanceBetween(centerPt, thisPt)-baseline);
                if (dist < ringWidth/2.)
                {
                    points.add(i);
                }
            }
        }
        else
        {
            int closestIndex = Integer.MAX_VALUE;
            double minDiff = Double.MAX_VALUE;
            for (int i=0; i<collection.GetNumberOfPoints(); i++)
            {
                double[] thisPt = collection.GetPoint(i);
                double dist = Math.abs(MathUtil.distanceBetween(centerPt, thisPt)-baseline);
                // The strict comparison keeps the earliest index when two differences tie.
                if (dist < minDiff)
                {
                    minDiff = dist;
                    closestIndex = i;
                }
            }
            points.add(closestIndex);
        }
        
        return points;
    }

    public static void main(String[] args)
    {
        // Lets VTK's Java object manager release unreferenced native objects every 30 seconds
        // during the long per-point loop. Automatic collection is switched off again once the run
        // ends.
        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetScheduleTime(30, TimeUnit.SECONDS);
        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetAutoGarbageCollection(true);
        try
        {
            // Any exception that escapes the run is printed here and stops the remaining points.
            SurfaceRoughnessFromShapeMain(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        vtkObject.JAVA_OBJECT_MANAGER.getAutoGarbageCollector().SetAutoGarbageCollection(false);
    }

    public static void SurfaceRoughnessFromShapeMain(String[] args)
    {
        // The native SPICE and VTK libraries must be loaded before the constructor creates any VTK
        // object.
        NativeLibraryLoader.loadSpiceLibraries();
        NativeLibraryLoader.loadVtkLibraries();
        
        SurfaceRoughnessFromShape srfs = new SurfaceRoughnessFromShape(args);
        // Visits every sample index in order and prints each non-null result as it is produced.
        for (int i=0; i<srfs.getNumPoints(); i++)
        {
            String rows = srfs.calcRoughness(i);
            if (rows != null) System.out.printf("%s", rows);
        }
    }

}
