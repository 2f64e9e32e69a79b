/*
 * Maps the lidar spot onto a camera image. For each lidar time read from an L2 file, main calls
 * getPointingFromSpice or getPointingFromSumFile. Each one supplies the camera orientation and
 * spacecraft position to getPointing. getPointing ray-traces the lidar boresight into the shape
 * model, turns the camera-to-surface direction into fractional pixel coordinates, and adds a
 * CameraPointing to a set ordered by time. After all points are handled, printRecords writes a
 * table and createMask paints one pixel per record. main loads the SPICE metakernel before
 * building the instance, because the constructor reads instrument FOVs from SPICE.
 */
package fennebex.tools;

import fennebex.util.CameraPointing;
import fennebex.util.LidarPoint;
import fennebex.util.MathUtil;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.SmallBodyModel;
import fennebex.util.SumFileSingleSlice;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NavigableSet;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.configuration2.Configuration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.PropertiesConfigurationLayout;
import org.apache.commons.configuration2.builder.fluent.Configurations;
import org.apache.commons.configuration2.ex.ConfigurationException;

import spice.basic.AberrationCorrection;
import spice.basic.Body;
import spice.basic.FOV;
import spice.basic.Instrument;
import spice.basic.KernelDatabase;
import spice.basic.Matrix33;
import spice.basic.ReferenceFrame;
import spice.basic.SpiceErrorException;
import spice.basic.SpiceException;
import spice.basic.StateRecord;
import spice.basic.StateVector;
import spice.basic.TDBTime;
import spice.basic.Vector3;

import vtk.vtkPolyData;

/**
 * Holds the SPICE instruments, the shape model and the accumulated records shared by every
 * pointing call on one instance.
 */
public class MapLidarToCamera implements FENNEBEXTool
{	

	@Override
	public String shortDescription() {
		String description = "Find pixels in camera image illuminated by OLA.";
		return description;
	}

	@Override
	public String fullDescription() {
        // Renders usage text from the options field into a string, with the version line first and
        // the footer after the option list.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        String header = "";   
        String footer = "\nThis program finds pixels in an image illuminated by the lidar during the exposure.\n";
        pw.println(ToolsVersion.getVersionString() + "\n");
        HelpFormatter formatter = new HelpFormatter();
        formatter.printHelp(pw,
        					formatter.getWidth(), 
        					"MapLidarToCamera [options]", 
		                    header, 
		                    options,
		                    formatter.getLeftPadding(),
		                    formatter.getDescPadding(),
		                    footer);

        pw.flush();
        return sw.toString();
    }

	
	/**
	 * options is set only by the private constructor; the other fields are set only by the
	 * configuration constructor.
	 */
	private Options options;
	private Configuration config;
	private Instrument camera;
	private FOV cameraFOV;
	private SmallBodyModel sbm;
    private Instrument lidar;
    private FOV lidarFOV;
	/**
	 * Both are in radians, converted from the microradian configuration values.
	 */
	private double spotSize, iFOV;
	private ReferenceFrame BodyFixed;
	/**
	 * Ordered by ET through the comparator below, so two pointings with equal ET count as
	 * duplicates and only the first one is kept.
	 */
	private NavigableSet<CameraPointing> records;
	/**
	 * Detector size in pixels, used for the image centre and the mask bounds.
	 */
	private int width, height;
	
	/**
	 * Used only to print help text; it leaves all SPICE and model state unset.
	 */
	private MapLidarToCamera(Options options)
	{
		this.options = options;
	}
	
	private static PropertiesConfiguration getConfig()
	{	
		// Builds an example configuration with default values and a comment per key; -dumpConfig
		// writes it out.
		PropertiesConfiguration config = new PropertiesConfiguration();
		PropertiesConfigurationLayout layout = new PropertiesConfigurationLayout();
		config.setLayout(layout);
		
		config.setProperty("spice.camera.id", "-64361");
	    config.setProperty("spice.camera.width", "1024");
	    config.setProperty("spice.camera.height", "1024"); 
	    config.setProperty("spice.camera.ifov", "67.675");
	    config.setProperty("spice.lidar.id", "-64400");
	    config.setProperty("spice.lidar.spotSize", "200");
		config.setProperty("spice.spacecraft.id", "-64");
		config.setProperty("spice.body", "2101955");
		config.setProperty("spice.frame", "IAU_BENNU");
		config.setProperty("shapeModel", "Bennu49k.obj");
		
		layout.setComment("spice.camera.id", "SPICE instrument ID for the camera.  MAPCAM is -64361.");
		layout.setComment("spice.camera.width", "Detector width in pixels.");
		layout.setComment("spice.camera.height", "Detector height in pixels.");
		layout.setComment("spice.camera.ifov", "Instantaneous field of view in microradians/pixel.");
		layout.setComment("spice.lidar.id", "SPICE instrument ID for the lidar.  OLA is -64400.");
		layout.setComment("spice.lidar.spotSize", "Lidar spot size in microradians.  OLA HELT spot size is 200 microradians.");
		layout.setComment("spice.spacecraft.id", "SPICE ID for the spacecraft.  OSIRIS-REx is -64.");
		layout.setComment("spice.frame", "Body fixed reference frame to find the surface intercept.");
		layout.setComment("spice.body", "Name of central body.  This is a string, not necessarily an integer.  2101955 is Bennu.");
		layout.setComment("shapeModel", "Shape model in OBJ format.");

		return config;
	}
	
