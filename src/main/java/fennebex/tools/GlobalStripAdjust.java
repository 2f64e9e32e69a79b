/*
 * Samples spacecraft positions from the lidar point records of each regular file in a directory,
 * computes the SPICE ephemeris position at every sampled time, and writes both tracks as VTK
 * polylines. main parses the command line, loads the native VTK and SPICE libraries, loads the
 * metakernel, and only then builds the working instance, whose constructor resolves the SPICE
 * bodies and frame. loadDirectory fills adjustedScPos from the files first, then reuses its key
 * set to fill scPos, so both maps hold the same times in ascending order. Each map becomes a
 * connected chain of line segments, written in binary to ephemeris.vtk and adjusted.vtk in the
 * working directory, replacing any earlier output.
 */
package fennebex.tools;

import fennebex.util.LidarPoint;
import fennebex.util.NativeLibraryLoader;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Comparator;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spice.basic.AberrationCorrection;
import spice.basic.Body;
import spice.basic.KernelDatabase;
import spice.basic.ReferenceFrame;
import spice.basic.SpiceErrorException;
import spice.basic.SpiceException;
import spice.basic.StateRecord;
import spice.basic.TDBTime;
import spice.basic.Vector3;

import vtk.vtkCellArray;
import vtk.vtkLine;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataWriter;

public class GlobalStripAdjust implements FENNEBEXTool
{
    /**
     * Replaced only by the Options constructor; an instance built with the public constructor
     * keeps this empty set, so its fullDescription lists no options.
     */
    private Options options = new Options();

    /*
     * Used for short description option.
     * 
     * @see fennebex.tools.FENNEBEXTool#shortDescription()
     */
    @Override
    public String shortDescription()
    {
        String description = "Write out the coordinates of the centroid of all lit pixels in the image.";
        return description;
    }

    /*
     * Used for general help documentation, stamped with the version string.
     * 
     * @see fennebex.tools.FENNEBEXTool#fullDescription()
     */
    @Override
    public String fullDescription()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String header = "";
        String footer = "\nThis program calculates the pixel coordinates of the centroid of all pixels in the image.";

