/*
 * Reads a facet CSV whose columns are named by --colNames, picks the columns chosen by --outCols,
 * has VTK turn those per-facet (cell) values into per-vertex (point) values on the mesh from an
 * OBJ file, and writes the vertices with the converted values to a vertex CSV. The public
 * constructor only parses the two comma lists and stores the paths. convertData then runs
 * checkPaths, loads the VTK native libraries, calls loadObj, reads the CSV, converts and calls
 * writeOutputCsv, in that order, because the conversion and the writer both need objPolyData set
 * by loadObj. Failures print a message and end the JVM with exit code 1 rather than throwing.
 */
package fennebex.tools;

import fennebex.util.CellInfo;
import fennebex.util.FileUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Scanner;

import nom.tam.fits.HeaderCardException;

import vtk.vtkFloatArray;
import vtk.vtkPolyData;

/**
 * TOOL uses VTK to do cell to point operations to generate pointData that is
 * saved to a vertex CSV file. Drawback is vtk does averaging of data and
 * doesn't allow choosing interpolation method. COde depends on VTK and
 * fennebex.utils.
 *
 */
public class FacetDataToVertex implements FENNEBEXTool {

    /**
     * Built with the private constructor, so its paths and lists stay null; main uses it only to
     * print the short and full descriptions.
     */
    private final static FacetDataToVertex defaultObj = new FacetDataToVertex();

    private Path facetCsv;
    private Path vertexCsv;
    private Path objFile;

    /**
     * Mesh loaded by loadObj; it stays null until then, and both the cell-to-point conversion and
     * the CSV writer read it.
     */
    private vtkPolyData objPolyData;
    private List<String> colNames; // order of columns in the facet CSV file.
    private List<Integer> outCols; // indices for the columns that will be
                                   // written to output vertex CSV file

    /**
     * Returns a one line description of the tool.
     * 
     */
    @Override
    public String shortDescription() {
        String description = "Converts facet data stored in CSV format to "
                + "vertex data in CSV format.";
        return description;
    }

    /**
     * Insert a command line tool description. This description can be short
     * (simple tool) or long (complex tool). This method is used when passing
     * the argument '-help'.
     * 
     */
    @Override
    public String fullDescription() {
        // A fresh Arguments is built so the help shows the declared defaults; the version-led
        // command description comes first, then JCommander's option listing.
        StringBuilder builder = new StringBuilder();
        Arguments arguments = new Arguments();
        JCommander jcommander = new JCommander(arguments);
        jcommander.setProgramName("FacetDataToVertex");
        builder.append(arguments.commandDescription);
        jcommander.getUsageFormatter().usage(builder);
        return builder.toString();
    }

    private static class Arguments {
        private final String commandDescription = ToolsVersion
                .getVersionString() + ""
                + "\n\nConverts facet data stored in CSV format to vertex data in CSV format, using"
                + "\nVTK. VTK does averaging on the data values of all cells that share a given point."
                + "\nAssumes facet CSV is of the form:" + "\nfacet, val0, val1, ...valN"
                + "\nOutput vertex CSV file is of the form:" + "\nx, y, z, val0_pt, val1_pt, ...valN_pt"
                + "\n where _pt denotes that the value at the facet center has been transformed to"
                + "\n the value at the vertex described by x, y, z."

                + "\nThe output vertices are laid out in the same order as in"
                + " the source OBJ file" + "\n";

        @Parameter(names = "-help", help = true)
        private boolean help;

        /**
         * Later split by parseOutCols and parsed with Integer.parseInt, so an entry that is not an
         * integer makes the constructor throw NumberFormatException.
         */
        @Parameter(names = "--outCols", description = "CSV of column indices from the source facetCSV to convert and write to the vertex CSV."
                + " Index starts at 0 for the leftmost (facet) column. By default the tool will only convert column 1 (val0) to the vertexCSV. "
                + "For example: '--outCols 1,2,3' indicates that columns 1 (val0), 2 (val1), and 3 (val2) should be converted "
                + "to the vertex CSV", required = false)
        private String outCols = "1";