	public MapLidarToCamera(Configuration config)
	{
		this.config = config;
		try 
		{
			camera = new Instrument(config.getInt("spice.camera.id"));
			cameraFOV = new FOV(camera);
			lidar = new Instrument(config.getInt("spice.lidar.id"));
			lidarFOV = new FOV(lidar);
			// Converts microradians to radians; for example, 200 becomes 2.0e-4.
			spotSize = config.getDouble("spice.lidar.spotSize") 
					 * 1.0e-6;
			width = config.getInt("spice.camera.width");
			height = config.getInt("spice.camera.height");
			// For example, 67.675 microradians per pixel becomes 6.7675e-5 radians per pixel.
			iFOV = config.getDouble("spice.camera.ifov")
				 * 1.0e-6;
			BodyFixed = new ReferenceFrame( config.getString("spice.frame") );
		} 
		catch (SpiceException e1) 
		{
			// SPICE failures are rethrown unchecked, so construction either completes or throws.
			throw new RuntimeException(e1);
		}

		// Sorting by time lets printRecords and createMask walk the records in time order.
		records = new TreeSet<CameraPointing>(
				new Comparator<CameraPointing>(){
					@Override
					public int compare(CameraPointing o1, CameraPointing o2) {
						return Double.compare(o1.getET(), o2.getET());
					}
				});
		
		try 
		{
			// Any failure to load or build the OBJ model is rethrown as a RuntimeException.
			vtkPolyData polydata = PolyDataUtil.loadOBJShapeModel(config.getString("shapeModel"));
			sbm = new SmallBodyModel(polydata);
		} 
		catch (Exception e) 
		{
			throw new RuntimeException(e);
		}
	}

	
	/**
	 * Internal method that actually does that work of determining what image pixel
	 * was pointed to by the lidar at a given time.  Used by both getPointingFromSpice
	 * and getPointingFromSumFile.
	 */
	private void getPointing(TDBTime cameraTime, TDBTime lidarTime, Matrix33 bodyFixedToCamera, Vector3 scPos) throws SpiceException
	{
		Body spacecraft = new Body( config.getInt("spice.spacecraft.id") );

		int lidarID = config.getInt("spice.lidar.id");
		// Use the ephemeris of ID -64400 in place of the other OLA laser IDs.
		if (lidarID == -64402 || lidarID == -64403)
		{
			lidarID = -64400;
		}
		
		StateVector lidarState;
		try
		{
			// Lidar offset from the spacecraft in the body fixed frame
			lidarState = new StateRecord( new Body(lidarID), 
											lidarTime, BodyFixed, new AberrationCorrection("LT+S"), 
											spacecraft);
		}
		catch (SpiceErrorException e)
		{
			// When the ephemeris is missing, processing continues with a default StateVector
			// instead of stopping.
			System.out.printf("No ephemeris for spice id %d, setting lidar offset from spacecraft center to zero\n", lidarID);
			lidarState = new StateVector();
		}
		
		// Spacecraft position
		Body target = new Body( config.getString("spice.body") );
		// Spacecraft position relative to the target at the lidar time, in the body-fixed frame.
		StateRecord sr = new StateRecord( spacecraft, lidarTime, BodyFixed, new AberrationCorrection("LT+S"), target );
		// Adds lidar-from-spacecraft to spacecraft-from-body to give the lidar position relative
		// to the body centre.
		Vector3 lidarPosBodyFixed = lidarState.getPosition().add(sr.getPosition());
		
		// Get the lidar boresight vector in the body fixed frame.  
		Matrix33 lidarToBodyFixed = lidarFOV.getReferenceFrame().getPositionTransformation(BodyFixed, lidarTime);
		// Rotates the boresight from the lidar FOV frame into the body-fixed frame at the lidar
		// time.
		Vector3 bsightBodyFixed = lidarToBodyFixed.mxv(lidarFOV.getBoresight());
		
		// Same for the camera, but might have different start and end times and different frame name.
		StateVector cameraState;
		try
		{
			// Camera offset from the spacecraft in the body fixed frame
			cameraState = new StateRecord( new Body(camera.getIDCode()), 
											cameraTime, BodyFixed, new AberrationCorrection("LT+S"), 
											spacecraft);
		}
		catch (SpiceErrorException e)
		{
			System.out.printf("No ephemeris for spice id %d, setting camera offset from spacecraft center to zero\n", camera.getIDCode());
			cameraState = new StateVector();
		}
		// Uses the caller's scPos (camera epoch or sum file), not sr, so the camera and lidar
		// positions can come from different times.
		Vector3 cameraPosBodyFixed = cameraState.getPosition().add(scPos);
		
		// Find what the lidar is pointed at
		double [] pixelIntersect = new double[3];
		// A negative cell ID means the boresight misses the model, and no record is added for this
		// time.
		int cellID = sbm.computeRayIntersection(lidarPosBodyFixed.toArray(), bsightBodyFixed.hat().toArray(), pixelIntersect);
		if (cellID < 0)
		{
			return;
		}
		Vector3 surfaceIntercept = new Vector3(pixelIntersect);
		Vector3 lidarToSurface = surfaceIntercept.sub(lidarPosBodyFixed);
		Vector3 cameraToSurface = surfaceIntercept.sub(cameraPosBodyFixed);
		// Casts a ray from the camera toward the lidar spot to check that the camera sees that
		// same surface point.
		cellID = sbm.computeRayIntersection(cameraPosBodyFixed.toArray(), cameraToSurface.hat().toArray(), pixelIntersect);
		double dist = MathUtil.distanceBetween(pixelIntersect, surfaceIntercept.toArray());
		// The warning scales by 1e5 to centimetres, so with kilometre positions the threshold is 1
		// cm. A different hit point means the camera ray meets the model somewhere other than the
		// spot, but the record is still added.
		if (dist > 0.00001)
		{
			System.err.printf("Warning: at %s, surface intercept is (%f, %f, %f) and calculated intercept from shape model is (%f, %f, %f), difference %f cm, cell id %d\n", 
					lidarTime.toUTCString("ISOC", 3), surfaceIntercept.getElt(0), surfaceIntercept.getElt(1), surfaceIntercept.getElt(2), pixelIntersect[0], pixelIntersect[1], pixelIntersect[2], dist * 1.0E5, cellID);
		}
		// Rows of bodyFixedToCamera are the camera axes, so this gives the spot direction in
		// camera coordinates.
		Vector3 pixelDirectionCameraFrame = bodyFixedToCamera.mxv(cameraToSurface);
		// Offset in pixels is the angle from the boresight divided by iFOV, measured from the
		// centre (width-1)/2. For example, with width 1024 and iFOV 6.7675e-5, a sine of 6.7675e-4
		// gives about 10 pixels, so pixelX is about 521.5.
		double pixelX = (width - 1.0) / 2.0 + Math.asin(pixelDirectionCameraFrame.getElt(0) / pixelDirectionCameraFrame.norm()) / iFOV;
		// Subtracted so that positive camera y moves toward row 0, the top of the image.
		double pixelY = (height - 1.0) / 2.0 - Math.asin(pixelDirectionCameraFrame.getElt(1) / pixelDirectionCameraFrame.norm()) / iFOV;
		// Keeps the lidar and camera ranges, and marks the point green for the mask.
		CameraPointing cp = new CameraPointing(lidarTime.getTDBSeconds(), surfaceIntercept.toArray(), pixelX, pixelY, lidarToSurface.norm(), cameraToSurface.norm(), new Color(0, 255, 0));	
		if (cp != null)
		{
			records.add(cp);
		}
	}
	
