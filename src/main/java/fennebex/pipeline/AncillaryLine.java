package fennebex.pipeline;

import fennebex.tools.SigmaToAncillaryFits;
import fennebex.util.FennebexDataType;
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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AncillaryLine extends RunTool
{
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	/**
	 * The ascii gravity tables ("-gravity.tab") in gravDir are used to produce ancillary fits files
	 * for the global obj files. GravityToAncillaryFits is used for this purpose.
	 * @param objFilesList
	 * @param gravDir
	 * @param productType
	 * @param fitsConfigFile
	 * @param forceSigmaNan
	 * @throws IOException 
	 */
	private static void globalGravAnciProducts(List<Path> objFilesList, File gravDir, SrcProductType productType, String fitsConfigFile, 
			boolean forceSigmaNan) throws IOException, InterruptedException
	{	
		System.out.println("Generating global ancillary products");
		// Only SPC, OLA and TRUTH get past here. Any other type ends the whole JVM with status 1,
		// not just this step. A null productType throws NullPointerException at the switch
		// instead.
		switch (productType) {
			case SPC:
			case OLA:
			case TRUTH:
				break;
			default:
				System.out.println("Error, productType:" + productType.toString() + " does not match expected (spc, ola or truth)");
				System.exit(1);
		}
		
		String toolexe = "GravityToAncillaryFits ";
		// A value of one character or less is treated as no config file.
		if (fitsConfigFile != null && fitsConfigFile.length() > 1)
			toolexe += "--configFile " + fitsConfigFile + " ";
		for (Path objFname : objFilesList) {
			File objFile = objFname.toFile();
			File gravFname = objNameToGravAsciiName(objFname, gravDir);
			
			// The FITS whose header is copied is named inside the obj's cross-reference file, e.g.
			// /d/g1.obj reads /d/g1.obj.fits.crf. That FITS is looked for in the obj's own
			// directory.
			String crfFits = objFname + ".fits.crf";
			String objbaseFits = PipelineUtil.fromcrefFile(crfFits);
			String objPath = objFile.getParent();
			String objFitsFname = new File(objPath,  objbaseFits + ".fits").getAbsolutePath();
			String dl = " ";
			StringBuilder sb = new StringBuilder(toolexe);
			sb.append(dl);
			if (forceSigmaNan) {
				sb.append("--sigmaNan");
				sb.append(dl);
			}
			// The tool's positional arguments must come last, in this order: obj, gravity table,
			// product type.
			sb.append("--copyHdr " + objFitsFname); sb.append(dl); 
			sb.append("--gsdFromHdr"); sb.append(dl);
			sb.append(objFname); sb.append(dl); 
			sb.append(gravFname.getAbsolutePath()); sb.append(dl);
			sb.append(productType.toString());
			
			// A missing table only warns and the loop moves on to the next obj. These commands go
			// straight to run rather than through submitJobs.
			if (gravFname.exists())
				run(sb.toString());
			else {
				System.out.println("WARNING! gravTableFile:" + gravFname.getAbsolutePath() + " does not exist!");
				System.out.println("Cannot create gravity ancillary fits files from it!");
			}

		}
	}
	
	
	
	public static void makeAnciGlobalGrav(File gravDir, List<Path> objFilesList, Map<AltPipelnEnum, String> pipeConfig)
	{
		// A single timestamp taken at entry is used for every message in this call.
		Date date = new Date();
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALGRAV_ANCI)) {
			System.out.println(dateFormat.format(date) + " generating global gravity ancillary files.");
			// An empty obj list only warns, and no files are produced.
			if (objFilesList.size() > 0) {
				SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
				String fitsConfigFile = null;
				if (pipeConfig.containsKey(AltPipelnEnum.FITSCONFIGFILE))
					fitsConfigFile = pipeConfig.get(AltPipelnEnum.FITSCONFIGFILE);
				boolean forceSigmaNan = false;
				if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.FORCESIGMA_NAN))
					forceSigmaNan = true;
				// An IOException from any one obj stops the rest of the list. It is caught here,
				// so the pipeline itself carries on.
				try {
					globalGravAnciProducts(objFilesList, gravDir, productType, fitsConfigFile, forceSigmaNan);
				} catch (IOException | InterruptedException e) {
					e.printStackTrace();
					System.out.println("Error when trying to run AncillaryLine.globalGravAnciProducts()");
				}
			}
			else {
				System.out.println(dateFormat.format(date));
				System.out.println("WARNING: no obj files found from which to generate global gravity ancillary files!");
				System.out.println("Global gravity ancillary files will not be created!");
			}
		}
		else 
			System.out.println(dateFormat.format(date) + " skipping creation of global gravity ancillary files.");

	}
	
	/**
	 * Analogous to AncillaryLine.globalGravAnciProducts()
	 * @param pipeConfig
	 * @throws IOException 
	 */
	public static void facetAndVertexAnci(Map<AltPipelnEnum, String> pipeConfig, 
			List<Path> objFnames, List<Path> sigmaFnames, List<Path> fitsToCopy, File outputDir) 
					throws IOException, InterruptedException
	{
		System.out.println("writing files to " + outputDir.getAbsolutePath());
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALMISC_ANCI)) {
			SigmaFileType sigmaFileType = SigmaFileType.SPCSIGMA;
			SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
			// OLA uses ERRORFROMSQLSIGMA sigma files and every other source uses SPCSIGMA. A null
			// product type throws here.
			if (productType.equals(SrcProductType.OLA))
				sigmaFileType = SigmaFileType.ERRORFROMSQLSIGMA;
			// objFnames, sigmaFnames and fitsToCopy are matched by index. The other two lists must
			// be at least as long as objFnames.
			for (int ii = 0; ii < objFnames.size(); ii++) {
				String cmdFacetRad = SigmaToAncillaryFits.getGlobalCmd(pipeConfig, 
					objFnames.get(ii), sigmaFnames.get(ii), fitsToCopy.get(ii), outputDir, FennebexDataType.FACETRAD, sigmaFileType);
				// Two commands run per obj, facet radius first and then vertex error. An
				// IOException from either one stops the remaining objs.
				System.out.println(cmdFacetRad);
				run(cmdFacetRad);
				
				String cmdVertexErr = SigmaToAncillaryFits.getGlobalCmd(pipeConfig, 
					objFnames.get(ii), sigmaFnames.get(ii), fitsToCopy.get(ii), outputDir, FennebexDataType.VERTEX_ERROR, sigmaFileType);
				System.out.println(cmdVertexErr);
				run(cmdVertexErr);
				
			}
		}
		else
			System.out.println("Skipping creation of global facet radius and vertex error anci fits!");
	}

	
	/**
	 * 
	 * @param pipeConfig
	 * @param gravDir
	 * @param objDir - source for objFile, using gravTableName as template plus objDir + ".obj"
	 */
	public static void gravLocalAnci(Map<AltPipelnEnum, String> pipeConfig, File gravDir, File objDir)
	{
		System.out.println(StringUtil.timenow() + " Searching dir:" + gravDir 
				+ " for ascii gravity table files from which to make ancillary products");
		// listFiles throws for a missing folder, which holds no files here
		Collection<File> filesList = gravDir.isDirectory() ? FileUtils.listFiles(gravDir, new String[] {"gravtab"}, false) : new ArrayList<File>();
		 
		ArrayList<String> commandList = new ArrayList<String>(); 
		Iterator<File> iterator = filesList.iterator();
		while (iterator.hasNext()) {
			File thisFile = iterator.next();
			if (thisFile.getName().endsWith("gravtab")) {
				File tableFile = thisFile;

				String tempFile = tableFile.getName();
				// splice out the file extension
				tempFile = tempFile.replaceAll(".gravtab", "");
				// The DTM sits in gravDir and is named after the table without its extension. For
				// example, A.fits-gravity.fits.gravtab names the DTM A.fits-gravity.fits.
				File dtmFile = new File(gravDir, tempFile);
				// derive the obj file name from the dtm file name
				tempFile = dtmFile.getName();
				// Following that example, this strip leaves A before the base-name step, and the
				// obj is then looked up in objDir.
				tempFile = tempFile.replace(".fits-gravity.fits", "");
				tempFile = FileUtil.getBaseName(tempFile);
				tempFile = tempFile + ".obj";
				File objFile = new File(objDir, tempFile);
				String cmd = makeGravLocalAnci(tableFile, dtmFile, objFile, pipeConfig);
				// An empty string means a required input was missing, and that tile gets no
				// command.
				if (cmd.length() > 1) {
					System.out.println("cmd:" + cmd);
					commandList.add(cmd);				
				}
			}
		}
		String workingDir = "";
		submitJobs(pipeConfig, commandList, workingDir);
	}
	
	
	public static void tiltLocalAnci(Map<AltPipelnEnum, String> pipeConfig, File tiltDir, File objDir)
	{
		System.out.println(StringUtil.timenow() + " Searching dir:" + tiltDir 
				+ " for ascii tilt table files from which to make ancillary products");
		// listFiles throws for a missing folder, which holds no files here
		Collection<File> filesList = tiltDir.isDirectory() ? FileUtils.listFiles(tiltDir, new String[] {"tilttab"}, false) : new ArrayList<File>();
		 
		ArrayList<String> commandList = new ArrayList<String>(); 
		Iterator<File> iterator = filesList.iterator();
		while (iterator.hasNext()) {
			File thisFile = iterator.next();
			if (thisFile.getName().endsWith("tilttab")) {
				File tableFile = thisFile;

				String tempFile = tableFile.getName();
				// splice out the file extension
				tempFile = tempFile.replaceAll(".tilttab", "");
				
				File dtmFile = new File(tiltDir, tempFile);
				// derive the obj file name from the dtm file name
				tempFile = dtmFile.getName();
				// For example, B.fits.fitstilt leaves B before the base-name step.
				tempFile = tempFile.replace(".fits.fitstilt", "");
				tempFile = FileUtil.getBaseName(tempFile);
				tempFile = tempFile + ".obj";
				File objFile = new File(objDir, tempFile);
				
				boolean isGlobal = false;
				String cmd = callTiltToAnci(tableFile, dtmFile, objFile, pipeConfig, isGlobal);
				if (cmd.length() > 1) {
					System.out.println("cmd:" + cmd);
					commandList.add(cmd);				
				}
			}
		}
		String workingDir = "";
		submitJobs(pipeConfig, commandList, workingDir);
	}
	
	
	
	/**
	 * Uses a file glob over the .dtm.crf files in tiltDir. The dtm base name is read from each .dtm.crf,
	 * the obj base name from the matching .obj.crf in objDir.
	 * @param pipeConfig
	 * @param tiltDir
	 * @param objDir
	 */
	public static void tiltGlobalAnci(Map<AltPipelnEnum, String> pipeConfig, File tiltDir, File objDir)
	{
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALTILT_ANCI)) {
					
			System.out.println(StringUtil.timenow() + " Searching dir:" + tiltDir 
					+ " for .dtm.crf cross reference files. These tell me which DTMs to create anci tilts for.");
			
			// listFiles throws for a missing folder, which holds no files here
			Collection<File> filesList = tiltDir.isDirectory() ? FileUtils.listFiles(tiltDir, new String[] {"crf"}, false) : new ArrayList<File>();

			ArrayList<String> commandList = new ArrayList<String>(); 
			Iterator<File> iterator = filesList.iterator();
			while (iterator.hasNext()) {
				File thisFile = iterator.next();
				if (thisFile.getName().endsWith(".dtm.crf")) {
					String dtmBaseName = PipelineUtil.fromcrefFile(thisFile.getAbsolutePath());
					
					// The tilt table is in tiltDir, while the DTM FITS is looked for in objDir.
					File tableFile = new File(tiltDir, dtmBaseName + ".tilt");
					File dtmFile = new File(objDir, dtmBaseName + ".fits");
					
					// The partner cross-reference sits in objDir, e.g. t1.dtm.crf pairs with
					// t1.obj.crf.
					String objCrf = thisFile.getName().replaceAll(".dtm.crf", ".obj.crf");
					File objcrfFile = new File(objDir, objCrf);
					String objBaseName = PipelineUtil.fromcrefFile(objcrfFile.getAbsolutePath());
					File objFile = new File(objDir, objBaseName + ".obj");
					
					System.out.println("tableFile:" + tableFile.getAbsolutePath());
					System.out.println("dtmFile:" + dtmFile.getAbsolutePath());
					System.out.println("objFile:" + objFile.getAbsolutePath());
					
					boolean isGlobal = true;
					String cmd = callTiltToAnci(tableFile, dtmFile, objFile, pipeConfig, isGlobal);
					if (cmd.length() > 1) {
						System.out.println("cmd:" + cmd);
						commandList.add(cmd);				
					}				
				}
			}
			String workingDir = "";
			submitJobs(pipeConfig, commandList, workingDir);	
		}
		else {
			System.out.println("Skipping creation of global anci tilt products");
		}
	}
	
	
	/**
	 * Copies the fits files in srcDir whose names contain one of the given ancillary file fragments to destDir.
	 * @param srcDir
	 * @param destDir
	 * @param anciEnumSet
	 */
	public static void copyAnciFits(File srcDir, File destDir, List<FennebexDataType> anciEnumSet)
	{
		// srcDir must be an existing directory, since listFiles returns null otherwise and the
		// sort then fails.
		File[] srcFiles = srcDir.listFiles();
		// Sorting fixes the copy order, so the log and any partial copy are the same on every run.
		Arrays.sort(srcFiles);
		System.out.println("Attempting to copy ancillary fits files from " + srcDir.getAbsolutePath() + " to "
				+ destDir.getAbsolutePath());
		
		for (File sourcef : srcFiles) { 
			String sourceName = sourcef.getName();
			if (sourceName.endsWith(".fits")) {
				// A file matching several types is copied once for each match.
				for (FennebexDataType anciType : anciEnumSet) {
					// The fragment must follow an underscore, so a bare prefix match in the name
					// is ignored.
					if (sourceName.contains("_" + anciType.getFileFrag())) {
						File destf = new File(destDir, sourceName);
						try {
							System.out.println("copying " + sourceName);
							FileUtil.copyFile(sourcef, destf);
						} catch (IOException e) {
							e.printStackTrace();
							String errMesg = "ERROR! Could not copy:" + sourcef.getAbsolutePath() + " to " 
									+ destDir.getAbsolutePath();
							// The first failed copy ends the whole loop as an unchecked exception.
							// Files copied before it stay in destDir.
							throw new RuntimeException(errMesg);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Creates a FITS2AncillaryFits command for each existing fits file and submits them.
	 * @param filesList
	 * @param fileType - if > 0, the given files are obj files and the fits file with the same name is used instead.
	 * @param pipeConfig
	 * @throws InterruptedException 
	 * @throws IOException 
	 */
	public static void localAnciProducts(Collection<File> filesList, int fileType, 
			Map<AltPipelnEnum, String> pipeConfig) throws InterruptedException, IOException
	{
		Date date = new Date();
		System.out.println(dateFormat.format(date) + " Generating local ancillary products");
		ArrayList<String> commandList = new ArrayList<String>();

		for (File thisFile : filesList) {
			
			String fitsFile = thisFile.getAbsolutePath();
			
			// for fileType > 0 convert the obj name to the fits name and check that file instead
			File checkFile = thisFile;
			if (fileType > 0) {
				// Every ".obj" in the path is replaced, including any in directory names, e.g.
				// /a/t1.obj becomes /a/t1.fits.
				fitsFile = fitsFile.replace(".obj", ".fits");
				checkFile = new File(fitsFile);
			}
			
			if (checkFile.exists()) {

				// The output prefix comes from the FITS path, e.g. /a/t1.fits gives /a/t1.
				String prefix = FilenameUtils.removeExtension(fitsFile); // filename with no extension
				String command = String.format("FITS2AncillaryFits --fennebexName %s %s", fitsFile, prefix);
			 
				System.out.println("command:" + command);
				
				commandList.add(command);
			}
			else
				System.out.println("Warning. file:" + checkFile.getAbsolutePath() 
					+ " does not exist! Cannot create local ancillary product!");
		}
		String workingDir = "";
		submitJobs(pipeConfig, commandList, workingDir);
	
		date = new Date();
		System.out.println(dateFormat.format(date) + " done creating local ancillary fits files.");
	}
	
	
	private static String makeGravLocalAnci(File tableFile, File dtmFile, File objFile, Map<AltPipelnEnum, 
			String> pipeConfig)
	{	
		if (tableFile.exists() && dtmFile.exists() && objFile.exists()) {
			
			StringBuilder sb = new StringBuilder("GravityToAncillaryFits ");
			String dl = " ";
			sb.append("--fennebexName "); 
			sb.append("--local "); 
			sb.append("--gsdFromHdr "); 
			// --copyHdr takes the DTM path appended next as its value. The obj, table and data
			// source follow as positionals.
			sb.append("--copyHdr "); 
			sb.append(dtmFile.getAbsolutePath()); sb.append(dl);
			sb.append(objFile.getAbsolutePath()); sb.append(dl);
			sb.append(tableFile.getAbsolutePath()); sb.append(dl);
			// A missing DATASOURCE is appended as the text "null".
			String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE);
			sb.append(dataSource);
	
			return sb.toString();
		}
		else {
			System.out.println("Warning! The following required files do not exist! Cannot create ancillary gravity files for this tile!");
			if (!tableFile.exists())
				System.out.println(tableFile.getAbsolutePath());
			if (!dtmFile.exists())
				System.out.println(dtmFile.getAbsolutePath());
			if (!objFile.exists())
				System.out.println(objFile.getAbsolutePath());
			return "";
		}
	}
	
	
	/**
	 * Runs GravAndTiltToAnciFits for each obj file that has both a gravity and a tilt table.
	 * The output is written to tiltDir.
	 * @param pipeConfig
	 * @param gravDir
	 * @param tiltDir
	 * @param objFilesList
	 * @param outputDir
	 */
	public static void makeGravAndTiltAnci(Map<AltPipelnEnum, String> pipeConfig, File gravDir, File tiltDir,
			List<Path> objFilesList, File outputDir)
	{
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGLOBALMISC_ANCI)) {
			// runs GravAndTiltToAnciFits
			System.out.println(StringUtil.timenow() + " generating ancillary files dependent on gravity and tilt tables.");
			if (objFilesList.size() > 0) {
				SrcProductType productType = SrcProductType.getType(pipeConfig.get(AltPipelnEnum.DATASOURCE));
				File fitsConfigFile = null;
				if (pipeConfig.containsKey(AltPipelnEnum.FITSCONFIGFILE))
					fitsConfigFile = new File(pipeConfig.get(AltPipelnEnum.FITSCONFIGFILE));
				boolean fennebexName = AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING);
				
				ArrayList<String> commandList = new ArrayList<String>();
				for (Path objFname : objFilesList) {
					File objFile = objFname.toFile();
					File gravFname = objNameToGravAsciiName(objFname, gravDir);				
					File tiltFname = objNameToTiltAsciiName(objFname, tiltDir);
					
					// An obj lacking either its gravity or its tilt table is skipped without a
					// message.
					if (gravFname.exists() && tiltFname.exists()) {
						/* The header is copied from the associated fits file, which has the name of the
						 * tilt table file with .tilt replaced by .fits.
						 */
						String copyFitsFile = tiltFname.getAbsolutePath().replace(".tilt", ".fits");
						
						// A null product type throws NullPointerException here.
						String dataSrc = productType.toString();
						boolean forceSigmaNan = false;
						if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.FORCESIGMA_NAN))
							forceSigmaNan = true;
						String cmd = buildGravAndTiltCmd(fitsConfigFile, gravFname, tiltFname, objFname.toFile(), new File(copyFitsFile),
							fennebexName, dataSrc, forceSigmaNan, tiltDir);
						System.out.println(StringUtil.timenow() + " " + cmd);
						commandList.add(cmd);
					}
				}
				// Checking for an empty list here avoids the "no commands" warning from
				// submitJobs.
				if (commandList.size() > 0) {
					String workingDir = "";
					submitJobs(pipeConfig, commandList, workingDir);
				}
			}
			else {
				System.out.println(StringUtil.timenow() + "WARNING: no obj files found from which to generate global gravity ancillary files! "
						+ "Global gravity ancillary files will not be created!");
			}
		}
		else 
			System.out.println(StringUtil.timenow() + " skipping creation of ancillary files dependent on gravity and tilt.");
	}
	
	/**
	 * Builds the GravAndTiltToAnciFits command line.
	 * @param fitsConfigFile
	 * @param gravFile
	 * @param tiltFile
	 * @param objFile
	 * @param copyFitsFile
	 * @param fennebexName
	 * @param dataSrc
	 * @param forceSigmaNan
	 * @param outputDir - if non-null, passed to the tool as --outputDir
	 * @return
	 */
	static String buildGravAndTiltCmd(File fitsConfigFile, File gravFile, File tiltFile, File objFile, File copyFitsFile, boolean fennebexName, 
			String dataSrc, boolean forceSigmaNan, File outputDir)
	{
		StringBuilder sb = new StringBuilder("GravAndTiltToAnciFits");
		if (fitsConfigFile != null)
			sb.append(" --configFile " + fitsConfigFile + " ");
		if (fennebexName)
			sb.append(" --fennebexName ");
		if (forceSigmaNan)
			sb.append(" --sigmaNan ");
		if (copyFitsFile != null) {
			sb.append(" --copyHdr " + copyFitsFile.getAbsolutePath());
			sb.append( " --gsdFromHdr ");
		}
		if (outputDir != null)
			sb.append(" --outputDir " + outputDir.getAbsolutePath());
		// Options must all come before the positional obj, gravity, tilt and data-source
		// arguments.
		sb.append(" ");
		sb.append(objFile.getAbsolutePath());
		sb.append(" ");
		sb.append(gravFile.getAbsolutePath());
		sb.append(" ");
		sb.append(tiltFile.getAbsolutePath());
		sb.append(" ");
		sb.append(dataSrc);
		return sb.toString();
	}
	
	
	/**
	 * The gravity table is the obj base name plus "-gravity.tab", in gravDir.
	 * @param objFname
	 * @param gravDir
	 * @return
	 */
	private static File objNameToGravAsciiName(Path objFname, File gravDir)
	{
		// For example, obj base name g1 gives g1-gravity.tab in gravDir.
		String gravTFileName = FileUtil.getBaseName(objFname) + "-gravity.tab";
		File gravFname = new File(gravDir, gravTFileName);
			
		return gravFname;		
	}
	
	
	/**
	 * Uses the .dtm.crf file of the obj base name in crfDir to find the name of the tilt table.
	 * Returns a file that does not exist if the crf file is missing.
	 * @param objFname
	 * @param crfDir
	 * @return
	 */
	private static File  objNameToTiltAsciiName(Path objFname, File crfDir)
	{
		// This relative name stands for "not found". It only reads as missing while no file of
		// that name exists in the working directory.
		File tiltFname = new File("noExistFile");
		String baseName = FileUtil.getBaseName(objFname);
		// The cross-reference file and the tilt table it names are both in crfDir.
		File crfFile = new File(crfDir, baseName + ".dtm.crf");
		if (crfFile.exists()) {
			String tiltFilename = PipelineUtil.fromcrefFile(crfFile.getAbsolutePath()) + ".tilt";
			tiltFname = new File(crfDir, tiltFilename);
		}
		else
			System.out.println("WARNING: dtm crf file:" + crfFile.getAbsolutePath() + " does not exist!");
	
		return tiltFname;	
	}
	

	/**
	 * 
	 * @param tableFile
	 * @param dtmFile
	 * @param objFile
	 * @param pipeConfig
	 * @param isGlobal - true if we are making command for global anci.
	 * @return
	 */
	private static String callTiltToAnci(File tableFile, File dtmFile, File objFile, Map<AltPipelnEnum, String> pipeConfig, 
			boolean isGlobal)
	{
		
		if (tableFile.exists() && dtmFile.exists() && objFile.exists()) {
		
			StringBuilder sb = new StringBuilder("TiltToAncillaryFits ");
			String dl = " ";
			sb.append("--fennebexName "); 
			// Local tiles get --local, and global runs leave it off.
			if (!isGlobal)
				sb.append("--local "); 
			if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.FORCESIGMA_NAN))
				sb.append("--sigmaNan ");
			sb.append("--gsdFromHdr "); 
			sb.append("--copyHdr "); 
			sb.append(dtmFile.getAbsolutePath()); sb.append(dl);
			sb.append(objFile.getAbsolutePath()); sb.append(dl);
			sb.append(tableFile.getAbsolutePath()); sb.append(dl);
			String dataSource = pipeConfig.get(AltPipelnEnum.DATASOURCE);
			sb.append(dataSource);

			return sb.toString();
		}
		else {
			System.out.println("Warning! The following required files do not exist! Cannot create ancillary tilt files for this tile!");
			if (!tableFile.exists())
				System.out.println(tableFile.getAbsolutePath());
			if (!dtmFile.exists())
				System.out.println(dtmFile.getAbsolutePath());
			if (!objFile.exists())
				System.out.println(objFile.getAbsolutePath());
			return "";
		}
	}
	
	
	private static void submitJobs(Map<AltPipelnEnum, String> pipeConfig, ArrayList<String> cmdList, String workingDir)
	{
		boolean localRun = false; // means use "make -j N"
		int numCores = 0; // number of cores on which to run in parallel, used for local runs also.
		
		if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)) {
			localRun = true;
			// Any value under LOCALPARALLEL selects a local run, and it must parse as an integer
			// or this throws NumberFormatException. Without the key, numCores stays 0 and the
			// grid-engine batch type is used.
			numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
		}
		
		// The default...
		BatchType batchType = BatchType.GRID_ENGINE_8;
		
		if (localRun) {
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			// Only exactly 1 core gives a sequential run. A value of 0 or a negative number still
			// selects the parallel make.
			if (numCores == 1)
				batchType = BatchType.LOCAL_SEQUENTIAL;
		}
				
		// An empty list submits nothing and only warns.
		if (cmdList.size() > 0) {
			BatchSubmit.submitJobs(cmdList, workingDir, batchType, numCores);
		}
		else
			System.out.println("WARNING! No commands to execute! Cannot generate ancillary fits files! Skipping to next step.");
	}
}
