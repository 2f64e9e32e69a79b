/*
 * Writes one CSV row per mesh cell, combining per-cell geometry from CellInfo with precomputed
 * tilt columns and normal uncertainties. writeToAscii opens the file and hands the writer to
 * writeTiltandErrors. That method writes three padded preamble lines and a header, then one row
 * per cell, and closes the writer itself. Null or NaN values are written as NA.
 */
package fennebex.util;

import fennebex.tools.Shape2Tilt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import vtk.vtkIdList;
import vtk.vtkOctreePointLocator;
import vtk.vtkPolyData;

public class TiltWriter {
	
	public static void writeToAscii(File outTabFile, double tiltRadius, vtkOctreePointLocator pointLocator, vtkPolyData polydata, double[][] tiltForPlanes, double[][] normalUncertainty, boolean verbose, Shape2Tilt.TiltErrorEvaluation  tiltMethod) throws IOException
	{
		System.out.println(StringUtil.timenow() +" TiltWriter.writeToAscii()");
		
		// Write resulting tilt values to file
		try (BufferedWriter out = new BufferedWriter(new FileWriter(outTabFile))) {
			writeTiltandErrors(out,  tiltRadius,  pointLocator,  polydata,  tiltForPlanes, normalUncertainty, verbose, tiltMethod);
		}
		
	} //writeToAscii()
	
