/*
 * Builds a mirror-symmetric copy of an OBJ shape model about a plane through the origin whose
 * normal points to a chosen surface direction. Each vertex on the far side of that plane is
 * replaced by the mirror image of the surface point found on the kept side. main parses four
 * required options, loads the VTK and SPICE libraries, wraps the polydata in a SmallBodyModel,
 * calls createShape and saves the result. The private Options-only constructor exists just to
 * format help text; instances built that way hold no model.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spice.basic.LatitudinalCoordinates;
import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkPoints;
import vtk.vtkPolyData;

/** Tool to reflect a shape model about a plane through the center of the body.
 */
public class ReflectShape implements FENNEBEXTool
{
    public static void main(String[] args)
    {

        Options options = new Options();
        options.addOption(Option.builder("obj").required().hasArg().desc("Required.  Shape model to reflect.").build());
        options.addOption(Option.builder("lat").required().hasArg().desc("Required.  Latitude of surface point, in degrees.").build());
        options.addOption(Option.builder("lon").required().hasArg().desc("Required.  Longitude of surface point, in degrees.").build());
        options.addOption(Option.builder("output").required().hasArg().desc("Required.  Shape model to create.").build());
        
        if (args.length == 0)
        {
            System.out.println(new ReflectShape(options).fullDescription());
            System.exit(0);
        }

        // -shortDescription is recognized anywhere in the arguments, before parsing, so the
        // required options need not accompany it.
        for (String arg : args)
        {
            if (arg.equals("-shortDescription"))
            {
                System.out.println(new ReflectShape(options).shortDescription());
                System.exit(0);
            }
        }

    
        CommandLine cl = null;
        try
        {
            cl = new DefaultParser().parse(options, args);
        }
        catch (ParseException e)
        {
            // A parse error, such as a missing required option, prints the parser's message and
            // the help, and still exits with status 0.
            System.out.println(e.getMessage());
            System.out.println(new ReflectShape(options).fullDescription());
            System.exit(0);
        }        

        
        NativeLibraryLoader.loadVtkLibraries();
        NativeLibraryLoader.loadSpiceLibraries();
        
        String obj = cl.getOptionValue("obj");
        String output = cl.getOptionValue("output");
        // Degrees from the command line become radians, the units createShape expects.
        double lat = Math.toRadians(Double.parseDouble(cl.getOptionValue("lat")));
        double lon = Math.toRadians(Double.parseDouble(cl.getOptionValue("lon")));

        try
        {
            ReflectShape rs = new ReflectShape(PolyDataUtil.loadOBJShapeModel(obj));
            vtkPolyData newShape = rs.createShape(lat, lon);
            PolyDataUtil.saveShapeModelAsOBJ(newShape, output);
            System.out.println("Wrote " + output);
            
        }
        catch (Exception e)
        {
            // Any failure while loading, reflecting or saving is only printed, and main then
            // returns normally.
            e.printStackTrace();
        }         
        
    }
    
    @Override
    public String shortDescription()
    {
        String description;
        description =     "Reflect a shape model to be symmetric about a plane.";

        return description;
    }


    @Override
    public String fullDescription()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        
        String header = "";
        String footer = "\nGiven a shape model and a point on the surface, create a new shape model " +
                "that is symmetric about the plane passing through the center of the body " +
                "and has a normal vector pointing to the chosen spot on the surface.";

        pw.println(ToolsVersion.getVersionString() + "\n");

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(
                pw,
                formatter.getWidth(), 
                "ReflectShape [options]",  
                header,
                options, 
                formatter.getLeftPadding(),
                formatter.getDescPadding(),
                footer
                );

