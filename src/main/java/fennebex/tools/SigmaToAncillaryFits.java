package fennebex.tools;

import fennebex.Fits.FitsHeaderType;
import fennebex.Fits.HeaderTag;
import fennebex.Fits.PlaneInfo;
import fennebex.pipeline.AltPipelnEnum;
import fennebex.util.FennebexDataType;
import fennebex.util.FennebexFits;
import fennebex.util.CellInfo;
import fennebex.util.FileUtil;
import fennebex.util.FitsHdr;
import fennebex.util.FitsHdr.FitsHdrBuilder;
import fennebex.util.JCommanderUsage;
import fennebex.util.LatLon;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.PolyDataUtil2;
import fennebex.util.SigmaFileType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nom.tam.fits.FitsException;
import nom.tam.fits.HeaderCardException;

import vtk.vtkFloatArray;
import vtk.vtkIdList;
import vtk.vtkPolyData;

/**
 * Command-line tool that turns a shape model plus per-vertex sigmas into a facet radius ancillary
 * FITS file, a vertex error ancillary FITS file, or both. The model is either a global OBJ with an
 * optional sigma text file, or a local DTM FITS file that carries its own sigma plane.
 */
public class SigmaToAncillaryFits implements FENNEBEXTool {
        /* local variables that store the global and local fits and properties */
        private String polyDataFile = "";
        private boolean isOBJ = false;
        private String outPath = "";
        private String outPrefix = "";
        private String fitsFile = ""; 
        private String fitsConfigFile = "";
        private String sigmaFile = "";
        private vtkPolyData objPolyData;
        private boolean fennebexName = false;
        private boolean doFacetRad = true;
        private boolean doVertError = true;
        private boolean forceSigmaNan = false;
        private SigmaFileType sigmaFileType = SigmaFileType.SPCSIGMA;
        private double sigmaScale = 1.0;

        /**
         * Built only to supply the usage and short description text. Its null paths are never
         * loaded, but the constructor still loads the VTK native libraries when the class is
         * initialised.
         */
        private static final SigmaToAncillaryFits defaultObj = new SigmaToAncillaryFits(null,null,false,null,null,null,null,false,false,false,false);
        /*
         * (non-Javadoc)
         * @see fennebex.tools.FENNEBEXTool#shortDescription()
         */
        @Override
        public String shortDescription() {
                final String o = "Convert ascii sigma file to RADIUS and VERTEX ERROR ancillary fits files.";
                return o;
        }

        /**
         * Used by {@link SigmaToAncillaryFits} to describe the description of the command 
         *
         */
        private static class Arguments {
                private final String commandDescription = ToolsVersion.getVersionString() +
                                "\n\n"+
                                "Generates Radius and Vertex Error ancillary fits files given a closed shape\n" + 
                                "model at resolution X and the corresponding sigma text file containing the radial\n"  +
                                "errors at each facet. Sigma text file is assumed to be at the same resolution\n" +
                                "as the shape model.\n" +
                                "Optional arguments allow the user to copy fits headers from an existing\n" +
                                "fits file and modify keywords in the output fits header. User may also specify\n" +
                                "whether to only create the facet radius or vertex error ancillary fits.\n";


                @Parameter(names = "-help", help=true)
                private boolean help;

                /* fits properties of the input file and any config file */
                @Parameter(names = "--copyFromFits",description="designate an optional fits file to copy the fits header from. Keyword/values common to ancillary fits will be copied into the output fits header.",required=false)
                private String fitsFile = "";

                @Parameter(names = "--fennebexName",description = "Enable this flag to use FENNEBEX naming convention when creating output file. Otherwise output " +
                                "filename will default to <outPath>/<outPrefix>_<rad/vrt>.fits", required=false)
                private boolean fennebexName = false;

                @Parameter(names = "--outPrefix",description = "designate the prefix of the output ancillary fits files" +
                                "that will be generated. Output filenames will be <outPrefix>_rad.fits and <outPrefix>_vrt.fits" +
                                "If --fennebexName is enabled then the FENNEBEX naming convention will be used." +
                                "Defaults to 'output' if nothing is passed.",required=false)
                private String outPrefix = "output";

                @Parameter(names = "--obj-global", description = "<filename>. Load obj shape model to evaluate facet or vertex uncertainties.",required=false)
                private String objGlobal = "";

                @Parameter(names = "--fits-local", description = "<filename>. Load DTM fits file to evaluate facet or vertex uncertainties. Will also "
                		+ "use fits header to initialize keywords in output fits file!",required=false)
                private String fitsLocal = "";

                @Parameter(names = "--sigma-global", description = "<filename>. Shape model radial vertex errors read from <filename>." +
                                "Only used with --obj-global. If not present, calculated tilt uncertainties will be zero." +
                                "Sigma values are assumed to already exist in the fits cube for the fits-local case.",required=false)
                private String sigmaGlobal = "";        
                
                @Parameter(names = "--sigmaFileType",description="<sigmaType>. If present then will parse the sigma file based on the file format defined for that type. Supported types are" +
                        " 'spc' or 'errorfromsql' (case-insensitive). If not specified then the default format is 'spc'. The SPC sigma file" +
                        " format is 4 column csv where the columns are: vertex x,y,z, and the sigma value.", required = false)
        		private String sigmaFileType = "";
                
