/*
 * Builds a directory of local terrain products by composing command lines for external tools and
 * passing each batch to BatchSubmit. runLocalProductLine tiles the shape model into MAP files,
 * turns each MAP into FITS and OBJ files, and then runs the optional gravity, tilt, ancillary, DSK
 * and gzip stages. runTagSitesLine reads site centers from a tags file and runs RunBigmap once per
 * site before a similar FITS/OBJ, gravity, tilt and ancillary chain. The constructor picks one
 * batch type and core count from LOCALPARALLEL for most submissions, while comments2OBJ and
 * runBigmapSeveralTimes work theirs out again with a GRID_ENGINE_4 default. Later stages read
 * files written by earlier submissions, so the order of calls in each entry point matters.
 */
package fennebex.pipeline;

import fennebex.tools.GravityToAncillaryFits;
import fennebex.tools.Shape2Tilt;
import fennebex.tools.TiltToAncillaryFits;
import fennebex.util.FennebexDataType;
import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;
import fennebex.util.LatLon;
import fennebex.util.PipelineUtil;
import fennebex.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Holds one run's configuration and output location; the two public methods are the entry points
 * and every other method is a stage they call.
 */
public class LocalShapeLine extends RunTool{

	Map<AltPipelnEnum, String> pipeConfig;
	/**
	 * Directory that holds the BIGMAP subdirectory and in which the tiling tool and RunBigmap are
	 * run.
	 */
	String localInputDir;
	/**
	 * Root output directory; also handed to GravityLine as the global shape directory.
	 */
	String spcOutputDir;
	/**
	 * Name of the subdirectory under spcOutputDir where the final products of this run end up.
	 */
	String mapolasDir;
	/**
	 * Together with halfSize, passed as the two numeric arguments of the tiling command in
	 * makeLocalProducts; runTagSitesLine reads its own values from TAGSCALE and TAGHALFSZ instead.
	 */
	double scale;
	int halfSize;
	AltPipelnEnum localMapSet; // which local map set (DOLOCALMAP1 or DOLOCALMAP2) is being run
	
	/**
	 * localRun, numCores and batchType are fixed once by the constructor and shared by the
	 * submissions that don't work out their own.
	 */
	boolean localRun;
	int numCores;
	BatchType batchType;
	
	
	/**
	 * Stores the run settings and derives the batch mode: LOCALPARALLEL=8 gives
	 * LOCAL_PARALLEL_MAKE with 8 cores, LOCALPARALLEL=1 gives LOCAL_SEQUENTIAL, and no
	 * LOCALPARALLEL key gives GRID_ENGINE_8 with numCores 0.
	 */
	LocalShapeLine(Map<AltPipelnEnum, String> pipeConfig,
			String inputDir,
			String outputDir,
			String mapolasDir,
			double scale,
			int halfSize,
			AltPipelnEnum localMapSet
			){
		this.pipeConfig = pipeConfig;
		this.localInputDir = inputDir;
		this.spcOutputDir = outputDir;
		this.mapolasDir = mapolasDir;
		this.scale = scale;
		this.halfSize = halfSize;
		this.localMapSet = localMapSet;
		
		// now determine which batch system we'll run if
		// doing the local products creation and/or
		// converting DSK products.
		localRun = false;
		numCores = 0;
		if(pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL) == true){
			localRun = true;
			// Integer.valueOf throws NumberFormatException when the LOCALPARALLEL value isn't a
			// plain integer, so a bad value stops construction.
			numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
		}
	
