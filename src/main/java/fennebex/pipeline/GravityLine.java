package fennebex.pipeline;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.PipelineUtil;
import fennebex.util.SigmaFileType;
import fennebex.util.SrcProductType;
import fennebex.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Generates gravity table and fits files based on source shape and fits
 * files.
 * 
 */
public class GravityLine extends RunTool {

  /**
   * Runs distributed gravity and then adds the planes to global dtm. Requires
   * obj files and dtm.fits files to be present.
   * 
   * @param shapeDir
   * @param gravDir
   * @param shapeNames
   * @param pipeConfig
   */
  public static void globalGravityDTM(File shapeDir, File gravDir, List<String> shapeNames,
      Map<AltPipelnEnum, String> pipeConfig) {

    // The formatter is used only to timestamp the skip message below.
    DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    Date date = null;

    // Generate global gravity tables and fits files
    if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGRAVGLOBAL)) {
      // Order matters here. globalDistGravity writes each <shape>-gravity.tab that
      // addPlanesToGlobal then reads. Any shape whose table was not written is skipped with a
      // warning.
      try {
        gravDir.mkdirs();
        globalDistGravity(shapeDir, gravDir, shapeNames, pipeConfig);

        addPlanesToGlobal(shapeDir, gravDir, shapeNames, pipeConfig);
      } catch (IOException | InterruptedException e) {
        // Checked failures from either step become unchecked, so callers of this method need not
        // declare them.
        String errMesg = "ERROR trying to run DistributedGravity!";
        throw new RuntimeException(errMesg);
      }
    } else {
      date = new Date();
      System.out.println(dateFormat.format(date) + " Skipping generation of global gravity table and DTM");
    }

  }

  // Run gravity on fits DTM files
  /**
   * Run distributed gravity on the set of fits files in the given directory.
   * 
   * @param globalShapeDir
   * @param inputShapeDir
   * @param outputGravDir
   * @param pipeConfig
   * @throws InterruptedException
   * @throws IOException
   */
  public static void localGravityDTM(File globalShapeDir, File inputShapeDir, File outputGravDir,
      Map<AltPipelnEnum, String> pipeConfig) throws IOException, InterruptedException {

    System.out.println(StringUtil.timenow() + " gravityLocal line started.");

    boolean doGravity = true;
    // GENLOCALGRAV must be present and numeric, or Integer.valueOf throws. Only the value 1
    // enables generation.
    if (Integer.valueOf(pipeConfig.get(AltPipelnEnum.GENLOCALGRAV)) != 1) {
      doGravity = false;
      System.out.println("Skipping generation of local gravity fits file."
          + " Will still try to copy existing gravity fits files back to source fits file.");
    } else {
      System.out.println("Generating local gravity fits file for each local shape model.");
    }

    System.out.println("searching:" + inputShapeDir.getAbsolutePath() + " for fits files in order to "
        + "generate gravity fits files.");

    // Building running local parallel commands
    boolean localRun = false;
    int numCores = 0;
    BatchType batchType = BatchType.GRID_ENGINE_8;

    // Whether LOCALPARALLEL is present decides local versus grid mode. A core count of exactly 1
    // runs sequentially instead of through parallel make.
    if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)) {
      localRun = true;
      batchType = BatchType.LOCAL_PARALLEL_MAKE;
      numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
      if (numCores == 1) {
        batchType = BatchType.LOCAL_SEQUENTIAL;
      }
    }

    // If aren't using local run, set to grid engine batch mode
    if (!localRun) {
      // In grid mode, the batch type comes from the GLOBALGRAVSLOTS slot count.
      int numSlotsPerJob = Integer.valueOf(pipeConfig.get(AltPipelnEnum.GLOBALGRAVSLOTS));
      batchType = BatchType.getSlotsType(numSlotsPerJob);
    }
    System.out.println("Running GravityLine in " + batchType.toString() + " mode");

    boolean atLeastOne = false;

    // Build distributed gravity commands for each fits file and submit
    Collection<File> list = FileUtils.listFiles(inputShapeDir, new String[] { "fits" }, false);
    for (File f : list) {
      boolean makeGravFile = true;
      // Find DTM fits files that are not gravity outputs
      if (!doGravity || !f.getName().contains("_dtm_") || f.getName().contains("gravity.fits")) {
        continue;
      }
      String fitsFile = f.getAbsolutePath().toString();
      // For example, abc_dtm_1.fits gives abc_dtm_1.fits-gravity.fits. copyGravDTM strips the
      // suffix to find abc_dtm_1.fits again.
      String gravFile = f.getName() + "-gravity.fits";
      // will save back into original input fits file later
      File gravFname = new File(outputGravDir, gravFile);

      // Only the presence of USEOLDGRAV is checked; its value is ignored.
      if (pipeConfig.containsKey(AltPipelnEnum.USEOLDGRAV) && gravFname.exists()) {
        System.out.println(gravFname.getAbsolutePath() + " already exists. Skipping");
        makeGravFile = false;
      }

      if (makeGravFile) {
        String command = getGravCmd(globalShapeDir.getAbsolutePath(), fitsFile, outputGravDir.getAbsolutePath(),
            pipeConfig, localRun, gravFname.getAbsolutePath());
        ArrayList<String> commandList = new ArrayList<>();
        commandList.add(command);

        atLeastOne = true;
        // Submit Jobs
        System.out.println(StringUtil.timenow() + " submitting command:" + command);
        // In grid mode the DistributedGravity command itself carries --batch-type grid. The
        // wrapper is therefore submitted as a local sequential job. This also holds for every
        // later file.
        if (!localRun) {
          batchType = BatchType.LOCAL_SEQUENTIAL;
        }
        // Each file is submitted as its own single-command batch.
        BatchSubmit.submitJobs(commandList, outputGravDir.getAbsolutePath(), batchType, numCores);
      }

    }

    // This is reported only; the method still returns normally.
    if (doGravity && !atLeastOne) {
      System.out.println("ERROR! Pipeline was supposed to generate local gravity products "
          + "but no fits sources files were found! "
          + "Skipping this step in GravityLine.runGravityLocal()!");
    }
    System.out.println(StringUtil.timenow() + " gravityLocal line completed.");
  }

  /**
   * Copies the gravity fits files generated for the local fits files back into
   * the source fits files. Files must already exist.
   * 
   * @param outputDir
   * @param gravDir
   */
  public static void copyGravDTM(File gravDir, File outputDir) {
    System.out.println("searching:" + gravDir.getAbsolutePath() + " for -gravity.fits files");
    // listFiles throws for a missing folder, which holds no files here
    Collection<File> list = gravDir.isDirectory() ? FileUtils.listFiles(gravDir, new String[] { "fits" }, false) : new ArrayList<File>();

    // An empty directory only warns. The caller continues with fits files that may lack gravity
    // planes.
    if (list.size() == 0) {
      System.out.println("WARNING! No -gravity.fits files found! May encounter errors when trying to "
          + "generate ancillary files as the fits files present may not contain gravity planes!");
    }
    for (File listFile : list) {
      if (!listFile.getName().contains("-gravity.fits")) {
        continue;
      }
      String gravFile = "";
      gravFile = listFile.getAbsolutePath().toString();

      // compute corresponding dtm.fits file in output directory
      String newfitsFile = listFile.getName().replace("-gravity.fits", "");
      newfitsFile = new File(outputDir, newfitsFile).getAbsolutePath();

      System.out.println("copying " + gravFile + " to " + newfitsFile);
      try {
        FileUtil.copyFile(new File(gravFile), new File(newfitsFile));
      } catch (IOException e) {
        // The first failed copy aborts the remaining ones.
        String errMesg = "ERROR while trying to copy file.";
        throw new RuntimeException(errMesg);
      }
    }
  }

  /**
   * Adds the gravity planes generated by distributed gravity to the associated
   * fits dtm files. Tool takes in the dtm.fits file and the obj file generated
   * from the dtm.crf file.
   * 
   * @param shapeDir
   * @param gravDir
   * @param shapeNames
   * @param pipeConfig
   * @throws IOException
   * @throws InterruptedException
   */
  private static void addPlanesToGlobal(File shapeDir, File gravDir, List<String> shapeNames,
      Map<AltPipelnEnum, String> pipeConfig) throws IOException, InterruptedException {

    // Get the gravity tab and fits files
    for (String shapeName : shapeNames) {
      // This matches the table name globalDistGravity writes: gravDir/<shape>-gravity.tab.
      String gravTabFilename = shapeName + "-gravity.tab";
      File gravTabFname = new File(gravDir, gravTabFilename);

      if (!gravTabFname.exists()) {
        System.out.println("WARNING: gravity table file:" + gravTabFname.getAbsolutePath()
            + " does not exist! Cannot add gravity planes to fits DTM!");
        continue;
      }

      String crfFname = Paths.get(shapeDir.getAbsolutePath(), shapeName + ".obj.fits.crf").toString();
      // The DTM fits name is resolved through the shape's .obj.fits.crf file, not derived from
      // shapeName.
      String fitsFile = PipelineUtil.fromcrefFile(crfFname) + ".fits";

      File fitsFname = new File(shapeDir, fitsFile);
      // For example, shape0 gives shape0.obj.fits-gravity.fits. copyGravDTM would map that back to
      // shape0.obj.fits.
      File outFname = getFitsGravFile(gravDir, shapeName);

      // Make the command for DTM gravity
      String dl = " ";
      // Argument order is: --dataSrc input, DTM fits, shape obj, gravity table, output fits.
      StringBuilder sb = new StringBuilder("InterpolateFITSGravity");
      sb.append(dl);
      sb.append("--dataSrc input");
      sb.append(dl);
      sb.append(fitsFname.getAbsolutePath());
      sb.append(dl);

      File shapeFname = new File(shapeDir, shapeName + ".obj");
      sb.append(shapeFname.getAbsolutePath());
      sb.append(dl);

      sb.append(gravTabFname.getAbsolutePath());
      sb.append(dl);
      sb.append(outFname.getAbsolutePath());

      // Run gravity
      System.out.println(StringUtil.timenow() + " InterpolateFITSGravity");
      run(sb.toString());
    }

  }

  /**
   * Build the sigma file parameter used for global gravity
   * 
   * @param sigmaF
   * @param pipeConfig
   * @return
   */
  private static String buildSigmaArg(File sigmaF, Map<AltPipelnEnum, String> pipeConfig) {

    StringBuilder sb = new StringBuilder();
    // A null sigma file yields an empty string, so no sigma options are passed.
    if (sigmaF != null) {
      sb.append("--sigma-global ");
      sb.append(sigmaF.getAbsolutePath());
      sb.append(" --sigmaFileType ");

      // OLA sources use the SQL-derived error sigma type; every other source uses the SPC sigma
      // type.
      SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));

      if (productType.equals(SrcProductType.OLA)) {
        sb.append(SigmaFileType.ERRORFROMSQLSIGMA.stringArg());
      } else {
        sb.append(SigmaFileType.SPCSIGMA.stringArg());
      }
      // The trailing space separates this argument from whatever is appended next.
      sb.append(" ");

    }

    return sb.toString();

  }

  /**
   * Run distributed gravity on each of the named global shape model obj files.
   * 
   * @param shapeDirF
   * @param gravDirF
   * @param shapeNames
   * @param pipeConfig
   * @throws IOException
   * @throws InterruptedException
   */
  private static void globalDistGravity(File shapeDirF, File gravDirF, List<String> shapeNames,
      Map<AltPipelnEnum, String> pipeConfig) throws IOException, InterruptedException {

    System.out.println(StringUtil.timenow() + " Generating global gravity products");
    // Running local parallel to generate the gravity.tab files
    boolean localRun = false;
    int numCores = 0;

    if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)) {
      numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
      localRun = true;
    }

    String shapeDir = shapeDirF.getAbsolutePath();
    String gravDir = gravDirF.getAbsolutePath();

    boolean skipShape = false;
    for (String shapeName : shapeNames) {

      if (skipShape) {
        System.out.println(StringUtil.timenow() + " skipping gravity on " + shapeName);
        continue;
      }
      System.out.println(StringUtil.timenow() + " running gravity on " + shapeName);
      File sigmaF = findSigmaFile(shapeDirF, shapeName);
      String sigmaArg = buildSigmaArg(sigmaF, pipeConfig);

      if (localRun) {
        String numJobs = "--num-jobs " + String.valueOf(numCores) + " ";

        // Placeholders here are %1$s shapeDir, %2$s shapeName, %3$s numJobs, %4$s gravDir. For
        // shape0 this reads shapeDir/shape0.obj and writes gravDir/shape0-gravity.tab plus
        // shapeDir/shape0-ref-potential.tab.
        run("DistributedGravity" + " --batch-type local " + "%3$s" + getAlgo(pipeConfig) + " --centers "
                + getGlobalGravPotential(pipeConfig) + getDensity(pipeConfig) + " " + getrotRate(pipeConfig) + " "
                + getGravConst(pipeConfig) + " " + sigmaArg
                + " --output-folder %1$s --save-ref-potential %1$s/%2$s-ref-potential.tab " + "%1$s/%2$s.obj  "
                + "%4$s/%2$s-gravity.tab",
            shapeDir, shapeName, numJobs, gravDir);
      } else {

        // Here %3$s is gravDir, not a job count. The slot count comes from GLOBALGRAVSLOTS.
        run("DistributedGravity" + " --batch-type grid " +
            getNumSlotsPerJob(pipeConfig, AltPipelnEnum.GLOBALGRAVSLOTS) + " " + getAlgo(pipeConfig) + " --centers " +
            getGlobalGravPotential(pipeConfig) + getDensity(pipeConfig) + " " + getrotRate(pipeConfig) + " " +
            getGravConst(pipeConfig) + " " + sigmaArg +
            " --output-folder %1$s --save-ref-potential %1$s/%2$s-ref-potential.tab " + "%1$s/%2$s.obj %3$s/%2$s-gravity.tab",
            shapeDir, shapeName, gravDir);
      }
    }
    System.out.println(StringUtil.timenow() + " done creating global gravity products");
  }

  /**
   * Build distributed gravity command based on pipeline configurations.
   * 
   * @param globalShapeDir
   * @param inputfitsFile
   * @param outputFolder
   * @param pipeConfig
   * @param localRun
   * @param outputGravFname
   * @return
   */
  private static String getGravCmd(String globalShapeDir, String inputfitsFile, String outputFolder,
      Map<AltPipelnEnum, String> pipeConfig, boolean localRun, String outputGravFname) {

    // Number of cores to run on if not grid engine
    int numCores = -1;
    // numCores is read only in local mode; the -1 is never appended.
    if (localRun) {
      numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
    }
    StringBuilder sb = new StringBuilder();
    sb.append("DistributedGravity");

    if (localRun) {
      sb.append(" --batch-type local");
    } else {
      sb.append(" --batch-type grid");
    }

    String numJobs = "";
    if (localRun) {
      numJobs = " --num-jobs " + numCores;
    } else {
      // Use slots if in grid engine mode
      numJobs = " --num-slots " + pipeConfig.get(AltPipelnEnum.LOCALGRAVSLOTS);
    }
    sb.append(numJobs);
    sb.append(" ");
    sb.append(getAlgo(pipeConfig));
    sb.append(" ");
    sb.append(getDensity(pipeConfig));
    sb.append(" ");
    sb.append(getrotRate(pipeConfig));
    sb.append(" ");
    sb.append(getGravConst(pipeConfig));
    sb.append(" ");

    sb.append(" --output-folder " + outputFolder);
    // This reads the reference potential that the global run saved for shape0. The global step
    // must have run on shape0 first.
    sb.append(" --ref-potential " + globalShapeDir + "/shape0-ref-potential.tab");

    // The value carries its own surrounding spaces, or is empty.
    sb.append(getLocalGravPotential(pipeConfig));

    sb.append(" --fits-local " + inputfitsFile);
    sb.append(" ");
    // The global shape is always shape0.obj, whatever shape names were processed globally.
    sb.append(globalShapeDir + "/shape0.obj");
    sb.append(" ");
    sb.append(outputGravFname);

    return sb.toString();
  }

  /**
   * Return the distributed gravity algorithm type from the config.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getAlgo(Map<AltPipelnEnum, String> pipeConfig) {
    if (pipeConfig.containsKey(AltPipelnEnum.GALGORITHM)) {
      String val = pipeConfig.get(AltPipelnEnum.GALGORITHM);
      // The match is a case-insensitive substring test. Any other value, including an unrecognised
      // one, selects --werner.
      if (val.toUpperCase().contains("CHENG")) {
        return "--cheng";
      } else {
        return "--werner";
      }
    } else {
      String val = AltPipelnEnum.getDefault(AltPipelnEnum.GALGORITHM);
      if (val.toUpperCase().contains("CHENG")) {
        return "--cheng";
      } else {
        return "--werner";
      }
    }
  }

  /**
   * If the density parameter is in pipeConfig return it else use default.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getDensity(Map<AltPipelnEnum, String> pipeConfig) {
    if (pipeConfig.containsKey(AltPipelnEnum.SMDENSITY)) {
      return "-d " + pipeConfig.get(AltPipelnEnum.SMDENSITY);
    } else {
      return "-d " + AltPipelnEnum.getDefault(AltPipelnEnum.SMDENSITY);
    }
  }

  /**
   * The number of slots used for grid engine jobs.
   * 
   * @param pipeConfig
   * @param altEnum
   *          The AltPipelnEnum key holding the number of slots.
   * @return
   */
  private static String getNumSlotsPerJob(Map<AltPipelnEnum, String> pipeConfig, AltPipelnEnum altEnum) {
    // There is no default, so the given key must be present in the config.
    String numSlots = " --num-slots " + pipeConfig.get(altEnum);
    return numSlots;
  }

  /**
   * Returns the rotation rate parameter that should be passed to the
   * distributed gravity tool.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getrotRate(Map<AltPipelnEnum, String> pipeConfig) {
    if (pipeConfig.containsKey(AltPipelnEnum.SMRRATE)) {
      return "-r " + pipeConfig.get(AltPipelnEnum.SMRRATE);
    } else {
      return "-r " + AltPipelnEnum.getDefault(AltPipelnEnum.SMRRATE);
    }
  }

  /**
   * Returns the gravitational constant parameter from the config, or the
   * default value if it is not given.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getGravConst(Map<AltPipelnEnum, String> pipeConfig) {
    if (pipeConfig.containsKey(AltPipelnEnum.GRAVCONST)) {
      return "--gravConst " + pipeConfig.get(AltPipelnEnum.GRAVCONST);
    } else {
      return "--gravConst " + AltPipelnEnum.getDefault(AltPipelnEnum.GRAVCONST);
    }
  }

  /**
   * Reference potential parameter for global gravity.
   * 
   * The default is to use --min-ref-potential; nothing is passed if the global
   * average potential option is set in the config.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getGlobalGravPotential(Map<AltPipelnEnum, String> pipeConfig) {

    // The surrounding spaces let this be concatenated directly before getDensity. When it is
    // empty, the space after --centers still separates the arguments.
    String gravPot = " --min-ref-potential ";

    if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.AVGGRAVPOTGLOBAL)) {
      gravPot = "";
    }
    return gravPot;
  }

  /**
   * Reference potential parameter for local gravity.
   * 
   * The default is to use --min-ref-potential; nothing is passed if the local
   * average potential option is set in the config.
   * 
   * @param pipeConfig
   * @return
   */
  private static String getLocalGravPotential(Map<AltPipelnEnum, String> pipeConfig) {
    String gravPot = " --min-ref-potential ";
    if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.AVGGRAVPOTLOCAL)) {
      gravPot = "";
    }
    return gravPot;
  }

  /**
   * Returns the fits gravity file that corresponds to given input
   * 
   * @param outDir
   * @param fileName
   * @return
   */
  public static File getFitsGravFile(File outDir, String fileName) {

    // For example, shape0 gives outDir/shape0.obj.fits-gravity.fits.
    String outfileName = fileName + ".obj.fits-gravity.fits";
    File outF = new File(outDir.getAbsolutePath(), outfileName);

    return outF;
  }

  /**
   * Returns the sigma file, if it exists, that corresponds to the given shape
   * name.
   * 
   * @param sigmaDir
   * @param shapeName
   * @return
   */
  public static File findSigmaFile(File sigmaDir, String shapeName) {

    File sigmaF = null;

    // For example, shape0 gives shape0_sigma.xyze, which is used as a glob pattern.
    String sigmaFilename = String.join(".", shapeName + "_sigma", "xyze");

    System.out.println("searching for " + sigmaFilename + " in " + sigmaDir.getAbsolutePath().toString());
    List<Path> sigmaP = FileUtil.findByGlob(sigmaFilename, sigmaDir.toPath());
    // Only the first match is used. The result is null when nothing matches, which drops the sigma
    // options.
    if (sigmaP.size() > 0) {
      sigmaF = sigmaP.get(0).toFile();
    }

    return sigmaF;
  }
}