                /**
                 * Applied only when sigmas are read from a file on the OBJ path.
                 */
                @Parameter(names = "--sigmaScale",description="<value>. Scale sigma values by value.  Only used when read from file for the global case.") 
	        	private double sigmaScale = 1.0;

                @Parameter(names = "--sigmaNormalToPlane", description = "If set then assume the sigma values are along the normal to the plane of the " +
                		"polyData model. Only makes sense if the polydata model is not a global model. Default is to assume the sigmas are along the radial vertex vectors.", required = false)
                private boolean sigmaNormal = false;
                
                @Parameter(names = "--onlyFacetRadius", description="only create the Facet Radius ancillary fits file. If --onlyVertexError is also set then will default to only writing the facet radius!", required=false)
                private boolean onlyFacetRad = false;

                @Parameter(names = "--onlyVertError", description="only create the vertex error ancillary fits file. If --onlyFacetRadius is also set then will default to only writing the facet radius!", required=false)
                private boolean onlyVertError = false;
                
                
                @Parameter(names = "--sigmaNan", description = "Enable this flag to force all sigma values to be NaN, regardless of whether or not sigma file or sigma plane exists.", required = false)
                private boolean forceSigmaNan = false;

                @Parameter(names = "--fitsConfigFile", description = "<filename>. Fits configuration file used to" +
                                " modify keyword/values in the output fits header. Each row in the configuration file contains one fits keyword/value pair" +
                                "separated by a #. For example 'OBJ_FILE#myobjfile.obj' (without quotes). Spaces are allowed in the value" +
                                "portion of the string. The keyword must exactly match the keyword in the output fits header in order to" +
                                "modify the value.", required = false)
                private String fitsConfigFile = "";

                @Parameter(description = "Usage: SigmaToAncillaryFits [options] <outPath>\n\n" +
                                "Where:\n" + 
                                "  <outPath>     = destination path where output files are created.\n" +
                                "                  Only specify the output directory path!\n" +
                                "                  Will create the output path if it doesn't exist.\n" +
                                "                  Specify prefix of output files by using --outPrefix\n" +
                                "                  or use the FENNEBEX naming convention by passing --fennebexName.\n")
                private List<String> files = new ArrayList<String>();

                /**
                 * Hidden flag that prints only the one-line description and exits with status 0.
                 */
                @Parameter(names = "-shortDescription", hidden = true)
                private boolean shortDescription = false;
        }

        /**
         * Use full description of the arguments when a command line usage error occurs
         */
        private static void usage() {
                // Uses the shared default instance, since the usage text does not depend on any
                // input.
                final String usage = defaultObj.fullDescription();
                System.out.println("");
                System.out.println(usage);
                return;
        }


        /*
         * (non-Javadoc)
         * @see fennebex.tools.FENNEBEXTool#fullDescription()
         */
        @Override
        public String fullDescription() {
        	StringBuilder builder = new StringBuilder();
                final Arguments arguments = new Arguments();
                final JCommander jcommander = new JCommander(arguments);
                jcommander.setProgramName("SigmaToAncillaryFits");
                final JCommanderUsage jcUsage = new JCommanderUsage(jcommander);
                jcUsage.setColumnSize(100);
                jcUsage.usage(builder,4,arguments.commandDescription);
                return builder.toString();
        }



