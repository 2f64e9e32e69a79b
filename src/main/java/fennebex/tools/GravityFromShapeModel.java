/*
 * Command-line tool that computes the gravitational potential and acceleration of a
 * triangular-plate shape model at chosen locations and writes them to text and CSV files. The
 * public constructor sets defaults, parses the arguments with Apache Commons CLI into the shared
 * CommandLine, and builds a Werner or Cheng gravity model from the -plateModel path.
 * computeGravity evaluates the model at plate centers, averaged vertices, vertices, or points read
 * from a text file, scales the raw values by density and G, and optionally adds rotating-frame
 * terms. addExternalBody then adds a point-mass tidal contribution, and saveResults writes
 * plateResults, so the calls must come in that order after construction.
 */
package fennebex.tools;

import fennebex.util.FileUtil;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.gravity.GravityModel;
import fennebex.util.gravity.GravityModelCheng;
import fennebex.util.gravity.GravityModelWerner;
import fennebex.util.gravity.GravityResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Program for computing model gravity from a shape model.
 */
public class GravityFromShapeModel implements FENNEBEXTool
{
    @Override
    public String shortDescription()
    {
        String description = "Compute gravitational acceleration and potential from a shape model.";
        return description;
    }

    /**
     * Builds the help text in memory: a version line, then the Commons CLI usage block for every
     * option registered in options, then the footer. It needs options to be filled already, so
     * buildOptions calls it on a second instance made with the private constructor.
     */
    @Override
    public String fullDescription()
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String header = "";
        String footer = "\nThis program computes the gravitational acceleration and potential of a \n"
                + "shape model at specified points and saves the values to files.\n";
        pw.println(fennebex.tools.ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        // The formatter's own width and paddings are passed back in so the layout matches its
        // defaults while still writing to the in-memory writer.
        formatter.printHelp(pw, formatter.getWidth(), "GravityFromShapeModel [options]",
                header, options, formatter.getLeftPadding(),
                formatter.getDescPadding(), footer);
        pw.flush();
        return sw.toString();
    }

    // constructor used for building full description.
    private GravityFromShapeModel(Options options)
    {
        // This constructor only stores the filled options and skips parsing, so printing help from
        // inside buildOptions cannot call buildOptions again.
        this.options = options;
    }

    /**
     * -algorithm is upper-cased before valueOf, so "cheng" selects CHENG, and any other name
     * throws IllegalArgumentException. The help text names index 0, WERNER, as the default,
     * matching the constructor.
     */
    private static enum ALGORITHM
    {
        WERNER, CHENG
    }

    /**
     * The order of the constants sets the help text: ArrayToString is given index 1, so CENTERS is
     * named as the default, matching the constructor.
     */
    private static enum EVALUATION
    {
        AVERAGE_VERTICES, CENTERS, FILE, VERTICES
    }

    // Member variables
    private Options         options = new Options();

    private ALGORITHM       algorithm;
    /**
     * Zero-based token positions of x, y and z within each whitespace-split line of the -filename
     * input.
     */
    private int[]           fileColumns;
    private double          density;
    /**
     * Exclusive upper bound of the processed range. The value -1 means unset, and computeGravity
     * replaces it with the line, plate or point count.
     */
    private int             endIndex;
    private EVALUATION      evaluation;
    private double          externalMass;
    /**
     * Position of the external body in km. It stays null unless -externalBody is given, and only
     * addExternalBody reads it.
     */
    private double[]        externalXYZ;
    private String          filename;
    /**
     * Kept in m^3/(kg s^2). computeGravity converts it for the shape model, while addExternalBody
     * uses it unconverted with masses in kg and distances in metres.
     */
    private double          gravConst;
    private String          outputFolder;
    private double          refPotential;
    /**
     * Spin rate in rad/s about the z axis. The rotating-frame terms use only x and y, so a nonzero
     * value changes the z component of acceleration by nothing.
     */
    private double          omega;
    private int             startIndex;
    private String          suffix;

    /**
     * Filled by buildOptions and queried later by computeGravity, addExternalBody and saveResults
     * for -refPotential, -externalBody and -plateModel.
     */
    private CommandLine     cl    = null;
    private GravityModel    model = null;

    /**
     * One entry per processed index, in processing order. addExternalBody swaps in a rebuilt list,
     * and saveResults writes every output file from it in this order.
     */
    private List<GravityResult> plateResults;

