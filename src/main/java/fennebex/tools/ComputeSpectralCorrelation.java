/*
 * Measures how similar two shape models are over the region where they overlap. main loads two OBJ
 * models and clips each one against the other. It builds a height grid for each clipped patch over
 * a plane fitted to it. It then writes the grids, a Python regridding script and a bash script
 * into a fresh temporary directory and runs the bash script there. That script calls GMT to grid
 * both surfaces, resample the second onto the first's coordinates and run grdfft. Both grids are
 * built by one instance whose bounds come from the second clipped patch.
 */
package fennebex.tools;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.OBJPair;
import fennebex.util.PolyDataSPICEUtil;
import fennebex.util.PolyDataUtil2;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Set;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import spice.basic.Plane;
import spice.basic.SpiceException;
import spice.basic.Vector3;

import vtk.vtkBox;
import vtk.vtkPolyData;

public class ComputeSpectralCorrelation implements FENNEBEXTool
{
    /**
     * Set only by the private constructor, which exists just to print help text.
     */
    private Options options;
    /**
     * Six values in xmin,xmax,ymin,ymax,zmin,zmax order, as filled by vtkBox.GetBounds.
     */
    private double[] bounds;
    /**
     * Points per horizontal dimension; it divides the grid half-size to give the grid resolution.
     */
    int npts;

    @Override
    public String shortDescription()
    {
        String o="Compute the spatial spectral correlation between the common regions of two shape models.";
        return o;
    }