        /**
         * Sets up the conversion of an ascii sigma file (shape model file format) 
         * to two ancillary fits files containing the local facet radius and vertex error 
         * (aka uncertainty associated with that vertex).
         * 
         * If no sigma data is provided, uncertainties will be initialized to zero.
         * 
         * Requires a shape model file either in obj format (--obj-global) or a Fits 
         * format to determine the local radius and normal vectors. 
         * 
         * If no filename is given for the sigma data then an effort will be made
         * to load sigma data from the fits file or initialize to 0. 
         * 
         * If no filenames are give for copying fits header keyword/values then
         * the new fits header will be initialized.
         */
        public SigmaToAncillaryFits(String sigmaFile,String polyDataFile,boolean isOBJ, String outPath, String outPrefix, String fitsFile,
        		String fitsConfigFile, boolean fennebexName, boolean onlyFacetRad, boolean onlyVertError, boolean forceSigmaNan) {
            this.sigmaFile = sigmaFile;
            this.polyDataFile = polyDataFile;
            this.isOBJ = isOBJ;
            this.outPath = outPath;
            this.outPrefix = outPrefix;
            this.fitsFile = fitsFile;
            this.fitsConfigFile = fitsConfigFile;
            this.fennebexName = fennebexName;
            this.forceSigmaNan = forceSigmaNan;
            // onlyFacetRad is checked after onlyVertError, so setting both flags writes only the
            // facet radius file. Setting neither keeps both defaults true and writes both files.
            if(onlyVertError) {
            	this.doFacetRad = false;
            }
            if(onlyFacetRad) {
            	this.doFacetRad = true;
            	this.doVertError = false;
            }
			// The VTK native libraries must be loaded before any vtk object is created in
			// makeAnciFits.
			NativeLibraryLoader.loadVtkLibraries();
        }

        
        public static void main(String[] args) throws IOException, HeaderCardException {
            final Arguments arg = new Arguments();
            final JCommander command = new JCommander(arg);
            List<String> inputFiles = new ArrayList<String>();

            /* parse the input arguments */
            try {
                    command.parse(args);
            }
            catch(final ParameterException ex) {
                    usage();
                    System.out.println("Error parsing input arguments:");
                    System.out.println(ex.getMessage());
                    System.exit(1);
            }
            if(arg.shortDescription) {
                    System.out.println(defaultObj.shortDescription());
                    System.exit(0);
            }


            /* print usage if not enough arguments are passed or --help flag is passed */
            if(args.length < 1 || arg.help) {
                    usage();
                    System.exit(0);
            }

            /* parse the command line arguments */
            System.out.println("Running SigmaToAncillaryFits!");
            inputFiles = arg.files;
            // Exactly one positional argument, the output directory, is required. Zero or several
            // print the usage and exit with status 1.
            if(inputFiles.size() != 1) {
                    usage();
                    System.out.println("ERROR! " + inputFiles.size() + " arguments entered. Need 1!");
                    for(String file:inputFiles) System.out.println("file:" + file);
                    System.exit(1);
            }
            
            boolean isOBJ = false;
            String polyDataFile = "";
            // --obj-global takes precedence over --fits-local when both are given. isOBJ is true
            // only on the obj path.
            if( arg.objGlobal.length() > 0) {
            	polyDataFile = arg.objGlobal;
            	isOBJ = true;
            }
            else if( arg.fitsLocal.length() > 0) {
            	polyDataFile = arg.fitsLocal;
            }
            
            /* calculate the local radius and vertex error on each facet then create two
             * ancillary fits files (one for each error type) */
            SigmaToAncillaryFits sigmaToFits = new SigmaToAncillaryFits(arg.sigmaGlobal,polyDataFile,isOBJ,inputFiles.get(0),arg.outPrefix,arg.fitsFile,
            		arg.fitsConfigFile,arg.fennebexName,arg.onlyFacetRad,arg.onlyVertError,arg.forceSigmaNan);
            // The sigma format is changed only when given, so the default stays SPCSIGMA. An
            // unknown name throws from setSigmaType.
            if(arg.sigmaFileType.length() > 0)
            	sigmaToFits.setSigmaType(arg.sigmaFileType);
            sigmaToFits.setSigmaScale(arg.sigmaScale);
            try {
                    sigmaToFits.makeAnciFits(arg.sigmaNormal);
            } catch (FitsException e) {
                    e.printStackTrace();
                    System.exit(1);
            }
            return;
        }
        
        
        /**
         * Returns the command to run for this class in a processing pipeline.
         * @param pipeConfig list of processing options
         * @param objFname {@link Path} to OBJ model
         * @param sigmaFname {@link Path} to error file
         * @param copyFitsHdr {@link Path} to FITS image file to use for FITS header
         * @param outputDir {@link File} output directory
         * @param dataType type of derived product to generate
         * @param sigmaType format of the error file
         * 
         * @return
         */
        public static String getGlobalCmd(Map<AltPipelnEnum,String> pipeConfig, Path objFname, Path sigmaFname,
        		Path copyFitsHdr, File outputDir, FennebexDataType dataType, SigmaFileType sigmaType) {
        	// Builds the command line for one global ancillary product. The OBJ and sigma files
        	// must exist or a RuntimeException is thrown. A missing header-copy file is only
        	// reported and left off the command.
        	StringBuilder sb = new StringBuilder("SigmaToAncillaryFits");
        	String dl = " ";
        	
        	sb.append(" --sigmaFileType ");
        	sb.append(sigmaType.stringArg());
        	
        	if(AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
        		sb.append(" --fennebexName");
        	}
        	if(!Files.exists(objFname)) {
        		String errMesg = "ERROR! OBJ file:" + objFname.toAbsolutePath().toString() + " does not exist!";
        		throw new RuntimeException(errMesg);
        	}
        	
        	sb.append(" --obj-global ");
        	sb.append(objFname.toAbsolutePath().toString());
        	
        	if(Files.exists(copyFitsHdr)) {
        		sb.append(" --copyFromFits "+copyFitsHdr);
        	}
        	else
        		System.out.println("fits file:"+copyFitsHdr.toString()+" does not exist");
        	
        	if(!Files.exists(sigmaFname)) {
        		String errMesg = "ERROR! Sigma file:" + sigmaFname.toAbsolutePath().toString() + " does not exist!";
        		throw new RuntimeException(errMesg);
        	}
        	sb.append(" --sigma-global ");
        	sb.append(sigmaFname.toAbsolutePath().toString());
        	
        	// Exactly one of the two products is requested per command. Any other data type
        	// throws.
        	if(dataType.equals(FennebexDataType.FACETRAD)) {
        		sb.append(" --onlyFacetRadius");
        	}
        	else if(dataType.equals(FennebexDataType.VERTEX_ERROR)) {
        		sb.append(" --onlyVertError");
        	}
        	else {
        		String errMesg = "ERROR! Must be of type " + FennebexDataType.FACETRAD.toString() + " or " + FennebexDataType.VERTEX_ERROR.toString();
        		throw new RuntimeException(errMesg);
        	}
        	
        	// The output directory goes last as the single positional argument.
        	sb.append(dl);
        	sb.append(outputDir.getAbsolutePath());
        	
        	return sb.toString();
        }
        
        
        /**
         * Returns the command to run for this class in a processing pipeline.
         * @param pipeConfig
         * @param fitsDTM
         * @param copyFitsHdr optional
         * @param outputDir
         * @param dataType
         * @return
         */
        public static String getLocalCmd(Map<AltPipelnEnum,String> pipeConfig, Path fitsDTM, Path copyFitsHdr,
        		File outputDir, FennebexDataType dataType) {
        	// Builds the command line for one local ancillary product from a DTM FITS file. Sigmas
        	// come from the DTM's own planes, so no sigma file is passed.
        	StringBuilder sb = new StringBuilder("SigmaToAncillaryFits");
        	String dl = " ";
        	
        	if(AltPipelnEnum.isTrue(pipeConfig, AltPipelnEnum.PDSNAMING)) {
        		sb.append(" --fennebexName");
        	}
        	if(!Files.exists(fitsDTM)) {
        		String errMesg = "ERROR! DTM fits file:" + fitsDTM.toAbsolutePath().toString() + " does not exist!";
        		throw new RuntimeException(errMesg);
        	}
        	
        	sb.append(" --fits-local ");
        	sb.append(fitsDTM.toAbsolutePath().toString());
        	
        	// copyFitsHdr is optional here and may be null.
        	if(copyFitsHdr != null) {
        		if(Files.exists(copyFitsHdr)) {
        			sb.append(" --copyFromFits "+copyFitsHdr);
        		}
        		else
        			System.out.println("fits file:"+copyFitsHdr.toString()+" does not exist");
        	}
        	if(dataType.equals(FennebexDataType.FACETRAD)) {
        		sb.append(" --onlyFacetRadius");
        	}
        	else if(dataType.equals(FennebexDataType.VERTEX_ERROR)) {
        		sb.append(" --onlyVertError");
        	}
        	else {
        		String errMesg = "ERROR! Must be of type " + FennebexDataType.FACETRAD.toString() + " or " + FennebexDataType.VERTEX_ERROR.toString();
        		throw new RuntimeException(errMesg);
        	}
        	
        	sb.append(dl);
        	sb.append(outputDir.getAbsolutePath());
        	
        	return sb.toString();
        }
        