    /**
     * Returns null until computeGravity has run.
     */
    public List<GravityResult> getPlateResults()
    {
        return plateResults;
    }

    /**
     * Constructor. Gathers the parameters
     * 
     * @param args
     */
    public GravityFromShapeModel(String[] args)
    {
        // Defaults are assigned before buildOptions because the -gravConst help text formats the
        // current gravConst value into its description.
        algorithm = ALGORITHM.WERNER;
        fileColumns = new int[3];
        for (int i = 0; i < 3; i++) fileColumns[i] = i;
        density = 1.0;
        endIndex = -1;
        evaluation = EVALUATION.CENTERS;
        filename = null;
        gravConst = 6.67408e-11;
        outputFolder = ".";
        refPotential = 0;
        omega = 0;
        startIndex = -1;
        suffix = null;

        buildOptions(args);

        // Only options present on the command line are visited, so every field not named here
        // keeps its default. Each option is declared with hasArg, so a parsed option carries a
        // value.
        for (Option opt : cl.getOptions())
        {
            String value = opt.getValue().trim();
            switch (opt.getOpt())
            {
                case "algorithm":
                    algorithm = ALGORITHM.valueOf(value.toUpperCase().trim());
                    break;
                case "columns":
                    // Needs at least three comma-separated integers. Fewer throws
                    // ArrayIndexOutOfBoundsException, and any values after the third are ignored.
                    String[] params = value.split(",");
                    for (int i = 0; i < 3; i++)
                        fileColumns[i] = Integer
                                .parseInt(params[i].trim());
                    break;
                case "density":
                    density = Double.parseDouble(value);
                    break;
                case "endIndex":
                    endIndex = Integer.parseInt(value);
                    break;
                case "evaluate":
                    evaluation = EVALUATION.valueOf(value.toUpperCase().trim());
                    break;
                case "externalBody":
                    // Expects mass then x, y, z, for example
                    // "7.342e22,-2.8933e5,2.4802e5,-1.3891e5" gives mass 7.342e22 kg at
                    // (-2.8933e5, 2.4802e5, -1.3891e5) km. Fewer than four values throws
                    // ArrayIndexOutOfBoundsException.
                    String[] params2 = value.split(",");
                    externalMass = Double.parseDouble(params2[0].trim());
                    externalXYZ = new double[3];
                    for (int i = 0; i < 3; i++)
                        externalXYZ[i] = Double.parseDouble(params2[i + 1].trim());
                    break;
                case "filename":
                    filename = value;
                    break;
                case "gravConst":
                    gravConst = Double.parseDouble(value);
                    break;
                case "outputFolder":
                    outputFolder = value;
                    break;
                case "refPotential":
                    refPotential = Double.parseDouble(value);
                    break;
                case "rotation":
                    omega = Double.parseDouble(value);
                    break;
                case "startIndex":
                    startIndex = Integer.parseInt(value);
                    break;
                case "suffix":
                    suffix = value;
            }
        }

        // FILE mode reads its points from -filename, so the run stops here before any model is
        // built.
        if (evaluation == EVALUATION.FILE && filename == null)
        {
            String message = "-filename must be specified with -evaluate FILE.";
            throw new RuntimeException(message);
        }

        if (outputFolder.length() > 0)
        {
            System.out.printf("writing to outputFolder: %s\n", outputFolder);
        }

        // The model is built here, so the shape file is read during construction and its time is
        // included in the initialization time printed by main. -plateModel is required, so parsing
        // has already failed if it is absent.
        if (algorithm == ALGORITHM.WERNER)
        {
            if (evaluation == EVALUATION.AVERAGE_VERTICES
                    || evaluation == EVALUATION.VERTICES)
            {
                System.out
                        .println("Warning:  When evaluating at vertices, use the Cheng algorithm since singularities occur at vertices with the Werner algorithm. Continuing anyway.");
            }
            model = new GravityModelWerner(cl.getOptionValue("plateModel"));
        }
        else if (algorithm == ALGORITHM.CHENG)
        {
            model = new GravityModelCheng(cl.getOptionValue("plateModel"));
        }
    }