    @Override
    public String fullDescription()
    {
        StringWriter sw=new StringWriter();
        PrintWriter pw=new PrintWriter(sw);

        String header="";
        String footer="\nThis program computes the spatial spectral correlation between the common regions of two shape models.  The GMT program grdfft will be called with default options -Ew -G{output} -ho. Additional options to grdfft can be specified in the environment variable GRDFFTOPTS.\n";

        pw.println(ToolsVersion.getVersionString()+"\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw, formatter.getWidth(), "ComputeSpectralCorrelation shape1 shape2 [options]", header, options, formatter.getLeftPadding(), formatter.getDescPadding(), footer);
        pw.flush();
        return sw.toString();
    }

    private ComputeSpectralCorrelation(Options options)
    {
        this.options=options;
    }

    public ComputeSpectralCorrelation(int npts, vtkBox bbox)
    {
        this.npts = npts;
        this.bounds = new double[6];
        bbox.GetBounds(bounds);
    }

    /**
     * For a 2×2×1 box the diagonal is 3, so the half-size is 1.5; with npts 100 the resolution is
     * 0.015. The grid is centred on the patch centroid projected onto the fitted plane.
     */
    public XYGrid buildHeightGrid(vtkPolyData polyData) throws SpiceException
    {
        // use half the bounding box diagonal as the size of the grid
        double length2 = 0;
        for (int i = 0; i < 3; ++i)
            length2 += (bounds[2 * i + 1] - bounds[2 * i]) * (bounds[2 * i + 1] - bounds[2 * i]);
        double length = Math.sqrt(length2)/2.0;
        Plane plane = PolyDataSPICEUtil.fitPlaneToPolyData(polyData);
        Vector3 center = plane.project(new Vector3(PolyDataUtil2.computePolyDataCentroid(polyData)));

        XYGrid grid = new XYGrid(plane, length/npts, length, polyData);

        grid.buildHeightGrid(center);

        return grid;
    }

    public static void main(String[] args) throws Exception
    {
        NativeLibraryLoader.loadVtkLibraries();
        NativeLibraryLoader.loadSpiceLibraries();

        Options options=new Options();
        options.addOption(Option.builder("npts").hasArg().required().desc("Number of points in each horizontal dimension to use when building grid.").build());
        options.addOption(Option.builder("output").hasArg().required().desc("Name of file to write output from grdfft.").build());

        // Running with no arguments, or with -shortDescription anywhere, prints help and exits
        // with status 0 before options are parsed.
        if(args.length==0)
        {
            System.out.println(new ComputeSpectralCorrelation(options).fullDescription());
            System.exit(0);
        }

        for(String arg : args)
        {
            if(arg.equals("-shortDescription"))
            {
                System.out.println(new ComputeSpectralCorrelation(options).shortDescription());
                System.exit(0);
            }
        }

        CommandLine cl=null;
        try
        {
            cl=new DefaultParser().parse(options,args);
        }
        catch(ParseException e)
        {
            System.out.println(e.getMessage());
            System.out.println(new ComputeSpectralCorrelation(options).fullDescription());
            // A parse failure, such as a missing required option, also exits with status 0 after
            // printing the message and the help.
            System.exit(0);
        }

        int npts = 0;
        String output = null;

        String grdfftOpts = System.getenv().get("GRDFFTOPTS");

        for(Option option : cl.getOptions())
        {
            if(option.getOpt().equals("npts"))
                npts = Integer.valueOf(option.getValue());
            if(option.getOpt().equals("output"))
                output = String.format("-G%s -ho", new File(".").getCanonicalPath() + File.separator + option.getValue());
        }


        String[] remainingArgs=cl.getArgs();
        // Two positional arguments are needed: the first and second shape model paths.
        if(remainingArgs.length<2)
        {
            System.out.println(new ComputeSpectralCorrelation(options).fullDescription());
            System.exit(0);
        }

        vtkPolyData polyData0 = PolyDataUtil.loadOBJShapeModel(remainingArgs[0]);
        vtkPolyData polyData1 = PolyDataUtil.loadOBJShapeModel(remainingArgs[1]);

        OBJPair objPair = new OBJPair();
        // intersectingPoints is called once in each argument order; the results are reported as
        // clipped0 and clipped1 and gridded separately.
        vtkPolyData firstIntersect = objPair.intersectingPoints(polyData1, polyData0, true);
        vtkPolyData secondIntersect = objPair.intersectingPoints(polyData0, polyData1, true);

        System.out.printf("%d points in clipped0\n", firstIntersect.GetNumberOfPoints());
        System.out.printf("%d points in clipped1\n", secondIntersect.GetNumberOfPoints());

        vtkBox bbox = new vtkBox();
        // The second patch's bounds set the grid size for both patches, so both grids share one
        // resolution and half-size.
        bbox.SetBounds(secondIntersect.GetBounds());
        ComputeSpectralCorrelation csc = new ComputeSpectralCorrelation(npts, bbox);

        XYGrid grid0 = csc.buildHeightGrid(firstIntersect);
        XYGrid grid1 = csc.buildHeightGrid(secondIntersect);

        // trim the dimension down if they are different sizes
        int g0nx = (int) ((grid0.xmax - grid0.xmin) / grid0.getResolution() + .5);
        int g0ny = (int) ((grid0.ymax - grid0.ymin) / grid0.getResolution() + .5);
        int g1nx = (int) ((grid1.xmax - grid1.xmin) / grid1.getResolution() + .5);
        int g1ny = (int) ((grid1.ymax - grid1.ymin) / grid1.getResolution() + .5);

        // use the smaller number
        int nx = Math.min(g0nx, g1nx);
        int ny = Math.min(g0ny, g1ny);

        // Each region starts at its own grid's minimum but spans the shared smaller cell count.
        // This keeps the two grids the same size, so their grd2xyz outputs line up row for row.
        String g0RegionString=String.format("-R%f/%f/%f/%f", grid0.xmin, grid0.xmin + nx * grid0.getResolution(), grid0.ymin, grid0.ymin + ny * grid0.getResolution());
        String g1RegionString=String.format("-R%f/%f/%f/%f", grid1.xmin, grid1.xmin + nx * grid1.getResolution(), grid1.ymin, grid1.ymin + ny * grid1.getResolution());

        // The millisecond timestamp gives each run its own directory, so the files of separate
        // runs do not mix.
        File tmpDir=new File(String.format("%s%sComputeSpectralCorrelation-%d", System.getProperty("java.io.tmpdir"),File.separator,System.currentTimeMillis()));

        if(!tmpDir.exists())
            tmpDir.mkdirs();

        grid0.writeXYZTable(new File(tmpDir, "grid0.txt"));
        grid1.writeXYZTable(new File(tmpDir, "grid1.txt"));

        File regrid = new File(tmpDir, "regrid.py");
        // The generated script takes x and y from each line of grid0.xyz and z from the same line
        // of grid1.xyz, writing grid2.xyz. It relies on the two files listing points in the same
        // order, and grid1.xyz needs at least as many lines as grid0.xyz.
        try(PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(regrid))))
        {
            ps.println("#!/usr/bin/env python\n");
            ps.println("f0=open('grid0.xyz', 'r')");
            ps.println("grid0=f0.readlines()");
            ps.println("f0.close()");
            ps.println("f1=open('grid1.xyz', 'r')");
            ps.println("grid1=f1.readlines()");
            ps.println("f1.close()\n");

            ps.println("f2=open('grid2.xyz', 'w')");
            ps.println("for i in range(len(grid0)):");
            ps.println("\txyz = grid0[i].split()");
            ps.println("\tx = xyz[0]");
            ps.println("\ty = xyz[1]");
            ps.println("\txyz = grid1[i].split()");
            ps.println("\tz = xyz[2]");
            ps.println("\tf2.write(\"%s %s %s\\n\" % (x, y, z))");
            ps.println("f2.close()");
        }