        public void setSigmaType(String sigmaType) {
    		SigmaFileType sigmaFileType = SigmaFileType.getFileType(sigmaType);
    		// Unrecognised type names map to NOMATCH and are rejected here rather than parsed with
    		// a wrong column layout.
    		if(sigmaFileType.equals(SigmaFileType.NOMATCH)) {
    			String errMesg = "ERROR! Could not parse sigma filetype from:" + sigmaType;
    			throw new RuntimeException(errMesg);
    		}
    		this.sigmaFileType = sigmaFileType;
    	}
        
        
        public void setSigmaScale(double sigmaScale) {
    		this.sigmaScale = sigmaScale;
    	}



        /**
         * This is the Main entry point for creating the ancillary fits files.
         * @param sigmaNormalToPlane If true then indicates that the sigma values are measured along the
         *                          normal vector to the plane (aka height uncertainties) and not along 
         *                          the radial vertex vector.
         * @throws IOException
         * @throws FitsException 
         */
        private void makeAnciFits(boolean sigmaNormalToPlane) throws IOException, FitsException {
                Path polyDataPath = Paths.get(polyDataFile);
                Path sigmaPath = null;
                vtkPolyData polyData = null;
                vtkFloatArray sigmaData = null;
                if(isOBJ) {
                	polyData = this.loadObj(polyDataPath);
                	if(sigmaFile.length() > 0) {
                		sigmaPath = Paths.get(sigmaFile);
                		if(Files.exists(sigmaPath)) {
                			List<float[]> sigmasRead = PolyDataUtil2.readSigmaFile(sigmaPath.toFile(),sigmaFileType);
                			int sigmaColumn = sigmaFileType.sigmaCol();
                			double unitConversion = 1.0;

                			// unitConversion stays 1.0, so file sigmas are changed only by
                			// sigmaScale.
                			PolyDataUtil2.addSigmaToPolydata(polyData, sigmasRead,sigmaColumn, sigmaScale, unitConversion);
                		}
                		else {
                			System.out.println("Sigma file:" + sigmaFile +" does not exist! Setting sigmas to 0 for error calculations.");
                			sigmaPath = null;
                		}
                	}
                	// This covers both an empty --sigma-global and a sigma file that does not
                	// exist. Zeros guarantee a sigma array, because calcFacetUncertainty throws on
                	// null.
                	if(sigmaPath == null) {
                		PolyDataUtil2.zeroSigmaToPolydata(polyData);
                	}
                	sigmaData = PolyDataUtil2.getSigmasFromPolydata(polyData);

                }
                else {
                	List<vtkFloatArray> ancillaryData = new ArrayList<vtkFloatArray>();              	
                	
                	try {
            			// A load failure is printed and rethrown unchecked with the file name in the
            			// message.
            			polyData = PolyDataUtil2.loadLocalFitsLLRModel(polyDataPath.toAbsolutePath().toString(),ancillaryData);
            		} catch (Exception e) {
            			e.printStackTrace();
            			throw new RuntimeException("ERROR! Could not load DTM fits file:" + polyDataPath.toAbsolutePath().toString(), e);
            		}
                	
                	List<PlaneInfo> sourcePlanes = FennebexFits.planesFromFits(polyDataPath.toAbsolutePath().toString());
                	// HEIGHT_STDERR is preferred; the SIGMA plane is used only when no
                	// HEIGHT_STDERR plane is present.
                	if (sourcePlanes.contains(PlaneInfo.HEIGHT_STDERR)) {
                		// ancillaryData holds only the planes after the first6HTags group, so a
                		// plane's index in sourcePlanes is shifted down by that group's size. For
                		// example, HEIGHT_STDERR at plane 8, with 6 tags in first6HTags, is
                		// ancillaryData.get(2).
                		sigmaData = ancillaryData.get(sourcePlanes.indexOf(PlaneInfo.HEIGHT_STDERR) - PlaneInfo.first6HTags.size());
                	}
        			else if (sourcePlanes.contains(PlaneInfo.SIGMA)) {
        			    sigmaData = ancillaryData.get(sourcePlanes.indexOf(PlaneInfo.SIGMA) - PlaneInfo.first6HTags.size());
        			}
        			else {
        			    // Without either plane there is no sigma source for a FITS model, so the
        			    // process exits with status 1.
        			    System.err.printf("FITS file %s must include either a HEIGHT_STDERR plane or a SIGMA plane\n",polyDataPath.toAbsolutePath().toString());
        			    System.exit(1);
        			}
                }

                
                FitsHdrBuilder hdrBuilder = buildFitsHdr(polyDataFile,fitsFile,fitsConfigFile, isOBJ);
                
                /* pipeline options used when naming and writing the ancillary fits files */
    			List<AltPipelnEnum> config = new ArrayList<AltPipelnEnum>();      
            	if(fennebexName) config.add( AltPipelnEnum.PDSNAMING);
            	if(isOBJ) config.add( AltPipelnEnum.ANCIGLOBAL);
            	
            	boolean radialSigma = true;
                if(sigmaNormalToPlane) {
                	radialSigma = false;
                	System.out.println("Assuming sigma values are measured along the vector normal to the plane!");
                }
                else
                	System.out.println("Assuming sigma values are measured along the radial vertex vectors!");
                	
                // With an empty outPath the prefix is used as given, relative to the working
                // directory. Otherwise the directory is created first and the prefix is joined
                // onto its absolute path.
                String basename = outPrefix;
                if(outPath.length() > 0) {
                	Path outputPath = Paths.get(outPath);
                	FileUtil.createDir(outputPath.toFile());
                	basename = Paths.get(outputPath.toAbsolutePath().toString(),outPrefix).toAbsolutePath().toString();
                }

                System.out.println("baseName:"+basename);
                // Stays empty for the fits-local case. For obj it names the sigma file when one
                // was read, otherwise the OBJ file.
                String dataSrcFilename = "";
                if(isOBJ) { 
                	if(sigmaPath == null)
                		dataSrcFilename = polyDataPath.getFileName().toString();
                	else
                		dataSrcFilename = sigmaPath.getFileName().toString();
                }

                if(doFacetRad)
                	makeFacetAnciFits(polyData, sigmaData, hdrBuilder, FennebexDataType.SIGMA, config, dataSrcFilename, basename,forceSigmaNan,radialSigma);
                		
                if(doVertError)
                	makeVertAnciFits(polyData, sigmaData, hdrBuilder, FennebexDataType.VERTEX_ERROR, config, dataSrcFilename, basename,radialSigma,forceSigmaNan);

                return;
        }
        
        
        /**
         * Calculates the given facet's radius and its associated uncertainty and creates an 
         * Ancillary fits file containing those two pieces of information. 
         * @param polyData 
         * @param sigmaData sigma must be defined for each vertex. vertices with no-local error values will 
         *                  have the values set to 0.
         * @param hdrBuilder contains the header information
         * @param anciFitsType the type of ancillary fits to write
         * @param config defines what options to use with the ancillary files
         * @param datasrcFileName
         * @param basename - the basename of the resultant fits file
         * @param forceSigmaNan - ignores the sigma value passed in and sets it to NaN. 
         * @param radialSigma - only used if the sigma file entry is not NaN.  If true then the uncertainty
         *                       is measured along the radial vertex vector. If false then the uncertainty 
         *                       is measured perpendicular to the plane
         * @throws HeaderCardException
         */
        public static void makeFacetAnciFits(vtkPolyData polyData, vtkFloatArray sigmaData,FitsHdrBuilder hdrBuilder, FennebexDataType anciFitsType, 
        		List<AltPipelnEnum> config, String datasrcFileName, String basename, boolean forceSigmaNan, boolean radialSigma) throws HeaderCardException {

        	double normal[] = new double[3];
            normal[0] = 0.0;
            normal[1] = 0.0;
            normal[2] = 0.0;
            // The plane normal is read from the header only for plane-normal sigmas that are not
            // forced to NaN. Otherwise the zero vector tells calcFacetUncertainty to treat sigmas
            // as radial.
            if(!radialSigma && !forceSigmaNan) {
            	normal = getNormalToPlane(hdrBuilder);
            }
            Map<FennebexDataType,float[]> cellData = facetRadiusUncertainty(polyData, sigmaData, normal);
                    writeRadAnci(hdrBuilder, polyData, cellData, anciFitsType, config, datasrcFileName,basename,forceSigmaNan);
            return;
        }
        