    /**
     * Builds the commons CLI options.
     * 
     * @param args
     */
    private void buildOptions(String[] args)
    {
        // Every option except plateModel is optional and takes one argument. The parsed values are
        // read back by option name in the constructor's switch, so a renamed option must be
        // renamed there as well.
        options.addOption(Option
                .builder("plateModel")
                .required()
                .hasArg()
                .desc("Required.  Path to shape model file in OBJ (suffix obj or OBJ) "
                        + "or Gaskell PLT format (suffix plt or PLT).")
                .build());
        options.addOption(Option.builder("density").hasArg()
                .desc("Density of shape model in g/cm^3 (default is 1)").build());
        options.addOption(Option
                .builder("rotation")
                .hasArg()
                .desc("Rotation rate of shape model in radians/sec (default is 0)")
                .build());
        options.addOption(Option
                .builder("gravConst")
                .hasArg()
                .desc(String.format("Gravitational constant in m^3/(kg s^2) (default is %.5e)",
                        gravConst)).build());
        options.addOption(Option.builder("algorithm")
                .hasArg()
                .desc(ArrayToString("Algorithm for computing gravity.", ALGORITHM.values(), 0))
                .build());
        options.addOption(Option
                .builder("evaluate")
                .hasArg()
                .desc(ArrayToString("Locations for gravity evaluation.", EVALUATION.values(), 1))
                .build());
        options.addOption(Option.builder("filename").hasArg()
                .desc("Required if -evaluate FILE is specified.").build());
        options.addOption(Option
                .builder("refPotential")
                .hasArg()
                .desc("Reference potential in J/kg.  Required if -evaluate FILE is specified "
                        + "and elevation output is desired.").build());
        options.addOption(Option
                .builder("columns")
                .hasArg()
                .desc("If -evaluate FILE is specified, use -columns to specify which columns to "
                        + "use for x, y, and z coordinates.  Default is 0,1,2.").build());
        options.addOption(Option.builder("startIndex").hasArg()
                .desc("Index of first plate/point to process.  Default is zero.")
                .build());
        options.addOption(Option.builder("endIndex").hasArg()
                .desc("Index of last plate/point to process.  Default is last plate/point.")
                .build());
        options.addOption(Option
                .builder("suffix")
                .hasArg()
                .desc("If specified, the suffix will be appended to all output files. "
                        + "This is needed when splitting large shape models into multiple runs "
                        + "so that each run will be output to different files.")
                .build());
        options.addOption(Option.builder("outputFolder").hasArg()
                .desc("Path to folder in which to place output files (default is current directory)").build());
        options.addOption(Option
                .builder("externalBody")
                .hasArg()
                .desc("mass and position of external body in kg and km (body fixed coordinates).  "
                        + "e.g. -externalBody 7.342e22,-2.8933e5,2.4802e5,-1.3891e5").build());

        // Running with no arguments prints the full help and exits with status 0 before any
        // parsing.
        if (args.length == 0)
        {
            System.out.println(new GravityFromShapeModel(options)
                    .fullDescription());
            System.exit(0);
        }
        // -shortDescription is checked before parsing because it is not a registered option and
        // DefaultParser would reject it.
        for (String arg : args)
        {
            if (arg.equals("-shortDescription"))
            {
                System.out.println(new GravityFromShapeModel(options)
                        .shortDescription());
                System.exit(0);
            }
        }
        try
        {
            // A missing -plateModel, an unknown option, or an option without its argument raises
            // ParseException here.
            cl = new DefaultParser().parse(options, args);
        }
        catch (ParseException e)
        {
            // After a parse error the message and the full help are printed, and the process still
            // exits with status 0.
            System.out.println(e.getMessage());
            System.out.println(new GravityFromShapeModel(options)
                    .fullDescription());
            System.exit(0);
        }
    }

