/*
 * Reads per-point values of one or two named fields from an ancillary FITS file, draws each as an
 * image, and writes one PNG per field plus an HTML page that lists them with summary statistics.
 * `main` parses the options and checks field names against the file's columns. It then builds the
 * plotter with a grid resolution, registers the fields, and runs either `plot` (a lat/lon map) or
 * `plotOBJ` (a shaded shape-model render), followed by `writeHTML`. For global files, `plot`
 * averages values into fixed lat/lon bins held by the inner `AnciFitsImage`, and averages angle
 * fields through their sine and cosine; local files are drawn as tessellation tiles on an
 * orthographic projection. Each field's image and statistics live in `imageMap` in insertion
 * order, and `writeHTML` reads the images that the plot methods store, so it is called after them.
 */
package fennebex.tools;

import fennebex.util.AbrateTessellation;
import fennebex.util.AnciFits;
import fennebex.util.NativeLibraryLoader;
import fennebex.util.TimeUtil;

import crucible.core.math.coords.CoordConverters;
import crucible.core.math.coords.LatitudinalVector;
import crucible.core.math.vectorspace.UnwritableVectorIJK;

import fennebex.util.LatLon;
import fennebex.util.MathUtil;
import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.awt.Color;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.math3.stat.descriptive.DescriptiveStatistics;

import saaPlotLib.canvas.MapPlot;
import saaPlotLib.canvas.PlotCanvas;
import saaPlotLib.canvas.axis.AxisX;
import saaPlotLib.canvas.axis.AxisY;
import saaPlotLib.canvas.projection.Projection;
import saaPlotLib.canvas.projection.ProjectionOrthographic;
import saaPlotLib.canvas.projection.ProjectionRectangular;
import saaPlotLib.config.PlotConfig;
import saaPlotLib.util.ColorRamp;
import saaPlotLib.util.MultivariateFunction;
import saaPlotLib.util.StringUtils;

import vtk.vtkActor;
import vtk.vtkAxesActor;
import vtk.vtkCamera;
import vtk.vtkFloatArray;
import vtk.vtkLookupTable;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkRenderWindow;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkRenderer;
import vtk.vtkScalarBarActor;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;

public class PlotAnciFits implements FENNEBEXTool
{
	/**
	 * Used only to print help text. Only the private constructor sets it, so it stays null in
	 * instances built from an `AnciFits`.
	 */
	private Options options;
	
	public String shortDescription()
	{
		String description = "Plot values from ancillary FITS files.";
		return description;
	}
	