        /**
         * Creates the vertex error ancillary fits file from the given vertex uncertainties.
         * @param polyData 
         * @param sigmaData sigma must be defined for each vertex. vertices with no-local error values will 
         *                  have the values set to 0.
         * @param hdrBuilder contains the header information
         * @param anciFitsType the type of ancillary fits to write
         * @param config defines what options to use with the ancillary files
         * @param datasrcFileName
         * @param basename - the basename of the resultant fits file
         * @param radialSigma - only used if the sigma file entry is not NaN.  If true then the uncertainty
         *                       is measured along the radial vertex vector. If false then the uncertainty 
         *                       is measured perpendicular to the plane
         * @param forceSigmaNan - ignores the sigma value passed in and sets it to NaN. 
         * @throws HeaderCardException
         */
        public static void makeVertAnciFits(vtkPolyData polyData, vtkFloatArray sigmaData,FitsHdrBuilder hdrBuilder, FennebexDataType anciFitsType, 
        		List<AltPipelnEnum> config, String datasrcFileName, String basename, boolean radialSigma, boolean forceSigmaNan) throws HeaderCardException {
        	
        	
        	// DATASRCF is set on the shared header builder just before saving, so each output file
        	// carries the value set immediately before its own save.
        	hdrBuilder.setVCbyHeaderTag(HeaderTag.DATASRCF, datasrcFileName, null);
        	try {
				FennebexFits.saveAnciFitsbyVertex2(polyData, config, hdrBuilder, sigmaData, radialSigma, forceSigmaNan, anciFitsType, basename);
				 
			} catch (FitsException | IOException e) {
				e.printStackTrace();
				String errmesg = "ERROR! Could not create output fits file:" + basename;
				// FITS and IO failures are rethrown unchecked with the output basename in the
				// message.
				throw new RuntimeException(errmesg);
			}
        	
        }