        pw.flush();
        return sw.toString();
    }
    
    private ReflectShape(Options options)
    {
        this.options = options;
    }

    /**
     * This initializer runs before any constructor body regardless of its place in the source, so
     * the private constructor's assignment is what fullDescription formats.
     */
    private Options options = new Options();

    private SmallBodyModel sbm;
    public ReflectShape(vtkPolyData obj)
    {
        sbm = new SmallBodyModel(obj);
    }
    
    
    /**
     * Create a new vtkPolyData that reflects the small body model 
     * about the plane passing through the origin whose normal
     * points to the passed in lat lon of the body.
     * @param lat of the point on the small body model
     * @param lon of the point on the small body model
     * @return new vtkPolyData that is symmetric about the plane passing through the
     * origin and whose normal vector points to the specified lat lon 
     */
    public vtkPolyData createShape(double lat, double lon) throws SpiceException
    {
        vtkPolyData newShape = new vtkPolyData();
        // Only the copy is modified. sbm keeps the original geometry, so every ray below hits the
        // unmoved surface even after earlier vertices change.
        newShape.DeepCopy(sbm.getSmallBodyPolyData());

        // convert to rectangular coordinates
        LatitudinalCoordinates lc = new LatitudinalCoordinates(1.0, lon, lat);
        // The coordinates above are radius, longitude, latitude in that order, and radius 1 gives
        // a unit direction.
        Vector3 surfacePt = lc.toRectangular();
        
        Plane reflectPlane = new Plane(surfacePt, new Vector3(0., 0., 0.));
        

        vtkPoints points = newShape.GetPoints();
        for (int i = 0; i < newShape.GetNumberOfPoints(); i++)
        {
            double [] pt = points.GetPoint(i);
            Vector3 v = new Vector3(pt);
            
            // only vertices on the far side of the plane are replaced
            double sep = v.sep(surfacePt);
            // sep is the angle between the vertex vector and the normal, so only vertices strictly
            // on the negative side are replaced. Vertices at exactly 90 degrees stay put.
            if (sep > Math.PI/2)
            {
                // project to plane, then cast a ray from the plane
                // toward the kept side to find the mirror point
                Vector3 projected = reflectPlane.project(v);
                // Because v is on the negative side, projected minus v is a positive multiple of
                // the normal, so the ray heads into the kept side. For example, with normal +z
                // (lat 90), vertex (1,0,-2) projects to (1,0,0) and the ray points along +z.
                Vector3 toPlane = projected.sub(v).hat();

                double [] intersectPoint = new double[3];
                int cellID = -1;
                
                for (int j=0; j<3; j++)
                {
                    // A return of -1 means no cell was hit. Otherwise the hit location is in
                    // intersectPoint.
                    cellID = sbm.computeRayIntersection(projected.toArray(), toPlane.toArray(), intersectPoint);
                    if (cellID != -1)
                        break;
                    
                    //
                    // We failed, reset position vector to shrink 5%
                    //
                    double norm = v.norm();
                    // Scaling v keeps its direction, so its projection also shrinks by 5% and the
                    // retry casts a parallel ray starting closer to the center.
                    v = v.hat().scale(0.95 * norm);
                    System.out.printf("vertex %d (%f %f %f) - no intersection with known side!  Dropping radius from %f to %f\n", i, pt[0],pt[1],pt[2], norm, v.norm());
                    projected = reflectPlane.project(v);
                    toPlane = projected.sub(v).hat();
                }
                // At most three rays are cast per vertex, and after three misses the vertex keeps
                // its coordinates.
                if (cellID == -1)
                {
                    System.out.printf("vertex %d (%f %f %f) - no intersection with known side after 3 attempts, left unchanged\n", i, pt[0], pt[1], pt[2]);
                    continue;
                }
                Vector3 fromIntersect = projected.sub(new Vector3(intersectPoint));
                // This gives 2*projected minus the hit, the hit's mirror across the plane; the
                // vertex's own depth is not used. Continuing the example, a hit at (1,0,1.5) gives
                // (1,0,-1.5).
                Vector3 reflected = projected.add(fromIntersect);
                
                
                points.SetPoint(i, reflected.toArray());
            }
        }
        
        return newShape;
    }
}