        pw.println(ToolsVersion.getVersionString() + "\n");

        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, formatter.getWidth(), "GlobalStripAdjust [options]", header, options, formatter.getLeftPadding(), formatter.getDescPadding(),
                footer);
        pw.flush();
        return sw.toString();
    }

    /**
     * Builds an instance that only serves help text: the SPICE bodies, frame and VTK data stay
     * null.
     */
    private GlobalStripAdjust(Options options)
    {
        this.options = options;
    }

    private static final int SC_ID = -64;
    private Body spacecraft;
    private Body target;
    private ReferenceFrame BodyFixed;
    private NavigableMap<TDBTime, Vector3> scPos;
    /**
     * Keyed by the same times as scPos, but its positions come from the lidar records rather than
     * from SPICE.
     */
    private NavigableMap<TDBTime, Vector3> adjustedScPos;
    /**
     * Orders times by TDB seconds; if reading either value fails, the two times compare equal, so
     * a TreeMap put with that key replaces the entry it matched instead of adding one.
     */
    private static final Comparator<TDBTime> tdbComparator = new Comparator<TDBTime>()
    {
        @Override
        public int compare(TDBTime o1, TDBTime o2)
        {
            try
            {
                return Double.compare(o1.getTDBSeconds(), o2.getTDBSeconds());
            } catch (SpiceErrorException e)
            {
                e.printStackTrace();
            }

            return 0;
        }
    };

    /**
     * Each polydata holds one point array and one line-cell array, which loadDirectory appends to.
     */
    private vtkPolyData ephemerisPolyData;
    private vtkPolyData adjustedPolyData;
    
    /**
     * SPICE kernels must already be loaded. Failures are rethrown as unchecked exceptions.
     */
    public GlobalStripAdjust()
    {
        try
        {
            spacecraft = new Body(SC_ID);
            target = new Body("2101955");
            BodyFixed = new ReferenceFrame("IAU_BENNU");
        } catch (SpiceException e)
        {
            throw new RuntimeException(e);
        }

        ephemerisPolyData = new vtkPolyData();
        ephemerisPolyData.SetPoints(new vtkPoints());
        ephemerisPolyData.SetLines(new vtkCellArray());

        adjustedPolyData = new vtkPolyData();
        adjustedPolyData.SetPoints(new vtkPoints());
        adjustedPolyData.SetLines(new vtkCellArray());
    }
    
    public void loadDirectory(String directory)
    {
        // Fresh maps on each call, but the polydata fields are not reset, so a second call appends
        // to the points and lines already written.
        scPos = new TreeMap<TDBTime, Vector3>(tdbComparator);
        adjustedScPos = new TreeMap<TDBTime, Vector3>(tdbComparator);

        File l2Dir = new File(directory);
        // The path must name an existing directory; otherwise listFiles returns null and the loop
        // throws NullPointerException.
        for (File file : l2Dir.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File pathname)
            {
                return pathname.isFile();
            }
        }))
        {
            System.out.println("Reading " + file);
            try (DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
            {
                for (LidarPoint nextRecord = LidarPoint.nextRecord(dis); nextRecord != null; nextRecord = LidarPoint.nextRecord(dis))
                {
                    // A repeated time overwrites the earlier position, so the map holds at most
                    // one entry per time.
                    adjustedScPos.put(new TDBTime(nextRecord.getEt()), new Vector3(nextRecord.getScPosXYZ()));

                    // Skip the next 1000 records
                    dis.skipBytes(1000 * LidarPoint.getRecordSize());
                }
            } catch (IOException e)
            {
                // An I/O failure stops only this file; records already read from it stay in the
                // map and the remaining files are still read.
                e.printStackTrace();
            }
        }
        
        try
        {
            for (TDBTime thisET : adjustedScPos.keySet())
            {
                // Spacecraft position relative to the target in the body-fixed frame, corrected
                // for light time and stellar aberration, at each sampled lidar time; any SPICE
                // failure aborts the whole method.
                StateRecord sr = new StateRecord(spacecraft, thisET, BodyFixed, new AberrationCorrection("LT+S"), target);
                scPos.put(thisET, sr.getPosition());
            }
        } catch (SpiceException e1)
        {
            throw new RuntimeException(e1);
        }

        // ephemeris polydata
        vtkPoints rayBundlePoints = ephemerisPolyData.GetPoints();
        vtkCellArray rayBundleCells = ephemerisPolyData.GetLines();
        // Needs at least one record: firstKey throws NoSuchElementException on an empty map.
        int id0 = (int) rayBundlePoints.InsertNextPoint(scPos.get(scPos.firstKey()).toArray());
        // The first time is inserted again here, so for n times the chain has n+1 points and n
        // segments, the first joining the start point to its copy; for 3 times that gives 4 points
        // and 3 lines.
        for (TDBTime thisET : scPos.keySet())
        {
            int id1 = (int) rayBundlePoints.InsertNextPoint(scPos.get(thisET).toArray());
            vtkLine line = new vtkLine();
            line.GetPointIds().SetId(0, id0);
            line.GetPointIds().SetId(1, id1);
            rayBundleCells.InsertNextCell(line);

            // Each segment starts where the previous one ended, giving one continuous polyline in
            // time order.
            id0 = id1;
        }

        vtkPolyDataWriter writer = new vtkPolyDataWriter();
        writer.SetInputData(ephemerisPolyData);
        writer.SetFileName("ephemeris.vtk");
        writer.SetFileTypeToBinary();
        writer.Update();

        // adjusted polydata
        rayBundlePoints = adjustedPolyData.GetPoints();
        rayBundleCells = adjustedPolyData.GetLines();
        id0 = (int) rayBundlePoints.InsertNextPoint(adjustedScPos.get(adjustedScPos.firstKey()).toArray());
        for (TDBTime thisET : adjustedScPos.keySet())
        {
            int id1 = (int) rayBundlePoints.InsertNextPoint(adjustedScPos.get(thisET).toArray());
            vtkLine line = new vtkLine();
            line.GetPointIds().SetId(0, id0);
            line.GetPointIds().SetId(1, id1);
            rayBundleCells.InsertNextCell(line);

            id0 = id1;
        }

        writer = new vtkPolyDataWriter();
        writer.SetInputData(adjustedPolyData);
        writer.SetFileName("adjusted.vtk");
        writer.SetFileTypeToBinary();
        writer.Update();
    }

    static void usage(Options options)
    {
        String header = "";
        String footer = "\nGiven a set of L2 files and a spacecraft ephemeris, find the single transformation that best aligns the L2 files with the ephemeris\n";

        System.out.println(ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp("GlobalStripAdjust [options]", header, options, footer);
        System.exit(1);
    }
    
    public static void main(String[] args)
    {
        // Only l2dir and spice are read later; verbosity is accepted by the parser.
        final Options options = new Options();

        options.addOption(Option.builder("l2dir").required().hasArg().desc("directory containing L2 files to read.").build());
        options.addOption(Option.builder("spice").required().hasArg().desc("metakernel needed for spacecraft ephemeris.").build());
        options.addOption(Option.builder("verbosity").hasArg().desc("Set verbosity level.  Default is 0.  Higher levels show debug output.").build());

        if (args.length == 0)
        {
            System.out.println(new GlobalStripAdjust(options).fullDescription());
            System.exit(0);
        }

        // Checked before parsing, so -shortDescription works without the required options.
        for (String arg : args)
        {
            if (arg.equals("-shortDescription"))
            {
                System.out.println(new GlobalStripAdjust(options).shortDescription());
                System.exit(0);
            }
        }

        CommandLine cl = null;
        try
        {
            cl = new DefaultParser().parse(options, args);
        } catch (ParseException e)
        {
            System.out.println(e.getMessage());
            System.out.println(new GlobalStripAdjust(options).fullDescription());
            // A parse error, including a missing required option, prints the message and help and
            // exits with status 0.
            System.exit(0);
        }

        // Both native libraries must be loaded before KernelDatabase and the VTK classes in the
        // constructor call into them.
        NativeLibraryLoader.loadVtkLibraries();
        NativeLibraryLoader.loadSpiceLibraries();

        try
        {
            KernelDatabase.load(cl.getOptionValue("spice"));
        } catch (SpiceErrorException e)
        {
            e.printStackTrace();
            System.exit(1);
        }

        // Constructed only after the metakernel is loaded, so the body and frame lookups can
        // succeed.
        GlobalStripAdjust gsa = new GlobalStripAdjust();
        gsa.loadDirectory(cl.getOptionValue("l2dir"));
    }

}