    /**
     * Purpose is to compute the gravity field for a shape model.
     */
    public void computeGravity()
    {
        long t1 = System.nanoTime();

        // With the default 6.67408e-11, g_G is 6.67408e-8.
        double g_G = gravConst * 1000;     // convert from m^3/(kg s^2) 
                                           // to cm^3/(g s^2)
        System.out.printf(
                "gravitational constant (in cm^3/(g s^2)) is %.5e\n",
                g_G);
        // Scale factors applied to the model's potential and acceleration.
        double pScale = 1.0e6 * g_G * density;
        // With the defaults (g_G 6.67408e-8, density 1), pScale is 6.67408e-2 and aScale is
        // 6.67408e-5. getGravity's return value and acc are multiplied by these factors, which
        // apply the density in g/cm^3 and give the J/kg and m/s^2 units written in the summary
        // header.
        double aScale = 1000 * g_G * density;

        // The list is rebuilt on every call, so a second call discards earlier results.
        plateResults = new ArrayList<GravityResult>();
        if (evaluation == EVALUATION.FILE)
        {
            try
            {
                // The whole file is read into memory before the index range is applied.
                ArrayList<String> lines = FileUtil.getFileLinesAsStringList(filename);

                // Check the start and end indices.
                if (startIndex < 0) startIndex = 0;
                // Here endIndex defaults to the line count, so indices are line numbers. An
                // endIndex above the line count makes lines.get throw IndexOutOfBoundsException.
                if (endIndex < 0) endIndex = lines.size();

                int count = 0;
                for (int index = startIndex; index < endIndex; index++)
                {
                    String line = lines.get(index);
                    // Columns count tokens after splitting on whitespace; leading whitespace is
                    // trimmed first.
                    String[] tokens = line.trim().split("\\s+");
                    double[] pt = new double[3];
                    // A blank or non-numeric line, or one with too few tokens, throws an unchecked
                    // exception. Only IOException is caught below, so such a line ends the run.
                    pt[0] = Double.parseDouble(tokens[fileColumns[0]].trim());
                    pt[1] = Double.parseDouble(tokens[fileColumns[1]].trim());
                    pt[2] = Double.parseDouble(tokens[fileColumns[2]].trim());
                    double[] acc = new double[3];
                    // getGravity fills acc and returns a value that pScale turns into the
                    // potential.
                    double potential = pScale * model.getGravity(pt, acc);
                    MathUtil.vscl(aScale, acc, acc);

                    // See if we are evaluating in a rotating frame.
                    if (omega != 0.0)
                    {
                        // Centrifugal terms about the z axis, with 1e6 and 1000 converting km^2
                        // and km to metres. For omega 1e-4 rad/s at x = 1 km, y = 0: the potential
                        // drops by 0.5e6 * 1e-8 * 1 = 5e-3 J/kg and acc[0] gains 1000 * 1e-8 * 1 =
                        // 1e-5 m/s^2.
                        potential -= 0.5e6 * omega * omega
                                * (pt[0] * pt[0] + pt[1] * pt[1]);
                        acc[0] += 1000.0 * omega * omega * pt[0];
                        acc[1] += 1000.0 * omega * omega * pt[1];
                    }
                    GravityResult result = new GravityResult(index, pt,
                            potential, acc);
                    if (cl.hasOption("refPotential"))
                    {
                        // Elevation is the potential difference divided by the gravity magnitude.
                        // For potential -10, refPotential -12 and |acc| 0.004, it is 2 / 0.004 =
                        // 500.
                        result.setElevation((potential - refPotential)
                                / MathUtil.vnorm(acc));
                    }
                    plateResults.add(result);
                    // This is just an indicator of how much has been
                    // processed.
                    if ((count + 1) % 10000 == 0)
                    {
                        // The timing uses t1 from the start of computeGravity, so the printed
                        // times are cumulative and not per batch.
                        long t2 = System.nanoTime();
                        double elapsed_time = (t2 - t1) / 1.0e9;
                        System.out.printf(
                                "Time to evaluate at %d points: %.2f sec\n",
                                (count + 1), elapsed_time);
                    }
                    count++;
                }

                long t2 = System.nanoTime();
                double elapsed_time = (t2 - t1) / 1.0e9;
                System.out.printf(
                        "Total time to evaluate at %d points: %.2f sec\n",
                        count, elapsed_time);

            }
            catch (IOException e)
            {
                // The error is printed and the run stops, so no output files are written from an
                // empty result list.
                System.err.println("Cannot open " + filename);
                e.printStackTrace();
                // The failure is rethrown unchecked, so main never reaches addExternalBody or
                // saveResults.
                throw new RuntimeException("Cannot open " + filename, e);
            }
        }
        else
        {
            int id0;
            int id1;
            int id2;
            double[] pt = null;
            // In CENTERS and VERTICES mode this one array is passed to getGravity on every
            // iteration. AVERAGE_VERTICES assigns a new array each plate.
            double[] acc = new double[3];
            double potential = 0;
            double[] pt0;
            double[] pt1;
            double[] pt2;

            // Plate and vertex geometry come from the polydata held by the model, so evaluation
            // points share the coordinate frame of the model input.
            vtkPolyData pd = model.getPolyData();
            vtkIdList idList = new vtkIdList();
            // Cache of results already computed at each vertex.
            Map<Integer, GravityResult> pointResults = new HashMap<>();

            // Loop over plates.
            int numPlates = (int) pd.GetNumberOfCells();
            int numPoints = (int) pd.GetNumberOfPoints();
            // Each missing index defaults independently. The range is half-open, so endIndex itself
            // is not processed. In VERTICES mode the indices count points; otherwise they count
            // plates.
            if (startIndex < 0) startIndex = 0;
            if (endIndex < 0)
            {
                if (evaluation == EVALUATION.VERTICES)
                {
                    endIndex = numPoints;
                }
                else
                {
                    endIndex = numPlates;
                }
            }
            String message = "Total number of indices to process: %d\n";
            System.out.printf(message, endIndex - startIndex);
            int count = 0;
            // Every mode first reads the three vertex ids of cell i and its area, so i is always
            // used as a cell index here.
            for (int i = startIndex; i < endIndex; i++)
            {
                pd.GetCellPoints(i, idList);
                id0 = (int) idList.GetId(0);
                id1 = (int) idList.GetId(1);
                id2 = (int) idList.GetId(2);

                pt0 = pd.GetPoint(id0);
                pt1 = pd.GetPoint(id1);
                pt2 = pd.GetPoint(id2);
                pt = new double[3];
                // Each stored result carries this area, and addExternalBody sums these areas.
                double area = MathUtil.triangleArea(pt0, pt1, pt2);

                // Compute based on desired evaluation location.
                if (evaluation == EVALUATION.CENTERS)
                {
                    // The plate center is written into the fresh pt array, which is then kept by
                    // the GravityResult created below.
                    MathUtil.triangleCenter(pt0, pt1, pt2, pt);
                    potential = pScale * model.getGravity(pt, acc);
                    MathUtil.vscl(aScale, acc, acc);

                    // See if we are evaluating in a rotating frame.
                    if (omega != 0.0)
                    {
                        potential -= 0.5e6 * omega * omega
                                * (pt[0] * pt[0] + pt[1] * pt[1]);
                        acc[0] += 1000.0 * omega * omega * pt[0];
                        acc[1] += 1000.0 * omega * omega * pt[1];
                    }
                    if ((count + 1) % 10000 == 0)
                    {
                        long t2 = System.nanoTime();
                        double elapsed_time = (t2 - t1) / 1.0e9;
                        System.out.printf("Time to evaluate %d plates: %.2f sec\n",
                                (count + 1), elapsed_time);
                    }
                }
                else if (evaluation == EVALUATION.AVERAGE_VERTICES)
                {
                    // The sums start at zero for each plate, and pt is the new zero array made
                    // above, so nothing is carried over from the previous plate.
                    potential = 0;
                    acc = new double[3];
                    for (int j = 0; j < 3; j++)
                    {
                        int ptId = (int) idList.GetId(j);
                        // A vertex shared by several plates is evaluated only once. Later plates
                        // reuse the cached scaled and rotation-corrected values.
                        GravityResult result = pointResults.get(ptId);
                        if (result == null)
                        {
                            double[] thisPt = pd.GetPoint(ptId);
                            double[] thisAcc = new double[3];
                            double thisPotential = pScale * model.getGravity(thisPt, thisAcc);
                            MathUtil.vscl(aScale, thisAcc, thisAcc);

                            // See if we are evaluating in a rotating frame.
                            if (omega != 0.0)
                            {
                                thisPotential -= 0.5e6 * omega * omega
                                        * (thisPt[0] * thisPt[0] + thisPt[1] * thisPt[1]);
                                thisAcc[0] += 1000.0 * omega * omega * thisPt[0];
                                thisAcc[1] += 1000.0 * omega * omega * thisPt[1];
                            }
                            // The cached result is labelled with the plate that first reached the
                            // vertex. Only its potential, acceleration and position are read back.
                            result = new GravityResult(i, thisPt, thisPotential, thisAcc);
                            pointResults.put(ptId, result);
                            // Here count counts plates, and the message is printed only if a
                            // vertex is newly evaluated on a plate whose count+1 is a multiple of
                            // 10000, so some multiples print nothing.
                            if ((count + 1) % 10000 == 0)
                            {
                                long t2 = System.nanoTime();
                                double elapsed_time = (t2 - t1) / 1.0e9;
                                System.out.printf("Time to evaluate %d vertices: %.2f sec\n",
                                        (count + 1), elapsed_time);
                            }
                        }
                        // Accumulate values to be averaged at end.
                        potential += result.getPotential();
                        // The cached values already carry the scaling and rotation terms, so the
                        // average needs no further correction.
                        MathUtil.vadd(acc, result.getAcc(), acc);
                        MathUtil.vadd(pt, result.getXYZ(), pt);
                    }
                    // Plain mean of the three vertices. For potentials -9, -10 and -11 the plate
                    // gets -10, and its point becomes the vertex centroid.
                    potential /= 3;
                    MathUtil.vscl(1.0 / 3.0, acc, acc);
                    MathUtil.vscl(1.0 / 3.0, pt, pt);
                }
                else if (evaluation == EVALUATION.VERTICES)
                {
                    // In this mode i is also the point id, and endIndex defaults to the number of
                    // points.
                    pt = pd.GetPoint(i);
                    potential = pScale * model.getGravity(pt, acc);
                    MathUtil.vscl(aScale, acc, acc);

                    // See if we are evaluating in a rotating frame.
                    if (omega != 0.0)
                    {
                        potential -= 0.5e6 * omega * omega
                                * (pt[0] * pt[0] + pt[1] * pt[1]);
                        acc[0] += 1000.0 * omega * omega * pt[0];
                        acc[1] += 1000.0 * omega * omega * pt[1];
                    }
                    if ((count + 1) % 10000 == 0)
                    {
                        long t2 = System.nanoTime();
                        double elapsed_time = (t2 - t1) / 1.0e9;
                        System.out.printf("Time to evaluate %d points: %.2f sec\n",
                                (count + 1), elapsed_time);
                    }
                }

                // Save to list.
                GravityResult result = new GravityResult(i, pt, potential, acc);
                // Unlike FILE mode, results here carry a plate area, which addExternalBody needs
                // for its total.
                result.setArea(area);
                if (cl.hasOption("refPotential"))
                {
                    // Same elevation rule as FILE mode, applied after the rotation terms.
                    result.setElevation((potential - refPotential)
                            / MathUtil.vnorm(acc));
                }
                plateResults.add(result);
                count++;
            }
            long t2 = System.nanoTime();
            double elapsed_time = (t2 - t1) / 1.0e9;
            System.out.printf("Total time to evaluate at %d points: %.2f sec\n",
                    count, elapsed_time);
        }
    }

