/*
 * Writes an HTML page, saved with an .html or .php extension, that lists the pipeline's output
 * products as table cells. Each cell links to a file when it exists, shows a thumbnail link for
 * ancillary FITS that have rendered images, and reads "TBD" otherwise. fennebexGenPDSReport writes
 * three kinds of section in turn: one row per resolution level of the global shape model, any
 * facet relationship files, and up to three local product tables. Each local product table is
 * filled by writeMapolasPDSTable. Every cell goes through verifyEntry or verifyAnciEntries, which
 * make links relative to a root directory. All settings come from the shared pipeConfig map.
 */
package fennebex.pipeline;

import fennebex.Fits.HeaderTag;
import fennebex.tools.FENNEBEXPipeline;
import fennebex.util.FennebexDataType;
import fennebex.util.AnciFits;
import fennebex.util.FileUtil;
import fennebex.util.FitsUtil;
import fennebex.util.HtmlTableUtil;
import fennebex.util.SrcProductType;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCard;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ReportLine {
    /**
     * Settings read by every instance method: output directory, report names and subdirectories,
     * data source, gzip flag and HTML flag. The map is stored as given, so later changes by the
     * caller are seen here.
     */
    Map<AltPipelnEnum, String> pipeConfig;

    public ReportLine(Map<AltPipelnEnum, String> pipeConfig) {
        this.pipeConfig = pipeConfig;
    }

    /**
     * Runs a sample report on the directory given as the first argument, so args must not be
     * empty. REPORT2 and REPORTTAG contain "null", so those tables are skipped. MAP1DIR is empty,
     * so the set 1 table scans the output directory itself.
     */
    public static void test(String[] args) {
        Map<AltPipelnEnum, String> pipeConfig = new HashMap<AltPipelnEnum, String>();

        pipeConfig.put(AltPipelnEnum.OUTPUTDIR, args[0]);
        pipeConfig.put(AltPipelnEnum.REPORTBASENAME, "");
        pipeConfig.put(AltPipelnEnum.REPORTTAG, "null");
        pipeConfig.put(AltPipelnEnum.REPORT1, "Report 1");
        pipeConfig.put(AltPipelnEnum.MAP1DIR, "");
        pipeConfig.put(AltPipelnEnum.REPORT2, "null");
        pipeConfig.put(AltPipelnEnum.MAP2DIR, "");
        pipeConfig.put(AltPipelnEnum.TAGDIR, "");
        pipeConfig.put(AltPipelnEnum.DATASOURCE, "");
        pipeConfig.put(AltPipelnEnum.DOGZIP, "0");
        pipeConfig.put(AltPipelnEnum.DUMBERVALUES, "0,2,4,8,16");
        ReportLine rl = new ReportLine(pipeConfig);
        try {
            rl.fennebexGenPDSReport(0.0, SrcProductType.OLA);
        } catch (IOException | FitsException e) {
            e.printStackTrace();
        }
    }

    public static void main(String[] args) {
        test(args);
    }

    /**
     * Links are made relative to the absolute, normalized working directory held in rootDir. A
     * relative OUTPUTDIR is therefore taken from the working directory too. The report file is
     * written in the working directory, not in OUTPUTDIR.
     */
    public void fennebexGenPDSReport(
            double elapsedTimeHours, SrcProductType sourceType) throws IOException, FitsException {
        String outputDir = pipeConfig.get(AltPipelnEnum.OUTPUTDIR);
        String baseName = pipeConfig.get(AltPipelnEnum.REPORTBASENAME);

        String rootDir = Paths.get(".").toAbsolutePath().normalize().toString();

        String outFile = ""; 
        // The name joins the source type's string form, the base name and a suffix. For example,
        // type text "X" and base "v2" give "Xv2-products.html" when REPORTASHTML is true and
        // "Xv2-products.php" otherwise.
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.REPORTASHTML)) {
            outFile = sourceType.toString() + baseName + "-products.html";
        } else {
            outFile = sourceType.toString() + baseName + "-products.php";
        }
        // Closing the BufferedWriter at the end of the try block also closes this FileWriter.
        FileWriter ofs = new FileWriter(outFile); 
        try (BufferedWriter out = new BufferedWriter(ofs)) {

        out.write("<!DOCTYPE html>\n");
        out.write("<html>\n");
        out.write("<title>FENNEBEX " + sourceType.toString() + baseName + "-Products</title>\n");
        out.write("<body>\n");
        out.write("<style type=\"text/css\">\n");
        out.write(".tg {border-collapse:collapse;border-spacing:0;}\n");
        out.write(".tg td{font-family:Arial, sans-serif;font-size:14px;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
        out.write(".tg th{font-family:Arial, sans-serif;font-size:14px;font-weight:normal;padding:10px 5px;border-style:solid;border-width:1px;overflow:hidden;word-break:normal;}\n");
        out.write("</style>\n");
        // The cast to float shortens the printed number of digits.
        out.write("<p>Time to generate all products: " + (float) elapsedTimeHours + " hours</p>\n");
        out.write("<h1>FENNEBEX " + sourceType.toString() + " Products</h1>\n");
        out.write("<h1>" + baseName + "</h1>");
        // Formats local time with no zone suffix.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Date date = new Date();
        out.write("<h2>Webpage last updated:" + dateFormat.format(date) + "</h2>\n");
        out.write("<h3>Global Shape Model</h3>\n");
        out.write("<table class=\"tg\">\n");
        
        // The header loop and verifyAnciEntries both walk this list, so its order fixes the
        // ancillary column order. It has ALBEDO and AREA, which the local table list lacks.
        List<FennebexDataType> anciList = new ArrayList<> ();
        anciList.add(FennebexDataType.NORMAL_VECTOR_X);
        anciList.add(FennebexDataType.GRAVITY_VECTOR_X);
        anciList.add(FennebexDataType.GRAVITATIONAL_MAGNITUDE);
        anciList.add(FennebexDataType.GRAVITATIONAL_POTENTIAL);
        anciList.add(FennebexDataType.ELEVATION);
        anciList.add(FennebexDataType.SLOPE);
        anciList.add(FennebexDataType.ALBEDO);
        anciList.add(FennebexDataType.AREA);
        anciList.add(FennebexDataType.FACETRAD);
        anciList.add(FennebexDataType.VERTEX_ERROR);
        anciList.add(FennebexDataType.FACET_TILT);
        anciList.add(FennebexDataType.FACET_TILT_DIRECTION);
        anciList.add(FennebexDataType.TILT_AVG);
        anciList.add(FennebexDataType.TILT_VARIATION);
        anciList.add(FennebexDataType.TILT_AVG_DIRECTION);
        anciList.add(FennebexDataType.TILT_DIRECTION_VARIATION);
        anciList.add(FennebexDataType.TILT_RELATIVE);
        anciList.add(FennebexDataType.TILT_RELATIVE_DIRECTION);
        anciList.add(FennebexDataType.RELATIVE_HEIGHT);

        // Four fixed columns (GSD label, OBJ, DSK, DTM) plus one per ancillary type. The array is
        // filled in that order through ii.
        HtmlTableUtil.TableEntry[] entries = new HtmlTableUtil.TableEntry[4+anciList.size()];
        int ii=0;
        entries[ii++] = new HtmlTableUtil.TableText("Ground Sample Distance");
        entries[ii++] = new HtmlTableUtil.TableText("SPOC-ID:"+FennebexDataType.OBJ.getGlobalSpocID() +
                                                    " OBJ");
        entries[ii++] = new HtmlTableUtil.TableText("SPOC-ID:"+FennebexDataType.DSK.getGlobalSpocID() +
                                                    " SPICE DSK");
        String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE);
        // The config must hold DATASOURCE, or equals throws. Only the exact, case-sensitive value
        // "ola" raises the DTM ID by one. For example, a base ID of 10 becomes 11.
        int globalID = FennebexDataType.DTM.getGlobalSpocID();
        if(dataSource.equals("ola"))
            globalID++;
        entries[ii++] = new HtmlTableUtil.TableText("SPOC-ID:"+globalID +
                                                    " DTM");
        for(FennebexDataType anciType : anciList) {
            entries[ii++] = new HtmlTableUtil.TableText("SPOC-ID:"+anciType.getGlobalSpocID() +
                                                        " "+anciType.getAnciColName());
        }
        // Passes true, as every header row in this class does.
        HtmlTableUtil.writeRow(out, entries, true);

        // One row per resolution level; levels without a PDS name are skipped.
        int[] levels = FENNEBEXPipeline.makeResNumbers(pipeConfig);
        // Only the first element is checked. For example, [16,8,4,2,0] is reversed to
        // [0,2,4,8,16], while [0,2,4,8,16] is left as is.
        if(levels[0] != 0)
            ArrayUtils.reverse(levels);
        String pdsBaseName = "pdsName.tbd";
        String pdsObjName = "pdsobjName.tbd";
        String oldName = "";
        boolean printStatus=true;
        for (int l : levels) {
            // For level 4 this looks up "shape4.obj.crf" in the output directory. An empty name
            // back from crefFile means the level gets no row.
            oldName = "shape" + l + ".obj.crf";
            pdsBaseName = FENNEBEXPipeline.crefFile(outputDir+"/"+oldName);
            String objFileExt = ".obj";
            // The OBJ and DTM names below depend on this extension, so the gzip flag must match
            // what the pipeline wrote.
            if(AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGZIP)) {
                objFileExt = ".obj.gz";
            }

            if(pdsBaseName.length() > 0) {
                pdsObjName = pdsBaseName+objFileExt;
                String pdsFitsName = pdsBaseName+".fits";

                // The first cell is the PDS fragment of the base name.
                String pdsFrag = PDSNamer.getPdsFrag(pdsBaseName, 1);
                String objFrag = FennebexDataType.getFragDelim(FennebexDataType.OBJ);

                List<HtmlTableUtil.TableEntry> tableEntries = new ArrayList<> ();
                tableEntries.add(new HtmlTableUtil.TableText(pdsFrag));

                String objFname = outputDir+"/"+pdsObjName;
                System.out.println("objFname:"+objFname);
                tableEntries.add(verifyEntry(printStatus, objFname, rootDir));
                String dskFname = outputDir + "/" + pdsBaseName + ".bds";
                tableEntries.add(verifyEntry(printStatus, dskFname, rootDir));

                // Builds the DTM name from the OBJ path by swapping the extension and the type
                // tag. For example, "out/a_obj_b.obj" becomes "out/a_dtm_b.fits".
                String globalDtmFname = objFname.replace(objFileExt, ".fits");
                globalDtmFname = globalDtmFname.replace("_obj_", "_dtm_");

                tableEntries.add(verifyEntry(printStatus, globalDtmFname, rootDir));

                // Ancillary names come from the FITS form of the base name, with the OBJ fragment
                // replaced per type.
                tableEntries.addAll(verifyAnciEntries(printStatus, outputDir, pdsFitsName,
                                                      objFrag, rootDir, anciList));

                // entries is rebuilt for each row because the cell count comes from the list.
                entries = new HtmlTableUtil.TableEntry[tableEntries.size()];
                entries = tableEntries.toArray(entries);
                HtmlTableUtil.writeRow(out, entries);
            }
        }
        out.write("</table>\n");

        // Look for any ancillary facet relationship files.
        Path outputFullPath = Paths.get(rootDir).resolve(outputDir);
        System.out.println("Searching for facet relationship files, i.e. containing "+FennebexDataType.FACET_MAP.getFileFrag());
        System.out.println("in directory:"+outputFullPath.toAbsolutePath().toString());
        List<File> ffiFiles = FileUtil.findByFrag(FennebexDataType.FACET_MAP.getFileFrag(),
                                                  outputFullPath.toFile());
        if (ffiFiles.size() > 0) {
            out.write("<h3>Global Facet Relationship Ancillary Fits</h3>\n");
            out.write("<table class=\"tg\">\n");
            // The header row has two columns, GSD label and file link.
            entries = new HtmlTableUtil.TableEntry[2];
            ii=0;
            entries[ii++] = new HtmlTableUtil.TableText("Facet to Facet GSD");
            entries[ii++] = new HtmlTableUtil.TableText("FileName");
            HtmlTableUtil.writeRow(out, entries, true);

            // One two-slot array is reused for every file. Both slots are overwritten before each
            // writeRow.
            entries = new HtmlTableUtil.TableEntry[2];
            for (File thisFile : ffiFiles) {
                System.out.println("found ffi:"+thisFile.getName());
                Map<String, HeaderCard> headerMap =
                    FitsUtil.getFitsHeaderAsMap(thisFile.getAbsolutePath().toString());
                // The GSD label is the MAP_NAME header card. When that card is absent, a
                // placeholder text is shown instead.
                HeaderCard facetToFacetGSD = headerMap.get(HeaderTag.MAP_NAME.toString());
                String ffGSD = "unk from Fits Header";
                if (facetToFacetGSD != null)  {
                    ffGSD = facetToFacetGSD.getValue();
                }
                entries[0] = new HtmlTableUtil.TableText(ffGSD);
                entries[1] = verifyEntry(printStatus, thisFile.getAbsolutePath().toString(), rootDir);
                HtmlTableUtil.writeRow(out, entries);
            }
            out.write("</table>\n");
        } else {
            System.out.println("No facet relationship ancillary files found!");
        }

        ///////////////////////////////////////////////////////////////////////
        // Include local product tables (set 1, set 2 and TAG)
        ///////////////////////////////////////////////////////////////////////

        String reportName = pipeConfig.get(AltPipelnEnum.REPORT1);
        // Always true here, so local tables always carry ancillary columns.
        boolean includeAncillary = true;
        // Any name containing "null" as a substring turns the table off, not only the literal
        // "null".
        if (!reportName.contains("null")) {
            String mapolasDir = pipeConfig.get(AltPipelnEnum.MAP1DIR);
            // An empty subdirectory setting makes dirPath the output directory itself.
            Path dirPath = Paths.get(outputDir, mapolasDir);
            System.out.println("Looking for local products in "+dirPath.toAbsolutePath().toString());
            // validateDir prints its own warning. The extra message here names the same path.
            if(validateDir(dirPath)) {
                out.write("<h3>"+reportName+"</h3>\n");
                out.write("<table class=\"tg\">\n");
                writeMapolasPDSTable(dirPath.toAbsolutePath().toString(), out, includeAncillary, rootDir);
                out.write("</table>\n");
            } else
                System.out.println("Cannot find dir:"+dirPath.toAbsolutePath().toString());
        } else
            System.out.println("Not including set1 in HTML report!");

        // Set 2 follows the same steps as set 1, with no message when it is skipped.
        reportName = pipeConfig.get(AltPipelnEnum.REPORT2);
        if (!reportName.contains("null")) {
            String mapolasDir = pipeConfig.get(AltPipelnEnum.MAP2DIR);
            Path dirPath = Paths.get(outputDir, mapolasDir);
            if(validateDir(dirPath)) {
                out.write("<h3>"+reportName+"</h3>\n");
                out.write("<table class=\"tg\">\n");
                writeMapolasPDSTable(dirPath.toString(), out, includeAncillary, rootDir);
                out.write("</table>\n");
            }
        }

        // The TAG table uses the same steps with TAGDIR.
        reportName = pipeConfig.get(AltPipelnEnum.REPORTTAG);
        if (!reportName.contains("null")) {
            String mapolasDir = pipeConfig.get(AltPipelnEnum.TAGDIR);
            Path dirPath = Paths.get(outputDir, mapolasDir);
            if(validateDir(dirPath)) {
                out.write("<h3>"+reportName+"</h3>\n");
                out.write("<table class=\"tg\">\n");
                writeMapolasPDSTable(dirPath.toString(), out, includeAncillary, rootDir);
                out.write("</table>\n");
            }
        }

        out.write("<?php include(\"Extra.php\"); ?>");
        out.write("</body>\n");
        out.write("</html>\n");
        // The try-with-resources close that follows has no further effect on an already closed
        // BufferedWriter.
        out.close();
        }
    }

    /**
     * Writes one header row and then one row per DTM FITS file in productDir. Each row holds
     * rounded centre latitude and longitude, then links for OBJ, DSK, maplet and DTM, then the
     * ancillary cells. productDir must be an existing directory, because getFitsDTM lists it
     * without a null check. Callers here check it first with validateDir.
     */
    public void writeMapolasPDSTable(String productDir, BufferedWriter out, boolean includeAncillary, String rootDir) throws IOException, FitsException {
        System.out.println(productDir);
        
        // Same as the global list but without ALBEDO and AREA. It drives both the header and the
        // ancillary cells of each row.
        List<FennebexDataType> anciList = new ArrayList<> ();
        anciList.add(FennebexDataType.NORMAL_VECTOR_X);
        anciList.add(FennebexDataType.GRAVITY_VECTOR_X);
        anciList.add(FennebexDataType.GRAVITATIONAL_MAGNITUDE);
        anciList.add(FennebexDataType.GRAVITATIONAL_POTENTIAL);
        anciList.add(FennebexDataType.ELEVATION);
        anciList.add(FennebexDataType.SLOPE);
        anciList.add(FennebexDataType.FACETRAD);
        anciList.add(FennebexDataType.VERTEX_ERROR);
        anciList.add(FennebexDataType.FACET_TILT);
        anciList.add(FennebexDataType.FACET_TILT_DIRECTION);
        anciList.add(FennebexDataType.TILT_AVG);
        anciList.add(FennebexDataType.TILT_VARIATION);
        anciList.add(FennebexDataType.TILT_AVG_DIRECTION);
        anciList.add(FennebexDataType.TILT_DIRECTION_VARIATION);
        anciList.add(FennebexDataType.TILT_RELATIVE);
        anciList.add(FennebexDataType.TILT_RELATIVE_DIRECTION);
        anciList.add(FennebexDataType.RELATIVE_HEIGHT);

        // Header order must match the cell order added per row: lat, lon, OBJ, DSK, maplet, DTM.
        List<String> defaultHeaders = new ArrayList<> ();
        defaultHeaders.add("Latitude");
        defaultHeaders.add("Longitude");
        defaultHeaders.add("SPOC-ID:"+FennebexDataType.OBJ.getLocalSpocID()+
                           " OBJ");
        defaultHeaders.add("SPOC-ID:"+FennebexDataType.DSK.getLocalSpocID()+
                           " SPICE DSK");
        defaultHeaders.add("Maplet");

        String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE);
        // Same "ola" rule as the global table, applied to the local ID.
        int localID = FennebexDataType.DTM.getLocalSpocID();
        if(dataSource.equals("ola"))
            localID++;
        defaultHeaders.add("SPOC-ID:"+localID +
                           " DTM");

        HtmlTableUtil.TableEntry[] entries = new HtmlTableUtil.TableEntry[defaultHeaders.size()+anciList.size()];
        int ii=0;
        for(String header : defaultHeaders)
            entries[ii++] = new HtmlTableUtil.TableText(header);
        for(FennebexDataType anciType : anciList) {
            entries[ii++] = new HtmlTableUtil.TableText("SPOC-ID:"+anciType.getLocalSpocID() +
                                                        " "+anciType.getAnciColName());
        }
        HtmlTableUtil.writeRow(out, entries, true);

        // Find the dtm files in the product directory.
        List<File> dtmFiles = getFitsDTM(productDir);
        for (File f : dtmFiles) {
            System.out.println("found dtm file:" + f.getAbsolutePath());
            String dtmBaseName = FileUtil.getBaseName(f.getAbsolutePath());
            File dtmFile = f;
            Map<String, HeaderCard> headers = null;
            // A file whose header cannot be read is printed and skipped, so it gets no row.
            try {
                headers = FitsUtil.getFitsHeaderAsMap(dtmFile.getAbsolutePath());
            } catch (Exception e) {
                e.printStackTrace();
                continue;
            }

            // CLAT and CLON must be present, or get returns null and getValue throws. Values are
            // rounded to whole degrees before formatting. For example, 12.6 becomes "13.000", and
            // -12.5 becomes "-12.000" because Math.round rounds half up.
            double latD = Double.valueOf(headers.get(HeaderTag.CLAT.toString()).getValue());
            latD = Math.round(latD);
            String latitude = String.format("%5.3f", latD);
            double lonD = Double.valueOf(headers.get(HeaderTag.CLON.toString()).getValue());
            lonD = Math.round(lonD);
            String longitude = String.format("%5.3f", lonD);

            List<HtmlTableUtil.TableEntry> tableEntries = new ArrayList<> ();
            tableEntries.add(new HtmlTableUtil.TableText(latitude));
            tableEntries.add(new HtmlTableUtil.TableText(longitude));

            boolean printStatus=true;
            // Companion files are expected in productDir under the DTM's base name, with the
            // extensions added below.
            File dtmBaseFname = new File(productDir, dtmBaseName);
            // The OBJ extension follows the gzip flag, as in the global table.
            if(AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGZIP)) {
                tableEntries.add(verifyEntry(printStatus,
                                             dtmBaseFname.getAbsolutePath()+".obj.gz",
                                             rootDir));
            }
            else
                tableEntries.add(verifyEntry(printStatus,
                                             dtmBaseFname.getAbsolutePath()+".obj",
                                             rootDir));

            tableEntries.add(verifyEntry(printStatus,
                                         dtmBaseFname.getAbsolutePath()+".bds",
                                         rootDir));

            // Add in Maplet
            tableEntries.add(verifyEntry(printStatus,
                                         dtmBaseFname.getAbsolutePath()+".map",
                                         rootDir));

            // The DTM cell links the listed file itself.
            tableEntries.add(verifyEntry(printStatus, dtmFile.getAbsolutePath(), rootDir));

            if(includeAncillary) {
                // Ancillary names come from the DTM file name with the DTM fragment replaced.
                String dtmFrag = FennebexDataType.getFragDelim(FennebexDataType.DTM);
                tableEntries.addAll(verifyAnciEntries(printStatus,
                                                      productDir, dtmFile.getName(), 
                                                      dtmFrag, rootDir, anciList));
            }
            // entries is rebuilt per row to fit the list size.
            entries = new HtmlTableUtil.TableEntry[tableEntries.size()];
            entries = tableEntries.toArray(entries);
            HtmlTableUtil.writeRow(out, entries);
        }
    }

    /**
     * Returns the files in productDir whose names end in "fits" in any case and contain lowercase
     * "dtm". For example, "a_dtm_1.FITS" matches and "a_DTM_1.fits" does not.
     */
    public static List<File> getFitsDTM(String productDir) {
        // listFiles returns null when the path is not a readable directory, and the sort below
        // would then throw.
        File[] files = new File(productDir).listFiles();

        // Sorting by path gives rows a stable order.
        Arrays.sort(files);
        List<File> dtmFile = new ArrayList<> ();
        for (File f : files) {
            if (f.getName().toLowerCase().endsWith("fits") &&
                f.getName().contains("dtm")) {
                dtmFile.add(f);
            }
        }

        return dtmFile;
    }

    /**
     * True only for a path that exists and is a directory. Each other case prints a warning and
     * returns false.
     */
    public static boolean validateDir(Path dirToCheck) {
        boolean isValid = false;
        if (Files.exists(dirToCheck)) {
            if(Files.isDirectory(dirToCheck))
                isValid = true;
            else
                System.out.println("Warning! directory:"+dirToCheck.toString() +
                                   " is not a directory! Skipping report on this directory!");
            
        }
        else
            System.out.println("Warning! directory:"+dirToCheck.toString() +
                               " does not exist! Skipping report on this directory!");
        return isValid;
    }

    /**
     * Used for ancillary files with rendered images. It returns an image link only when the file
     * exists and lies under a non-empty rootDir. Every other case returns "TBD", including an
     * existing file outside rootDir. The status lines are printed only when the file is missing.
     */
    public static HtmlTableUtil.TableEntry verifyEntry(boolean statusPrint, String fName,
                                                       String rootDir,
                                                       String thumbnail, String html) {
        // Relative names are resolved against the working directory, not rootDir.
        Path absPath = Paths.get(fName).toAbsolutePath();
        if(Files.exists(absPath)) {
            if(rootDir.length() > 0) {
                Path rootPath = Paths.get(rootDir);
                if(FileUtil.isChild(rootPath, absPath)) {
                    Path relPath = rootPath.relativize(absPath);
                    return new HtmlTableUtil.ImageLink(relPath.toString(), html, thumbnail);
                }
            }
        } else {
            if(statusPrint) {
                System.out.println("checking if " + absPath.toString() + " exists");
                System.out.println("    it does not.");
            }
        }

        return new HtmlTableUtil.TableText("TBD");
    }
    
    /**
     * Returns a link relative to rootDir when the file exists under it. It falls back to a link
     * with fName as given when the file exists elsewhere or rootDir is empty, and returns "TBD"
     * when the file is missing. For example, with working directory /w, rootDir "/w" and fName
     * "out/a.obj", the link is "out/a.obj".
     */
    public static HtmlTableUtil.TableEntry verifyEntry(boolean statusPrint, String fName,
                                                       String rootDir) {
        Path absPath = Paths.get(fName).toAbsolutePath();
        if(Files.exists(absPath)) {
            if(rootDir.length() > 0) {
                Path rootPath = Paths.get(rootDir);
                if(FileUtil.isChild(rootPath, absPath)) {
                    Path relPath = rootPath.relativize(absPath);
                    return new HtmlTableUtil.TableLink(relPath.toString());
                }
            }
            return new HtmlTableUtil.TableLink(fName);
        }
        if(statusPrint){
            System.out.println("checking if " + absPath.toString() + " exists");
            System.out.println("    it does not.");
        }
        return new HtmlTableUtil.TableText("TBD");
    }

    /**
     * Builds one cell per ancillary type, except that a type whose file fragment equals the
     * previous type's adds no cell. Only neighbouring types are compared. A file name is the
     * original name with origFrag replaced by the type's delimited fragment: "A"+origFrag+"B"
     * becomes "A"+newFrag+"B".
     */
    public static List<HtmlTableUtil.TableEntry> verifyAnciEntries(boolean printStatus,
                                                                   String fileDir,
                                                                   String origFitsName,
                                                                   String origFrag,
                                                                   String rootDir,
                                                                   List<FennebexDataType> productList) {
        List<HtmlTableUtil.TableEntry> tableEntries = new ArrayList<> ();
        String prevFrag="";
        for(FennebexDataType anciType : productList) {
            if(!anciType.getFileFrag().equals(prevFrag)) {
                String anciFname = fileDir+ "/" +
                    origFitsName.replace(origFrag, FennebexDataType.getFragDelim(anciType));
                Path absPath = Paths.get(anciFname).toAbsolutePath();
                // Missing files skip the image search, and verifyEntry returns "TBD" for them.
                if(Files.exists(absPath)) { 
                    boolean mkImageLink = false;
                    String thumbnail = null;
                    String html = null;
                    // The file's column names decide which thumbnail and page names are tried.
                    AnciFits f = new AnciFits(anciFname);
                    Path rootPath = Paths.get(rootDir);
                    // rootPath and absPath are both absolute when rootDir is absolute, as
                    // fennebexGenPDSReport passes it.
                    Path relPath = rootPath.relativize(absPath);
                    String relDir = relPath.getParent().toString();
                    for(String thisName: f.getColumnNames()) {
                        // Thumbnail and page paths are relative to rootDir but checked against the
                        // working directory. That lookup matches only when rootDir is the working
                        // directory, as in fennebexGenPDSReport.
                        String basename = FilenameUtils.getBaseName(anciFname);
                        // For base "f" and column "c" this tries "<relDir>/f_c_thumb.png" and
                        // "<relDir>/f_c.html". The first column with both files wins.
                        thumbnail = String.format("%s%s%s_%s_thumb.png",
                                                  relDir, File.separator, basename, thisName);
                        html = String.format("%s%s%s_%s.html", relDir, File.separator, basename, thisName);
                        if(Files.exists(Paths.get(thumbnail).toAbsolutePath()) &&
                           Files.exists(Paths.get(html).toAbsolutePath())) {
                            mkImageLink = true;
                            break;
                        }
                    }
                    // Without a matching thumbnail and page, the plain link form is used.
                    if(mkImageLink)
                        tableEntries.add(verifyEntry(printStatus, anciFname, rootDir,
                                                     thumbnail, html));
                    else
                        tableEntries.add(verifyEntry(printStatus, anciFname, rootDir));
                } else
                    tableEntries.add(verifyEntry(printStatus, anciFname, rootDir));
            }
            // Updated for every type, so a skipped type still blocks the next one if it shares the
            // same fragment.
            prevFrag = anciType.getFileFrag();
        }
        return tableEntries;
    }
}
