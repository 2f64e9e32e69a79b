/*
 * Converts a comma-separated tilt table and its OBJ shape model into a set of ancillary FITS table
 * files. main reads leading flags until the first unrecognised argument, then requires exactly
 * three positional arguments: the OBJ file, the tilt file and the source. A single FitsHdrBuilder
 * carries header state through the run. It comes from a config file or a copied header,
 * loadTiltFile adds tilt keywords to it, and main adds GSD, file-name and source keywords. The
 * parsed columns, the builder and productSet then go to FennebexFits.saveAnciFitsSetwithErrors.
 */
package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.pipeline.PDSNamer;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexDataTypeFactory;
import fennebex.util.FennebexFits;
import fennebex.util.FitsHdr;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import nom.tam.fits.HeaderCardException;

import org.apache.commons.io.FilenameUtils;

import vtk.vtkPolyData;

public class TiltToAncillaryFits implements FENNEBEXTool
{
    /**
     * Shared instance whose description methods main prints for -shortDescription and on a bad
     * argument count.
     */
    public static final TiltToAncillaryFits defaultObj = new TiltToAncillaryFits();

    /**
     * Fixed product list, built once at class load, that is both passed to the FITS writer and
     * printed by --productOutput.
     */
    public static List<FennebexDataType> productSet = initProductSet();
    
    @Override
    public String shortDescription()
    {
        String o = "Convert tilt ASCII file created by Shape2Tilt to a set of ancillary fits files.";
        return o;
    }
    @Override
    public String fullDescription()
    {
        String o = ToolsVersion.getVersionString()+"\n\n"
                +"This program takes a tilt output ASCII file created by Shape2Tilt and converts\n"
                +"it to a set of tilt related ancillary fits table files in the same folder as the tilt file.\n"
                +"\n"
                +"Use --productOutput to view the ancillary products created by this tool.\n"
                +"Usage: TiltToAncillaryFits <obj-file> <tilt-file> <source>\n"
                +"\n"
                +"Where:\n"
                +"  <obj-file>\n"
                +"          path to OBJ file corresponding to the tilt file.\n"
                +"  <tilt-file>\n"
                +"          path to tilt file.\n"
                +"  <source>\n"
                +"          source of data. Can be either OLA or SPC or TRUTH. Used to fill out fits keyword.\n"
                +"          This cannot be derived from the input data so the user must be accurate about the source!\n"
                +"Options:\n"
                +"  --configFile <configFile>\n"
                +"          configuration file with metadata used in ancillary fits header. If no configFile\n"
                +"          specified then ancillary fits header will contain default values - either\n"
                +"          'unknown' or -999.0 to indicate the value is not known.\n"
                +"  --copyHdr <fitsFile>\n"
                +"          copy fits header values from <fitsFile>. Used to populate keywords such as CNTR_V, UX,\n"
                +"           UY, UZ keywords. Cannot be determined from the ascii table or OBJ file\n"
                +"  --gsdFromHdr\n"
                +"          Enable this flag to use the gsd value in the supplied <fitsFile> header rather than\n"
                +"          derive it using the mean edge length of the OBJ shape model.\n"
                +"          This requires --copyHdr to also be set.\n"
                +"  --gsd <gsd>\n"
                +"          Explicitly specify the ground sample distance (gsd) in millimeters. Use this when the OBJ shape model\n"
                +"          is such that one cannot get a mean edge length for the plates that matches the gsd for the associated DTM fits file\n"
                +"          For example, a local DTM created using Maplet2FITS with a gsd of 320mm may lead to an OBJ\n"
                +"          with a mean edge length of 389mm.\n"
                +"          By default the tool finds the mean edge length of the input OBJ and uses that for the gsd.\n"
                +"  --fennebexName\n"
                +"          Enable this flag to use FENNEBEX naming convention when creating output file.\n"
                +"          Otherwise output filename will just be \"<tilt-file> + ancillary product .fits\"\n"
                +"  --sigmaNan\n"
                +"          Enable this flag to force sigma values to be NaN.\n"
                +"  --verbose\n"
                +"          Enable this flag to get verbose output when tool is converting from ASCII tilt file to JAVA double\n"
                +"          Useful to evaluate whether the ASCII tilt file contains strange ASCII values\n"
                +"  --local\n"
                +"          Enable this flag if OBJ describes a local region. The output fits header will then\n"
                +"          contain the lat,lon corner points of the region. Otherwise the output fits header will\n"
                +"          contain center lat,lon keywords.\n"
                +"  --productOutput\n"
                +"          Prints out the ancillary products created by this tool. Exits after the printout, regardless\n"
                +"          of any other arguments.\n"
                +"\n";

        return o;
    }
    
