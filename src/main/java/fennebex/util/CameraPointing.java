/*
 * Holds one camera pointing sample: an ephemeris time, a surface intercept vector, the pixel it
 * falls on, two computed ranges and a color. The sample is formatted as one comma-separated text
 * row. getHeader gives the matching column titles. toString converts the time to UTC through SPICE
 * and turns the intercept into longitude and latitude in degrees.
 */
package fennebex.util;

import java.awt.Color;

import spice.basic.SpiceErrorException;
import spice.basic.TDBTime;

public class CameraPointing {

	private double et;
	private double pixelX;
	private double pixelY;
	private Color color;
	private double[] intercept; //-XYZ
	private double lidarRangeCalculated;
	private double cameraRangeCalculated;
	
	public double getET() {
		return et;
	}
	public double getPixelX() {
		return pixelX;
	}
	public double getPixelY() {
		return pixelY;
	}
	public Color getColor() {
		return color;
	}
	
	public double getRangeFromCamera() {
		return cameraRangeCalculated;
	}
	public double getCalculatedRangeFromLidar() {
		return lidarRangeCalculated;
	}
	
	
	public CameraPointing(double et, double[] intercept, double pixelX, double pixelY, double lidarRangeCalculated, double cameraRangeCalculated, Color color) {
		this.et = et;
		// The array is kept by reference, so later changes by the caller show up in toString.
		this.intercept = intercept;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.lidarRangeCalculated = lidarRangeCalculated;
		this.cameraRangeCalculated = cameraRangeCalculated;
		this.color = color;
	}
	
	/**
	 * Widths line up with toString. "#" plus %23s spans the 24-wide UTC field, and the 40-wide
	 * "intercept XYZ" title covers three 12-wide numbers and their two ", " separators
	 * (12+2+12+2+12).
	 */
	public static String getHeader(String cameraName) {
		return String.format("# (0,0) is the upper left corner of the image\n" +
					         "#%23s, %40s, %12s, %12s, %8s, %8s, %28s, %28s",
					         "UTC",
					         "intercept XYZ",
					         "lon (deg)",
					         "lat (deg)",
					         "pixel X",
					         "pixel Y",
					         "Calculated Lidar Range (km)",
					         String.format("Calculated %s Range (km)", cameraName));
	}
	
	public String toString() {
		String utc = "";
		try {
			// Uses ISO day-of-year format with 6 decimal places on the seconds. On a SPICE error
			// the UTC column is left blank.
			utc = new TDBTime(et).toUTCString("ISOD",6);
		} catch (SpiceErrorException e) {
			e.printStackTrace();
		}
		// Longitude is printed before latitude, matching the header order.
		LatLon llr = MathUtil.reclat(intercept).toDegrees();
		return String.format("%24s, %12.8f, %12.8f, %12.8f, %12.8f, %12.8f, %8.2f, %8.2f, %28.8e, %28.8e", 
							  utc, 
							  intercept[0],
							  intercept[1],
							  intercept[2],
							  llr.lon,
							  llr.lat,
							  pixelX,
							  pixelY,
							  lidarRangeCalculated,
							  cameraRangeCalculated);
	}
	
	
}
