/*
 * Builds the global shape products for one run. Reduced-resolution shape models are made from an
 * ICQ source with external tools, turned into OBJ and FITS pairs, annotated, and optionally copied
 * to PDS-style names. Gravity, tilt, ancillary, DSK and gzip stages then run in sequence. Each
 * stage is switched by a pipeConfig flag, and a disabled stage assumes its outputs from an earlier
 * run already sit in the output directory. Stages find each other's files only by name:
 * shapeN.obj, shapeN.obj.fits, and .crf files whose first line holds the renamed base name. The
 * crf files must exist before the tilt, DSK and gzip stages read them.
 */
package fennebex.pipeline;

import fennebex.Fits.HdrCardMutator;
import fennebex.Fits.HeaderTag;
import fennebex.XML.AsciiFile;
import fennebex.tools.FENNEBEXPipeline;
import fennebex.tools.ErrorFromSQL;
import fennebex.tools.GravityToAncillaryFits;
import fennebex.tools.Obj2PDSName;
import fennebex.tools.RenameGlobalGravFits;
import fennebex.tools.Shape2Tilt;
import fennebex.util.FennebexDataType;
import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsUtil;
import fennebex.util.PipelineUtil;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;
import nom.tam.fits.Header;
import nom.tam.fits.HeaderCard;

public class GlobalShapeLine extends RunTool {

    /**
     * Run configuration, read by every instance stage. Values are strings and are parsed where
     * they are used. It is set once by the constructor and is never replaced.
     */
    Map<AltPipelnEnum, String> pipeConfig = null;

    GlobalShapeLine(Map<AltPipelnEnum, String> pipeConfig) {
        this.pipeConfig = pipeConfig;
    }

    /**
     * Prints a notice and ends the JVM with status 1, so the return below is never reached.
     */
    @Deprecated
    public String runOlaProductLine() throws Exception {

        System.out.println("DISABLED for now. Should not need to run a specific OLA Global Product line!");
        System.out.println("Exiting program...");
        System.exit(1);

        String returnString = "";
        return returnString;
    }

    /**
     * Builds one InterpolateFitsTilt command line from a .tilt table. For a base name of g_dtm_01
     * it yields "InterpolateFitsTilt --dataSrc input g_dtm_01.fits g_obj_01.obj <absolute tilt
     * path> g_dtm_01.tiltfits". Only the table path is absolute. The other three names are
     * relative and resolve in the directory the command runs in; addTiltToGlobals passes the
     * scanned directory to submitJobsToGrid for this.
     */
    public static String globalInterpTilt(Map<AltPipelnEnum, String> pipeConfig, File tiltTabFile) {
        String baseFname = FileUtil.getBaseName(tiltTabFile.getAbsolutePath());

        String dtmFitsFname = baseFname + ".fits";
        // Every "_dtm_" is swapped for "_obj_". A base without "_dtm_" just gets ".obj" added.
        String objFname = baseFname.replace("_dtm_", "_obj_") + ".obj";
        StringBuilder sb = new StringBuilder("InterpolateFitsTilt");
        sb.append(" --dataSrc input ");
        sb.append(dtmFitsFname);
        String delimiter = " ";
        sb.append(delimiter);
        sb.append(objFname);
        sb.append(delimiter); // table file

        sb.append(tiltTabFile.getAbsolutePath().toString());
        sb.append(delimiter);
        // This .tiltfits output is later copied back over the matching .fits by copyTiltDTMToFits.
        String outFitsFname = baseFname + ".tiltfits";
        sb.append(outFitsFname);
        return sb.toString();
    }

