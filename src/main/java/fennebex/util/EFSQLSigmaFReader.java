package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * Reads a comma-separated sigma file. Each non-comment line becomes one float array, and lines may
 * have different lengths.
 */
public class EFSQLSigmaFReader implements SigmaFileReader {

	private static String delimiter = ",";
	private static String commentS = "#";

	@Override
	public List<float[]> getvertError(File sigmaFile) {
		List<float[]> sigmaValues = new ArrayList<float[]>();

		System.out.println("Reading sigma values from "+SigmaFileType.SPCSIGMA.toString()+" file:" + sigmaFile.getName());
		try {
			List<String> lines  = FileUtils.readLines(sigmaFile);

			for (int i = 0; i < lines.size(); i++) {
				String line = lines.get(i);
				// Only lines whose first character is '#' are skipped. An indented '#' is parsed
				// as data.
				if (line.startsWith(commentS)) {
					// Don't do anything with comments
				} else {
					String[] parts = line.split(delimiter);
					float[] values = new float[parts.length];
					for (int index = 0 ;index < parts.length; index++) {
						values[index] = Float.parseFloat(parts[index]);
					}
					sigmaValues.add(values);
				}
			}
		} catch (IOException e) {
			// A read failure is printed and an empty list is returned, since no lines have been
			// parsed yet.
			e.printStackTrace();
		}
		return sigmaValues;
	}

}