	/**
	 * Get the pixel that the boresight of the lidar points towards.
	 */
	public void getPointingFromSpice(TDBTime cameraTime, TDBTime lidarTime) throws SpiceException
	{
		Body spacecraft = new Body( config.getInt("spice.spacecraft.id") );
		Body target = new Body( config.getString("spice.body") );
		
		// Matrix to go from the body fixed frame to the camera frame
		Matrix33 bodyFixedToCamera = BodyFixed.getPositionTransformation(cameraFOV.getReferenceFrame(), cameraTime);
		// Spacecraft position at the camera time, passed on as scPos for the camera origin.
		StateRecord sr = new StateRecord( spacecraft, cameraTime, BodyFixed, new AberrationCorrection("LT+S"), target );
		Vector3 scPos = sr.getPosition();
		
		getPointing(cameraTime, lidarTime, bodyFixedToCamera, scPos);
	}
	
	/**
	 * Get the pixel that the boresight of the lidar points towards, using the
	 * camera time, orientation and spacecraft position from a sum file.
	 */
	public void getPointingFromSumFile(String filename, TDBTime lidarTime) throws NumberFormatException, IOException, SpiceException
	{
		// The sum file is parsed again on each call; main calls this once per lidar point.
		SumFileSingleSlice sumFile = new SumFileSingleSlice(filename);
		sumFile.loadSumfile();
		// The camera time comes from the sum file, so any separately given camera time is not used
		// here.
		TDBTime et = new TDBTime(sumFile.getTimeString());
		
		Vector3 zAxis = new Vector3( sumFile.getBoresightDirection() );
		Vector3 xAxis = new Vector3( sumFile.getUpVector() );
		// Builds a rotation whose third axis lies along the boresight and whose first axis is as
		// close as possible to the up vector. Its rows are the camera axes in body coordinates, so
		// it maps body-fixed vectors into the camera frame.
		Matrix33 bodyFixedToCamera = new Matrix33(zAxis, 3, xAxis, 1);
		
		Vector3 scPos = new Vector3( sumFile.getSpacecraftPosition() );
		
		getPointing(et, lidarTime, bodyFixedToCamera, scPos);
	}