    /**
     * Runs all global stages in a fixed order. Later stages read files written by earlier ones, so
     * steps must not be reordered. Most failures end the run, either by RuntimeException or by
     * System.exit; an interrupted gzip is only logged.
     */
    public void runGlobalProductLine(String inputDir, String outputDir) throws IOException {

        System.out.println("running Global Shape Assembly Line");

        // Per-resolution reduction factors. Here they are used only to derive pixel scales when
        // PXPERDEG is absent.
        int[] dumber = FENNEBEXPipeline.parseDumber(pipeConfig);

        int[] resNumber = FENNEBEXPipeline.makeResNumbers(pipeConfig);
        int numResolutions = resNumber.length;
        // Pixel scale of the unreduced model, which is the numerator in makePixPerDeg.
        int startingRes = FENNEBEXPipeline.initialShapePPD(pipeConfig);

        double[] pxperDeg = null;
        // An explicit PXPERDEG list wins. Otherwise the scales are derived, e.g. startingRes 100
        // with dumber {0, 2, 4} gives {100.0, 50.0, 25.0}.
        if (pipeConfig.containsKey(AltPipelnEnum.PXPERDEG)) {
            pxperDeg = FENNEBEXPipeline.parsePixPerDeg(pipeConfig);
        } else {
            pxperDeg = makePixPerDeg(startingRes, dumber);
        }

        // generate global shape files
        List<Path> shapeObjFnames = new ArrayList<Path>();
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALSHAPE)) {
            shapeObjFnames = createGlobalObjs(resNumber, startingRes, pxperDeg, inputDir, outputDir);
        } else {
            System.out.println(StringUtil.timenow() + "\n\n" + "WARNING! Skipping creation of global shape files (g_*.obj)!"
                    + " Products that depend on them will assume they exist!");
            // search for shape obj files for additional global products where relevant
            System.out.println("Searching for OBJ files in dir:" + outputDir);
            // Without generation, existing shape*.obj files in outputDir are used instead. This
            // list order decides which pixel scale each model gets in globalObjToFits.
            Path outPath = Paths.get(outputDir);
            String glob = "shape*.obj";
            shapeObjFnames = FileUtil.findByGlob(glob, outPath);
            if (shapeObjFnames.size() > 1) {
                Path[] pathArr = new Path[shapeObjFnames.size()];
                for (int ii = 0; ii < shapeObjFnames.size(); ii++) {
                    pathArr[ii] = shapeObjFnames.get(ii);
                }
                // Sorts by path in reverse. This is string order, so shape0, shape1, shape10,
                // shape2 become shape2, shape10, shape1, shape0. Lists of zero or one entry are
                // left as found.
                Arrays.sort(pathArr, Collections.reverseOrder());
                shapeObjFnames = new ArrayList<Path>();
                for (Path thisPath : pathArr) {
                    shapeObjFnames.add(thisPath);
                }
            }
        }
        for (Path thisPath : shapeObjFnames) {
            System.out.println("shapefile:" + thisPath.getFileName().toString());
        }

        // generate obj file fits headers using obj2fits
        List<Path> crossRefFnames = null;
        // crossRefFnames is index-aligned with shapeObjFnames, and addObjComments pairs the two
        // lists by position.
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.OBJTOFITS)) {
            crossRefFnames = globalObjToFits(shapeObjFnames, outputDir, pxperDeg);
        }else{
            // we may have already run obj2fits in a previous run
            // so determine associated obj fits names
            crossRefFnames = findObjFitsCrf(shapeObjFnames, outputDir);
        }

        // add more comments to shape model file
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.ADDOBJCOMMENTS)) {
            addObjComments(shapeObjFnames, crossRefFnames);
        } else {
            System.out.println("Skipping ADDOBJCOMMENTS; Assuming OBJs already have comments in the header.");
        }

        // rename files to the FENNEBEX aligned file naming scheme for the PDS
        List<Path> objFnames = null;
        // Renaming copies each shape<res>.obj to its PDS name and writes shape<res>.obj.crf
        // holding the new base name. The tilt, DSK and gzip stages read that crf.
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
            System.out.println(StringUtil.timenow() + " Renaming global shape models to ATLWG naming convention");

            // renames global obj to what is defined by FENNEBEX
            try {
                objFnames = renameGlobalOBJ(outputDir, resNumber);
            } catch (InterruptedException | IOException e) {
                String errMesg = "ERROR when trying to rename global shape model!";
                // Any rename failure stops the whole run, because later stages expect the crf
                // files.
                throw new RuntimeException(errMesg);
            }

        } else {
            System.out.println("No renaming done! Assuming final obj filenames are 'shapeN.obj'");
            // Without renaming, headers are updated for the shape files themselves, e.g.
            // shape1.fits next to shape1.obj.
            objFnames = shapeObjFnames;
        }


        // update fits header for obj fits files
        if (objFnames.size() > 0) {
            // this will happen if shape model was created this run or a previous run
            System.out.println("Updating OBJ fits header with pointers to OBJ filename");
            // Header-update failures print the trace and stop the run.
            try {
                updateObjFitsHeader(objFnames, outputDir);
            } catch (FitsException | IOException e) {
                e.printStackTrace();
                String errMesg = "ERROR trying to update OBJ fits headers!";
                throw new RuntimeException(errMesg);
            }
        } else {
            // An empty list is an error only when shapes were meant to be generated or renamed.
            // Otherwise the run simply continues with no header updates.
            if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALSHAPE) || AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
                // objFnames should have been set!
                String errMesg = "Why objFnames not set?";
                throw new RuntimeException(errMesg);
            }
        }


        SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
        // For OLA sources this needs a valid OLADBPATH, or the run stops here. The ErrorFromSQL
        // commands are only printed, not executed.
        if (productType.equals(SrcProductType.OLA)) {
            runErrorFromSQL(pipeConfig, shapeObjFnames, outputDir);

        }


        // make Gravity for DTM
        List<String> shapeNames = new ArrayList<String>();
        // Names here follow the loop index: numResolutions 3 gives shape0, shape1, shape2. With
        // SKIPORIGINALSHP the count drops by one, giving shape0 and shape1.
        int endIndex = numResolutions;
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.SKIPORIGINALSHP)) {
            System.out.println("Skipping products of original shape model!");
            // skip the first resolution
            endIndex--;
        }
        for (int ll = 0; ll < endIndex; ll++) {
            shapeNames.add("shape" + ll);
        }
        File outputDirF = new File(outputDir);
        // Gravity work goes to gravtempDTM under the output directory. renameGravAnciFits and the
        // ancillary steps later read from this same directory.
        File gravDir = new File(outputDirF, "gravtempDTM");
        GravityLine.globalGravityDTM(outputDirF, gravDir, shapeNames, pipeConfig);


        // Gravity DTM renaming needs both gravity and PDS naming enabled.
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGRAVGLOBAL) && AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
            RenameGlobalGravFits.renameGlobalGravDTM(gravDir, outputDirF, shapeNames);
        }


        // compute tilt planes

        // step 1: Generate .tilt files
        if (Integer.valueOf(pipeConfig.get(AltPipelnEnum.DOGLOBALTILT)) > 0) {
            System.out.println(StringUtil.timenow() + " preparing to create tilt planes for global fits files.");
            // using outputDir as working dir
            addTiltToGlobals(pipeConfig, new File(outputDir));


            // step 2: copy the interpolated tilt fits back to the .fits filenames
            System.out.println("preparing to copy intermediate tilt files back to original filenames");
            // Overwrites each .fits with its interpolated .tiltfits counterpart. It must run after
            // both batch rounds in addTiltToGlobals have finished.
            copyTiltDTMToFits(pipeConfig, outputDirF);

        } else {
            System.out.println(StringUtil.timenow() + " Skipping creation of tilt planes for global fits files.");
        }

        // Keeps only the shape OBJ files that exist, in shapeNames order.
        List<Path> shapeFnames = findShapeFiles(shapeNames, outputDirF);
        AncillaryLine.makeAnciGlobalGrav(gravDir, shapeFnames, pipeConfig);



        // now tilt the global slope file produced
        AncillaryLine.tiltGlobalAnci(pipeConfig, outputDirF, outputDirF);

        AncillaryLine.makeGravAndTiltAnci(pipeConfig, gravDir, outputDirF, shapeFnames, outputDirF);
        
        // now make facet radius and vertex error fits files
        createFacetAndVertexAnci(pipeConfig, outputDirF, shapeNames, outputDirF);



        // Rename global gravity products to atlwg naming convention
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
            System.out.println(StringUtil.timenow() + " Renaming global gravity ancillary products to ATLWG naming convention");
            // Copies each shape's six gravity ancillary files from gravDir into outputDir under
            // FENNEBEX names and leaves the originals in place.
            renameGravAnciFits(gravDir, outputDirF, shapeNames);
        } else {
            System.out.println(StringUtil.timenow() + " leaving global gravity ancillary products in old naming convention.");
        }

        // update FITS header for global ancillary products
        System.out.println(StringUtil.timenow() + " updating global gravity ancillary fits headers.");
        // Runs whether or not renaming happened, so it sees either naming scheme.
        GravityToAncillaryFits.updateAnciGravFitsHeader(outputDirF, pipeConfig);

        // generate global dsks
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALDSK)) {
            // Needs *.obj.crf files and the matching renamed .fits and .obj, so it depends on
            // PDSNAMING from this run or an earlier one.
            makeDSKs(new File(outputDir));
        }else{
            System.out.println("Skipping generation of Global Single DSK files!");
        }

        // gzip obj files
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGZIP)) {
            try {
                // Kept last because gzip -f replaces file.obj with file.obj.gz, and earlier stages
                // read the uncompressed .obj files.
                gzipAltObjs(new File(outputDir), pipeConfig);
            } catch (InterruptedException e) {
                // An interruption is logged, not rethrown, so the method still returns normally.
                e.printStackTrace();
                System.out.println("ERROR! Interrupted while trying to gzip global obj files!");
            }
        } else {
            System.out.println("Skipping gzip of global OBJ files.");
        }

    }

      /**
       * Runs two batch rounds in one directory: Shape2Tilt for each .dtm.crf, then
       * InterpolateFitsTilt for each resulting .tilt file. The directory must exist, since
       * listFiles returns null otherwise and the sort would throw. Sorting makes the command order
       * repeatable.
       */
      private void addTiltToGlobals(Map<AltPipelnEnum, String> pipeConfig, File directory) {
        File[] filesInDir = directory.listFiles();
        Arrays.sort(filesInDir);

        System.out.println("Searching for .dtm.crf files in:" + directory.getAbsolutePath());
        ArrayList<String> cmdList = new ArrayList<String>();
        for (File file : filesInDir) {
            if (file.getName().endsWith(".dtm.crf")) {

                String cmd = globalShape2TiltCmd(pipeConfig, file);
                // An empty command is dropped rather than submitted.
                if (cmd.length() > 0) {
                    cmdList.add(cmd);
                }

            }

        }
        boolean ranTilts = false;
        if (cmdList.size() > 0) {
            System.out.println("submitting tilt fits batch job");
            for (String cmd : cmdList) {
                System.out.println("cmd:" + cmd);
            }
            // Blocks until the batch returns, so the .tilt files exist before the second listing.
            submitJobsToGrid(cmdList, directory.getAbsolutePath(), pipeConfig);
            ranTilts = true;
        }

        if (ranTilts) {
            // now interpolate the tilt fits files
            cmdList = new ArrayList<String>();
            // The directory is listed again because the first batch has created new .tilt files.
            filesInDir = directory.listFiles();
            Arrays.sort(filesInDir);

            for (File file : filesInDir) {
                // Matches names ending in "tilt", such as g_dtm_01.tilt. Names ending in
                // ".tiltfits" do not match.
                if (file.getName().endsWith("tilt")) {

                    String cmd = globalInterpTilt(pipeConfig, file);
                    System.out.println("cmd:" + cmd);
                    cmdList.add(cmd);

                }

            }
            if (cmdList.size() > 0) {
                System.out.println("submitting InterpolateFitsTilts batch job");
                submitJobsToGrid(cmdList, directory.getAbsolutePath(), pipeConfig);
                ranTilts = true;
            }
        }


    }

    /**
     * Builds three lists for AncillaryLine.facetAndVertexAnci. objFnames and sigmaFnames always
     * grow together, and a FILE_NOT_FOUND placeholder keeps the sigma list aligned with the objs.
     * fitsToCopy grows only when shapeN.obj.fits.crf exists, so it can be shorter than objFnames.
     */
    private void createFacetAndVertexAnci(Map<AltPipelnEnum, String> pipeConfig, File shapeDir, List<String> shapeNames, File outputDirF) {
        // search for obj files and their sigma files
        List<Path> objFnames = new ArrayList<Path>();
        List<Path> sigmaFnames = new ArrayList<Path>();
        List<Path> fitsToCopy = new ArrayList<Path>();
        for (String shapeName : shapeNames) {
            File objFname = new File(shapeDir, shapeName + ".obj");
            if (objFname.exists()) {
                objFnames.add(objFname.toPath());
                String sigmaFile = shapeName + "_sigma.xyze";
                File sigmaFname = new File(shapeDir, sigmaFile);
                if (sigmaFname.exists()) {
                    sigmaFnames.add(sigmaFname.toPath());
                } else {
                    sigmaFnames.add(Paths.get("FILE_NOT_FOUND"));
                }

                // find matching grm fits to copy
                File crefFits = new File(shapeDir, shapeName + ".obj.fits.crf");
                if (crefFits.exists()) {
                    String objFitsBaseName = PipelineUtil.fromcrefFile(crefFits.getAbsolutePath().toString());
                    // Every "obj" in the base name becomes "grm", e.g. g_obj_01 becomes g_grm_01.
                    String grmBaseName = objFitsBaseName.replace("obj", "grm");
                    File grmFitsFname = new File(shapeDir, grmBaseName + ".fits");
                    if (grmFitsFname.exists()) {
                        fitsToCopy.add(grmFitsFname.toPath());
                    } else {
                        fitsToCopy.add(Paths.get("FILE_NOT_FOUND"));
                    }

                }

            }
        }

        try {
            // Any failure prints a trace and stops the run with a RuntimeException.
            AncillaryLine.facetAndVertexAnci(pipeConfig, objFnames, sigmaFnames, fitsToCopy, outputDirF);
        } catch (IOException | InterruptedException e) {
            String s = "ERROR when trying to create facet radius and vertex error files!";
            e.printStackTrace();
            throw new RuntimeException(s);
        }
    }

    /**
     * Creates one shape model per resolution index. numResolutions comes from dumber, yet
     * resNumber is indexed with the same ll, so resNumber must be at least as long as dumber. For
     * resNumber[1] = 1 and dumber[1] = 2 the chain is: ICQDUMBER in/SHAPEFILES/SHAPE.TXT
     * out/SHAPE1.TXT 2, then ICQ2PLT out/SHAPE1.TXT out/SHAPE1.PLT, then PLT2OBJ out/SHAPE1.PLT
     * out/shape1.obj. Any tool failure ends the JVM.
     */
    private List<Path> createGlobalObjs(int[] resNumber, int startingRes, double[] pxperDeg,
            String inputDir, String outputDir) {
        int[] dumber = FENNEBEXPipeline.parseDumber(pipeConfig);
        int numResolutions = dumber.length;
        List<Path> objFnames = new ArrayList<Path>();
        
        System.out.println(StringUtil.timenow() + " Creating global shape models");
        System.out.println("Creates shape models at the different resolutions.");

         int startIndex = 0;
         // Starting at 1 leaves out index 0, the only path that converts SHAPE.TXT without
         // reduction.
         if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.SKIPORIGINALSHP)) {
             System.out.println("Skipping generation of original shape model!");
             startIndex = 1;
         }

         for (int ll = startIndex; ll < numResolutions; ll++) {
            // reduce the shape model to *.PLT, then *.PLT to *.obj
         
           String newShape = "SHAPE" + resNumber[ll];
            String newShapeTxt = newShape + ".TXT";
            String newShapePlt = newShape + ".PLT";

            System.out.println("\n\t" + StringUtil.timenow() + " creating initial products for " + newShape);

            // generate various resolution icq models
            if (ll == 0) {
                // original resolution is converted directly to PLT
                try {
                    // The first %s is inputDir and the second is outputDir.
                    run("ICQ2PLT %s/SHAPEFILES/SHAPE.TXT %s/" + newShapePlt, inputDir, outputDir);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    System.out.println("Error when trying to create " + newShapePlt + " w/ ICQ2PLT");
                    System.out.println("tool call:");
                    printCall("ICQ2PLT %s/SHAPEFILES/SHAPE.TXT %s/" + newShapePlt, inputDir, outputDir);
                    System.exit(1);
                }
            } else {

                // lower resolutions are made with ICQDUMBER first
                try {
                    run("ICQDUMBER %s/SHAPEFILES/SHAPE.TXT %s/" + newShapeTxt + " " + dumber[ll], inputDir, outputDir);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    System.out.println("Error when trying to create SHAPE2.TXT w/ ICQDUMBER");
                    System.out.println("tool call:");
                    printCall("ICQDUMBER %s/SHAPEFILES/SHAPE.TXT %s/" + newShapeTxt + " " + dumber[ll], inputDir, outputDir);
                    System.exit(1);
                }
                try {
                    // In Formatter syntax "%<s" reuses the previous argument, so input and output
                    // both sit in outputDir.
                    run("ICQ2PLT %s/" + newShapeTxt + " %<s/"
                                    + newShapePlt, outputDir);
                } catch (IOException | InterruptedException e) {
                    e.printStackTrace();
                    System.out.println("Error when trying to create SHAPE2.PLT w/ ICQ2PLT");
                    System.out.println("tool call:");
                    printCall("ICQ2PLT %s/" + newShapeTxt + " %<s/"
                                    + newShapePlt, outputDir);
                    System.exit(1);
                }
                

            }
            String newShapeObj = newShape+".obj";
            // Only the OBJ name is lower-cased, so SHAPE1.PLT becomes shape1.obj. That is the name
            // renameGlobalOBJ later looks for.
            newShapeObj=newShapeObj.toLowerCase();
            try {
                run("PLT2OBJ %s/" + newShapePlt
                                + " %<s/" + newShapeObj, outputDir);
                // Reached only on success, because every failure exits, so the list holds only
                // OBJs whose tools completed.
                objFnames.add(Paths.get(outputDir,newShapeObj));
                
            } catch (Exception e) {
                // catching general exception because it may also be an IOException or InterruptedException
                e.printStackTrace();
                System.out.println("Error when trying to create " + newShapeObj + " w/ PLT2OBJ");
                System.out.println("calling PLT2OBJ w/:");
                printCall("PLT2OBJ %s/" + newShapePlt
                                + " %<s/" + newShapeObj,outputDir);
                System.exit(1);
            }
        }

        return objFnames;

    }

    /**
     * Does nothing unless OBJCOMHEADER names a comment file. The same comment file is used for
     * every OBJ. crossRefFnames needs an entry at each index used here, and each crf's first line
     * must name the FENNEBEX FITS base.
     */
    private void addObjComments(List<Path> objFnames, List<Path> crossRefFnames) throws IOException {
        if (pipeConfig.containsKey(AltPipelnEnum.OBJCOMHEADER)) {
            System.out.println(StringUtil.timenow() + " Adding comment header to objs in list.");
            for (int ii = 0; ii < objFnames.size(); ii++) {
                // so we have found the objs that were transformed to fits or already had
                // fits files in place
                // look for their associated .fits and .fits.crf files
                Path crossRefFname = crossRefFnames.get(ii);
                // The first line of the crf is the FENNEBEX fits base name, which is resolved in the
                // crf's own directory.
                String fennebexFitsName = FileUtil.getFirstLine(crossRefFname.toAbsolutePath().toString()) + ".fits";
                fennebexFitsName = FileUtil.path1ToFile2(crossRefFname.toAbsolutePath().toString(), fennebexFitsName);
                String objFname = objFnames.get(ii).toAbsolutePath().toString();
                System.out.println(StringUtil.timenow() + " adding comments to OBJ");
                String commentFile = pipeConfig.get(AltPipelnEnum.OBJCOMHEADER);
                // The command writes its output over the input OBJ, so the OBJ is annotated in
                // place.
                String runCall = objCommentsRunCall(fennebexFitsName, objFname, commentFile);
                // A null argument array: the call string is passed with no format values.
                String nullObjs = null;
                try {
                    run(runCall, nullObjs);
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("Error when trying to call ObjComments!");
                    printCall(runCall, nullObjs);
                    System.exit(1);
                }
            }
        }

    }

    /**
     * Runs OBJ2FITS once per OBJ, one after another. For example, pxperDeg {100, 50, 25} with
     * SKIPORIGINALSHP and DOGLOBALSHAPE gives the two generated models 50.0 and 25.0.
     */
    private List<Path> globalObjToFits(List<Path> objFnames, String outputDir, double[] pxperDeg) {
        System.out.println(StringUtil.timenow() + " Creating fits files from global obj shape models.");
        // The i-th obj in the list is paired with pxperDeg[i], or pxperDeg[i+1] when the original
        // shape was not generated, so pxperDeg must have enough entries for all objs. The list
        // order decides which scale each model gets.
        int pxIndex = (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.SKIPORIGINALSHP)
                && AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALSHAPE)) ? 1 : 0;
        for (Path objFile : objFnames) {

            String shapeName = FileUtil.getBaseName(objFile.toFile());
            String objFilename = shapeName + ".obj";
            String fitsFilename = objFilename + ".fits";
            String fitsConfigFile = null;
            // When FITSCONFIGFILE is absent, the --configFile option is left out of the command.
            if (pipeConfig.containsKey(AltPipelnEnum.FITSCONFIGFILE)) {
                // if not set, we use the internal configuration file (update if necessary)
                fitsConfigFile = pipeConfig.get(AltPipelnEnum.FITSCONFIGFILE);
            }
            String newShapeObjFname = Paths.get(outputDir, objFilename).toString();
            // Output is always <base>.obj.fits in outputDir, wherever the OBJ itself was found.
            String newShapeFitsFname = Paths.get(outputDir, fitsFilename).toString();
            SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
            // All three options are fixed for global runs: FENNEBEX naming, global mode and GSDCM
            // rounding.
            boolean fennebexName = true;
            boolean isGlobal = true;
            boolean gsdcmRound = true;

            System.out.println("shape model:" + objFilename + " using pixels per deg:" + pxperDeg[pxIndex]);
            String runCall = obj2fitsRunCall(fennebexName, pxperDeg[pxIndex], newShapeObjFname, newShapeFitsFname,
                    fitsConfigFile, productType, isGlobal, gsdcmRound);
            pxIndex++;
            Object[] nullObjs = null;
            try {
                run(runCall, nullObjs); 
            } catch (Exception e) {
                e.printStackTrace(); 
                System.out.println("Error when trying to call OBJ2FITS!");
                printCall(runCall, nullObjs); 
                System.exit(1);
            }
        }

        // Returns crf names that OBJ2FITS is relied on to have written; none of them is checked.
        return findObjFitsCrf(objFnames, outputDir);
    }

    /**
     * Maps each OBJ to outputDir/<base>.obj.fits.crf by name only, e.g. shape2.obj becomes
     * outputDir/shape2.obj.fits.crf. The output is index-aligned with the input.
     */
    private List<Path> findObjFitsCrf(List<Path> objFnames, String outputDir) {
        List<Path> crossRefFnames = new ArrayList<Path>();
        for (Path objFile : objFnames) {
            String shapeName = FileUtil.getBaseName(objFile.toFile());
            String objFilename = shapeName + ".obj";
            String fitsFilename = objFilename + ".fits";

            // so we have found the objs that were transformed to fits or already had
            // fits files in place
            // look for their associated .fits and .fits.crf files
            Path crossRefFname = Paths.get(outputDir, fitsFilename + ".crf");
            crossRefFnames.add(crossRefFname);
        }
        return crossRefFnames;
    }

    /**
     * Copies each *.tiltfits over the file named by its base name plus ".fits". No directory is
     * joined, so the destination is wherever the getBaseFname result points. The first copy
     * failure stops the run.
     */
    private void copyTiltDTMToFits(Map<AltPipelnEnum, String> config, File tiltDir) {
        File[] files = tiltDir.listFiles();
        Arrays.sort(files);
        for (File thisFile : files) {
            if (thisFile.getName().endsWith(".tiltfits")) {
                String fitsFname = "";

                fitsFname = FileUtil.getBaseFname(thisFile) + ".fits";

                System.out.println("Copying from " + thisFile.getAbsolutePath() + " to " + fitsFname);
                try {
                    FileUtil.copyFile(thisFile, new File(fitsFname));
                } catch (IOException e) {
                    String errMesg = "ERROR trying to copy file";
                    throw new RuntimeException(errMesg);
                }

            }

        }
        // Checks the count of all directory entries, so the message appears only when the
        // directory is empty.
        if (files.length < 1) {
            System.out.println("No .tiltfits files found in " + tiltDir.getPath());
        }
    }

    /**
     * The DTM base from the crf's first line names both files in the crf's directory. A crf naming
     * g_dtm_01 gives the model <dir>/g_obj_01.obj and the output <dir>/g_dtm_01.tilt, which is
     * what addTiltToGlobals' second round picks up. The DOGLOBALTILT key is passed through to
     * Shape2Tilt.
     */
    private String globalShape2TiltCmd(Map<AltPipelnEnum, String> pipeConfig, File crefFile) {
        String cmd = "";
        // read DTM fits name from cref file
        // and generate cmd using the matching obj and tilt names
        String dtmBaseFile = PipelineUtil.fromcrefFile(crefFile.getAbsolutePath().toString());
        String objBaseFile = dtmBaseFile.replace("_dtm_", "_obj_");
        String objFname = FileUtil.path1ToFile2(crefFile.getAbsolutePath().toString(), objBaseFile + ".obj");
        String outTiltFname = FileUtil.path1ToFile2(crefFile.getAbsolutePath().toString(), dtmBaseFile + ".tilt");
        cmd = Shape2Tilt.getShape2TiltCentersCmd(pipeConfig, objFname, outTiltFname, AltPipelnEnum.DOGLOBALTILT);

        return cmd;
    }
    /**
     * Has two modes. With PDSNAMING, only the OBJ named by each *.obj.crf is compressed, so the
     * shapeN.obj sources stay uncompressed. Without it, every file whose name has "shape" and
     * whose extension contains "obj" is compressed. Files are visited in sorted order.
     */
    private void gzipAltObjs(File directory, Map<AltPipelnEnum, String> pipeConfig) throws InterruptedException {
        File[] filesInDir = directory.listFiles();
        Arrays.sort(filesInDir);
        // gzip global obj files
        for (File file : filesInDir) {
            if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
                // check for obj cref files
                if (file.getName().endsWith(".obj.crf")) {
                    // use cross ref file to get obj file
                    try {
                        // The crf must hold at least one line, since get(0) is read without a size
                        // check.
                        ArrayList<String> contents = FileUtil.getFileLinesAsStringList(file.toString());
                        String fennebexBase = contents.get(0);
                        // The crf line is reduced to a bare base name and then resolved in the
                        // crf's own directory.
                        fennebexBase = FileUtil.getBaseName(fennebexBase);
                        String objFile = fennebexBase + ".obj";
                        objFile = FileUtil.path1ToFile2(file.toString(), objFile);
                        System.out.println("gzipping:"+objFile);
                        gzipObj(objFile);
                    } catch (IOException e) {
                       e.printStackTrace();
                       System.out.println("ERROR! Could not load cross-reference file:"+file.toString());
                       System.out.println("Unable to gzip obj! Skipping...");
                    }
                }

            } else {
                // check for 'shape' in obj name
                if (file.getName().contains("shape")) {
                    // check for obj in extension
                    String ext = FileUtil.getFExt(file.getName());
                    if (ext.contains("obj")) {
                        System.out.println("gzipping:"+file.toString());
                        gzipObj(file.toString());
                    }


                }
            }

        }

    }
    
    /**
     * gzip -f overwrites an existing .gz without asking. A failure is logged and skipped, so the
     * remaining files are still processed.
     */
    private void gzipObj(String objFile) {
        String cmd = String.format("gzip -f %s",objFile);
        System.out.println("Gzipping:\n"+cmd);
        try {
            run(cmd); 
        } catch (IOException | InterruptedException e) {
            e.printStackTrace(); 
            System.out.println("ERROR while trying to gzip obj! Skipping file!");
        } 
    }

    /**
     * Each OBJ2DSK command runs as soon as it is built, one at a time and not batched. cmdList
     * only records whether any crf produced a command. Any failure ends the JVM.
     */
    private void makeDSKs(File directory) {

        File[] filesInDir = directory.listFiles();
        Arrays.sort(filesInDir);
        ArrayList<String> cmdList = new ArrayList<String>();
        System.out.println("Trying to build command list for creating DSKs from global OBJS");

        for (File file : filesInDir) {
            if (file.getName().endsWith(".obj.crf")) {
                String cmd = getObj2DSKCmd(file);
                if (cmd.length() > 0) {
                    System.out.println(cmd);
                    cmdList.add(cmd);
                    Object[] nullObjs = null;
                    try {
                        run(cmd, nullObjs); 
                    } catch (Exception e) {
                        e.printStackTrace(); 
                        System.out.println("Error when trying to call OBJ2DSK!");
                        printCall(cmd, nullObjs); 
                        System.exit(1);
                    }
                }
            }
        }

        if (cmdList.size() <= 0) {
            System.out.println("No *.obj.crf files found in:" + directory.getAbsolutePath().toString());
            System.out.println("Cannot make DSKs!");
        }
    }

    // set up the OBJ2DSK cmd string
    private String getObj2DSKCmd(File crfFile) {
        // Stays empty when <base>.fits is missing next to the crf, and the caller then skips that
        // crf.
        String cmd = "";
        String baseFilename = PipelineUtil.fromcrefFile(crfFile.getAbsolutePath().toString());
        String baseFname = FileUtil.path1ToFile2(crfFile.getAbsolutePath().toString(), baseFilename);

        // check for associated fits file
        String fitsFile = baseFname + ".fits";
        File fitsF = new File(fitsFile);
        if (fitsF.exists()) {
            // For a crf naming X in /out this gives "OBJ2DSK --keepTempFiles --fits-file
            // /out/X.fits --writesetupFile /out/X.dsk.setup <DSKERNEL> /out/X.obj /out/X.bds".
            StringBuilder sb = new StringBuilder("OBJ2DSK --keepTempFiles --fits-file ");
            String dl = " ";  // delimiter
            sb.append(fitsFile);sb.append(dl);
            String setupFname = baseFname + ".dsk.setup";
            sb.append("--writesetupFile ");
            sb.append(setupFname); sb.append(dl);
            sb.append(pipeConfig.get(AltPipelnEnum.DSKERNEL)); sb.append(dl);
            sb.append(baseFname + ".obj");sb.append(dl);
            String dskFile= baseFname + ".bds";
            sb.append(dskFile);
            cmd = sb.toString();
        }
        return cmd;
    }

    /**
     * Gives one scale per dumber entry by dividing startingRes by that entry. The cast gives real
     * division: 100 / 3 yields 33.33..., not 33. The output length always equals dumber.length.
     */
    private double[] makePixPerDeg(int startingRes, int[] dumber) {
        double[] pxPerDeg = new double[dumber.length];
        for (int ii = 0; ii < dumber.length; ii++) {
            int dumberVal = dumber[ii];
            // dumber is used as divisor, so need to interpret 0 as 1
            if (dumberVal == 0) {
                dumberVal++;
            }
            pxPerDeg[ii] = (double) startingRes / dumberVal;
        }
        return pxPerDeg;
    }

    /**
     * Builds the OBJ2FITS call with optional flags first, then three positional values: scale,
     * OBJ, FITS. Example: "OBJ2FITS --fennebexNaming --dataSrc OLA --gsdcmRound 50.0
     * /out/shape1.obj /out/shape1.obj.fits", with extra spaces between tokens. Double.toString
     * always writes a decimal point, so 50 becomes "50.0".
     */
    private static String obj2fitsRunCall(boolean fennebexName, double pxperDeg, String objFname, String fitsFname, String fitsConfigFile,
            SrcProductType productType, boolean isGlobal, boolean gsdcmRound) {
        StringBuilder sb = new StringBuilder("OBJ2FITS");
        if (fennebexName) {
            sb.append(" --fennebexNaming ");
        }
        // add fits config file if it exists
        if (fitsConfigFile != null) {
            sb.append(" --configFile " + fitsConfigFile + " ");
        }
        sb.append(" --dataSrc " + productType.toString() + " ");
        if (gsdcmRound) {
            sb.append(" --gsdcmRound ");
        }
        if (!isGlobal) {
            // it is local!
            sb.append(" --local ");
        }
        sb.append(" " + Double.toString(pxperDeg) + " ");
        sb.append(" " + objFname + " ");
        sb.append(" " + fitsFname + " ");
        return sb.toString();
    }

    private static String objCommentsRunCall(String fennebexFitsName, String shapeObjFname, String commentFile) {
        // The OBJ path is given as both input and output, so ObjComments writes over its own
        // source file.
        StringBuilder sb = new StringBuilder("ObjComments");
        sb.append(" --fitsFile " + fennebexFitsName + " ");
        sb.append(" " + shapeObjFname + " ");
        sb.append(" " + commentFile + " ");
        // write the new obj over the input obj
        sb.append(" " + shapeObjFname + " ");
        return sb.toString();
    }

   
    /**
     * Copies an ancillary fits file to its FENNEBEX name and leaves the original in place. It then
     * writes <oldName>.crf in outputDir pointing to the new name and sets PRODNAME in the copy. A
     * missing source file only gives a warning.
     */
    private void renameAnciFits(Path oldFitsPath, String outputDir, FennebexDataType altType)
            throws IOException, FitsException {
        if (!Files.exists(oldFitsPath)) {
            System.out.println("Warning! anci fits file:" + oldFitsPath.toString()
                    + " does not exist! Cannot rename to FENNEBEX naming convention!");
            return;
        }

        String anciFitsName = "blankgrav.fits";
        FitsHdr.FitsHdrBuilder hdrBuilder = FitsHdr.copyFitsHeader(oldFitsPath.toFile());
        boolean isGlobal = true;
        System.out.println("copying from:" + oldFitsPath.toString());
        // The new base name is derived from the copied header plus the product type and the global
        // flag.
        String baseName = PDSNamer.fennebexBaseName(hdrBuilder, altType, isGlobal);
        anciFitsName = baseName + ".fits";
        Path newFitsPath = Paths.get(outputDir, anciFitsName);
        System.out.println("to:" + newFitsPath.toString());

        // now copy file with new name
        FileUtil.copyPaths(oldFitsPath, newFitsPath, 1);

        // now add cross reference entry for flat file
        String oldName = oldFitsPath.getFileName().toString();
        // The crf is named after the old file but written in outputDir, even though the old file
        // lives in gravDir. Its single line is the new FITS name.
        String anciCrfFname = outputDir + "/" + oldName + ".crf";
        AsciiFile crfFile = new AsciiFile(anciCrfFname);
        crfFile.streamSToFile(anciFitsName, 0);
        crfFile.closeFile();

        // update FITS header
        Fits inFits = new Fits(newFitsPath.toString());
        // The header is edited on the new copy, so the file left in gravDir keeps its original
        // PRODNAME.
        Header thisHeader = inFits.getHDU(0).getHeader();
        List<HeaderCard> fitsHeader = FitsUtil.getFitsHeader(newFitsPath.toString());

        HeaderTag keyword = HeaderTag.PRODNAME;
        // Cards come from a separate read of the file. Each PRODNAME card is changed there and
        // pushed into thisHeader with updateLine. Without a PRODNAME card, the header is written
        // back unchanged.
        for (HeaderCard thisCard : fitsHeader) {
            if (thisCard.getKey().equals(keyword.toString())) {
                thisCard.setValue(anciFitsName);
                thisHeader.updateLine(keyword.toString(), thisCard);
            }
        }
        // rewrite writes the header in place into the file it was read from, so no new FITS file
        // is produced.
        thisHeader.rewrite();
        inFits.close();
    }

    private String shapeAnciName(String shape, FennebexDataType prodType) {
       // For example, shape1 with fragment F gives shape1-gravity_F.fits. This must match the
       // names the gravity stage wrote into gravDir.
       String oldName = shape+"-gravity_"+prodType.getFileFrag()+".fits";
       return oldName;
    }

    /**
     * The first IOException stops the run. Files already copied for earlier shapes stay in
     * outputDir.
     */
    private void renameGravAnciFits(File gravDir, File outDir, List<String> shapeNames) {
         for(String shapeName: shapeNames) {
             try {
                renameGravAnciFitsSet(gravDir, outDir, shapeName);
            } catch (IOException e) {
                String errMesg = "Error trying to rename gravity ancillary fits for shape:"+shapeName;
                throw new RuntimeException(errMesg);
            }
         }
    }

    /**
     * Renames six gravity products for one shape in a fixed order. A missing source file only
     * warns, but a FITS error stops the run.
     */
    private void renameGravAnciFitsSet(File gravDir, File outDir, String shape) throws IOException {
        FennebexDataType prodType;
        String oldName;
        Path oldPath;
        prodType = FennebexDataType.NORMAL_VECTOR_X;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

        prodType = FennebexDataType.GRAVITY_VECTOR_X;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

        prodType = FennebexDataType.GRAVITATIONAL_MAGNITUDE;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

        prodType = FennebexDataType.GRAVITATIONAL_POTENTIAL;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

        prodType = FennebexDataType.ELEVATION;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

        prodType = FennebexDataType.SLOPE;
        oldName = shapeAnciName(shape, prodType);
        oldPath = Paths.get(gravDir.getAbsolutePath(), oldName);
        try {
            renameAnciFits(oldPath, outDir.getAbsolutePath(), prodType);
        } catch (FitsException e) {
            String errMesg = "ERROR while trying to rename " + oldPath.getFileName().toString() + " to fennebex convention";
            throw new RuntimeException(errMesg);
        }

    }

    /**
     * For each OBJ, the FITS with ".obj" replaced by ".fits" in outputDir, e.g. shape1.obj becomes
     * shape1.fits, gets three string cards: DATASRCF and OBJ_FILE set to the OBJ file name without
     * its directory, and MAP_NAME set to the DTM description. A missing FITS only warns.
     */
    private void updateObjFitsHeader(List<Path> objFnames, String outputDir) throws FitsException, IOException {
        for (Path objPath : objFnames) {
            // derive fits filename
            String objFilename = objPath.getFileName().toString();
            String fitsFilename = objFilename.replace(".obj", ".fits");
            Path fitsFname = Paths.get(outputDir, fitsFilename);
            if (Files.exists(fitsFname)) {
                // update header to reference .obj file
                Fits inf = new Fits(fitsFname.toFile());
                Header primaryHdr = inf.getHDU(0).getHeader();

                System.out.println("updating " + HeaderTag.DATASRCF.toString() + " to " + objFilename);
                HeaderCard mutatedHdrCard = new HeaderCard(HeaderTag.DATASRCF.toString(), objFilename, null);
                boolean isString = true;
                HdrCardMutator mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, mutatedHdrCard.getKey(), mutatedHdrCard, isString);
                // The MODIFY operation is applied to the in-memory header; nothing reaches disk
                // until rewrite below.
                HdrCardMutator.doOperation(primaryHdr, mutator);

                System.out.println("updating " + HeaderTag.OBJ_FILE.toString() + " to " + objFilename);
                mutatedHdrCard = new HeaderCard(HeaderTag.OBJ_FILE.toString(), objFilename, null);
                mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, mutatedHdrCard.getKey(), mutatedHdrCard, isString);
                HdrCardMutator.doOperation(primaryHdr, mutator);

                System.out.println("updating " + HeaderTag.MAP_NAME.toString() + " to " + FennebexDataType.DTM.getDesc());
                mutatedHdrCard = new HeaderCard(HeaderTag.MAP_NAME.toString(), FennebexDataType.DTM.getDesc(), null);
                mutator = new HdrCardMutator(HdrCardMutator.MutateType.MODIFY, mutatedHdrCard.getKey(), mutatedHdrCard, isString);
                HdrCardMutator.doOperation(primaryHdr, mutator);

                // finally update the fits file
                primaryHdr.rewrite();
                inf.close();
            }

            else {
                System.out.println(
                        "Warning: Could not find " + fitsFname.toAbsolutePath().toString() + " to associate with obj file.");
                System.out.println("Cannot update fits header!");
            }

        }
    }

     /**
      * Builds shapeDir/<name>.obj for each name and keeps only existing files. The result can be
      * shorter than shapeNames and is then not index-aligned with it.
      */
     static public List<Path> findShapeFiles(List<String> shapeNames, File shapeDir) {
        List<Path> objFilesList = new ArrayList<Path>();

        for (String shape : shapeNames) {
            Path shapePath = Paths.get(shapeDir.getAbsolutePath(), shape + ".obj");
            if (Files.exists(shapePath)) {
                objFilesList.add(shapePath);

            } else {
                System.out.println(shapePath.toString() + " does not exist");

            }
        }
        return objFilesList;
    }

    /**
     * Looks for shape<resNumber[ll]>.obj, the same lower-cased names createGlobalObjs writes, and
     * skips any that are missing. Each found model is copied to its PDS name, and
     * shape<res>.obj.crf gets that PDS base name as its only line. The tilt, DSK and gzip stages
     * read these crf files. The returned paths are the copies.
     */
    public List<Path> renameGlobalOBJ(String outputDir, int[] resNumber) throws InterruptedException, IOException {
        String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE);
        // Region G and this fixed lat/lon string are used for every global product.
        String latLon = "0000N00000"; // global
        String region = "G";
        String version = pipeConfig.get(AltPipelnEnum.VERSION);
        
        int numResolutions = resNumber.length;
        List<Path> newBaseNames = new ArrayList<Path>();

        for (int ll = 0; ll < numResolutions; ll++) {
            String shapeName = "shape" + resNumber[ll];
            String objName = shapeName + ".obj";
            if(Files.exists(Paths.get(outputDir, objName))) {
                System.out.println("renaming:" + Paths.get(outputDir, objName).toString());

                Obj2PDSName objNamer = new Obj2PDSName(outputDir + "/" + objName, outputDir, dataSource, latLon, region, version);
                String newFname = objNamer.copyToPDSFile();

                // add cross reference from fennebex name to temp names
                String newObjBasename = objNamer.getpdsBaseName();
                String crfName = outputDir + "/" + objName + ".crf";
                AsciiFile crfFile = new AsciiFile(crfName);
                crfFile.streamSToFile(newObjBasename, 0);
                // make sure to close the file
                crfFile.closeFile();

                newBaseNames.add(Paths.get(newFname));
            }

        }

        return newBaseNames;

    }

    /**
     * Defaults to grid submission. LOCALPARALLEL switches to local parallel runs limited to that
     * many cores, and a value of 1 means sequential runs. The value must parse as an integer.
     */
    public static void submitJobsToGrid(ArrayList<String> commandList, String workingDir,
            Map<AltPipelnEnum, String> pipeConfig) {
        BatchType batchType = BatchType.GRID_ENGINE_6;
        Integer numCores = null;
        if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)) {
            // local parallel setting overrides grid submission
            batchType = BatchType.LOCAL_PARALLEL_MAKE;
            numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
            if(numCores.intValue() == 1) {
                // then just do a local sequential submit
                batchType = BatchType.LOCAL_SEQUENTIAL;
            }
        }
        // numCores stays null only for grid submission, so core limits apply just to the local
        // modes.
        submitJobsToBatchType(commandList, workingDir, batchType, numCores);
    }


    /**
     * Submits the command list as a batch in workingDir. Any submission failure ends the JVM with
     * status 1.
     */
    public static void submitJobsToBatchType(ArrayList<String> commandList, String workingDir, BatchType batchType,
            Integer numCores) {
        BatchSubmit batchSubmit = new BatchSubmit(commandList, batchType);
        if (numCores != null) {
            batchSubmit.limitCores(numCores);
        }
        try {
            batchSubmit.runBatchSubmitinDir(workingDir);
        } catch (InterruptedException | IOException e) {
            System.out.println("ERROR trying to submit job!");
            e.printStackTrace();
            System.out.println("Exiting");
            System.exit(1);
        }

    }

    /**
     * Checks that OLADBPATH is set and names an existing path; otherwise it throws, which stops
     * runGlobalProductLine before the gravity stage. It then only prints one ErrorFromSQL command
     * per OBJ and runs none of them.
     */
    private static void runErrorFromSQL(Map<AltPipelnEnum, String> pipeConfig, List<Path> objFnames, String outputDir) {
        // get path to database
        if (!pipeConfig.containsKey(AltPipelnEnum.OLADBPATH)) {
            String errMesg = "ERROR! Need to specify path to OLA database via OLADBPATH!";
            throw new RuntimeException(errMesg);
        }
        String dbFname = pipeConfig.get(AltPipelnEnum.OLADBPATH);
        Path dbPath = Paths.get(dbFname);
        if(! Files.exists(dbPath)) {
            String errMesg = "ERROR! database path:"+dbPath.toAbsolutePath().toString()+" does not exist!";
            throw new RuntimeException(errMesg);
        }

        // print the ErrorFromSQL command for each obj
        Path outPath = Paths.get(outputDir);
        for (Path obj: objFnames) {
            String cmd = ErrorFromSQL.getCmd(dbPath, obj, outPath);
            System.out.println("Just printing out the ErrorFromSQL commands for now, so you can run them on a faster machine!");
            System.out.println(cmd);
        }
    }
}
