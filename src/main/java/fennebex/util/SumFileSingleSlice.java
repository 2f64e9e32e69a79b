package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Reads the geometry of one image from its SUM file, as MakeSumFile writes it: line 1 the picture
 * name, line 2 the UTC time, line 5 SCOBJ (spacecraft to body centre, body-fixed, km), lines 6 to
 * 8 the camera axes CX, CY and CZ in the body-fixed frame. Numbers may use Fortran D exponents and
 * may run together without blanks.
 */
public class SumFileSingleSlice {

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eEdD][-+]?\\d+)?");

	private String filename;
	private String timeString;
	private double[] scobj;
	private double[] cx;
	private double[] cz;

	public SumFileSingleSlice(String filename) {
		this.filename = filename;
	}

	public void loadSumfile() throws IOException, NumberFormatException {
		List<String> lines = FileUtils.readLines(new File(filename), "UTF-8");
		if (lines.size() < 8)
			throw new IOException(filename + " has " + lines.size() + " lines; a SUM file needs at least 8");
		timeString = lines.get(1).trim();
		scobj = vector(lines.get(4));
		cx = vector(lines.get(5));
		cz = vector(lines.get(7));
	}

	/** The first three numbers of a line. */
	private double[] vector(String line) {
		List<Double> values = new ArrayList<Double>();
		Matcher m = NUMBER.matcher(line);
		while (values.size() < 3 && m.find())
			values.add(Double.parseDouble(m.group().replace('D', 'E').replace('d', 'e')));
		if (values.size() < 3)
			throw new NumberFormatException("fewer than three numbers in line '" + line + "' of " + filename);
		return new double[] {values.get(0), values.get(1), values.get(2)};
	}

	/** UTC time of the image, line 2. */
	public String getTimeString() {
		return timeString;
	}

	/** CZ, the camera boresight in the body-fixed frame. */
	public double[] getBoresightDirection() {
		return cz.clone();
	}

	/**
	 * CX, the camera axis taken with the boresight to fix the camera orientation (the frame's x
	 * axis).
	 */
	public double[] getUpVector() {
		return cx.clone();
	}

	/** Spacecraft position relative to the body centre in the body-fixed frame: -SCOBJ. */
	public double[] getSpacecraftPosition() {
		return new double[] {-scobj[0], -scobj[1], -scobj[2]};
	}
}