        /**
         * Header sources are applied in a fixed order: the DTM header (fits-local only), then the
         * --copyFromFits header, then the keyword config file, then OBJ_FILE (obj only). Each step
         * acts on the builder the previous step returned. A missing copy or config file is skipped
         * without a message.
         */
        private FitsHdrBuilder buildFitsHdr(String polyDataFile, String fitsFile, String fitsConfig, boolean isOBJ) throws HeaderCardException, IOException {
                FitsHdrBuilder builder = FitsHdr.getBuilder();

                /* If it is not an obj file then copy the header of the DTM fits file into the builder */
                if(!isOBJ)
                    builder = FitsHdr.addToFitsHeader(new File(polyDataFile),builder);
                /* If a fits file to copy from exists then copy values into output fits header */
                if(fitsFile.length() > 0) {
                    File fitsFileToCopy = new File(fitsFile);
                    if(fitsFileToCopy.exists()) {
                    	System.out.println("Copying from fits header:"+fitsFileToCopy);
                        builder = FitsHdr.addToFitsHeader(fitsFileToCopy, builder);
                    }
                }	
                /* if a config file for the output has been passed, read in values and apply to output header */
                if(this.fitsConfigFile.length() > 0) {
                    File fitsConfigFile = new File(fitsConfig);
                    if(fitsConfigFile.exists()) {
                        builder = FitsHdr.configHdrBuilder(fitsConfigFile.getAbsolutePath(), builder);

                    }
                }
                /* if it is an obj file then record the OBJ filename, since it has no fits header to read in contrast to fits files. */
                if(isOBJ) {
                    Path objPath = Paths.get(polyDataFile);
                    builder.setVbyHeaderTag(HeaderTag.OBJ_FILE, objPath.getFileName().toString());

                }

                return builder;
        }
        
        
        /**
         * Parse the UZ_X, UZ_Y, UZ_Z keywords from the fits header and return the normal vector to the plane.
         * @param hdrBuilder
         * @return Returns a vector set to 0 if any of the elements is NaN.
         */
        static double[] getNormalToPlane(FitsHdrBuilder hdrBuilder) {
        	double nhat[] = new double[3];
        	nhat[0] = 0.0; nhat[1] = 0.0; nhat[2] = 0.0;
        	boolean validNormal = false;
        	nhat[0] = StringUtil.parseSafeD(hdrBuilder.getCard(HeaderTag.UZ_X).getValue());
        	if(Double.isNaN(nhat[0])) {
        		System.out.println("ERROR! UZ_X is NaN! Assuming sigma is along radial vertex vector!");
        	}
        	else {
        		nhat[1] = StringUtil.parseSafeD(hdrBuilder.getCard(HeaderTag.UZ_Y).getValue());
        		if(Double.isNaN(nhat[1])) {
        			System.out.println("ERROR! UZ_Y is NaN! Assuming sigma is along radial vertex vector!");
        		}
        		else {
        			nhat[2] = StringUtil.parseSafeD(hdrBuilder.getCard(HeaderTag.UZ_Z).getValue());
        			if(Double.isNaN(nhat[2])) {
        				System.out.println("ERROR! UZ_Z is NaN! Assuming sigma is along radial vertex vector!");
        			}
        			else {
        				validNormal = true;
        			}
        		}
        	}
        	if(!validNormal) {
        		// Needed because earlier components may already be set when a later one is NaN.
        		// For example, UZ_X=0.5 and UZ_Y=NaN would otherwise return {0.5, NaN, 0}. Any NaN
        		// therefore yields the zero vector, which callers treat as "use radial sigmas".
        		nhat[0] = 0.0; nhat[1] = 0.0; nhat[2] = 0.0;
        	}
        	return nhat;
        }