    /**
     * Flags must come before the three positional arguments, because parsing stops at the first
     * argument that is not a known flag.
     */
    public static void main(String[] args) throws Exception
    {
        // Collects pipeline options for the writer: PDSNAMING from --fennebexName, and ANCIGLOBAL
        // unless --local is given.
        List<AltPipelnEnum> fennebexConfig = new ArrayList<AltPipelnEnum>();
        boolean doGlobal = true;

        String fitsConfigFile = "";
        String copyFitsHdr = "";
        boolean gsdFromHdr = false;
        // NaN marks "no gsd yet"; a NaN that is still left after the header and --gsd steps
        // triggers derivation from the OBJ.
        double gsd = Double.NaN;
        boolean printDesc = false;
        boolean verboseMode = false;
        boolean forceSigmaNan = false;
        
        // Declared outside the loop so that after the break it indexes the first positional
        // argument.
        int i = 0; // argument number
        for (; i<args.length; i++)
        {
            // Uses a single dash, unlike the other flags, and exits before any other argument is
            // looked at.
            if (args[i].equals("-shortDescription"))
            {
                System.out.println(defaultObj.shortDescription());
                System.exit(0);
            }
            else if (args[i].equals("--configFile"))
            {
                // Flags that take a value advance i past it; if such a flag is the last argument,
                // args[i] is out of bounds.
                i++;
                fitsConfigFile = args[i];
            }
            else if (args[i].equals("--copyHdr"))
            {
                i++;
                copyFitsHdr = args[i];
            }
            else if (args[i].equals("--gsdFromHdr"))
            {
                gsdFromHdr = true;
            }
            else if (args[i].equals("--gsd"))
            {
                boolean throwException=true;
                i++;
                // The parsed value replaces the NaN sentinel, so the OBJ-derived gsd is skipped
                // unless --gsdFromHdr later overrides it.
                gsd = StringUtil.parseSafeDException(args[i], throwException);
            }
            else if (args[i].equals("--fennebexName"))
            {
                fennebexConfig.add(AltPipelnEnum.PDSNAMING);
            }
            else if (args[i].equals("--productOutput"))
            {
                printDesc = true;
            }
            else if (args[i].equals("--verbose"))
            {
                verboseMode=true;
            }
            else if (args[i].equals("--sigmaNan"))
            {
                forceSigmaNan=true;
            }
            else if (args[i].equals("--local"))
            {
                doGlobal = false;
            }
            else
            {
                // stop looking for arguments
                break;
            }
                
        }

        // Checked only after the whole flag loop, so --productOutput exits whatever its position
        // and before the argument count is checked.
        if (printDesc)
        {
            printProductDesc();
            System.out.println("Exiting tool.");
            System.exit(0);
        }
        
        // ANCIGLOBAL is added after any PDSNAMING from --fennebexName; with --local the config holds
        // only the naming entry, if any.
        if (doGlobal)
        {
            fennebexConfig.add(AltPipelnEnum.ANCIGLOBAL);
            System.out.println("creating anci products from global tilt file");
        }
        else
        {
            System.out.println("creating anci products from local tilt file");
        }
        
        int numberRequiredArgs = 3;
        // Example: "--local a.obj t.txt OLA" breaks at i=1 and 4-1=3 passes; an unknown flag also
        // stops parsing and is counted as positional, so the count fails.
        if (args.length - i != numberRequiredArgs)
        {
            System.out.println(defaultObj.fullDescription());
            System.exit(1);
        }
        
        String objfile = args[i++];
        String tiltfile = args[i++];
        String source = args[i++];
        
        
        // VTK native libraries must be loaded before loadOBJShapeModel creates vtkPolyData
        // objects.
        NativeLibraryLoader.loadVtkLibraries();
        
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.getBuilder();
        // An empty string means the option was not supplied.
        if (fitsConfigFile.length()>0)
            hdrBuilder = FitsHdr.configHdrBuilder(fitsConfigFile,hdrBuilder);

        if (copyFitsHdr.length()>0)
        {
            System.out.println("Copying fits header from:"+copyFitsHdr);
            // This replaces the builder rather than adding to it, so with both options the values
            // from --configFile are not carried into the copied builder.
            hdrBuilder = FitsHdr.copyFitsHeader(new File(copyFitsHdr));
        }

        vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(objfile);
        
        // Reading gsd from the header needs the copied header, and it takes precedence over any
        // --gsd value.
        if (gsdFromHdr)
        {
            if (copyFitsHdr.length()<1)
            {
                String errMesg = "ERROR! User wanted to copy gsd from fits header, but --copyHdr argument was not supplied!";
                throw new RuntimeException(errMesg);
            }
            if (!Double.isNaN(gsd))
            {
                System.out.println("WARNING! --gsd will be overridden by gsd in fits header!");
            }
            System.out.println("Trying to determine GSD from copied fits header.");
            gsd = PDSNamer.gsdFromHdr(hdrBuilder);
        }
                
        // calculate gsd from OBJ if not already set
        if (Double.isNaN(gsd))
        {
            // Used only when neither --gsd nor --gsdFromHdr gave a value; the result is treated as
            // millimetres, as the message shows.
            gsd = PolyDataUtil2.getGsd(polydata);
            System.out.println("Calculating gsd from mean edge length of OBJ (mm):"+gsd);
        }
        else
        {
            System.out.println("Using supplied gsd (mm):"+Double.toString(gsd));
        }
        
        // Also writes the TILT_* keywords into hdrBuilder, so it must run before the builder is
        // handed to the writer.
        HashMap<FennebexDataType,float[]> cellDataArrays = loadTiltFile(tiltfile,hdrBuilder,verboseMode);
        // set gsd header value
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSD, gsd, HeaderTag.GSD.comment());
        // GSDI holds the rounded value, e.g. gsd 389.6 gives 390.0, and its comment's [unk] unit
        // placeholder is rewritten to [mm].
        double gsdRounded = Math.round(gsd);
        String comment = HeaderTag.GSDI.comment().replace("[unk]","[mm]");
        hdrBuilder.setVCbyHeaderTag(HeaderTag.GSDI, gsdRounded, comment);