	public List<CameraPointing> getRecords()
	{
		// Returns a new list in ET order; changes to it do not affect the stored set.
		return new ArrayList<CameraPointing>(records);
	}
	
	public void printRecords()
	{
		String cameraName = "";
		try 
		{
			cameraName = camera.getName();
			// Keeps the text after the last underscore; a name without an underscore is kept whole
			// because lastIndexOf returns -1.
			cameraName = cameraName.substring(cameraName.lastIndexOf('_') + 1);
		} 
		catch (SpiceException e) 
		{
			// On failure, cameraName stays empty and printing still goes ahead.
			e.printStackTrace();
		}
		
		// Prints nothing at all when no lidar point hit the model.
		if (records.size() > 0)
		{
			System.out.printf("# %s IFOV is %.3f microradians.  Lidar spot size is %.3f microradians (%.3f pixels)\n", 
					cameraName, iFOV * 1.0e6, spotSize * 1.0e6, spotSize / iFOV);
			System.out.println(CameraPointing.getHeader(cameraName));
			for (CameraPointing cp : records)
			{
				System.out.println(cp.toString());
			}		
		}
	}

	public BufferedImage createMask(BufferedImage srcImage)
	{
		// The mask is always the configured detector size, whatever the input image's size.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		if (srcImage != null)
		{
			// Draws the source image at its own size from the top-left corner; parts beyond width
			// or height are clipped.
			g.drawImage(srcImage.getScaledInstance(srcImage.getWidth(), srcImage.getHeight(), Image.SCALE_SMOOTH), 0, 0, null);
		}
		else
		{
			// Clears to transparent, then fills with opaque black, giving a black background.
			g.setComposite(AlphaComposite.Clear);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.setComposite(AlphaComposite.Src);
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, image.getWidth(), image.getHeight());		
		}
		if (records.size() > 0)
		{
			for (CameraPointing cp : records)
			{
				// Coordinates are rounded to the nearest pixel; records off the detector are left
				// out of the mask.
				int x = (int) Math.round(cp.getPixelX()), y = (int) Math.round(cp.getPixelY());
				if (x >= 0 && x < width && y >= 0 && y < height)
					image.setRGB(x, y, cp.getColor().getRGB());
			}		
		}
		return image;
	}
	
	public static void main(String[] args) throws SpiceException, ConfigurationException, IOException
	{	
		// Native VTK and SPICE libraries must be loaded before any SPICE or shape-model object is
		// made.
		NativeLibraryLoader.loadVtkLibraries();
		NativeLibraryLoader.loadSpiceLibraries();
		
        Options options = new Options();

        options.addOption(Option.builder("spice").required().hasArg().desc("Required.  SPICE metakernel.").build());
        options.addOption(Option.builder("config").required().hasArg().desc("Required.  Name of configuration file.").build());
        options.addOption(Option.builder("dumpConfig").desc("Print an example config file to stdout.").build());
		options.addOption(Option.builder( "cameraTime" ).required().hasArg().desc("Required.  Image time to consider.  Format can be anything recognized by SPICE str2et.").build());
		options.addOption(Option.builder( "l2File" ).required().hasArg().desc("OLA L2 file to read.  Times and laser pointing will be taken from this file.").build());
        options.addOption(Option.builder("quiet").desc("If present, suppress printing of configuration options.").build() );
        options.addOption( Option.builder("outPNG").hasArg().desc("if present, write a PNG file showing points covered by lidar.").build() );
        options.addOption( Option.builder("inPNG").hasArg().desc("if present, outPNG will draw on a copy of inPNG.  Otherwise outPNG uses a black background.").build() );
        options.addOption( Option.builder("sumFile").hasArg().desc("if present, use sumFile for spacecraft position and camera orientation.").build() );
         
        // With no arguments at all, prints the help and exits.
        if (args.length == 0)
        {
            System.out.println(new MapLidarToCamera(options).fullDescription());
            System.exit(0);
        }
        
        // If any argument is -shortDescription or -dumpConfig, handle it and exit.  This does not require any SPICE support.
        for (String arg : args)
        {
            // This scan runs before parsing because the required options would otherwise make the
            // parse fail. The -dumpConfig test uses contains, so any argument holding that text
            // matches.
            if (arg.equals("-shortDescription"))
            {
                System.out.println(new MapLidarToCamera(options).shortDescription());
                System.exit(0);
            }
            if (arg.contains("-dumpConfig"))
            {
				PropertiesConfiguration config = MapLidarToCamera.getConfig();
				config.write( new PrintWriter(System.out) );
		        System.exit(0);
            }
        }
        
        CommandLine cl = null;
        try 
        {
	        // On a parse error, prints the message and the help text, then exits with status 0.
	        cl = new DefaultParser().parse(options, args);
	    } 
	    catch (ParseException e) 
	    {
            System.out.println(e.getMessage());
            System.out.println(new MapLidarToCamera(options).fullDescription());
            System.exit(0);
	    }
               
        // Kernels must be loaded before the configuration constructor creates instruments and
        // FOVs.
        KernelDatabase.load(cl.getOptionValue("spice"));

		Configurations configs = new Configurations();        
		PropertiesConfiguration config = configs.properties( new File(cl.getOptionValue("config") ) );
		if (!cl.hasOption("quiet"))
		{
			System.out.println("Configuration:");
			for (Iterator<String> keys = config.getKeys(); keys.hasNext(); )
			{
				String key = keys.next();
				System.out.printf("\t%s = %s\n", key, config.getProperty(key));
			}
			System.out.println();
		}
		// Parsed even when -sumFile is given, although the sum-file path does not use it.
		TDBTime cameraTime = new TDBTime(cl.getOptionValue("cameraTime"));
		MapLidarToCamera overlap = new MapLidarToCamera(config);
		
		// Read times and laser pointing from an OSIRIS-REx L2 file.
		PointCloudFormatConverter pcfc = new PointCloudFormatConverter(
				PointCloudFormatConverter.FORMATS.L2, 
				PointCloudFormatConverter.FORMATS.L2);
		pcfc.read(cl.getOptionValue("l2File"), false);
		
		// Only each point's ET is used; the pointing is recomputed from SPICE.
		List<LidarPoint> l2Points = pcfc.getLidarPoints();
		for (LidarPoint point : l2Points)
		{
			TDBTime lidarTime = new TDBTime(point.getEt());
			// Every lidar time shares the same camera time or sum file and adds to the one record
			// set.
			if (cl.hasOption("sumFile"))
			{
				overlap.getPointingFromSumFile(cl.getOptionValue("sumFile"), lidarTime);
			}
			else
			{
				overlap.getPointingFromSpice(cameraTime, lidarTime);
			}
		}
				
		overlap.printRecords();
		
		if (cl.hasOption("outPNG"))
		{
			// Without -inPNG, createMask gets null and draws on a black background.
			BufferedImage inImage = cl.hasOption("inPNG") ? ImageIO.read( new File( cl.getOptionValue("inPNG") ) ) : null;
			BufferedImage outImage = overlap.createMask(inImage);
			ImageIO.write(outImage, "png", new File( cl.getOptionValue("outPNG") ));
		}	
	}
}