        /**
         * Calculates the radius associated with each facet center. 
         * @param polydata
         * @return
         */
        static float[] getFacetRads(vtkPolyData polydata) {

                final int numCells = (int)polydata.GetNumberOfCells();
                final float[] rads = new float[numCells];
                final vtkIdList idList = new vtkIdList();
                final double[] pt0 = new double[3];
                final double[] pt1 = new double[3];
                final double[] pt2 = new double[3];
                final double[] center = new double[3];
                for (int i = 0; i < numCells; i++) {

                        polydata.GetCellPoints(i, idList);

                        final int numberOfCells = (int)idList.GetNumberOfIds();
                        // Only triangles are accepted, since the centre and the three-term error
                        // sum assume exactly three vertices.
                        if (numberOfCells != 3) {
                                final String errMesg = "Error: Cells must have exactly 3 vertices!";
                                throw new RuntimeException(errMesg);
                        }

                        polydata.GetPoint(idList.GetId(0), pt0);
                        polydata.GetPoint(idList.GetId(1), pt1);
                        polydata.GetPoint(idList.GetId(2), pt2);

                        MathUtil.triangleCenter(pt0, pt1, pt2, center);
                        // Only the radius is kept, and converting the angles to degrees does not
                        // change it.
                        final LatLon llr = MathUtil.reclat(center).toDegrees();
                        rads[i] = (float) llr.rad;
                }

                return rads;
        }


        /**
         * A missing file throws a RuntimeException, but a file that fails to load prints the error
         * and exits the process with status 1.
         */
        private vtkPolyData loadObj(Path objFile){
                vtkPolyData polyData= null;
                if(!Files.exists(objFile)) {
                        final String errMesg = "ERROR! Could not find file:" + objFile.toAbsolutePath().toString();
                        throw new RuntimeException(errMesg);
                }
                try {
                        polyData = PolyDataUtil.loadOBJShapeModel(objFile.toAbsolutePath().toString());
                } catch (final Exception e) {
                        e.printStackTrace();
                        final String errmesg = "ERROR: Could not load obj file:" + objFile.toAbsolutePath().toString();
                        System.out.println(errmesg);
                        System.exit(1);
                }

                return polyData;
        }
        
        

        
        /**
         * Write the facet radius ancillary fits file
         * @param hdrBuilder the fits header information that will be ouput
         * @param polydata - a vtkPolyData model describing the shape
         * @param cellData - the data to be written to the fits cube (must be length of number of cells)
         * @param anciFitsType the type of ancillary fits to write 
         * @param config - defines what options to use with the ancillary files
         * @param datasrcFileName the filename describing the data source
         * @param basename the fits file basename to write to
         */
        static void writeRadAnci(FitsHdrBuilder hdrBuilder, vtkPolyData polydata, Map<FennebexDataType,float[]> cellData, 
        		FennebexDataType anciFitsType, List<AltPipelnEnum> config, String datasrcFileName, String basename, boolean forceSigmaNan) throws HeaderCardException {
        	/* Update the header with the data source filename for the facet radius ancillary fits file. */
        	
        	hdrBuilder.setVCbyHeaderTag(HeaderTag.DATASRCF, datasrcFileName, null);	
        	List<FennebexDataType> anciProductList = new ArrayList<FennebexDataType>();
        	anciProductList.add( FennebexDataType.FACETRAD );
    		// A write failure here is logged and rethrown as a RuntimeException, as in
    		// makeVertAnciFits.
    		try {  
    			FennebexFits.saveAnciFitsSetwithErrors(polydata, config, hdrBuilder, FitsHeaderType.ANCIGLOBALALTWG,
	         			cellData, forceSigmaNan, anciProductList, basename);
			} catch (FitsException | IOException e) {
				e.printStackTrace();
				System.err.println("ERROR when trying to create ancillary fits files for:");
				for(FennebexDataType thisType:anciProductList)
					System.out.println(thisType.getHeaderValue());
				throw new RuntimeException("ERROR! Could not create output fits file:" + basename, e);
			}  
        }

        
        