        /**
         * Each index given in --outCols is looked up by position in this list, so the facet column
         * must be listed first to be index 0.
         */
        @Parameter(names = "--colNames", description = "CSV of column names in the facetCSV."
                + " Required by the tool to sort and organize the data in memory."
                + " For example: '--colNames facet,data,sigma'", required = true)
        private String colNames;

        /**
         * Unnamed arguments are collected here in the order given; main requires exactly three.
         */
        @Parameter(description = "<objFile> <facetCSV> <vertexCSV>\n" + "Where:\n"
                + "   <objFile>      = path to source OBJ file that corresponds to facetCSV\n"
                + "   <facetCSV>     = path to input facet CSV file\n"
                + "   <vertexCSV>    = path to output vertex CSV file\n")
        private List<String> files = new ArrayList<String>();

        /**
         * Declared so the parser accepts the flag; main handles it before parsing and exits.
         */
        @Parameter(names = "-shortDescription", hidden = true)
        private boolean shortDescription = false;
    }

    // constructor used only to print the tool descriptions.
    private FacetDataToVertex() {
    }

    // constructor for use when being incorporated into another program.
    public FacetDataToVertex(String objFile, String facetCsv,  String vertexCsv,
                             String colNames, String outCols) {
        // Paths are only stored here; checkPaths checks the inputs later, inside convertData.
        this.objFile = Paths.get(objFile);
        this.facetCsv = Paths.get(facetCsv);
        this.vertexCsv = Paths.get(vertexCsv);
        // Column names use the same comma splitter as the indices, e.g. 'facet,data,sigma' gives
        // [facet, data, sigma].
        this.colNames = parseOutCols(colNames);
        this.outCols = new ArrayList<Integer>();
        // Each index is trimmed before parsing, so '1, 3' gives [1, 3].
        for (String col : parseOutCols(outCols))
            this.outCols.add(Integer.parseInt(col.trim()));
    }