	/**
	 * After this returns the writer has been closed, so callers cannot write anything more to it.
	 */
	public static void writeTiltandErrors(BufferedWriter out, double tiltRadius, vtkOctreePointLocator pointLocator, vtkPolyData polydata, double[][] tiltArray, double[][] normalUncertainty, boolean verbose, Shape2Tilt.TiltErrorEvaluation  tiltMethod) throws IOException {
		// The 30 header entries must stay in the same order as the 30 values added to each row
		// below.
		List<String> cols = new ArrayList<>();
		cols.add("X (km)");
		cols.add("Y (km)");
		cols.add("Z (km)");
		cols.add("Latitude (deg)");
		cols.add("Longitude (deg)");
		cols.add("Radius (km)");
		cols.add(FennebexDataType.NORMAL_VECTOR_X.getHeaderValueWithUnits());
		cols.add(FennebexDataType.NORMAL_VECTOR_Y.getHeaderValueWithUnits());
		cols.add(FennebexDataType.NORMAL_VECTOR_Z.getHeaderValueWithUnits());
		cols.add(FennebexDataType.AREA.getHeaderValueWithUnits());
		cols.add(FennebexDataType.FACET_TILT.getHeaderValueWithUnits());
		cols.add(FennebexDataType.FACET_TILT_DIRECTION.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_AVG.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_VARIATION.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_AVG_DIRECTION.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_DIRECTION_VARIATION.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_RELATIVE.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_RELATIVE_DIRECTION.getHeaderValueWithUnits());
		cols.add(FennebexDataType.RELATIVE_HEIGHT.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.NORMALX_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.NORMALY_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.NORMALZ_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.AREA_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_AVG_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_AVG_DIRECTION_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_RELATIVE_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_RELATIVE_DIRECTION_UNCERTAINTY.getHeaderValueWithUnits());
		cols.add(FennebexDataType.TILT_DIRECTION_UNCERTAINTY.getHeaderValueWithUnits()); //for tilt direction uncertainty
		cols.add(FennebexDataType.RELATIVE_HEIGHT_UNCERTAINTY.getHeaderValueWithUnits());
		//write headers	
		String dl=",";
		// Builds 30 comma-separated %30s fields, so each header is right-aligned in at least 30
		// characters; the resulting length is used to pad the preamble lines to the same width.
		StringJoiner formatPart = new StringJoiner(dl);
		for (int i=0; i<cols.size(); i++) {
			formatPart.add("%30s");
		}
		String[] dataPart = cols.toArray(new String[0]);
		String columnDescriptions = String.format(formatPart.toString(), (Object[]) dataPart);

		out.write(padString(String.format("%-26s %-21s","Target","Unknown"),columnDescriptions.length()) + "\r\n");
		// tiltRadius is multiplied by 1000 to report meters, so it is taken to be in kilometers.
		out.write(padString(String.format("%-26s %-21s","Tilt Radius (meters)",String.valueOf(tiltRadius*1000.0)),columnDescriptions.length()) + "\r\n");
		out.write(padString(String.format("%-26s %-21s","Tilt Method:",tiltMethod.toString()),columnDescriptions.length()) + "\r\n");
		out.write(columnDescriptions + "\r\n");
		out.flush();

		int numCells = (int)polydata.GetNumberOfCells();
		vtkIdList cellPointIDS = new vtkIdList();
		int pctComplete=0;
		for (int ii=0; ii<numCells; ii++) {		
			// Prints whenever the integer percentage goes up; for example with 200 cells, ii 3
			// gives 300/200 = 1 percent. With zero cells the loop never runs, so there is no
			// division by zero.
			if (pctComplete<100*ii/numCells) {
				pctComplete=100*ii/numCells;
				System.out.printf("%s: %d cells written (%d%% complete)\n", new Date(), ii,pctComplete);
			}
			// tiltArray is indexed [column][cell], so each Tilt column needs at least numCells
			// entries, and normalUncertainty needs one row per cell.
			CellInfo ci = CellInfo.getCellInfo(polydata, ii, cellPointIDS, true);
			
			List<Double> row = new ArrayList<>();
			row.add(ci.center[0]);
			row.add(ci.center[1]);
			row.add(ci.center[2]);
			row.add(ci.latitude);
			row.add(ci.longitude);
			row.add(ci.radius);
			row.add(ci.normal[0]);
			row.add(ci.normal[1]);
			row.add(ci.normal[2]);
			row.add(ci.area);
			row.add(ci.tiltDeg);
			
			row.add(ci.tiltDirDeg);
			
			row.add(tiltArray[Tilt.MEAN_TILT.getCol()][ii]);
			row.add(tiltArray[Tilt.TILT_STD.getCol()][ii]);

			// The mean direction is rebuilt from the averaged sine and cosine, and negative angles
			// are moved into 0 to 360; for example sine -1 and cosine 0 gives -90, written as 270.
			double meanTiltDirection = Math.toDegrees(Math.atan2(tiltArray[Tilt.SIN_AVG_TILTDIR.getCol()][ii],tiltArray[Tilt.COS_AVG_TILTDIR.getCol()][ii]));
			if (meanTiltDirection<0) meanTiltDirection+=360;
			row.add(meanTiltDirection);

			row.add(tiltArray[Tilt.TILTDIR_STD.getCol()][ii]);
					
			row.add(tiltArray[Tilt.REL_TILT.getCol()][ii]);

			double relativeTiltDirection = Math.toDegrees(Math.atan2(tiltArray[Tilt.SIN_REL_TILTDIR.getCol()][ii],tiltArray[Tilt.COS_REL_TILTDIR.getCol()][ii]));
			if (relativeTiltDirection<0) relativeTiltDirection+=360;
			row.add(relativeTiltDirection);

			row.add(tiltArray[Tilt.MAX_HT.getCol()][ii]);
			
			row.add(tiltArray[Tilt.TILT_UNCERT.getCol()][ii]);

			// Scales the area by the ratio of the norms; for example area 2, uncertainty norm 0.01
			// and normal norm 1 give 0.02.
			double areaUncertainty = ci.area*MathUtil.vnorm(normalUncertainty[ii])/MathUtil.vnorm(ci.normal); //Assuming that delta a = a*delta(norm(ni))/norm(ni)
			
			row.add(normalUncertainty[ii][0]); //NX
			row.add(normalUncertainty[ii][1]); //NY
			row.add(normalUncertainty[ii][2]); //NZ
			row.add(areaUncertainty);
			
			row.add(tiltArray[Tilt.MEAN_TILT_UNCERT.getCol()][ii]);

			double meanTiltDirectionUncertainty = tiltArray[Tilt.MEAN_TILT_UNCERT.getCol()][ii];
			row.add(meanTiltDirectionUncertainty);

			double relativeTiltUncertainty = tiltArray[Tilt.REL_TILT_UNCERT.getCol()][ii];
			row.add(relativeTiltUncertainty);

			double relativeTiltDirectionUncertainty = tiltArray[Tilt.REL_TILT_UNCERT.getCol()][ii];
			row.add(relativeTiltDirectionUncertainty);

			double tiltDirectionUncertainty = tiltArray[Tilt.TILT_UNCERT.getCol()][ii];
			row.add(tiltDirectionUncertainty);
			row.add(tiltArray[Tilt.MAX_HT_UNCERT.getCol()][ii]);

			String rowOut = concatDToStringsWSep(row, dl);
			// Rows end in CRLF like the header lines, and each row is flushed as soon as it is
			// written.
			out.write(rowOut+"\r\n");
			out.flush();
		}
		out.flush();
		out.close();

	} //writeTiltandErrors()

	// Null or non-parsable values are written as "NA"
	private static String concatDToStringsWSep(List<Double> values, String separator) {
		// A separator is placed before every value except the first. NaN formats as text that
		// parses back to NaN, so it also becomes NA.
		StringBuilder sb = new StringBuilder();
		String sep = "";
		for (Double dToConvert : values) {
			if (dToConvert == null) {
				sb.append(sep).append("NA");
			} else {
				String formatD = "%.16f";
				String testConvert = String.format(formatD, dToConvert);
				double checkVal = StringUtil.parseSafeD(testConvert);
				if (Double.isNaN(checkVal)) {
					sb.append(sep).append("NA");
				} else {
					sb.append(sep).append(testConvert);
				}
			}
			sep = separator;
		}
		return sb.toString();
	} //concatDToStringsWSep()

	/**
	 * Appends spaces until str reaches maxLength, and returns longer strings unchanged; for
	 * example "abc" padded to 5 becomes "abc  ".
	 */
	private static String padString(String str, int maxLength) {
		while (str.length()<maxLength) {
			str+=" ";
		}
		return str;
	} //padString()
	
} //TiltWriter class