        File bashScript = new File(tmpDir, "grdfft.bash");
        try(PrintStream ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(bashScript))))
        {
            ps.println("#!/bin/bash\n");
            // gmt surface interpolates the scattered XYZ table onto a regular grid with tension
            // 0.85, at the grid resolution and region computed above.
            ps.printf("gmt surface %s.txt -T0.85 -G%s.grd -I%.3e %s\n", "grid0", "grid0", grid0.getResolution(), g0RegionString);
            ps.printf("gmt surface %s.txt -T0.85 -G%s.grd -I%.3e %s\n\n", "grid1", "grid1", grid1.getResolution(), g1RegionString);

            ps.println("gmt grd2xyz grid0.grd > grid0.xyz");
            ps.println("gmt grd2xyz grid1.grd > grid1.xyz\n");
            ps.println("# use same x, y grid for both height fields");
            // The Python script is called by relative path, so the bash script must run with the
            // temporary directory as its working directory.
            ps.println("chmod +x regrid.py\n./regrid.py\n");

            // grid2 is gridded on grid0's region and increment, so grdfft compares two grids on
            // identical coordinates.
            ps.printf("gmt xyz2grd grid2.xyz -Ggrid2.grd -I%.3e %s\n", grid0.getResolution(), g0RegionString);
            String grdfftCmd = String.format("gmt grdfft -Ew grid0.grd grid2.grd %s", output);
            // Text from GRDFFTOPTS is appended without change after the default options.
            if (grdfftOpts != null)
                grdfftCmd += String.format(" %s", grdfftOpts);
            ps.println(grdfftCmd);
        }

        Set<PosixFilePermission> perms = PosixFilePermissions.fromString("rwxr-xr-x");
        // Setting POSIX permissions throws on file systems that do not support them.
        Files.setPosixFilePermissions(Paths.get(bashScript.getCanonicalPath()), perms);

        ArrayList<String> commandList=new ArrayList();
        // The script runs in a login shell, so the login profile is read before the gmt commands
        // run.
        commandList.add("bash -l "+bashScript.getCanonicalPath());
        BatchSubmit bs=new BatchSubmit(commandList, BatchType.LOCAL_SEQUENTIAL);
        // Running in the temporary directory lets the relative file names in both scripts resolve
        // there.
        bs.runBatchSubmitinDir(tmpDir.getCanonicalPath());
    }
}