    /**
     * Write plate results to the filename specified in CSV format.
     * 
     * @param filename
     */
    public void dumpPlateResults(String filename)
    {
        // Writes one toCSV line per result, in list order, with no header. A path that cannot be
        // opened is reported to stderr and nothing is thrown.
        try (PrintWriter pw = new PrintWriter(filename);)
        {
            for (GravityResult gr : plateResults)
            {
                pw.println(gr.toCSV());
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }        
    }    
    
    /**
     * Read in plate results from the specified filename.  Does not set plateResults variable.
     * Useful for debugging plateResults.
     * @param filename
     * @return
     */
    public List<GravityResult> fromCSV(String filename)
    {
        // Each line is parsed by GravityResult.fromCSV. On a read error the trace is printed and
        // the list built so far is returned.
        List<GravityResult> updatedPlateResults = new ArrayList<GravityResult>();
        try
        {
            List<String> strings = FileUtils.readLines(new File(filename));
            for (String s : strings)
            {
                updatedPlateResults.add(GravityResult.fromCSV(s));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }        
        return updatedPlateResults;
    }
    
    /**
     * This method is called after computeGravity().  It can be used to add in contribution
     * from an external body.
     */
    public void addExternalBody()
    {
        // Without -externalBody, plateResults stays as computeGravity left it.
        if (!cl.hasOption("externalBody"))
        {
            return;
        }
        
        // Compute total surface area, refer to method for computing reference potential.
        double totalArea = 0;
        for (GravityResult gr : plateResults)
        {
            totalArea += gr.getArea();
        }
        // Compute gravity values at center of small body.  This is computed as a
        // point mass.
        System.out.printf("Adding contribution from external body.  Mass %.3e kg, "
                + "position %.3e %.3e %.3e km, total area %.3e km^2\n", externalMass, 
                externalXYZ[0], externalXYZ[1], externalXYZ[2], totalArea);
        // Distance from the origin to the external body, in metres.
        double R = MathUtil.vnorm(externalXYZ) * 1000;
        // gravConst is in SI here, with mass in kg and distances in metres, so the added terms
        // come out in m/s^2 and J/kg. This matches the units computeGravity produces.
        double GM = gravConst * externalMass;
        double gMag = GM / R / R;
        double[] gCenter = new double[3];
        // Potential and acceleration of the point mass at the origin. For GM = 1e12 and R = 1e6 m,
        // gMag is 1 m/s^2 and pCenter is -1e6 J/kg. gCenter points from the origin toward the
        // body.
        double pCenter = -GM / R;
        for (int i = 0; i < 3; i++)
        {
            gCenter[i] = gMag * externalXYZ[i] * 1000 / R;
        }
        // Compute reference potential
        double refPotential = 0;
        double[] bodyToPoint = new double[3];
        List<GravityResult> updatedPlateResults = new ArrayList<GravityResult>();
        for (GravityResult gr : plateResults)
        {
            // bodyToPoint runs from the external body to the result's point, in km.
            MathUtil.vsub(gr.getXYZ(), externalXYZ, bodyToPoint);
            double dist = MathUtil.vnorm(bodyToPoint) * 1000;
            double potential = -GM / dist;
            double[] acc = gr.getAcc();
            // acc[i] is already defined but we add to it the contribution
            // from this mass and subtract off the acceleration at the center of the
            // small body.
            for (int i = 0; i < 3; i++)
            {
                // potential / dist equals -GM/dist^2, and the bracket is the unit vector from body
                // to point, so the term pulls toward the body. Subtracting gCenter leaves only the
                // tidal difference relative to the origin.
                acc[i] += potential / dist * (bodyToPoint[i] * 1000 / dist) - gCenter[i];
            }
            // Subtract potential at the center of the secondary due to this mass
            potential -= pCenter;
            // add to existing potential due to central body
            potential += gr.getPotential();
            // The rebuilt results keep the area and recompute the elevation from the new
            // potential.
            GravityResult updated = new GravityResult(gr.getIndex(),
                    gr.getXYZ(), potential, acc);
            updated.setArea(gr.getArea());
            if (cl.hasOption("refPotential"))
            {
                // this.refPotential is the -refPotential option value, not the local sum
                // accumulated in this loop.
                updated.setElevation((potential - this.refPotential)
                        / MathUtil.vnorm(acc));
            }
            updatedPlateResults.add(updated);

            refPotential += gr.getArea() * potential;
        }
        refPotential /= totalArea;
        // The rebuilt list replaces the old one, so saveResults writes the combined values.
        plateResults = updatedPlateResults;
    }

    /**
     * Builds option help text from enum values. For ALGORITHM with default 0 it gives "...
     * Supported values are WERNER or CHENG.  (Default is WERNER)." For EVALUATION with default 1
     * it gives "AVERAGE_VERTICES, CENTERS, FILE, or VERTICES" with CENTERS as default.
     */
    private static String ArrayToString(String desc, Object[] array,
            int defaultIndex)
    {
        int numValues = array.length;
        // The array must hold at least one element, or this throws.
        StringBuffer valueString = new StringBuffer(array[0].toString());
        StringBuffer message = new StringBuffer(desc);
        if (numValues == 1)
        {
            message.append(String.format(
                    "  Only supported value is %s.  (This is the default).",
                    valueString.toString().trim()));
        }
        else
        {
            if (numValues == 2)
            {
                valueString.append(String.format(" or %s", array[1]));
            }
            else
            {
                // With three or more values, all but the last are comma-joined, and the last is
                // joined with ", or".
                for (int i = 1; i < numValues - 1; i++)
                {
                    valueString.append(String.format(", %s", array[i]));
                }
                valueString.append(String.format(", or %s",
                        array[array.length - 1]));
            }
            message.append(String.format(
                            "  Supported values are %s.  (Default is %s).",
                            valueString.toString(),
                            array[defaultIndex].toString()));
        }
        return message.toString();
    }

    /**
     * Save results of gravity computation.
     * 
     * @throws IOException
     */
    public void saveResults() throws IOException
    {
        // Only the file name of -plateModel is kept, so outputs go to outputFolder and never
        // beside the input model.
        String resultFile = cl.getOptionValue("plateModel");
        boolean saveElevation = cl.hasOption("refPotential");

        String basename = FilenameUtils.getName(resultFile);
        String outputPName = basename + "-potential.txt";
        String outputAName = basename + "-acceleration.txt";
        String outputEName = basename + "-elevation.txt";
        String outputCSVName = basename + "-gravity";
        // The suffix is appended after the .txt extension, and before .csv in the summary name.
        // With -plateModel dir/shape.obj and -suffix _1, the potential file is
        // shape.obj-potential.txt_1 and the summary is shape.obj-gravity_1.csv.
        if (suffix != null)
        {
            outputPName += String.format("%s", suffix);
            outputAName += String.format("%s", suffix);
            outputEName += String.format("%s", suffix);
            outputCSVName += String.format("%s", suffix);
        }
        outputCSVName += ".csv";

        // The files are overwritten if present. Line k of every output file belongs to
        // plateResults entry k, so the files stay aligned row for row.
        File outputP = new File(outputFolder, outputPName);
        System.out.println("Saving to potential file: "
                + outputP.getCanonicalPath());
        try (PrintWriter pw = new PrintWriter(
                new BufferedWriter(new FileWriter(outputP)));)
        {
            for (GravityResult result : plateResults)
            {
                // One potential per line, with 16 decimal places.
                pw.printf("%.16f\n", result.getPotential());
            }
        }
        File outputA = new File(outputFolder, outputAName);
        System.out.println("Saving to acceleration file: "
                + outputA.getCanonicalPath());
        try (PrintWriter pw = new PrintWriter(
                new BufferedWriter(new FileWriter(outputA)));)
        {
            for (GravityResult result : plateResults)
            {
                double[] acc = result.getAcc();
                pw.printf("%.16f %.16f %.16f\n", acc[0], acc[1], acc[2]);
            }
        }
        // Elevation was only set when -refPotential was given, so the file and the CSV column
        // share that same condition.
        if (saveElevation)
        {
            System.out.println("Saving to elevation file: " + outputEName);

            File outputE = new File(outputFolder, outputEName);
            try (PrintWriter pw = new PrintWriter(
                    new BufferedWriter(new FileWriter(outputE)));)
            {
                for (GravityResult result : plateResults)
                {
                    pw.printf("%.16f\n", result.getElevation());
                }
            }
        }
        // Save everything to a summary file.
        File outputCSV = new File(outputFolder, outputCSVName);
        System.out.println("Saving to summary file: "
                + outputCSV.getCanonicalPath());
        try (PrintWriter pw = new PrintWriter(
                new BufferedWriter(new FileWriter(outputCSV))))
        {
            // The header row lists nine columns, plus Elevation when saved, each padded to the
            // widths used by the data rows below.
            String headerFormat = "%6s, %21s, %21s, %21s, %21s, %21s, %21s, %21s, %21s";
            pw.printf(headerFormat, "Index", "X (km)", "Y (km)", "Z (km)", "Potential (J/kg)",
                    "Gravity X (m/s^2)", "Gravity Y (m/s^2)", "Gravity Z (m/s^2)",
                    "||Gravity|| (m/s^2)");
            if (saveElevation)
            {
                pw.printf(", %21s", "Elevation (m)");
            }
            pw.println();
            for (GravityResult result : plateResults)
            {
                // Format: Index, X, Y, Z, potential, accelerationVector, accelerationMag[, elevation]
                pw.printf("%6d, ", result.getIndex());
                double[] xyz = result.getXYZ();
                // Coordinates are written in the same km units in which they were evaluated.
                pw.printf("%21.14e, %21.14e, %21.14e, ", xyz[0], xyz[1], xyz[2]);
                pw.printf("%21.14e, ", result.getPotential());
                double[] acc = result.getAcc();
                pw.printf("%21.14e, %21.14e, %21.14e, ", acc[0], acc[1], acc[2]);
                pw.printf("%21.14e", MathUtil.vnorm(acc));
                if (saveElevation)
                {
                    pw.printf(", %21.14e", result.getElevation());
                }
                pw.println();
            }
        }

    }

    public static void main(String[] args)
    {
        // VTK classes are Java wrappers over native code, so the native libraries are loaded
        // before the constructor builds the model.
        NativeLibraryLoader.loadVtkLibraries();
        long t1 = System.nanoTime();
        GravityFromShapeModel gravity = new GravityFromShapeModel(args);
        long t2 = System.nanoTime();
        System.out.printf("Initialization time %.3e sec\n",
                (t2 - t1) / 1.0e9);

        // The order is required: addExternalBody reads plateResults from computeGravity, and
        // saveResults writes whatever list is current.
        gravity.computeGravity();
        gravity.addExternalBody();
        try
        {
            gravity.saveResults();
        }
        catch (IOException e)
        {
            // A write failure is printed and not rethrown, so files written before the failure
            // remain.
            e.printStackTrace();
        }
    }
}
