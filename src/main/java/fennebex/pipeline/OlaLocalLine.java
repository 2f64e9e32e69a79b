/*
 * Decides whether local map tiles must be rebuilt under the output directory and, when they must,
 * clears old `.MAP` tiles and prints the tiling command assembled from the pipeline settings.
 * `runLocalProductLine` drives the flow: it calls `makeLocalProducts`, which asks
 * `useLocalMaplets` whether existing tiles can be reused and otherwise calls `setupCmd`. Every
 * step reads the shared `pipeConfig` map and the fields set by the constructor. `comments2OBJ`
 * separately builds one `ObjComments` command per `.obj` file and hands the list to `BatchSubmit`.
 */
package fennebex.pipeline;

import fennebex.util.BatchSubmit;
import fennebex.util.BatchType;
import fennebex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class OlaLocalLine extends RunTool{
	// Local ShapeModel variables
	private static final double MAP_SPACING = 5.0; //this is not user controlled

	Map<AltPipelnEnum, String> pipeConfig;
	String localInputDir;  //directory containing input files
	String spcOutputDir; // where all SPC products should go
	String mapolasDir; // directory into which map tiles will be placed 
	double scale;
	int halfSize;  
	AltPipelnEnum localMapSet;
	boolean localRun;
	int numCores;
	BatchType batchType;
	
	/**
	 * Stores the paths and tile settings. The locals then pick `batchType`: with no
	 * `LOCALPARALLEL` key it stays `GRID_ENGINE_8`. `LOCALPARALLEL` "4" gives
	 * `LOCAL_PARALLEL_MAKE`, and "1" gives `LOCAL_SEQUENTIAL`.
	 */
	OlaLocalLine(Map<AltPipelnEnum, String> pipeConfig, String inputDir, String outputDir, String mapolasDir,
			     double scale, int halfSize, AltPipelnEnum localMapSet){
		this.pipeConfig =  pipeConfig;
		this.localInputDir = inputDir;
		this.spcOutputDir =  outputDir;
		this.mapolasDir = mapolasDir;
		this.scale = scale;
		this.halfSize = halfSize;
		this.localMapSet = localMapSet;
		boolean localRun = false;
		int numCores = 0;
		if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)){
			localRun = true;
			// A value that is not an integer makes `Integer.valueOf` throw `NumberFormatException`
			// here.
			numCores =(Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL)).intValue());
		}
		batchType = BatchType.GRID_ENGINE_8;
		if (localRun){
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			if (numCores==1) batchType  = BatchType.LOCAL_SEQUENTIAL;
		}
	}
	
	public void runLocalProductLine(){
		
		System.out.println("Creating Local products for the "+mapolasDir+" directory.");
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date date = new Date();
		
		System.out.println("OLA local product line started:" + dateFormat.format(date));

		// Boolean flag for defining parameters
		// parse configFile for flags and set Booleans
		boolean doDTMFits = AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.DODTMFITSOBJ);

		// The tile directory is the relative `mapolasDir` name joined under `spcOutputDir`, for
		// example "out" and "tiles" give "out/tiles".
		File mapolasOutputDir=new File(spcOutputDir+"/"+mapolasDir);
		date = new Date();

		if (doDTMFits ) {
			date = new Date();
			System.out.println(dateFormat.format(date)+" starting creation of local dtm, nftdtm, and obj files.");
			makeLocalProducts(pipeConfig,mapolasOutputDir,localMapSet);
			date = new Date();
			System.out.println(dateFormat.format(date)+" done making local dtm, nftdtm, and obj files.");
		}
		else {
			System.out.println("\n\n" + dateFormat.format(date) + " skipping creation of DTM and OBJ fits files");
		}
		
	}
		
	/**
	 * Each `.obj` file is paired with the `.fits` file that has the same base path, and its output
	 * path is the `.obj` itself, so the file is rewritten in place. For example, `/a/t1.obj` gives
	 * "ObjComments --fitsFile /a/t1.fits /a/t1.obj <commentFile> /a/t1.obj". Sorting makes the
	 * command order follow file names. If `objDir` is not a directory, `listFiles` returns null
	 * and the sort throws.
	 */
	private void comments2OBJ(File objDir,String commentFile) throws IOException, InterruptedException{
        File[] files = objDir.listFiles();
        Arrays.sort(files);
        System.out.println("Adding comments to obj files");
        ArrayList <String>commandList=new ArrayList<String> ();
        
        for (File f: files){            
            if (f.getName().endsWith(".obj")){
                String baseFile=FilenameUtils.removeExtension(f.getAbsolutePath());
                String fitsFile=baseFile+".fits";
                String objFile=baseFile+".obj";
                String cmd3=String.format("ObjComments --fitsFile %s %s %s %s",fitsFile,objFile,commentFile,objFile);
                System.out.println("ObjComments call:"+cmd3);
                commandList.add(cmd3);                
            }
            
        }

		boolean localRun = false;
		int numCores =0;
		if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)){
			localRun = true;
			numCores =(Integer.valueOf(pipeConfig.get(AltPipelnEnum.LOCALPARALLEL)).intValue());
		}
		// The batch type is chosen by the same rule as in the constructor, but the grid default
		// here is `GRID_ENGINE_4`.
		BatchType batchType = BatchType.GRID_ENGINE_4;
		if (localRun){
			batchType = BatchType.LOCAL_PARALLEL_MAKE;
			if (numCores==1) batchType  = BatchType.LOCAL_SEQUENTIAL;
		}
        
        System.out.println("submitting obj comments batch job");
        // No second argument is passed, and `numCores` stays 0 when `LOCALPARALLEL` is absent.
        BatchSubmit.submitJobs(commandList,null,batchType,numCores);       
	}	
	
	/**
	 * Prepares the map tile directory and prints the tiling command
	 * 
	 * @param pipeConfig					Pipeline parameters
	 * @param mapolasDir The directory into which map tiles are placed
	 */
	private  void makeLocalProducts(
			Map<AltPipelnEnum, String> pipeConfig,
			File mapolasDir, AltPipelnEnum localMapSet) {
		
		// When tiles are reused, nothing is deleted or printed beyond the notice, so the old tiles
		// stay exactly as they are.
		boolean mapDirExists = useLocalMaplets(pipeConfig,mapolasDir);

		if (mapDirExists){
			System.out.println("Using existing maplet files in"+ mapolasDir.getAbsolutePath());
			System.out.println("Will not delete this directory");
		}
		else {


			System.out.println("deleting mapolas from directory:"+mapolasDir.getAbsolutePath());
			String frag = ".MAP";  // remove existing map tiles
			// Only file names containing the `.MAP` fragment are targeted. A false result is
			// treated as a missing directory, which is then created with its parents.
			boolean dirExists = FileUtil.delFragFromDir(mapolasDir,frag);
			if (!dirExists){
				mapolasDir.mkdirs();
			}
			
			// now making localShape
			String toolExe = setupCmd(pipeConfig);
			
			// The command is printed, not run, with `scale` and `halfSize` appended as trailing
			// positional values.
			System.out.println(toolExe+" "+String.valueOf(scale)+" "+String.valueOf(halfSize));			
		}	
	}
	
	/**
	 * Maps the chosen map set to its centers file: `DOLOCALMAP1` reads `MAP1FILE` and
	 * `DOLOCALMAP2` reads `MAP2FILE`. A missing file key or any other map set throws
	 * `RuntimeException`.
	 */
	private  String getMapCentersFile(AltPipelnEnum localMapSet){
		String mapCentersFile = "";
		if (localMapSet == AltPipelnEnum.DOLOCALMAP1) {
			if (! pipeConfig.containsKey(AltPipelnEnum.MAP1FILE)){
				String errmesg = "ERROR! configfile specifies DOLOCALMAP1 but MAP1FILE not set!";
				throw new RuntimeException(errmesg);
			}
			mapCentersFile = pipeConfig.get(AltPipelnEnum.MAP1FILE);
		}
		else {
			if (localMapSet == AltPipelnEnum.DOLOCALMAP2) {
				if (! pipeConfig.containsKey(AltPipelnEnum.MAP2FILE)){
					String errmesg = "ERROR! configfile specifies DOLOCALMAP2 but MAP2FILE not set!";
					throw new RuntimeException(errmesg);
				}
				mapCentersFile = pipeConfig.get(AltPipelnEnum.MAP2FILE);
			}
			else {
				String errmesg = "ERROR! Need to specify DOLOCALMAP1 or DOLOCALMAP2! Exiting  LocalShapeLine.makeLocalSpcFits() w/ error";
				throw new RuntimeException(errmesg);
			}
		}
		
		return mapCentersFile;
	}
	
	/**
	 * Flags are appended in a fixed order: mode, `--run-local`, `--mapCenters`. For example,
	 * `USEBIGMAPS`=1, `INTSLOPE`=1, `LOCALPARALLEL`=4 and `DOLOCALMAP1` with `MAP1FILE`=c.txt give
	 * "DistributedCreateMapola --integrateHeight --run-local 4  --mapCenters c.txt". The double
	 * space comes from the trailing space after the core count.
	 */
	private String setupCmd(
			Map<AltPipelnEnum, String> pipeConfig) {
		StringBuilder sb = new StringBuilder("DistributedCreateMapola");
		boolean integrateSlope = false;
		boolean useGrotesque = false;
		boolean useBigMap = true;
		
		// `USEBIGMAPS` must be present: a missing key makes `Integer.valueOf` throw. Any value
		// other than 1 selects mapmaker.
		if ((Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEBIGMAPS)).intValue() !=1)) {
			System.out.println("\n\n*********************** Creating local SPC products w/ mapmaker. NOT BIGMAP!");
			useBigMap = false;
		}
		if (useBigMap == false) {
			System.out.println("tilting shape model with mapmaker");
			sb.append(" --use-mapmaker");
		}
		else {
			System.out.println("tiling shape model with bigmaps");
			// The slope and grotesque flags are read only in bigmap mode. Each is added only when
			// its key is present and equal to 1.
			if (pipeConfig.containsKey(AltPipelnEnum.INTSLOPE)) {
				if ((Integer.valueOf(pipeConfig.get(AltPipelnEnum.INTSLOPE)).intValue() ==1) ) {
					integrateSlope = true;
					sb.append(" --integrateHeight");	
				}
			}
			if (pipeConfig.containsKey(AltPipelnEnum.USEGROTESQUE)) {
				if ((Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEGROTESQUE)).intValue() ==1) ) {
					useGrotesque = true;			
					sb.append(" --use-grotesque");	
				}
			}
			System.out.println("Parameters to use:");
			System.out.println("integrateSlope:"+integrateSlope+", grotesque:"+useGrotesque);
		}
		
		if (pipeConfig.containsKey(AltPipelnEnum.LOCALPARALLEL)) {
			String numCores = (pipeConfig.get(AltPipelnEnum.LOCALPARALLEL));			
			sb.append(" --run-local "+numCores+" ");				
		}
		
		// This branch uses the `localMapSet` field, not a parameter. Unlike `getMapCentersFile`,
		// an unrecognized map set ends the whole JVM with status 1 instead of throwing.
		if (localMapSet == AltPipelnEnum.DOLOCALMAP1) {
			if (! pipeConfig.containsKey(AltPipelnEnum.MAP1FILE)){
				String errmesg = "ERROR! configfile specifies DOLOCALMAP1 but MAP1FILE not set!";
				throw new RuntimeException(errmesg);
				}
			sb.append(" --mapCenters "+pipeConfig.get(AltPipelnEnum.MAP1FILE));
		}
		else {
			if (localMapSet == AltPipelnEnum.DOLOCALMAP2) {
				if (! pipeConfig.containsKey(AltPipelnEnum.MAP2FILE)){
					String errmesg = "ERROR! configfile specifies DOLOCALMAP2 but MAP2FILE not set!";
					throw new RuntimeException(errmesg);
				}
				sb.append(" --mapCenters "+pipeConfig.get(AltPipelnEnum.MAP2FILE));
			}
			else {
				System.out.println("ERROR! Need to specify DOLOCALMAP1 or DOLOCALMAP2! Exiting  LocalShapeLine.makeLocalSpcFits() w/ error");
				System.exit(1);
			}
		}
		//TODO: correct this
        int maxBigMaps =  -1;
		// The flag is appended only when `maxBigMaps` is positive.
		if (maxBigMaps > 0) {
			sb.append(" --max-bigmaps "+ maxBigMaps);	
		}
		return sb.toString();
	}


	/**
	 * Returns true only when reuse is enabled and the directory already holds at least one `.MAP`
	 * file. A missing `USEOLDMAPLETS` key makes `Integer.valueOf` throw, and a value of 0 disables
	 * reuse.
	 */
	private boolean useLocalMaplets(Map <AltPipelnEnum, String> pipeConfig, File mapolasDir){
		
		
		// Would like to use any existing regional tiles, if possible
		if  (Integer.valueOf(pipeConfig.get(AltPipelnEnum.USEOLDMAPLETS)).intValue()==0) return false;
		
        //  false if directory is empty or does not exist.
		
		if (!mapolasDir.exists()) {
		  System.out.println("\n\nWARNING: regional products directory "+mapolasDir.getAbsolutePath().toString()+" does not exist. Creating maplets.");
		  return false;
		}
		
            
		// true as soon as any .MAP tile is found
		File[] files = mapolasDir.listFiles();
        // The existence check above keeps a missing directory from reaching `listFiles`. If the
        // path exists but is not a directory, `listFiles` returns null and the sort throws.
        Arrays.sort(files);
        for (File f: files){
            if (f.getName().endsWith(".MAP")){
            	return true;
            }
		}		
		// Falls through to false, so the caller clears the directory and rebuilds the tiles.
		System.out.println("\n\nWARNING: No maplets found in "+mapolasDir.getAbsolutePath().toString()+". Creating maplets.");
		return false;
	}

}