    public static void main(String[] args) throws IOException {

        // Checked before parsing so the flag works without the required --colNames.
        for (String arg : args) {
            if (arg.equals("-shortDescription")) {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
        }

        Arguments arg = new Arguments();
        JCommander command = new JCommander(arg);
        try {
            // A parse failure prints the full description and the parser's message, then exits
            // with code 1.
            command.parse(args);
        } catch (ParameterException ex) {
            System.out.println(defaultObj.fullDescription());
            System.out.println("Error parsing input arguments:");
            System.out.println(ex.getMessage());
            command = new JCommander(arg);
            System.exit(1);
        }

        if (args.length < 1 || arg.help) {
            System.out.println(defaultObj.fullDescription());
            System.exit(0);
        }

        System.out.println("Running FaceDataToVertex!");

        List<String> filenames = arg.files;

        // Exactly three positional arguments are needed: OBJ, facet CSV, output vertex CSV, in
        // that order.
        if (filenames.size() != 3) {
            System.out
                    .println("ERROR! OBJ file, FacetCSV file, and output vertexCSV file are required!");
            System.out.println("Exiting!");
            System.exit(1);
        }

        // Generate proper object from arguments if possible
        String objFile = filenames.get(0);
        String facetCSV = filenames.get(1);
        String vertexCSV = filenames.get(2);

        System.out.println("obj file:" + objFile);
        System.out.println("facetCSV file:" + facetCSV);
        System.out.println("output vertex CSV file:" + vertexCSV);

        FacetDataToVertex fdataToVert = new FacetDataToVertex(objFile,
                facetCSV, vertexCSV, arg.colNames, arg.outCols);

        fdataToVert.convertData();

    }

    /**
     * Runs the whole conversion; it needs the fields set by the public constructor, and
     * objPolyData is set by loadObj partway through.
     */
    private void convertData() throws IOException {
        checkPaths(); // verify that input files exist before continuing.

        // Load VTK libraries
        NativeLibraryLoader.loadVtkLibraries();

        loadObj(); // load the OBJ file

        // The facet CSV is read using the column names given in --colNames, in that order.
        List<String> colnames = new ArrayList<String>(colNames);

        // The empty map is replaced by the read result; when reading fails the process exits, so
        // the empty map is never used.
        HashMap<String, vtkFloatArray> csvData = new LinkedHashMap<String, vtkFloatArray>();
        try {
            csvData = FileUtil.asciiFile2vtkArray(
                    facetCsv.toAbsolutePath().toString(), colnames, 0);
        } catch (HeaderCardException | IOException e) {
            e.printStackTrace();
            System.err.println("ERROR loading facetCSV file:"
                    + facetCsv.toAbsolutePath().toString());
            System.exit(1);
        }

        // copying the columns we want to convert and copy to the output
        // vertexCSV
        List<String> outCols = new ArrayList<String>();
        // Only the columns selected by --outCols are converted to point data and written.
        for (Integer idx : this.outCols)
            outCols.add(colnames.get(idx));
        // LinkedHashMap keeps the --outCols order: with colNames facet,data,sigma and --outCols
        // 2,1 the entries are sigma then data; an index past the last name throws
        // IndexOutOfBoundsException in the loop above.
        HashMap<String, vtkFloatArray> outData = new LinkedHashMap<String, vtkFloatArray>();
        for (String thisCol : outCols) {
            // HashMap.get returns null for a name that the CSV read did not produce.
            outData.put(thisCol, csvData.get(thisCol));
        }
        // Receives the converted arrays; output column order is carried separately by the outCols
        // list given to the writer.
        HashMap<String, vtkFloatArray> pointData = new HashMap<String, vtkFloatArray>();

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        System.out.println(dateFormat.format(date)
                + " converting facet to point data");
        // Per the command description, VTK gives each vertex the average of the values of the
        // cells that share it, e.g. a vertex on three facets holding 1, 2 and 6 gets 3.
        CellInfo.convertCellDataToPointData(objPolyData, outData, pointData);

        date = new Date();
        System.out.println(dateFormat.format(date)
                + " writing to output file");
        writeOutputCsv(objPolyData, pointData, vertexCsv, outCols, outData);
        System.out.println(dateFormat.format(date) + " done.");
    }

    /**
     * Only the two inputs are checked; the output vertex CSV path is not.
     */
    private void checkPaths() {

        if (!Files.exists(objFile)) {
            System.err.println("ERROR! objFile:"
                    + objFile.toAbsolutePath().toString() + " is not found!");
            System.exit(1);
        }

        if (!Files.exists(facetCsv)) {
            System.err.println("ERROR! facetCSV:"
                    + facetCsv.toAbsolutePath().toString() + " is not found!");
            System.exit(1);
        }

    }

    /**
     * Any exception from the OBJ reader prints its stack trace and ends the run with exit code 1.
     */
    private void loadObj() {

        try {
            objPolyData = PolyDataUtil.loadOBJShapeModel(objFile
                    .toAbsolutePath().toString());
        } catch (Exception e) {
            e.printStackTrace();
            String errmesg = "ERROR: Could not load obj file:"
                    + objFile.toAbsolutePath().toString();
            System.out.println(errmesg);
            System.exit(1);
        }
    }

    /**
     * Splits on commas together with the whitespace next to them, so '1 , 2' gives ['1', '2'] and
     * an empty string gives an empty list; it is used for both column names and indices.
     */
    private List<String> parseOutCols(String outColsArg) {
        Scanner scanner = new Scanner(outColsArg);
        Scanner scanTest = scanner.useDelimiter("\\s*,\\s*");
        List<String> outCols = new ArrayList<String>();
        while (scanTest.hasNext())
            outCols.add(scanTest.next());
        scanner.close();
        scanTest.close();
        return outCols;
    }

    private void writeOutputCsv(vtkPolyData objPolyData,
            HashMap<String, vtkFloatArray> pointData,
            Path vertexCsv, List<String> outCols,
            HashMap<String, vtkFloatArray> outData) {

        // The writer receives this text as its NaN value.
        String nanVal = "-1E32";
        // For example 0.5 prints as ' 5.00000E-01', padded to 12 characters.
        String formatD = "%12.5E"; // format to print double values. Use same
                                   // for all dta.

        try {
            // The vertex layout follows objPolyData's points, and value columns follow outCols.
            PolyDataUtil2.savePolyDataPointData(objPolyData, pointData, vertexCsv,
                    outCols, formatD, nanVal);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("ERROR writing to output vertex file:"
                    + vertexCsv);
            System.exit(1);
        }

    }

}