        /**
         * Calculates the facet radius and the associated facet radius uncertainty. The facet center is used
         * to determine both values.
         * @param polyData
         * @param sigmaData sigma must be defined for each vertex. vertices with no-local error values will 
         *                  have the values set to 0.
         * @param normal normal vector to the global plane or 0 if it is a local polyData model (and the 
         *               sigma values are measured along the vertex radial vector). Note if normal is not
         *               the zero vector then this code assumes the normal is a unit vector.
         * @return a Map of {@link FennebexDataType} to a data cell array .
         */
        static Map<FennebexDataType, float[]> facetRadiusUncertainty(vtkPolyData polyData, vtkFloatArray sigmaData, double[] normal) {
                // Both arrays are indexed by cell id and have one entry per cell.
                final Map<FennebexDataType, float[]> cellData = new HashMap<FennebexDataType, float[]>();

                System.out.println(StringUtil.timenow() + " extracting facet radii");
                float[] facetRads = getFacetRads(polyData);
                cellData.put(FennebexDataType.FACETRAD, facetRads);

                float[] facetRadError = calcFacetUncertainty(polyData, sigmaData,normal);
                cellData.put(FennebexDataType.FACETRAD_UNCERTAINTY, facetRadError);

                return cellData;
        }


        /**
         * Calculate the facet radius uncertainty given by the following equation:
         *   <center> \sigma_r_f = r_f * \sqrt{ \sum_{i=1}^{3} (\sigma_r_i / r_i)^2}</center>
         *   
         *  Where r_f is the facet radius associated with the facet center, \sigma_r_i is the radial vertex error
         *  at the ith vertex of the facet and r_i is the radius of the ith vertex.
         * @param polydata the vtkPolyData used to get the vertices of each facet
         * @return
         */
        static float[] calcFacetUncertainty(vtkPolyData polydata, vtkFloatArray sigmaData, double[] normal) {
        	// Zero-filled sigmas are accepted, but a null array is rejected up front.
        	if(sigmaData == null) {
                String errMesg = "ERROR! sigmaData cannot be null! Can be initialized to 0 if no errors exist!";
                throw new RuntimeException(errMesg);
        	}

            vtkIdList idList = new vtkIdList();
            double[] pt = new double[3];
            double pointR = -1.0;
            // The cell count is cast to int because arrays are int-indexed.
            float[] facetRadError = new float[(int)polydata.GetNumberOfCells()];
            for(int cellID=0; cellID < polydata.GetNumberOfCells(); cellID++) {
                    // The loop reads idList as filled by this call with the cell's point ids.
                    CellInfo ci = CellInfo.getCellInfo(polydata, cellID, idList);
                    double[] sigmaPoints = new double[3];
                    for(int ii=0; ii < 3; ii++) {
                    	// Sigmas are indexed by point id, so sigmaData must have an entry for
                    	// every vertex referenced by a cell.
                    	sigmaPoints[ii] = sigmaData.GetValue(idList.GetId(ii));
                    }
                    // A nonzero normal means the sigmas are heights along the plane normal. Each
                    // is replaced by the length of the vector projectSigmaToV returns for that
                    // vertex position, so the sum below always works in radial terms. The normal
                    // must be a unit vector here.
                    if(MathUtil.vnorm(normal) > 0) {
                        for(int ii=0; ii < 3; ii++) {
		    				polydata.GetPoint( idList.GetId(ii), pt);
		    				double[] sigmaRadial = PolyDataUtil2.projectSigmaToV(sigmaPoints[ii], normal, pt);
		    				sigmaPoints[ii] = MathUtil.vnorm(sigmaRadial);
                        }
                    }
                    double radiusUncertainty2 = 0.0;
                    for(int j=0; j<3; j++) {
                            polydata.GetPoint( idList.GetId(j), pt);
                            pointR = MathUtil.vnorm(pt);
                            // Sum of squared relative vertex errors (sigma_i / r_i)^2. A vertex at
                            // the origin gives pointR = 0 and makes the term infinite or NaN.
                            radiusUncertainty2 += sigmaPoints[j]/pointR * (sigmaPoints[j]/pointR);
                    }
                    // The facet radius is the norm of the cell centre from CellInfo, so it matches
                    // the centre-based radius written by getFacetRads.
                    double facetRadius = MathUtil.vnorm(ci.center);
                    // Worked example: three vertices at radius 1 with sigma 0.01 give a sum of
                    // 3e-4. Its square root is 0.01732, so a facet centre at radius 1 gets an
                    // uncertainty of about 0.0173.
                    facetRadError[cellID] = (float)(facetRadius*Math.sqrt(radiusUncertainty2));

            }
            return facetRadError;
        }

}