		batchType = BatchType.GRID_ENGINE_8; 
		// see if they set LOCALPARALLEL=1 for a sequential run
		if(localRun == true){
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			if(numCores == 1){
				batchType = BatchType.LOCAL_SEQUENTIAL;
			}
		}
	}
	
	/**
	 * Runs the local chain in order: DTM/OBJ creation, gravity, tilt, ancillary (with DSKs nested
	 * inside it) and gzip, each gated by its own config flag.
	 */
	public void runLocalProductLine()throws IOException, InterruptedException{
		System.out.println("Creating Local products for the "+mapolasDir+" directory.");        
		System.out.println(StringUtil.timenow()+" SPC local product line started");
	
		// run BIGMAP to get the MAP files
		File bigmapFile = new File(localInputDir+"/BIGMAP");
		
		// only create DTM and OBJ FITS files if config file says it is ok
		boolean doDTMFits = AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DODTMFITSOBJ);
		if(doDTMFits){
			System.out.println(StringUtil.timenow()+" deleting directory:"+bigmapFile.getAbsolutePath());
			// BIGMAP is emptied before tiling because makeLocalProducts copies the whole BIGMAP
			// directory into the working directory, which would otherwise also carry MAP files
			// left from an earlier run.
			FileUtils.deleteDirectory(bigmapFile);
			bigmapFile.mkdirs();
    	}else{
    		System.out.println("\n\n"+StringUtil.timenow()+" skipping creation of DTM and OBJ fits files");
    	}

        // now generate and place in the local product directory
        File finalOutputDir = new File(spcOutputDir, mapolasDir);
        // initialtempDTM is created even when the DTM step is skipped; it is the working directory
        // makeLocalProducts receives as its mapolasDir argument.
        File initialDTMDir = new File(finalOutputDir, "initialtempDTM");
        initialDTMDir.mkdirs();
        if(doDTMFits){
        	System.out.println(StringUtil.timenow()+" starting creation of initial local dtm and obj files.");
        	makeLocalProducts(pipeConfig, bigmapFile, initialDTMDir, finalOutputDir, localMapSet);
        	System.out.println(StringUtil.timenow()+" done making local dtm and obj files.");
        }
        
        // now create the local gravity products that
        // will be used later for the ancillary data
        // note that both tilt and gravity have GEO
        // FITS headers, so we'll need separate directories
        // for those
        File gravDTMDir = new File(finalOutputDir, "gravtempDTM");
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGRAVLOCAL)) {
            gravDTMDir.mkdirs();
        	File globalShapeDir = new File(spcOutputDir);
        	GravityLine.localGravityDTM(globalShapeDir, finalOutputDir, gravDTMDir, pipeConfig);
        }
        // copyGravDTM is handed gravtempDTM whether or not the gravity step ran above.
        GravityLine.copyGravDTM(gravDTMDir, finalOutputDir);

        // create local tilt DTM's
        File tiltDTMDir = new File(finalOutputDir, "tilttempDTM");
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOLOCALTILT)){
            tiltDTMDir.mkdirs();
            // addTiltToFits writes a .fitstilt file into tilttempDTM for each *_dtm_*.fits in
            // finalOutputDir, and copyTiltDTMToFits then copies each one into finalOutputDir under
            // the name FileUtil.getBaseName gives it.
            addTiltToFits(pipeConfig, finalOutputDir, tiltDTMDir, localMapSet);
            copyTiltDTMToFits(pipeConfig, tiltDTMDir, finalOutputDir);
        }

        // create ancillary fits files out of the tilt and grav products
        if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOLOCALANCI)){
        	// Gravity ancillary products are built and copied first, then the tilt ones; each copy
        	// step is given the product set that matches its source directory.
        	AncillaryLine.gravLocalAnci(pipeConfig, gravDTMDir, finalOutputDir);
        	AncillaryLine.copyAnciFits(gravDTMDir, finalOutputDir, GravityToAncillaryFits.gravitySet);
        	
        	AncillaryLine.tiltLocalAnci(pipeConfig, tiltDTMDir, finalOutputDir);
        	AncillaryLine.copyAnciFits(tiltDTMDir, finalOutputDir, TiltToAncillaryFits.productSet);
        	
        	// now make the local DSKs
        	System.out.printf("%s", StringUtil.timenow());
            // The DSK step sits inside the DOLOCALANCI branch, so DOLOCALDSK has an effect only
            // when DOLOCALANCI is also on.
            if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOLOCALDSK)){
            	System.out.println(" searching for OBJ files in:"+finalOutputDir.getAbsolutePath().toString());
            	makeLocalDSKs(finalOutputDir);
            }else{
            	System.out.println(" Skipping creation of local (global tiled) DSKs");
            }
        }else{
        	System.out.println(StringUtil.timenow()+" Skipping creation of ancillary products in:"+finalOutputDir.getAbsolutePath());
        }

        if(AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGZIP)){
        	// gzip the obj files so they don't take up so much space
        	ArrayList<String> cmdList = new ArrayList<String>();
        	// The false argument keeps the listing to the top level of finalOutputDir, so OBJ
        	// files in the temp subdirectories are not compressed.
        	Collection<File> filesList = FileUtils.listFiles(finalOutputDir, new String[]{"obj"}, false);
  
        	for(File objFile : filesList){
        		// -f makes gzip overwrite an existing .gz of the same name instead of stopping to
        		// ask.
        		String cmd3 = String.format("gzip -f %s", objFile.getAbsolutePath());
        		System.out.println("cmd3:" + cmd3);
        		cmdList.add(cmd3);
        	}
        	System.out.println("submitting gzip obj batch job");
        	BatchSubmit.submitJobs(cmdList, null, batchType, numCores);
        }else{
        	System.out.println("Skipping gzip of OBJ files.");
        }
        System.out.println(StringUtil.timenow()+" Local product line completed.");
	}
	
	
	/**
	 * Reads site centers and names from TAGSFILE, makes the MAP, FITS and OBJ files for each site,
	 * then runs the optional gravity, tilt and ancillary stages on the output directory.
	 */
	public void runTagSitesLine() throws Exception{
		System.out.println(StringUtil.timenow()+" Creating SPC Tag Site products for the "+mapolasDir+" directory.");      
		String mapFile = pipeConfig.get(AltPipelnEnum.TAGSFILE);
        ArrayList<String> mapContent = FileUtil.getFileLinesAsStringList(mapFile);                
        ArrayList<LatLon> siteCenters = new ArrayList<LatLon>();
        ArrayList<String> sites = new ArrayList<String>();
        
		double scale = StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.TAGSCALE));
		// The cast drops any fraction, so a TAGHALFSZ of "100.7" gives a half size of 100; both
		// values shadow the fields of the same name.
		int halfSize = (int)StringUtil.parseSafeD(pipeConfig.get(AltPipelnEnum.TAGHALFSZ));
            
		// Only the lines after the header line that contains "Latitude Longitude SITE" are parsed;
		// everything before it is ignored.
		boolean startParse = false;
		// A tag site line is latitude, longitude, then an optional site name, separated by white
		// space. For example, "  12.5 -30.25 SITEA x" gives lat 12.5, lon -30.25 and site SITEA.
		// A line with no name gives an empty site name.
		Pattern p = Pattern.compile("^\\s*(-?\\d+\\.?\\d*)\\s+(-?\\d+\\.?\\d*)\\s*(\\S*).*");
		for (String thisLine : mapContent){
			if(startParse == true){
				// A line that doesn't match is logged and skipped without adding to either list,
				// so siteCenters and sites stay the same length and line up by index.
				Matcher m = p.matcher(thisLine);
				
				if(m.matches()){
					System.out.println("lat:"+m.group(1)+" lon:"+m.group(2));
					double lat = StringUtil.parseSafeD(m.group(1));
					double lon = StringUtil.parseSafeD(m.group(2));
					LatLon llr = new LatLon(lat,lon);
					siteCenters.add(llr);
					sites.add(m.group(3));
				}else{
					System.out.println("Could not find a match on:"+thisLine);
				}
			}
			// The header test comes after the parse step, so the header line itself is never
			// parsed, only the lines after it.
			if(thisLine.contains("Latitude Longitude SITE")){
				startParse  = true;
            }
        }
        
        // now generate and place in the local product directory 
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DODTMFITSOBJ)){
        	System.out.println(StringUtil.timenow()+" running bigmap on tagsites.");
        	// now run and copy the files.
        	runBigmapSeveralTimes(localInputDir, spcOutputDir, mapolasDir, siteCenters, sites, scale, halfSize);
        	System.out.println(StringUtil.timenow()+" finished running bigmap on tagsites.");
		}

		boolean runGravity = AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGRAVLOCAL);
		// This is the same spcOutputDir/mapolasDir directory that runBigmapSeveralTimes clears and
		// fills with the site products.
		File finalOutputDir = new File(spcOutputDir, mapolasDir);
		File gravDTMDir = new File(finalOutputDir, "gravtempDTM");
		if(runGravity == true){
			System.out.println(StringUtil.timenow()+" running gravity on tagsites.");
			System.out.println("gravity files created in:"+gravDTMDir.getAbsolutePath());
        	File globalShapeDir = new File(spcOutputDir);
        	gravDTMDir.mkdirs();
			GravityLine.localGravityDTM(globalShapeDir, finalOutputDir, gravDTMDir, pipeConfig);
			System.out.println(StringUtil.timenow()+" finished running gravity on tagsites.");
		}else{
			System.out.println(StringUtil.timenow()+" skipping gravity run for tagsites.");
		}
		// Called whether or not the gravity step ran, as in runLocalProductLine.
		GravityLine.copyGravDTM(gravDTMDir, finalOutputDir);

		// create local tilt DTM's
    	File tiltDTMDir = new File(finalOutputDir, "tilttempDTM");
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOLOCALTILT)){
			tiltDTMDir.mkdirs();
			// Tag sites pass DOLOCALTAG as the tilt type where the local line passes its map set.
			addTiltToFits(pipeConfig, finalOutputDir, tiltDTMDir, AltPipelnEnum.DOLOCALTAG);
			copyTiltDTMToFits(pipeConfig, tiltDTMDir, finalOutputDir);
		}

		// create ancillary fits files out of the tilt and grav products
		boolean makeAnci = AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOLOCALANCI);
		if(makeAnci == true){
			System.out.println(StringUtil.timenow()+" creating ancillary fits for tagsites.");
			// also create ancillary products for these tag sites if it was requested in the config file
			Collection<File> filesList = FileUtils.listFiles(finalOutputDir, new String[]{"fits"}, false);
			int fileType = 1; // fileType 1 for local
			AncillaryLine.localAnciProducts(filesList, fileType, pipeConfig);
			System.out.println(StringUtil.timenow()+" done creating ancillary fits for tagsites.");
		}else{
			System.out.println(StringUtil.timenow()+" skipping creation of local ancillary fits for tagsites.");
		}
	}
	
	
	
	/**
	 * Builds the OBJ2DSK command for an obj file.
	 * Both the fits and dsk filenames are based on the obj file's base name.
	 */
	private String getObj2DSKCmd(Map<AltPipelnEnum, String> pipeConfig, File objFile){
		// Example: /out/a.obj gives "OBJ2DSK --keepTempFiles --fits-file /out/a.fits
		// --writesetupFile /out/a.dsk.setup <DSKERNEL value> /out/a.obj /out/a.bds".
		String cmd = "";
		String objFname = "";
		
		objFname = objFile.getAbsolutePath().toString();

		// get base name
		// strip off the .obj to get the basename for all the tool working files
		String fennebexBase = FilenameUtils.removeExtension(objFname);
		
		StringBuilder sb = new StringBuilder("OBJ2DSK --keepTempFiles --fits-file ");
		String dl = " ";

		String fitsFile = fennebexBase +".fits";
		sb.append(fitsFile);
		sb.append(dl);
		
		String setupFile = fennebexBase+".dsk.setup";
		sb.append("--writesetupFile ");
		sb.append(setupFile);
		sb.append(dl);
		// The DSKERNEL value is a bare positional argument placed just before the input OBJ and
		// the output file.
		sb.append(pipeConfig.get(AltPipelnEnum.DSKERNEL));
		sb.append(dl);
		sb.append(objFname);
		sb.append(dl);
		String dskFile = fennebexBase+".bds";
		sb.append(dskFile);
		
		cmd = sb.toString();
		return cmd;
	}
	
	
	/**
	 * Builds one Shape2Tilt command for each DTM fits file in inputDir and submits them as one
	 * batch with tiltDir as the working directory; inputDir must be an existing directory, because
	 * listFiles returns null otherwise.
	 */
	private void addTiltToFits(Map<AltPipelnEnum, String> config, File inputDir, File tiltDir, AltPipelnEnum tiltType) throws IOException{
		File[] files = inputDir.listFiles();
		Arrays.sort(files);
		ArrayList<String> cmdList = new ArrayList<String>();
		
		for (File thisFile : files){
			// Example: "x_dtm_01.fits" is picked, while "x_dtm_01.fits.crf" and "x_01.fits" are
			// not.
			if (thisFile.getName().endsWith(".fits") && thisFile.getName().contains("_dtm_")){
				String cmd = shape2TiltCmd(config, thisFile, tiltDir, tiltType);
				// An empty command string is left out instead of being submitted.
				if (cmd.length() > 0){
					System.out.println(cmd);
					cmdList.add(cmd);
				}
			}
		}
		
		System.out.println(StringUtil.timenow()+ " submitting tilt fits batch job");
		BatchSubmit.submitJobs(cmdList, tiltDir.getAbsolutePath(), batchType, numCores);
	}
	
	
	@SuppressWarnings("unused")
	private String shape2TiltCmdCref(Map<AltPipelnEnum, String> pipeConfig, File crefFile, AltPipelnEnum tiltType){
		String cmd = "";
		
		// The base name comes from the cref path, and FileUtil.path1ToFile2 builds the fits and
		// .fitstilt names from the cref path and that base name.
		String fennebexBaseName = PipelineUtil.fromcrefFile(crefFile.getAbsolutePath().toString());
		
		String fitsFname = FileUtil.path1ToFile2(crefFile.getAbsolutePath().toString(), fennebexBaseName+".fits");
		String outTiltFname = FileUtil.path1ToFile2(crefFile.getAbsolutePath().toString(), fennebexBaseName+".fitstilt");

		cmd = Shape2Tilt.getShape2TiltCmd(pipeConfig, fitsFname, outTiltFname, tiltType);
		
		return cmd;
	}
	
	
	/**
	 * Queues one ObjComments call for each .obj in objDir, using the same-named .fits and the
	 * comment header file, and writes the result back onto the same OBJ path.
	 */
	private void comments2OBJ(File objDir, String commentFile) throws IOException, InterruptedException{
		File[] files = objDir.listFiles();
		Arrays.sort(files);
		System.out.println("Adding comments to obj files");

		ArrayList<String> commandList = new ArrayList<String>();

		for(File f : files){
			if(f.getName().endsWith(".obj")){
				String baseFile = FilenameUtils.removeExtension(f.getAbsolutePath());
				String fitsFile = baseFile+".fits";
				String objFile = baseFile+".obj";
				// Example: /d/a.obj with header h.txt gives "ObjComments --fitsFile /d/a.fits
				// /d/a.obj h.txt /d/a.obj".
				String cmd3 = String.format("ObjComments --fitsFile %s %s %s %s", fitsFile, objFile, commentFile, objFile);
				System.out.println("ObjComments call:"+cmd3);
				commandList.add(cmd3);
			}
		}
		
		// These locals shadow the fields and default to GRID_ENGINE_4 instead of the constructor's
		// GRID_ENGINE_8; the LOCALPARALLEL rules are the same.
		boolean localRun = false;
		int numCores = 0;
		if(pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL) == true){
			localRun = true;
			numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
		}
		BatchType batchType =  BatchType.GRID_ENGINE_4; 
		if(localRun == true){
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			if(numCores == 1){
				batchType = BatchType.LOCAL_SEQUENTIAL;
			}
		}
		System.out.println("submitting obj comments batch job");
		BatchSubmit.submitJobs(commandList, null, batchType, numCores);
	}
	
	
	/**
	 * Example: /out/a_dtm_1.fits with outputDir /out/tilttempDTM writes its tilt to
	 * /out/tilttempDTM/a_dtm_1.fits.fitstilt, keeping the whole fits name so it can be mapped back
	 * later.
	 */
	private String shape2TiltCmd(Map<AltPipelnEnum, String> pipeConfig, File fitsFile, File outputDir, AltPipelnEnum tiltType){
		String cmd = "";
		
		String fitsFname = fitsFile.getAbsolutePath();
		
		String tiltFile = fitsFile.getName()+".fitstilt";
		String outTiltFname = new File(outputDir, tiltFile).getAbsolutePath();
		
		cmd = Shape2Tilt.getShape2TiltCmd(pipeConfig, fitsFname, outTiltFname, tiltType);

		return cmd;
	}
	
	/**
	 * Copies only the OBJ and FITS outputs from the working directory to the final directory; MAP,
	 * .crf and text files stay behind.
	 */
	private void copyInitialToFinal(File initialDir, File finalDir) throws IOException{
		File[] files = initialDir.listFiles();
		Arrays.sort(files);
		
		for(File thisFile : files){
			if(thisFile.getName().endsWith(".obj")){
				File destFile =  new File(finalDir, thisFile.getName());
				System.out.println("Copying from "+thisFile.getAbsolutePath()+" to "+destFile.getAbsolutePath());        
				FileUtil.copyFile(thisFile, destFile);
				
			}else if (thisFile.getName().endsWith("fits")){
				File destFile =  new File(finalDir, thisFile.getName());
				System.out.println("Copying from "+thisFile.getAbsolutePath()+" to "+destFile.getAbsolutePath());        
				FileUtil.copyFile(thisFile, destFile);
			
			}
		}
	}
	
	/**
	 * Copies each .fitstilt file into outputDir under the name FileUtil.getBaseName gives it,
	 * which replaces any file already there with that name.
	 */
	private void copyTiltDTMToFits(Map<AltPipelnEnum, String> config, File tiltDir, File outputDir) {
		System.out.println(StringUtil.timenow()+" copying intermediate tilt fits files (.fitstilt) back to original fits filename.");
        File[] files = tiltDir.listFiles();
        Arrays.sort(files);
        for (File thisFile : files){
               if (thisFile.getName().endsWith(".fitstilt")){
                       String outfilename = FileUtil.getBaseName(thisFile.getName());
                       File outFname = new File(outputDir, outfilename);
                       try {
						System.out.println("Copying from "+thisFile.getAbsolutePath()+" to "+outFname.getAbsolutePath());        
						FileUtil.copyFile(thisFile, outFname);
					} catch (IOException e) {
						e.printStackTrace();
					}
               }
        }
	}
	
	/**
	 * mapolasDir here is the working directory (initialtempDTM in runLocalProductLine); it gets
	 * the MAP files, their FITS and OBJ conversions and renamed copies, and then the FITS and OBJ
	 * files are copied to finalOutDir.
	 */
	private void makeLocalProducts(Map<AltPipelnEnum, String> pipeConfig, File bigMapDir, File mapolasDir, File finalOutDir, AltPipelnEnum localMapSet)throws IOException, InterruptedException{
		if(useLocalMaplets(pipeConfig, mapolasDir) == true){
			System.out.println("Using existing maplet files in"+mapolasDir.getAbsolutePath());
			System.out.println("Also assumes all required files (SIGMAS, USED_MAPS, etc) also exist!");
		}else{
			// use the shapemodel tiling tool to get the MAP files
			String toolExe = setupTilingCmd(pipeConfig);
			System.out.println(toolExe+" "+String.valueOf(scale)+" "+String.valueOf(halfSize));
			// The tiling command gets scale and halfSize as its two trailing arguments and is run
			// in localInputDir, whose BIGMAP subdirectory is then copied in below.
			run(toolExe+" %f %d", new File(localInputDir), scale, halfSize);
		
			System.out.println("deleting directory:"+mapolasDir.getAbsolutePath());        
			// The working directory is wiped before the copy, so outputs from an earlier run can't
			// mix with the new MAP files.
			FileUtils.deleteDirectory(mapolasDir);
			mapolasDir.mkdirs();
		
			System.out.println(StringUtil.timenow()+" copying directory from:"+bigMapDir.getAbsolutePath()+" to "+mapolasDir.getAbsolutePath());
			FileUtils.copyDirectory(bigMapDir,mapolasDir);  
			
			// copying all the SIGMAS files from one directory level up
			File oneLevelUp = bigMapDir.getAbsoluteFile().getParentFile();
			String filter = "SIGMAS*.TXT";
			System.out.println(StringUtil.timenow()+" copying "+filter+" from:"+oneLevelUp.getAbsolutePath()+" to "+mapolasDir.getAbsolutePath());
			FileFilter sigFilter = new WildcardFileFilter(filter);
			// With a file filter, copyDirectory copies only the entries that pass the wildcard, so
			// other files one level up are left out.
			FileUtils.copyDirectory(oneLevelUp,mapolasDir,sigFilter);
			
			filter = "USEDMAPS_*.TXT";
			System.out.println(StringUtil.timenow()+" copying "+filter+" from:"+oneLevelUp.getAbsolutePath()+" to "+mapolasDir.getAbsolutePath());
			sigFilter = new WildcardFileFilter(filter);
			FileUtils.copyDirectory(oneLevelUp,mapolasDir, sigFilter);
			
			filter = "USEDPICS_*.TXT";
			System.out.println(StringUtil.timenow()+" copying "+filter+" from:"+oneLevelUp.getAbsolutePath()+" to "+mapolasDir.getAbsolutePath());
			sigFilter = new WildcardFileFilter(filter);
			FileUtils.copyDirectory(oneLevelUp,mapolasDir, sigFilter);
		}
		
		ArrayList<String> commandList1 = new ArrayList<String>();
		ArrayList<String> commandList3 = new ArrayList<String>();
		
		ArrayList<String> baseFileList = new ArrayList<String>();  // save basefile as they are not simple to recreate
		
		// use the Map2Fits to create FITS, then make OBJ files
		File[] files = mapolasDir.listFiles();
		Arrays.sort(files);

	    // toolexe is rebuilt for each file so the per-map --sigmas-file and --sigsum-file
	    // arguments don't pile up from one MAP to the next.
	    for (File f : files){
			String toolexe = "Maplet2FITS";
		    if(pipeConfig.containsKey(AltPipelnEnum.FITSCONFIGFILE)){
		    	toolexe += " --configFile "+pipeConfig.get(AltPipelnEnum.FITSCONFIGFILE);
		    }
		    
		    // add on the little-endiness as needed
		    boolean littleEndian = true;
		    if(littleEndian == true){
		    	toolexe += " --lsb"; // if littleEndian write out the little-endian header. 
		    }		

		    // adding this arg to get the remove and copy flags to match FENNEBEX format proposal
		    toolexe += " --fennebexNaming";
		    
			// Only .MAP files produce commands; the copied text files and other entries are
			// skipped.
			if(f.getName().endsWith(".MAP")){
				String mapFile = f.getAbsolutePath();
				// strip off the .MAP to get the basename for all the tool working files
				String baseFile = FilenameUtils.removeExtension(f.getAbsolutePath());
				System.out.println("basefile:"+baseFile);
				baseFileList.add(baseFile);
				
				String fitsFile = baseFile + ".fits";
				
				// A .DAT file with the MAP's base name, if one exists, is passed as the sigmas
				// file.
				String sigmasFile = baseFile + ".DAT";
				if(Files.exists(Paths.get(sigmasFile))){
					toolexe += " --sigmas-file "+ sigmasFile;
				}
				
				// add on the sigsum file, expected in the same dir
				// as SIGMAS<basename>.TXT
				String sigSumFile = Paths.get(baseFile).getFileName().toString();
				sigSumFile = "SIGMAS" + sigSumFile + ".TXT";
				Path sumPath = Paths.get(baseFile).getParent().resolve(sigSumFile);
				if(Files.exists(sumPath)){
					toolexe += " --sigsum-file " + sumPath.toString();	
				}
				
				String cmd1 = String.format(toolexe+" %s %s", mapFile, fitsFile);
				System.out.println("cmd1:" + cmd1);
				commandList1.add(cmd1);

				// The .crf path is the fits name plus ".crf", so the FITS2OBJ batch is submitted
				// only after the Maplet2FITS batch that writes the fits.
				String crfFile = fitsFile + ".crf";
				String objFile = baseFile + ".obj";
				String cmd3 = String.format("FITS2OBJ --local --usecrf %s %s", crfFile, objFile);
				System.out.println("cmd3:" + cmd3);
				commandList3.add(cmd3);
			}
		}

		System.out.println(StringUtil.timenow()+ " submitting dtm fits batch job");
		BatchSubmit.submitJobs(commandList1, null, batchType, numCores);
		System.out.println(StringUtil.timenow()+ " submitting fits2obj batch job");
        BatchSubmit.submitJobs(commandList3, null, batchType, numCores);

		// add fennebex data quality metrics to the fits files for tracking.
		FitsDataQuality.fennebexLocalDataQuality(mapolasDir, pipeConfig);
	
        // now rename the maplet files to the FENNEBEX naming convention
		String productType = "";
		System.out.println(StringUtil.timenow()+" renaming maplets to FENNEBEX naming convention");
   	    boolean copyToNewFile = true; // rename AND copy to a new file w/ the proper name
		// Loops over the array listed before the batches ran, so only the original .MAP entries
		// are renamed, each paired with its <base>.fits.crf.
		for(File f : files){
			if(f.getName().endsWith(".MAP")){
				String mapFile = f.getAbsolutePath();
				String baseFile = FilenameUtils.removeExtension(f.getAbsolutePath());
				String crfFile = baseFile + ".fits.crf";
				CrefNamer.rename(crfFile, mapFile, copyToNewFile, productType);
			}
		}
		
		// add comments to obj files if configured in fennebex config file
		if(pipeConfig.containsKey(AltPipelnEnum.OBJCOMHEADER)){
			String commentFile = pipeConfig.get(AltPipelnEnum.OBJCOMHEADER);	
        	// Comments are added after renaming and before the final copy, so the copied OBJ files
        	// already carry them.
        	comments2OBJ(mapolasDir, commentFile);
		}
		// Runs last so that finalOutDir gets the products as they stand after quality metrics,
		// renaming and comments.
		copyInitialToFinal(mapolasDir, finalOutDir);
	}
	
	
	
	/**
	 * assumes the obj file already has GEO comments in it if the user wants it
	 */
	private void makeLocalDSKs(File directory){
		// Builds an OBJ2DSK command for each top-level .obj in the directory and runs them only if
		// at least one was found.
		File[] filesInDir = directory.listFiles();
		Arrays.sort(filesInDir);
		
		ArrayList<String> cmdList = new ArrayList<String>();
		System.out.println("Trying to build command list for creating DSKs from local OBJS");
		
		for (File file : filesInDir){
			if (file.getName().endsWith(".obj")){
				String cmd = getObj2DSKCmd(pipeConfig, file);
				if (cmd.length() > 0){
					System.out.println(cmd);
					cmdList.add(cmd);
				}
			}
		}

		if(cmdList.size() > 0){
			// OBJ2DSK cannot run as multiple instances, so it always runs sequentially
			BatchType batchType = BatchType.LOCAL_SEQUENTIAL;
			System.out.println("Hardcoding OBJ2DSK to run in "+batchType.toString()+" mode until we figure out how to make OBJ2DSK run in distributed mode.");
			// The sequential batch type is set here, but the numCores field is still passed along.
			generateDSKs(cmdList, batchType, numCores);
		}else{
			System.out.println("No *.obj.crf files found in:"+directory.getAbsolutePath().toString());
			System.out.println("Cannot make DSKs!");
		}
	}

	
	/**
	 * Submits the DSK commands with no working directory, using the batch type and core count the
	 * caller chose.
	 */
	private void generateDSKs(ArrayList<String> cmdList, BatchType batchType, int numCores){
		System.out.println("submitting OBJ2DSK batch job");
		BatchSubmit.submitJobs(cmdList, null, batchType, numCores);
	}
	
	
	
	
	/**
	 * Clears the output subdirectory, runs RunBigmap once per site in spcDir, copies each site's
	 * MAP out of spcDir/BIGMAP, then queues the FITS and OBJ conversions, optional OBJ comments
	 * and optional gzip.
	 */
	private void runBigmapSeveralTimes(String spcDir, String spcOutputDir, String mapolasDir,
			ArrayList<LatLon> latlon, ArrayList<String> names, double scale, int halfSize) throws Exception{
		File bigmapFile = new File(spcDir+"/BIGMAP");
		
		FennebexDataType fennebexProduct = FennebexDataType.NA;
		
		// now generate and place in the local product directory 
	    File mapolasFile = new File(spcOutputDir+"/"+mapolasDir);
	    System.out.println("Deleting dir:"+mapolasFile.getAbsolutePath().toString());
	    // Everything already in spcOutputDir/mapolasDir is deleted before the sites are processed.
	    FileUtils.deleteDirectory(mapolasFile);
	    mapolasFile.mkdirs();
	    
		boolean integrateSlope = false;
		// The flag is set only when INTSLOPE is exactly 1; any other integer leaves it off, and a
		// value that isn't an integer throws NumberFormatException.
		if (pipeConfig.containsKey(AltPipelnEnum.INTSLOPE) && Integer.valueOf(pipeConfig.get(AltPipelnEnum.INTSLOPE)) == 1){
			integrateSlope = true;
		}
		
		boolean useGrotesque = false;
		if (pipeConfig.containsKey(AltPipelnEnum.USEGROTESQUE) && Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEGROTESQUE)) == 1){
			useGrotesque = true;
		}
	    
		int i=0;
	    // first run the RunBigmap to get the MAP files in the dir
        ArrayList<String> bigmapCommands = new ArrayList<String>();
		// latlon and names are read by the same index, which relies on the lists built in
		// runTagSitesLine staying aligned.
		for (int ii = 0; ii < names.size(); ii++){
			LatLon ll = latlon.get(ii);
			String scriptName = "RunBigmap";
			double maxScale = 0.2;
			String slopeHeight;
			if(integrateSlope == true){
				slopeHeight = "y"; 
			}else{
				slopeHeight = "n";
			}
			
			StringBuilder sb = new StringBuilder();
			String delim = " ";
			// Example: site SITEA at 12.5, -30.25 with scale 0.5 and halfSize 50 gives "RunBigmap
			// SITEA 0.5 50 12.5 -30.25 0.2 n", with " -H" added when USEGROTESQUE is 1.
			sb.append(scriptName+delim);
			sb.append(names.get(ii)+delim);
			sb.append(String.valueOf(scale)+delim);
			sb.append(String.valueOf(halfSize)+delim);
			sb.append(String.valueOf(ll.lat)+delim);
			sb.append(String.valueOf(ll.lon)+delim);
			sb.append(Double.toString(maxScale)+delim);
			sb.append(slopeHeight);
			if(useGrotesque == true){
				sb.append(delim+"-H");
			}
			
			String commandString = sb.toString();
			bigmapCommands.add(commandString);

			System.out.println("commandString:"+commandString);
		}
        
        // RunBigmap is run from spcDir, and its MAP output is read below from spcDir/BIGMAP.
        String workingDir = Paths.get(spcDir).toAbsolutePath().toString();
        
		boolean localRun = false;
		int numCores = 0;
		if(pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL) == true){
			localRun = true;
			numCores = Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));
		}
		// As in comments2OBJ, the default here is GRID_ENGINE_4 rather than the constructor's
		// GRID_ENGINE_8.
		BatchType batchType =  BatchType.GRID_ENGINE_4; 
		if(localRun == true){
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			if(numCores == 1){
				batchType = BatchType.LOCAL_SEQUENTIAL;
			}
		}
		System.out.println("submitting dtm fits batch job for tagsites");
		BatchSubmit.submitJobs(bigmapCommands, workingDir, batchType, numCores);
				
		
		ArrayList<String> commandList1 = new ArrayList<String>();
		ArrayList<String> commandList3 = new ArrayList<String>();
		
		// Built once because no per-site arguments are added to it, unlike in makeLocalProducts.
		String toolexe = "Maplet2FITS";
		if(pipeConfig.containsKey(AltPipelnEnum.FITSCONFIGFILE)){
			toolexe += " --configFile "+pipeConfig.get(AltPipelnEnum.FITSCONFIGFILE);
		}
		// adding this arg to get the remove and copy flags to match FENNEBEX format proposal
		toolexe += " --fennebexNaming";
		
		// use the Map2Fits to create FITS
		for (int ii = 0; ii < names.size(); ii++){
			File mapFile = new File(mapolasFile.getPath()+"/"+names.get(ii)+".MAP");
			String mapFname = mapFile.getAbsolutePath();
			// Each site's MAP is copied into the output subdirectory so that its FITS, .crf and
			// OBJ files are written next to it; two sites with the same name write to the same
			// file.
			FileUtil.copyFile(bigmapFile.getPath()+"/"+names.get(ii)+".MAP", mapFname);	
			String baseFile = FilenameUtils.removeExtension(mapFile.getAbsolutePath());
			
			String fitsFile = baseFile + ".fits";
			String nftFitsFile = baseFile+"-nft.fits";
			
			String cmd1 = String.format(toolexe+" %s %s", mapFile, fitsFile);

			String cmd2 = String.format(toolexe+" --exclude-position %s %s", mapFile, nftFitsFile);
			System.out.println("cmd1:" + cmd1);
			System.out.println("cmd2:" + cmd2);

			commandList1.add(cmd1);
			
			String crfFile = fitsFile + ".crf";
			String objFile = baseFile + ".obj";
			// As in makeLocalProducts, FITS2OBJ reads the <fits>.crf file, so this batch is
			// submitted after the Maplet2FITS batch.
			String cmd3 = String.format("FITS2OBJ --local --usecrf %s %s", crfFile, objFile);

			System.out.println("cmd3:" + cmd3);
			
			commandList3.add(cmd3);
		}
		System.out.println("generating DTM fits files");
		BatchSubmit.submitJobs(commandList1, null, batchType, numCores);
		System.out.println("converting fits to obj files");
		BatchSubmit.submitJobs(commandList3, null, batchType, numCores);
		
		if(pipeConfig.containsKey(AltPipelnEnum.OBJCOMHEADER)){
			String commentFile = pipeConfig.get(AltPipelnEnum.OBJCOMHEADER);	
        	comments2OBJ(mapolasFile, commentFile);
		}
		
		if (AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DOGZIP)){
			// gzip the obj files so they don't take up so much space
			Collection<File> filesList = FileUtils.listFiles(mapolasFile, new String[]{"obj","OBJ"}, false);
			commandList3 = new ArrayList<String>();
			for(File objFile : filesList){
				String cmd3 = String.format("gzip -f %s", objFile.getAbsolutePath());
				System.out.println("cmd3:" + cmd3);
				commandList3.add(cmd3);
			}
			System.out.println("submitting gzip obj batch job");
			BatchSubmit.submitJobs(commandList3, null, batchType, numCores);
		}else{
			System.out.println("Skipping gzip of OBJ files.");
		}
	}
	
	
	/**
	 * Builds the tiling command. Example: USEBIGMAPS=1, INTSLOPE=1, LOCALPARALLEL=8 and
	 * DOLOCALMAP1 with MAP1FILE=c.txt give "TileShapeModelWithBigmaps --integrateHeight
	 * --run-local 8  --mapCenters c.txt".
	 */
	private String setupTilingCmd(Map<AltPipelnEnum, String> pipeConfig){
		StringBuilder sb = new StringBuilder("TileShapeModelWithBigmaps");

		boolean integrateSlope = false;
		boolean useGrotesque = false;
				
		boolean useBigMap = true;
		// USEBIGMAPS must be present and must be an integer; Integer.valueOf throws
		// NumberFormatException on a missing (null) or non-numeric value.
		if(Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEBIGMAPS)) != 1) {
			System.out.println("\n\n*********************** Creating local SPC products w/ mapmaker. NOT BIGMAP!");
			useBigMap = false;
		}
		
		// The slope and grotesque options are added only in bigmap mode; with mapmaker only
		// --use-mapmaker is added.
		if(useBigMap == false){
			System.out.println("tilting shape model with mapmaker");
			sb.append(" --use-mapmaker");
		}else{
			System.out.println("tiling shape model with bigmaps");
			if (pipeConfig.containsKey(AltPipelnEnum.INTSLOPE) && Integer.valueOf(pipeConfig.get(AltPipelnEnum.INTSLOPE)) == 1){
				integrateSlope = true;
				sb.append(" --integrateHeight");
			}
			if (pipeConfig.containsKey(AltPipelnEnum.USEGROTESQUE) && Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEGROTESQUE)) == 1){
				useGrotesque = true;
				sb.append(" --use-grotesque");
			}
			System.out.println("Parameters to use:");
			System.out.println("integrateSlope:"+integrateSlope+", grotesque:"+useGrotesque);
		}
        
		if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)){
			// tell tool to run locally in multithreaded mode
			// with the user-requested number of cores
			String numCores = pipeConfig.get(AltPipelnEnum.LOCALPARALLEL);
			sb.append(" --run-local "+numCores+" ");
		}	
		
		// pass the map centers file matching the local map set
		// (DOLOCALMAP1 -> MAP1FILE, DOLOCALMAP2 -> MAP2FILE)
		if(localMapSet == AltPipelnEnum.DOLOCALMAP1){
			if(pipeConfig.containsKey(AltPipelnEnum.MAP1FILE) == false){
				String errmesg = "ERROR! configfile specifies DOLOCALMAP1 but MAP1FILE not set!";
				throw new RuntimeException(errmesg);
			}
			sb.append(" --mapCenters "+ pipeConfig.get(AltPipelnEnum.MAP1FILE));
			
		}else if(localMapSet == AltPipelnEnum.DOLOCALMAP2){
			if(pipeConfig.containsKey(AltPipelnEnum.MAP2FILE) == false){
				String errmesg = "ERROR! configfile specifies DOLOCALMAP2 but MAP2FILE not set!";
				throw new RuntimeException(errmesg);
			}
			sb.append(" --mapCenters "+ pipeConfig.get(AltPipelnEnum.MAP2FILE));
		}else{
			System.out.println("ERROR! Need to specify DOLOCALMAP1 or DOLOCALMAP2! Exiting  LocalShapeLine.makeLocalSpcFits() w/ error");
			System.exit(1);
		}
	
		// --max-bigmaps is only passed when a positive limit is set
		int maxBigMaps = -1;
		if(maxBigMaps > 0){
			sb.append(" --max-bigmaps "+maxBigMaps);
		}

		return sb.toString();
	}
	
	
	/**
	 * use maplets in the regional products dir if:
	 *  - config file indicates this is desired (USEOLDMAPLETS not 0)
	 *  - output directory exists
	 *  - maplet files exist in the dir
	 */
	private boolean useLocalMaplets(Map<AltPipelnEnum, String> pipeConfig, File mapolasDir){
		// USEOLDMAPLETS must be present and must be an integer, or Integer.valueOf throws; a value
		// of 0 always means the maplets are made again.
		if(Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEOLDMAPLETS)) == 0) {
			return false;
		}
		
		// makeLocalProducts is called with a directory that runLocalProductLine has just created,
		// so on that path this check passes and the result depends on the .MAP scan below.
		if(mapolasDir.exists() == false){
			System.out.println("\n\nWARNING: regional products directory "+mapolasDir.getAbsolutePath().toString()
					+" does not exist. Creating maplets.");
			return false;
		}
		
	    // if maplet files exist and config file allows it then use those 
        // else create them
        File[] files = mapolasDir.listFiles();
		Arrays.sort(files);

	    for (File f : files){
			// A single .MAP file is enough to reuse the directory; the other required files are
			// not checked.
			if(f.getName().endsWith(".MAP")){
				return true;
			}
		}
	    System.out.println("\n\nWARNING: No maplets found in "+mapolasDir.getAbsolutePath().toString()+". Creating maplets.");
		return false;
	}
}
