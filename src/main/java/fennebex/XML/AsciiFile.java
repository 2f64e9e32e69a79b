package fennebex.XML;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * A text file written one record at a time, each record followed by a carriage-return linefeed
 * (the row delimiter the PDS products and the delimited FITS tables use). Creating an AsciiFile
 * replaces any file of that name. Write errors are thrown as UncheckedIOException.
 */
public class AsciiFile {

	private final String fileName;
	private BufferedWriter out;

	public AsciiFile(String fileName) {
		this.fileName = fileName;
		try {
			out = Files.newBufferedWriter(Paths.get(fileName), StandardCharsets.US_ASCII);
		} catch (IOException e) {
			throw new UncheckedIOException("Could not open " + fileName + " for writing", e);
		}
	}

	/**
	 * Writes one record and its delimiter. The int is the callers' position flag (0, or -1 for
	 * block padding); both write the record the same way.
	 */
	public void streamSToFile(String record, int flag) {
		try {
			out.write(record);
			out.write("\r\n");
		} catch (IOException e) {
			throw new UncheckedIOException("Could not write to " + fileName, e);
		}
	}

	/** Writes each string as one record. */
	public void lStringToFile(List<String> records, int flag) {
		for (String record : records) {
			streamSToFile(record, flag);
		}
	}

	/** Flushes and closes the file; closing again does nothing. */
	public void closeFile() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			throw new UncheckedIOException("Could not close " + fileName, e);
		}
		out = null;
	}
}