	/**
	 * Prints the version line, then the option table from `HelpFormatter` with an empty header and
	 * footer. It reads `options`, so it is meant for instances from the private constructor.
	 */
	public String fullDescription()
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		String header = "";
		String footer = "";
		//
		pw.println(ToolsVersion.getVersionString() + "\n");
		//
		HelpFormatter formatter = new HelpFormatter();
		formatter.printHelp(
			pw,
			formatter.getWidth(), 
			"PlotAnciFits [options]", 
			header, 
			options, 
			formatter.getLeftPadding(), 
			formatter.getDescPadding(), 
			footer);	
		pw.flush();
		return sw.toString();
	}
	
	/**
	 * Used by `main` only to print descriptions; every plotting field stays unset.
	 */
	private PlotAnciFits(Options options)
	{
		this.options = options;
	}
	
	/**
	 * Source of the lat, lon, radius and field arrays that every plot method reads by index, so
	 * index i means the same point in each array.
	 */
	private AnciFits f;
	private String basename;
	private double[] cameraPos;
	private String  colorBarFormat;
	/**
	 * Keyed by field name. Insertion order fixes the order of HTML rows, and the first key names
	 * the HTML file and its thumbnail.
	 */
	private LinkedHashMap<String,AnciFitsImage> imageMap;
	/**
	 * Bin size in degrees, handed to each `AnciFitsImage` when `addField` runs; the bins are
	 * allocated at that moment.
	 */
	private double resInDegrees;
	private double scaleFont;
	/**
	 * Multiplies every value before it is binned, added to statistics, or colored, so ramps and
	 * the HTML summary are all in scaled units.
	 */
	private double scaleUnits;
	
	/**
	 * Specify camera properties (as a {@code {cameraX,cameraY,cameraZ}} array.  
	 * Default is to place the camera in the direction of the center of the plotted area, 
	 * backed out far enough to keep the area in view.<p>
	 * Note that currently this method only has an effect for OBJ plots, not latitude/longitude plots.
	 */
	public void setCameraPos(double[] cameraPos)
	{
		this.cameraPos = cameraPos;
	}
	
	/**
	 * Provide a format specifier for the color bar.  Default is "%g".
	 */
	public void setColorBarFormat(String colorBarFormat)
	{
		this.colorBarFormat = colorBarFormat;
	}
	
	/**
	 * Scale the values in the FITS file by this factor.  Default is no scaling.
	 */
	public void setScaleUnits(double scale)
	{
		this.scaleUnits = scale;
	}
	
	/**
	 * Allows scaling the size of text ({@code scaleFont > 1} means larger text).  Default is no scaling.
	 */
	public void setScaleFont(double scale)
	{
		this.scaleFont = scale;
	}
	
	/**
	 * Holds one field's output image, its overall statistics, and a lat/lon grid of per-bin
	 * statistics. Plain fields use `statsMap`. Angle fields use `statsSinMap` and `statsCosMap`,
	 * built with identical keys, so that angles such as 350 and 10 average near 0 rather than 180.
	 */
	private 	class AnciFitsImage
	{
		String field;
		BufferedImage image;
		boolean circular;
		DescriptiveStatistics stats;
		NavigableMap<Double, NavigableMap<Double, DescriptiveStatistics>> statsMap;
		NavigableMap<Double, NavigableMap<Double, DescriptiveStatistics>> statsSinMap;
		NavigableMap<Double, NavigableMap<Double, DescriptiveStatistics>> statsCosMap;
		
		public AnciFitsImage(String field, double resInDegrees, boolean circular)
		{
			this.field = field;
			this.stats = new DescriptiveStatistics();
			this.circular = circular;
			if (circular)
			{
				statsSinMap = new TreeMap<>();
				statsCosMap = new TreeMap<>();
			}
			else
			{
				statsMap = new TreeMap<>();
			}
			
			// With 1-degree bins this gives 180 latitude rows and 360 longitude columns. Because
			// the loops compare an int to a double, a resolution that does not divide evenly
			// rounds up: 0.7 gives 180/0.7 = 257.14, so 258 rows, the last centered at 90.25.
			double latBins = 180./resInDegrees;
			double lonBins = 360./resInDegrees;
			for (int i=0; i<latBins; i++)
			{
				// Keys are bin centers, starting at -90 + res/2 (for example -89.5 with 1-degree
				// bins), which is what the `ceilingKey` lookups in `add` and `get` depend on.
				double lat = -90. + (i+0.5)*resInDegrees;
				if (circular)
				{
					NavigableMap<Double, DescriptiveStatistics> lonMap;
					lonMap = new TreeMap<>();
					statsSinMap.put(lat, lonMap);
					for (int j=0; j<lonBins; j++)
					{
						// Longitude centers start at res/2 and run on the 0 to 360 scale.
						double lon = (j+0.5)*resInDegrees;
						lonMap.put(lon, new DescriptiveStatistics());
					}

					lonMap = new TreeMap<>();
					statsCosMap.put(lat, lonMap);
					for (int j=0; j<lonBins; j++)
					{
						double lon = (j+0.5)*resInDegrees;
						lonMap.put(lon, new DescriptiveStatistics());
					}
				}
				else
				{
					NavigableMap<Double, DescriptiveStatistics> lonMap;
					lonMap = new TreeMap<>();
					statsMap.put(lat, lonMap);
					for (int j=0; j<lonBins; j++)
					{
						double lon = (j+0.5)*resInDegrees;
						lonMap.put(lon, new DescriptiveStatistics());
					}
				}
			}
		}
		
		/**
		 * A value goes to the first bin whose center is at or above it, so with 1-degree bins lat
		 * 10.7 lands in the 11.5 bin. Values past the last center go to the last bin, and
		 * longitudes below the first center go to the first. Negative longitudes are taken onto
		 * the 0 to 360 scale.
		 */
		public void add(double lat, double lon, double value)
		{
			// A single shift, so -10 becomes 350; a value below -360 stays negative and falls into
			// the first column.
			if (lon < 0) lon += 360.;
			if (circular)
			{
				Double binLat = statsSinMap.ceilingKey(lat);
				if (binLat == null) binLat = statsSinMap.lastKey();
				NavigableMap<Double, DescriptiveStatistics> lonSinMap = statsSinMap.get(binLat);
				Double binLon = lonSinMap.ceilingKey(lon);
				if (binLon == null) binLon = lonSinMap.lastKey();
				DescriptiveStatistics sinStats = lonSinMap.get(binLon);
				// Non-finite values are skipped, so a bin that receives none keeps empty
				// statistics, and its mean is NaN. The stored values are the sine and cosine of
				// the value taken as degrees.
				if (Double.isFinite(value)) sinStats.addValue(Math.sin(Math.toRadians(value)));
				// Reuses `binLat` and `binLon` found in the sine grid. This works only because
				// both grids were built with the same keys.
				NavigableMap<Double, DescriptiveStatistics> lonCosMap = statsCosMap.get(binLat);
				DescriptiveStatistics cosStats = lonCosMap.get(binLon);
				if (Double.isFinite(value)) cosStats.addValue(Math.cos(Math.toRadians(value)));
			}
			else
			{
				Double binLat = statsMap.ceilingKey(lat);
				if (binLat == null) binLat = statsMap.lastKey();
				NavigableMap<Double, DescriptiveStatistics> lonMap = statsMap.get(binLat);
				Double binLon = lonMap.ceilingKey(lon);
				if (binLon == null) binLon = lonMap.lastKey();
				DescriptiveStatistics stats = lonMap.get(binLon);
				if (Double.isFinite(value)) stats.addValue(value);
			}
				
			// The overall statistics take the raw value for both kinds of field, so for angles
			// they hold degrees, not sines. They feed the linear ramp limits and the HTML summary.
			if (Double.isFinite(value)) stats.addValue(value);
		}
		
		/**
		 * Returns the mean of the bin found the same way as in `add`, or NaN for an empty bin.
		 * Unlike `add`, it does not shift `lon`, so callers pass the 0 to 360 scale, as
		 * `plotGlobal` does.
		 */
		public double get(double lat, double lon)
		{
			if (circular)
			{
				Double binLat = statsSinMap.ceilingKey(lat);
				if (binLat == null) binLat = statsSinMap.lastKey();
				NavigableMap<Double, DescriptiveStatistics> lonSinMap = statsSinMap.get(binLat);
				Double binLon = lonSinMap.ceilingKey(lon);
				if (binLon == null) binLon = lonSinMap.lastKey();
				DescriptiveStatistics sinStats = lonSinMap.get(binLon);
				double sin = sinStats.getMean();
				NavigableMap<Double, DescriptiveStatistics> lonCosMap = statsCosMap.get(binLat);
				DescriptiveStatistics cosStats = lonCosMap.get(binLon);
				double cos = cosStats.getMean();
				// Circular mean: atan2 of the mean sine and mean cosine. For values 350 and 10 the
				// mean sine is 0 and the mean cosine is about 0.985, giving 0.
				double angle = Math.toDegrees(Math.atan2(sin, cos));
				// `atan2` returns -180 to 180, and this moves the result onto the 0 to 360 hue
				// ramp; -30 becomes 330.
				if (angle < 0)
				{
					angle += 360.;
				}
				return angle;
			}
			else
			{
				Double binLat = statsMap.ceilingKey(lat);
				if (binLat == null) binLat = statsMap.lastKey();
				NavigableMap<Double, DescriptiveStatistics> lonMap = statsMap.get(binLat);
				Double binLon = lonMap.ceilingKey(lon);
				if (binLon == null) binLon = lonMap.lastKey();
				DescriptiveStatistics stats = lonMap.get(binLon);
				return stats.getMean();
			}
		}
	}
	
	/**
	 * Sets the same defaults the option help describes. `basename` is the file name without
	 * directory or extension, and it appears in titles and output file names.
	 */
	public PlotAnciFits(AnciFits f, double resInDegrees)
	{
		this.f = f;
		this.resInDegrees = resInDegrees;
		
		imageMap = new LinkedHashMap<>();
		basename = FilenameUtils.getBaseName(f.getFilename());
		
		cameraPos = null;
		colorBarFormat = "%g";
		scaleUnits = 1.;
		scaleFont = 1.;
	}
	
	/**
	 * The three tilt-direction names, matched ignoring case, are treated as angles in degrees.
	 * Each entry allocates one statistics object per bin (64,800 at 1 degree, twice that for
	 * angles). Adding the same name again replaces the entry but keeps its original position.
	 */
	public void addField(String field)
	{
		boolean circularColor = field.equalsIgnoreCase("FACETTILTDIRECTION") || field.equalsIgnoreCase("MEANTILTDIRECTION") || field.equalsIgnoreCase("RELATIVETILTDIRECTION");
		imageMap.put(field, new AnciFitsImage(field, resInDegrees, circularColor));
	}
	
	/**
	 * Chooses the binned global map or the tiled local map from `f.isGlobal()` and stores the
	 * result on each entry.
	 */
	public void plot()
	{
		for (String field : imageMap.keySet())
		{
			AnciFitsImage fitsImage = imageMap.get(field);
			if (f.isGlobal())
			{				
				fitsImage.image = plotGlobal(fitsImage);
			}
			else
			{
				fitsImage.image = plotLocal(fitsImage);
			}
		}
	}
	
	/**
	 * Converts each point to Cartesian form to find a center and the largest distance from it,
	 * aims an orthographic projection there, then fills one tessellation tile per point with that
	 * point's color.
	 */
	private BufferedImage plotLocal(AnciFitsImage fitsImage)
	{	
		float[] lats = f.getLats();
		float[] lons = f.getLons();
		float[] rads = f.getRads();
		float[] values;
		// "RADIUS" is read from the radius array rather than from a named column; `main` accepts
		// it without `checkName`.
		if (fitsImage.field.equals("RADIUS"))
		{
			values = rads;
		}
		else
		{
			values = f.get(fitsImage.field);
		}
		
		DescriptiveStatistics xStats = new DescriptiveStatistics();
		DescriptiveStatistics yStats = new DescriptiveStatistics();
		DescriptiveStatistics zStats = new DescriptiveStatistics();
		DescriptiveStatistics rStats = new DescriptiveStatistics();
		List<UnwritableVectorIJK> points = new ArrayList<>();
		for (int i=0; i<lats.length; i++)
		{
			LatitudinalVector lv = new LatitudinalVector(rads[i], Math.toRadians(lats[i]), Math.toRadians(lons[i]));
			UnwritableVectorIJK v = CoordConverters.convert(lv);
			points.add(v);
			xStats.addValue(v.getI());
			yStats.addValue(v.getJ());
			zStats.addValue(v.getK());
			rStats.addValue(rads[i]);
			fitsImage.stats.addValue(values[i]*scaleUnits);
		}
		
		// The center is the mean of the Cartesian positions, converted back to latitudinal form,
		// so points on both sides of longitude 0 do not pull the center to the far side.
		UnwritableVectorIJK centerXYZ = new UnwritableVectorIJK(xStats.getMean(), yStats.getMean(), zStats.getMean());
		LatitudinalVector centerPoint = CoordConverters.convertToLatitudinal(centerXYZ);
		
		double halfExtent = 0.;
		for (UnwritableVectorIJK point : points)
		{
			double dist = point.getSeparation(centerXYZ);
			if (dist > halfExtent)
			{
				halfExtent = dist;
			}
		}
		
		PlotConfig config = new PlotConfig();
		if (scaleFont != 1.)
		{
			config.setTitleFont(config.getTitleFont().deriveFont((float) (config.getTitleFont().getSize()*scaleFont)));
			config.setAxisFont(config.getAxisFont().deriveFont((float) (config.getAxisFont().getSize()*scaleFont)));
		}
		config.setRightMargin(120);	// make room for color bar
		config.setTitle(String.format("%s\n%s", basename, fitsImage.field));
		Projection p = new ProjectionOrthographic(config.getWidth(), config.getHeight(), centerPoint);
		((ProjectionOrthographic) p).setRadius(Math.max(0.5, 0.6/halfExtent));
		// Graticule spacing in degrees. The lines are drawn after the tiles, so they sit on top of
		// them.
		double lonTick = 5;
		double latTick = 5;
		AxisX xLowerAxis = new AxisX(centerPoint.getLongitude()-halfExtent, centerPoint.getLongitude()+halfExtent, "Approximate Longitude (degrees)", StringUtils.toDegreesELon("%.0f"));
		AxisY yLeftAxis = new AxisY(centerPoint.getLatitude()-halfExtent, centerPoint.getLatitude()+halfExtent, "Approximate Latitude (degrees)",  StringUtils.toDegreesLat("%.0f"));
		MapPlot canvas = new MapPlot(config, p);
		canvas.setAxes(xLowerAxis, yLeftAxis);
		canvas.drawAxes();
			
		ColorRamp ramp;
		// Angle fields get a fixed 0 to 360 hue ramp, so a given direction always has the same
		// hue. Other fields span the data minimum and maximum.
		if (fitsImage.circular)
		{
			ramp = ColorRamp.createHue(0, 360);
		}
		else
		{
			double max = fitsImage.stats.getMax();
			double min = fitsImage.stats.getMin();
			ramp = ColorRamp.createLinear(min, max);
		}
		// Placed in the 120-pixel right margin reserved above, starting 5 pixels in and 10 pixels
		// wide.
		canvas.drawColorBar(new Rectangle(canvas.getPageWidth()-config.getRightMargin()+5, config.getTopMargin(), 10, config.getHeight()), ramp, 9, colorBarFormat);
		
		double gsd = f.getGroundSampleDistance();
		// Built from the mean radius and the ground sample distance. Each point is mapped to the
		// tile that contains it, and that tile's four vertices, in radians, form the polygon
		// filled with the point's color.
		AbrateTessellation abt = AbrateTessellation.getTessellation(rStats.getMean(), gsd);
		for (int i=0; i<lats.length; i++)
		{
			LatitudinalVector lv = new LatitudinalVector(rads[i], Math.toRadians(lats[i]), Math.toRadians(lons[i]));
			long tileNumber = abt.tileNumber(lv.getLongitude(), lv.getLatitude());
			List<Point2D> outline = new ArrayList<>();
			for (int ii=0; ii<4; ii++)
			{
				lv = abt.tileVertex(tileNumber, ii);
				outline.add(new Point2D.Double(lv.getLongitude(), lv.getLatitude()));
			}

			canvas.plot(ramp.getColor(values[i]*scaleUnits), ramp, outline);
		}
		
		// Loops in radians: latitude from -90 up to but not including 90, longitude from 0 up to
		// but not including 360, both in 5-degree steps.
		for (double lat=-Math.PI/2; lat<Math.PI/2; lat+=Math.toRadians(latTick))
		{
			canvas.drawLatitudeLine(lat, Math.toRadians(0.05));
		}
		for (double lon=0; lon<2.*Math.PI; lon+=Math.toRadians(lonTick))
		{
			canvas.drawLongitudeLine(lon, Math.toRadians(0.5));
		}

		return canvas.getImage();
	}
	
	/**
	 * Bins every point first. The canvas then samples `func` over the axis range, and each sample
	 * returns a bin mean, so pixel density comes from the canvas and value resolution from
	 * `resInDegrees`.
	 */
	private BufferedImage plotGlobal(AnciFitsImage fitsImage)
	{	
		float[] lat = f.getLats();
		float[] lon = f.getLons();
		float[] values = fitsImage.field.equals("RADIUS") ? f.getRads() : f.get(fitsImage.field);
		
		for (int i=0; i<lat.length; i++)
		{
			fitsImage.add(lat[i], lon[i], values[i]*scaleUnits);
		}
		
		// The x axis runs from 0 to 2π radians, with seven labels 0E through 360E every 60
		// degrees; the y labels fall every 30 degrees from -90 to 90.
		AxisX xLowerAxis = new AxisX(0, 2.*Math.PI, "Longitude (degrees)");
		NavigableMap<Double, String> labels = new TreeMap<>();
		for (double key=0; key<=360; key+=60)
		{
			labels.put(Math.toRadians(key), String.format("%.0fE", key));
		}
		xLowerAxis.setTickLabels(labels);
		AxisY yLeftAxis = new AxisY(-Math.PI/2., Math.PI/2., "Latitude (degrees)",  StringUtils.toDegreesLat("%.0f"));
		labels = new TreeMap<>();
		for (double key=-90; key<=90; key+=30)
		{
			labels.put(Math.toRadians(key), StringUtils.toDegreesLat("%.0f").value(Math.toRadians(key)));
		}
		yLeftAxis.setTickLabels(labels);
		
		MultivariateFunction func = new MultivariateFunction() 
		{
			@Override
			public double value(double[] point) 
			{
				// `point[0]` is longitude and `point[1]` latitude, both in radians. They are
				// converted to degrees and swapped into the (lat, lon) order that `get` expects.
				double value = fitsImage.get(Math.toDegrees(point[1]), Math.toDegrees(point[0]));
				return value;
			}
		};

		PlotConfig config = new PlotConfig();
		if (scaleFont != 1.)
		{
			config.setTitleFont(config.getTitleFont().deriveFont((float) (config.getTitleFont().getSize()*scaleFont)));
			config.setAxisFont(config.getAxisFont().deriveFont((float) (config.getAxisFont().getSize()*scaleFont)));
		}
		config.setRightMargin(120);	// make room for color bar
		config.setTitle(String.format("%s\n%s", basename, fitsImage.field));
		Projection proj = new ProjectionRectangular(config.getWidth(), config.getHeight(), xLowerAxis, yLeftAxis, 0);
		MapPlot canvas = new MapPlot(config, proj);
		canvas.setAxes(xLowerAxis, yLeftAxis);
		canvas.drawAxes();
		
		ColorRamp ramp;
		if (fitsImage.circular)
		{
			ramp = ColorRamp.createHue(0, 360);
		}
		else
		{
			// The ramp limits come from the raw point values, not the bin means, so means always
			// fall inside the ramp.
			double max = fitsImage.stats.getMax();
			double min = fitsImage.stats.getMin();
			ramp = ColorRamp.createLinear(min, max);
		}
		canvas.plot(func, ramp, xLowerAxis, yLeftAxis);
		canvas.drawColorBar(new Rectangle(canvas.getPageWidth()-config.getRightMargin()+5, config.getTopMargin(), 10, config.getHeight()), ramp, 9, colorBarFormat);

		return canvas.getImage();
	}
	
	/**
	 * Renders each field on the same shape model. The first call fills `cameraPos` when it is
	 * null, so later fields reuse that camera.
	 */
	public void plotOBJ(String filename, int size)
	{
		for (String field : imageMap.keySet())
		{
			AnciFitsImage fitsImage = imageMap.get(field);
			plotOBJ(fitsImage, filename, size);
		}
	}
	
	/**
	 * Colors OBJ cells by facet number. Cell i gets scalar `facets[i]`, and lookup entry
	 * `facets[i]` gets the color of `values[i]`, so the table maps a facet number to a color
	 * rather than a value to a color.
	 */
	private void plotOBJ(AnciFitsImage fitsImage, String filename, int size)
	{
		int[] facets = f.getFacets();	// assume contiguous starting at zero
		float[] values = fitsImage.field.equals("RADIUS") ? f.getRads() : f.get(fitsImage.field);
		
		DescriptiveStatistics xStats = new DescriptiveStatistics();
		DescriptiveStatistics yStats = new DescriptiveStatistics();
		DescriptiveStatistics zStats = new DescriptiveStatistics();
		vtkFloatArray cellData = new vtkFloatArray();
		for (int i=0; i<facets.length; i++)
		{
	        cellData.InsertNextValue(facets[i]);
			fitsImage.stats.addValue(values[i]*scaleUnits);
			
			// Per-facet Cartesian positions, averaged below to aim the default camera.
			double[] xyz = MathUtil.latrec(new LatLon(f.getLats()[i], f.getLons()[i], f.getRads()[i]).toRadians());
			xStats.addValue(xyz[0]);
			yStats.addValue(xyz[1]);
			zStats.addValue(xyz[2]);
		}
		
		// Fixed render size in pixels, also used to place the text. The `size` argument does not
		// change it; it only affects camera distance.
		int w = 1024;
		int h = 1024;

		double max = fitsImage.stats.getMax();
		double min = fitsImage.stats.getMin();

		vtkPolyData polydata;
		try 
		{
			// On failure the stack trace is printed and this field's image is left unset.
			polydata = PolyDataUtil.loadOBJShapeModel(filename);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}

		vtkLookupTable lut = new vtkLookupTable();
		// One entry per value. The entries are filled at index `facets[i]`, so facet numbers must
		// lie in 0 to `values.length`-1.
		lut.SetNumberOfTableValues(values.length);
		lut.Build();
		
		// This separate 256-entry table only drives the scalar bar. Its range carries the data min
		// and max (or 0 to 360 for angles) for the labels.
		vtkLookupTable colorBarLut = new vtkLookupTable();
		colorBarLut.SetNumberOfTableValues(256);
		colorBarLut.SetTableRange(fitsImage.circular ? 0 : min, fitsImage.circular ? 360 : max);
		colorBarLut.Build();

        ColorRamp ramp;
		if (fitsImage.circular)
		{
			ramp = ColorRamp.createHue(0, 360);
		}
		else
		{
			ramp = ColorRamp.createLinear(min, max);
		}
		for (int i=0; i<values.length; i++)
		{
	        Color color = ramp.getColor(values[i]*scaleUnits);
			// Dividing by 255 converts `Color` channels to the 0 to 1 range that VTK tables use.
			lut.SetTableValue(facets[i], color.getRed()/255., color.getGreen()/255., color.getBlue()/255., color.getAlpha()/255.);
		}
		
		// The ramp is rebuilt over 0 to 255, so table index i picks its color directly. The 256
		// bar entries run through the ramp's colors from low to high, while the range set above
		// supplies the labels.
		if (fitsImage.circular)
		{
			ramp = ColorRamp.createHue(0, 255);
		}
		else
		{
			ramp = ColorRamp.createLinear(0, 255);
		}
		for (int i=0; i<colorBarLut.GetNumberOfTableValues(); i++)
		{
	        Color color = ramp.getColor(i);
	        colorBarLut.SetTableValue(i, color.getRed()/255., color.getGreen()/255., color.getBlue()/255., color.getAlpha()/255.);
		}

		polydata.GetCellData().SetScalars(cellData);

		vtkPolyDataMapper mapper = new vtkPolyDataMapper();
		mapper.SetInputData(polydata);
		// A scalar range of 0 to n-1 over an n-entry table maps scalar k to entry k; with 1000
		// facets, facet 42 is drawn from entry 42.
		mapper.SetScalarRange(0, facets.length-1);
		mapper.SetLookupTable(lut);

        vtkActor actor = new vtkActor();
		actor.SetMapper(mapper);

		vtkScalarBarActor scalarBar = new vtkScalarBarActor();
		scalarBar.SetLookupTable(colorBarLut);
		scalarBar.SetTitle(String.format("%s", fitsImage.field));
		scalarBar.SetNumberOfLabels(10);
		
		vtkTextActor title = new vtkTextActor();
		title.SetInput(basename);
		title.GetTextProperty().SetFontSize(24);
		title.GetTextProperty().SetJustification(1);	// centered
		// Pixel positions in the 1024-pixel window: the title sits at 95% of the height, and the
		// observer text below sits at 5%.
		title.SetPosition(w/2., h*0.95);

		// Default camera: along the mean facet direction, at a distance of the mean's length plus
		// √2·size·gsd. With a mean 0.5 km from the center, size 512 and gsd 0.001 km, that is 0.5
		// + 0.724 = 1.224 km. The result is kept in the field.
		if (cameraPos == null)
		{
			cameraPos = new double[3];
			cameraPos[0] = xStats.getMean();
			cameraPos[1] = yStats.getMean();
			cameraPos[2] = zStats.getMean();
			double gsd = f.getGroundSampleDistance();
			double range = Math.sqrt(2)*size*gsd + MathUtil.vnorm(cameraPos);	// keep entire cube in view, assuming view angle of 70 deg
			MathUtil.unorm(cameraPos, cameraPos);
			MathUtil.vscl(range, cameraPos, cameraPos);
		}
			
		vtkCamera camera = new vtkCamera();
		camera.SetPosition(cameraPos[0], cameraPos[1], cameraPos[2]);
		// The focal point is the body center, so every view looks at the origin.
		camera.SetFocalPoint(0, 0, 0);
		camera.SetViewAngle(70);
		
		vtkTextActor observerLoc = new vtkTextActor();
		LatLon ll = MathUtil.reclat(cameraPos).toDegrees();
		// Latitude is printed as a magnitude with N or S, and exactly 0 prints as S.
		observerLoc.SetInput(String.format("lat %.2f %s, lon %.2f E, rad %.2f km", Math.abs(ll.lat), (ll.lat>0 ? "N" : "S"), ll.lon, ll.rad));
		observerLoc.GetTextProperty().SetFontSize(24);
		observerLoc.GetTextProperty().SetJustification(1);	// centered
		observerLoc.SetPosition(w/2., h*0.05);

		vtkRenderer renderer = new vtkRenderer();
		vtkRenderWindow renderWindow = new vtkRenderWindow();
		renderWindow.SetSize(w, h);
		renderWindow.AddRenderer(renderer);
		// Nothing is shown on screen; the interactor exists only so the orientation widget can be
		// enabled in the lower-left 40% of the view.
		renderWindow.SetOffScreenRendering(1);

		// create orientation widget
		vtkRenderWindowInteractor renderWindowInteractor = new vtkRenderWindowInteractor();
		renderWindowInteractor.SetRenderWindow(renderWindow);
		vtkAxesActor xyzAxes = new vtkAxesActor();
		vtkOrientationMarkerWidget widget = new vtkOrientationMarkerWidget();
		widget.SetOrientationMarker(xyzAxes);
		widget.SetInteractor(renderWindowInteractor);
		widget.SetViewport(0.0,0.0,0.4,0.4);
		widget.SetEnabled(1);

		renderer.AddActor(actor);
		renderer.AddActor2D(scalarBar);
		renderer.AddActor2D(title);
		renderer.AddActor2D(observerLoc);
		renderer.SetBackground(0.1, 0.2, 0.3);
		renderer.SetActiveCamera(camera);

		// write image
		renderWindow.Render();
		// Reads back the size actually rendered instead of assuming `w` and `h`.
		int[] renderSize = renderer.GetRenderWindow().GetSize();
		int width = renderSize[0];
		int height = renderSize[1];
		vtkUnsignedCharArray vtkPixelData = new vtkUnsignedCharArray();
		renderer.GetRenderWindow().GetPixelData(0, 0, width-1, height-1, 1, vtkPixelData, 0);
		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB); 
		int[] rgbArray = new int[width*height];
		double[] rgbFloat;
		int index, r, g, b;
		for (int y = 0; y < height; y++) // (VTK pixels have origin at lower left)
		{
			for (int x = 0; x < width; x++)
			{
				index = y * width + x;
				rgbFloat = vtkPixelData.GetTuple3(index);
				r = (int) rgbFloat[0];
				g = (int) rgbFloat[1];
				b = (int) rgbFloat[2];
				// VTK rows start at the bottom, so row y goes to row height-1-y; bottom row 0
				// becomes the top row of the image. The channels pack as 0xRRGGBB.
				rgbArray[(height-1-y)*width + x] = (r << 16) + (g << 8) + b;	// (BufferedImage has origin at upper left)
			}
		}
		
		canvas.setRGB(0, 0, width, height, rgbArray, 0, width);
		fitsImage.image = canvas;
		return;
	}
   
	/**
	 * Writes one PNG per field, a 128×128 thumbnail of the first only, and an HTML table. The page
	 * is named after the first field; basename `x` with field `SLOPE` gives `x_SLOPE.html`. At
	 * least one field must have been added, or `get(0)` throws.
	 */
	public void writeHTML(String outputDir)
	{
		List<AnciFitsImage> imageList = new ArrayList<>(imageMap.values());
		String htmlFile = String.format("%s%s%s_%s.html", outputDir, File.separator, basename, imageList.get(0).field);
		int thumbWidth = 128;
		int thumbHeight = 128;
		
	    try (PrintWriter pw = new PrintWriter(new BufferedOutputStream(new FileOutputStream(htmlFile))))
	    {
	    	pw.println("<!DOCTYPE html>\n"
	    		     + "<html>"
	    		     + "\n<title>" + basename + "</title>"
	    		     + "\n<body>"
	    		     + "\n<h1> page created:" + TimeUtil.now() + "</h1>");
	    	pw.println();
	    	pw.println("<table>");
	    	pw.println("<tr>");
    		// Links the FITS path exactly as it was given to `AnciFits`.
    		pw.printf("<td>FITS file <a href=\"%s\">%s</a></td>", f.getFilename(), basename);
	    	
	    	boolean needFirstThumbnail = true;
	    	for (AnciFitsImage image : imageList)
	    	{
	    		BufferedImage bi = image.image;
	    		String pngFile = String.format("%s_%s.png", basename, image.field);
		    	// Written into `outputDir`, while the `img` tag uses the bare name, so the page
		    	// only finds its images when it sits in the same directory.
		    	PlotCanvas.writeImage(String.format("%s%s%s", outputDir, File.separator, pngFile), bi);
		    	
		    	if (needFirstThumbnail)
		    	{
					BufferedImage img = new BufferedImage(thumbWidth, thumbHeight, BufferedImage.TYPE_INT_RGB); 
					// Scaled to a square whatever the source aspect ratio.
					img.createGraphics().drawImage(bi.getScaledInstance(thumbWidth, thumbHeight, Image.SCALE_SMOOTH), 0, 0, null);
					ImageIO.write(img, "png", new File(outputDir, FilenameUtils.getBaseName(pngFile)+"_thumb.png"));
		    		needFirstThumbnail = false;
		    	}

		    	pw.println("<tr>");
	    		pw.printf("<td><img src=\"%s\"></td>\n", pngFile);
				// The statistics summary spans several lines, and each line is printed followed by
				// a `<br>`.
				String[] lines = image.stats.toString().split("\\r?\\n");
				pw.println("<td><p style=\"font-size:24px\">");
				for (String line : lines)
				{
    				pw.printf("%s<br>", line);
				}
				pw.println("</td>");
	    	}

	    	pw.println("</table>\n</body>\n</html>");
	    } 
	    catch (IOException e) 
	    {
	        e.printStackTrace();
	        return;
	    }

		System.out.println("Wrote " + htmlFile);
	}
	
	public static void main(String[] args)
	{		
		// Loaded before any VTK class is used, in both OBJ and lat/lon modes.
		NativeLibraryLoader.loadAllVtkLibraries();
		
		Options options = new Options();
	        
		options.addOption(Option.builder("camera")
		 		.hasArg()
		        .desc("Set observer position for obj plots.  Specify X,Y,Z components as three floating point numbers separated by commas.  "
		        	+ "Camera will always point towards the body center.").build());
		
		options.addOption(Option.builder("colorBarFormat")
		 		.hasArg()
		        .desc("Format string for colorbar.  Default is " + "%g" + ".").build());
		
		options.addOption(Option.builder("field")
		 		.required()
		 		.hasArg()
		        .desc("Required.  Name of field to plot.").build());
		
	 	options.addOption(Option.builder("fits")
	 		 	.required()
		 		.hasArg()
		 		.desc("Required.  Name of ancillary FITS file to read.")
	 		 	.build());
		
	 	options.addOption(Option.builder("obj")
	 		 	.hasArg()
		 		.desc("If present, color facets of the supplied obj rather than create a lat/lon plot.")
	 		 	.build());
	 	
	 	options.addOption(Option.builder("outputDir")
		 		.hasArg()
		 		.desc("Directory to contain output files.  Default is working directory.").build());
	 	
	 	options.addOption(Option.builder("resolution")
		 		.hasArg()
		 		.desc("Resolution for global lat/lon plot, in degrees square.  Default is 1 degree grid elements.").build());
	 	
		options.addOption(Option.builder("scaleFont")
			    .hasArg()
			    .desc("Scale font for title and axes.  Default is " + "1" + ".").build());
				
		options.addOption(Option.builder("scaleUnits")
	   		 	.hasArg()
	   		 	.desc("Scale units in FITS file by this factor.  Default is " + "1" + ".").build());
	   		
	 	options.addOption(Option.builder("sigma")
		 		.hasArg()
		 		.desc("Name of sigma field to plot.").build());
	 	
		options.addOption(Option.builder("size")
	   		 	.hasArg()
		 		.desc("Size of one side of OBJ file, in pixels.  Default is " + "512" + ".").build());
			
		if (args.length == 0)
		{
			System.out.println(new PlotAnciFits(options).fullDescription());
			System.exit(0);
		}
	
		// Checked before parsing, so it works without the required options.
		for (String arg : args)
		{
			if (arg.equals("-shortDescription"))
			{
				System.out.println(new PlotAnciFits(options).shortDescription());
				System.exit(0);
			}	
		}
		
		CommandLine cl = null; 	
		try
		{	
			cl = new DefaultParser().parse(options, args);
		}
		catch (ParseException e)
		{
			System.out.println(e.getMessage());
			System.out.println(new PlotAnciFits(options).fullDescription());
			System.exit(0);
		}
		
		AnciFits f = new AnciFits(cl.getOptionValue("fits"));
		// Upper-cased with whitespace removed, so "mean tilt" becomes "MEANTILT". The sigma name
		// below is passed through unchanged.
		String field = cl.getOptionValue("field").toUpperCase().replaceAll("\\s+", "");
		
		if (!field.equals("RADIUS") && !f.checkName(field))
		{
			System.err.printf("Unknown field %s\n", field);
			System.err.println("Valid values are");
			for (String thisName : f.getColumnNames())
			{
				System.err.println(thisName);
			}
			System.exit(0);
		}
		
		// Needed before construction, because `addField` allocates the bins at this resolution.
		double resolution = cl.hasOption("resolution") ? Double.parseDouble(cl.getOptionValue("resolution")) : 1.;
		PlotAnciFits p = new PlotAnciFits(f, resolution);
		
		p.addField(field);
		
		// These are read only when plotting, so setting them after `addField` is enough.
		if (cl.hasOption("colorBarFormat")) p.setColorBarFormat(cl.getOptionValue("colorBarFormat"));
		if (cl.hasOption("scaleFont")) p.setScaleFont(Double.parseDouble(cl.getOptionValue("scaleFont")));
		if (cl.hasOption("scaleUnits")) p.setScaleUnits(Double.parseDouble(cl.getOptionValue("scaleUnits")));
		
		if (cl.hasOption("sigma"))
		{
			if (!f.checkName(cl.getOptionValue("sigma")))
			{
				System.err.printf("Unknown sigma field %s\n", cl.getOptionValue("sigma"));
				System.err.println("Valid values are");
				for (String thisName : f.getColumnNames())
				{
					System.err.println(thisName);
				}
				System.exit(0);
			}
			// The sigma field becomes the second entry and follows the same plotting path, so it
			// is drawn and listed after the main field.
			p.addField(cl.getOptionValue("sigma"));
		}
		
		if (cl.hasOption("obj"))
		{
			if (cl.hasOption("camera"))
			{
				// The first three comma-separated numbers are used and any extras are ignored;
				// fewer than three throws an array index exception.
				String[] params = cl.getOptionValue("camera").split(",");
				double[] cameraPos = new double[3];
				for (int i=0; i<3; i++)
				{
					cameraPos[i] = Double.valueOf(params[i].trim());
				}
				p.setCameraPos(cameraPos);
			}
			
			// Only affects the default camera distance.
			int size = cl.hasOption("size") ? Integer.parseInt(cl.getOptionValue("size")) : 512;
	
			p.plotOBJ(cl.getOptionValue("obj"), size);
		}
		else
		{
			p.plot();
		}
			
		// The directory is created only when the option is given, after plotting and before
		// `writeHTML` writes into it.
		String outputDir = ".";
		if (cl.hasOption("outputDir"))
		{
			outputDir = cl.getOptionValue("outputDir");
			File file = new File(outputDir);
			if (!file.exists()) 
			{
				file.mkdirs();
			}
		}
		
		p.writeHTML(outputDir);
		
		return;
	}
}