        // set OBJ_FILE
        hdrBuilder.setVbyHeaderTag(HeaderTag.OBJ_FILE, new File(objfile).getName());
        
        // set DATASRCF
        hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRCF, new File(tiltfile).getName());

        // set DATASRC based on user input
        SrcProductType productType = SrcProductType.getType(source.toUpperCase());
        // The lookup receives upper-cased text, so "ola" and "OLA" select the same type.
        hdrBuilder.setVbyHeaderTag(HeaderTag.DATASRC, productType.toString());
        
        // Output prefix is the tilt path without its extension, e.g. /d/tilt.txt gives /d/tilt.
        String basename = FilenameUtils.removeExtension(tiltfile);
        // The header type is the global ALTWG one even with --local; the local/global choice
        // reaches the writer only through fennebexConfig.
        FennebexFits.saveAnciFitsSetwithErrors(polydata, fennebexConfig, hdrBuilder,
                FitsHeaderType.ANCIGLOBALALTWG, cellDataArrays, forceSigmaNan, 
                productSet, basename);
    }
    
    /**
     * Reads a skipped first line, a line ending in the tilt radius, an optional "Tilt Method:"
     * line, a comma-separated column-name row and then data rows. It returns float arrays only for
     * columns whose names map to a known data type.
     */
    public static HashMap<FennebexDataType,float[]> loadTiltFile(String tiltFile, FitsHdr.FitsHdrBuilder hdrBuilder, boolean verboseMode)
            throws HeaderCardException, IOException
    {
        InputStream fs = new FileInputStream(tiltFile);
        InputStreamReader isr = new InputStreamReader(fs);
        BufferedReader in = new BufferedReader(isr);
        // The first line is read and discarded.
        String line = in.readLine();
        // get the radius
        line = in.readLine();
        String[] tokens = line.trim().split("\\s+");
        // The radius is the last whitespace-separated token, e.g. "Tilt radius: 5.0" gives 5.0; a
        // NaN result only warns and is still written to the header.
        double tiltRadius = StringUtil.parseSafeD(tokens[tokens.length-1].trim());
        if (Double.isNaN(tiltRadius))
        {
            System.out.println("WARNING! Tilt radius is NaN in file:"+tiltFile);
        }
        
        // Major and minor axes are both set to the single radius and the position angle to zero.
        hdrBuilder.setVCbyHeaderTag(HeaderTag.TILT_RAD, tiltRadius, HeaderTag.TILT_RAD.comment());
        hdrBuilder.setVCbyHeaderTag(HeaderTag.TILT_MAJ, tiltRadius, HeaderTag.TILT_MAJ.comment());
        hdrBuilder.setVCbyHeaderTag(HeaderTag.TILT_MIN, tiltRadius, HeaderTag.TILT_MIN.comment());
        hdrBuilder.setVCbyHeaderTag(HeaderTag.TILT_PA, 0.0, HeaderTag.TILT_PA.comment());
        
        // Insertion order must match the token positions, because each row's values are assigned
        // by walking keySet with a running index.
        LinkedHashMap<String,List<Double> > data = new LinkedHashMap<String,List<Double> >();
        
        line = in.readLine();
        // If present, this line is only reported and the next line is read as the column-name row;
        // otherwise the current line is the column-name row.
        if (line.contains("Tilt Method"))
        {
            String[] temp = line.split("Tilt Method:");
            String tiltMethod = temp[1].replaceAll(" ","");
            System.out.println("Tilt Method used to calculate uncertainties:"+tiltMethod);

            line = in.readLine();
        }
        
        tokens = line.trim().split(",");
        for (String word : tokens)
        {
            // remove units if specified, i.e (mJyxkm^2)
            String key = word.replaceAll("\\(.*\\)", "").trim();
            System.out.println("adding column:"+key);
            // Units in parentheses are stripped, e.g. "Tilt (deg)" becomes "Tilt"; names that are
            // identical after stripping collapse into one key, which lowers numCols.
            data.put(key, new ArrayList<Double>());
        }
        
        int counter = 0;
        // Counted after stripping, so it is the number of distinct column names.
        int numCols = data.keySet().size();
        while ((line=in.readLine())!=null)
        {
            tokens = line.trim().split(",");
            
            // Rows with too few fields are fatal. Extra fields are ignored because only the first
            // numCols tokens are read. split drops trailing empty strings, so a row ending in an
            // empty field counts as short.
            if (tokens.length<numCols)
            {
                System.out.println("ERROR!! Number of expected cols is:"+numCols
                        +" but only found "+tokens.length+" fields in line:"+counter);
                System.out.println("line is:"+line);
                System.out.println("tokens:");
                for (int ii=0; ii<tokens.length; ii++)
                    System.out.println(ii+":"+tokens[ii]);
                
                String errMesg = "# tokens != number of columns.";
                in.close();
                throw new RuntimeException(errMesg);
            }
            int i = 0;
            for (String arrayName : data.keySet())
            {
                try
                {
                    String stringD = tokens[i++];
                    double dFromString = StringUtil.parseSafeD(stringD.trim());
                    // Unparseable fields are kept as NaN; the warning appears only in verbose
                    // mode.
                    if (Double.isNaN(dFromString) && verboseMode)
                    {
                        System.out.println("WARNING! could not convert string to double in file:"+tiltFile);
                        System.out.println("string:"+stringD);
                        System.out.println("line number:"+counter);
                        System.out.println("Setting to NaN");
                    }
                    data.get(arrayName).add(dFromString);
                }
                catch (NumberFormatException ne)
                {
                    // counter is the zero-based index of the data row and does not count the
                    // header lines.
                    ne.printStackTrace();
                    String errMesg = "Stopping with error in TiltToAncillaryFits.loadTiltFile()"
                            + "\nline#"+String.valueOf(counter) + "\nline:" + line;
                    in.close();
                    throw new RuntimeException(errMesg);
                }
            }
            counter++;
        }
        in.close();
        
        HashMap<FennebexDataType,float[]> dataPrimitive = new HashMap<FennebexDataType,float[]>();
        for (String key : data.keySet())
        {
            // Column names are matched to data types without regard to case; columns that map to
            // NA are reported and left out of the result.
            FennebexDataType prodType = FennebexDataTypeFactory.fromHeaderValNonCase(key);
            if (prodType == FennebexDataType.NA)
            {
                System.out.println("Could not find dataType for:" + key);
                continue;
            }
            System.out.println("adding " + prodType.toString() + " to hashmap");
            // Each array has one entry per data row, in file order, narrowed from double to float.
            dataPrimitive.put(prodType, MathUtil.listDToFloat(data.get(key)));
        }
        return dataPrimitive;
    }
    
    /**
     * Eleven data types in a fixed order; this list decides which products the writer is asked
     * for, independently of which columns the tilt file supplied.
     */
    private static List<FennebexDataType> initProductSet()
    {
        List<FennebexDataType> productList = new ArrayList<FennebexDataType>();
        productList.add(FennebexDataType.FACET_TILT);
        productList.add(FennebexDataType.FACET_TILT_DIRECTION);
        productList.add(FennebexDataType.TILT_AVG);
        productList.add(FennebexDataType.TILT_VARIATION);
        productList.add(FennebexDataType.TILT_AVG_DIRECTION);
        productList.add(FennebexDataType.TILT_DIRECTION_VARIATION);
        productList.add(FennebexDataType.TILT_RELATIVE);
        productList.add(FennebexDataType.TILT_RELATIVE_DIRECTION);
        productList.add(FennebexDataType.RELATIVE_HEIGHT);
        productList.add(FennebexDataType.NORMAL_VECTOR_X);
        productList.add(FennebexDataType.AREA);

        return productList;
    }
    
    /**
     * Prints each product in productSet as "ENUM:description", one per line.
     */
    private static void printProductDesc()
    {
        System.out.println("Here is the list of products created by this tool, by ENUM identifier and description:");

        for (FennebexDataType thisType : productSet)
        {
            System.out.printf("%s:%s\n", thisType.toString(), thisType.getDesc());
        }
    }
}
