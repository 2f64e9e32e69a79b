package fennebex.tools;

import fennebex.XML.AsciiFile;
import fennebex.pipeline.RunTool;
import fennebex.util.BatchSubmission;
import fennebex.util.BatchType;
import fennebex.util.StringUtil;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nom.tam.fits.AsciiTableHDU;
import nom.tam.fits.Fits;
import nom.tam.fits.FitsException;

import org.apache.commons.io.FileUtils;

/**
 * Command-line tool that rewrites a FITS file of ascii tables so each table row ends in \r\n. For
 * example, with NAXIS1 = 80 and NAXIS2 = 10, each row is written as 82 bytes and the header value
 * becomes 82.
 */
public class FormatFitsTable extends RunTool implements FENNEBEXTool{

	
	/**
	 * Static main uses this instance only to print the descriptions.
	 */
	private static final FormatFitsTable defaultObj = new FormatFitsTable(); 
	
	
	
	/**
	 * Used for short description option.
	 */
	@Override
	public String shortDescription() {
		String description = "Convert FITS Ascii table to PDS compliant format.";
		return description;
	}

	/**
	 * Used for general help documentation.
	 */
	@Override
	public String fullDescription() {
		StringBuilder builder = new StringBuilder();
		Arguments arguments = new Arguments();

		final JCommander inpCommand = new JCommander(arguments);
		inpCommand.setProgramName("FormatFitsTable");
		builder.append(arguments.commandDescription);
		inpCommand.getUsageFormatter().usage(builder);

		return builder.toString();
	}
	
	private static class Arguments {
		private final String commandDescription = "Take undelimited fits file(s) consisting of 1 or more ascii tables "
				+ "and adds row delimiters consisting of \r\n (carriage-return linefeed). "
				+ "For headers we cannot add a row delimiter because that breaks the FITS header format.  "
				+ "For the table itself the row delimiter is added after the number of bytes specified by NAXIS1. "
				+ "NAXIS1 needs to then be modified to account for two extra bytes from \r\n. Finally, "
				+ "2 * nrows bytes should be subtracted from the "
				+ "remaining bytes in order to fill out the rest of a 2880 fits block. "
				+ "If the output fits file is the same as the input fits file then the output is first written to a "
				+ "temporary file then copied over the input fits file. The temporary file is then deleted. "
				+ "If successful then the method returns the output fits filename, otherwise it returns null.";
		@Parameter(names = { "-help" }, help = true)
		private boolean help;

		@Parameter(names = { "-inFile" }, description = "path to fits ascii table file to be converted", required = true)
		private String inFile;
		
		@Parameter(names = { "-outFile" }, description = "path to formatted fits ascii table file. Can be same"
				+ " as input file in which case the input file will be overwritten.", required = true)
		private String outFile;

		@Parameter(names = { "--inputDir" }, description = "treat inFile as a directory if this argument exists."
				+ " outFile will be treated as an output directory."
				+ " Output filenames will be same as input filenames, which"
				+ " means files will be overwritten if outFile is the same as inFile", required = false)
		private boolean inputDir = false;
		
		@Parameter(names = { "--useGrid" }, description = "use GRIDEngine network if available. Only applies"
				+ " if inputDir is also enabled. GridEngine not utilized if inFile is a single file.", required = false)
		private boolean useGrid = false;
		
		@Parameter(names = { "-shortDescription" }, hidden = true)
		private boolean shortDescription = false;

	}
	
	/**
	 * Private, so the only instance is defaultObj.
	 */
	private FormatFitsTable(){
		
	}

	/**
	 * Formats a single fits ascii table file or, with --inputDir, every fits
	 * ascii table in a directory.
	 * 
	 * @param args
	 *            command line arguments.
	 *
	 * @throws IOException
	 *             if there is a problem reading/writing the fits files.
	 */
	public static void main(String args[]) throws IOException {


		// Checked before parsing because -inFile and -outFile are required, and parsing would fail
		// without them.
		for (String arg : args) {
			if (arg.equals("-shortDescription")) {
				System.out.println(defaultObj.shortDescription());
				System.exit(0);
			}
		}
		Arguments arg = new Arguments();
		JCommander command = new JCommander(arg);

		try {
			// A parse failure prints the help text and exits with status 1.
			command.parse(args);
		} catch (ParameterException ex) {
			System.out.println(defaultObj.fullDescription());
			System.out.println("Error parsing input arguments:");
			System.out.println(ex.getMessage());
			command = new JCommander(arg);
			System.exit(1);
		}

		// Display help if no arguments are given.
		if (args.length < 1 || arg.help) {
			System.out.println(defaultObj.fullDescription());
			System.exit(0);
		}
		
		System.out.println("Running FormatFitsTable");
		String inFile = arg.inFile;
		String outFile = arg.outFile;
		boolean useGrid = arg.useGrid;
		boolean inputAsDir = arg.inputDir;
		// Without --inputDir, inFile and outFile are single file paths.
		if (!inputAsDir){
			String outFname = formatFitsAscii(inFile,outFile);
			System.out.println("Done formatting fits.\n"
					+ "Output file is:" + outFname);
		} else {
	        try {
				formatFitsDir(inFile,outFile, useGrid);
				System.out.println("Done formatting ascii fits tables in:" +inFile);
			} catch (FitsException e) {
				e.printStackTrace();
				System.exit(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
				System.exit(1);
			}
		}
		
	}
	/**
	 * Utility that formats every fits ascii table found in inDir into outDir.
	 * Can submit to grid engine if useGrid = true.
	 * @param inDir input directory containing .fits files. Only files whose first extension
	 * is a fits ascii table are formatted.
	 * @param outDir output directory; must be an existing directory.
	 * @param useGrid
	 * @return
	 * @throws IOException
	 * @throws FitsException
	 * @throws InterruptedException
	 */
	public static String formatFitsDir(String inDir, String outDir,boolean useGrid) throws IOException, FitsException, InterruptedException {
		
		Path inPath = Paths.get(inDir);
		// Both paths must be existing directories. Otherwise the JVM exits with status 1 instead
		// of throwing.
		if (!Files.isDirectory(inPath)){
			System.out.println("ERROR! This is not a directory:"+inDir);
			System.out.println("Exiting with error");
			System.exit(1);
		}
		Path outPath = Paths.get(outDir);
		if (!Files.isDirectory(outPath)){
			System.out.println("ERROR! This is not a directory:"+outDir);
			System.out.println("Exiting with error");
			System.exit(1);
		}
		
		// Only the top level of inDir is searched, and only files with the extension "fits".
		Collection<File> filesList = FileUtils.listFiles(new File(inDir), new String[]{"fits"}, false);
		if (filesList.isEmpty()){
			System.out.println("No .fits files found in:" + inDir + ". Exiting program.");
			System.exit(0);
		}
		ArrayList<String> cmdList = new ArrayList<String>();
		for (File thisFile : filesList){
			String inFits = thisFile.getCanonicalPath().toString();
			String outFits = new File(outDir, thisFile.getName()).getCanonicalPath();
			System.out.println("evaluating:" + inFits);
			Fits thisFits = new Fits(thisFile.getCanonicalPath().toString());
			// Use index 1 because index 0 is primary header.
			Object firstExt = thisFits.getHDU(1);
			AsciiTableHDU thisHDU = (firstExt instanceof AsciiTableHDU) ? (AsciiTableHDU) firstExt : null;
			if (thisHDU != null) {
				if (AsciiTableHDU.isHeader(thisHDU.getHeader())) {
					System.out.println("This is a valid ascii fits table!");
					// Each file is written to outDir under its input filename.
					String cmd = "FormatFitsTable -inFile " + inFits +
							" -outFile " + outFits;
					System.out.println("cmd:" + cmd);
					// The handle is closed before formatFitsAscii reopens the same
					// path.
					thisFits.close();
					// With useGrid, commands are collected and submitted as one batch after the
					// loop. Otherwise files are formatted one after another here.
					if (useGrid){
						cmdList.add(cmd);
					} else {
						formatFitsAscii(inFits, outFits);
					}
				} else {
					System.out.println("This is not a valid ascii fits table!");
					thisFits.close();
				}
			} else {
				thisFits.close();
			}
		}
		
		if (useGrid){
			if (cmdList.isEmpty()){
				System.out.println("No ascii fits files to be converted. Exiting.");
			} else {
				System.out.println("submitting format fits batch job");
				BatchSubmission.runBatchSubmitPrograms(cmdList, BatchType.GRID_ENGINE_4);
			}
		}
				
		
		// Always returns "Done". Failures exit the JVM or propagate as exceptions.
		return "Done";
	}
	/**
	 * Utility that adds carriage-return linefeed (\r\n) field after n characters
	 * of row to satisfy PDS requirement where n = NAXIS1.
	 * 
	 * @param infitsFname
	 *            input fits filename.
	 * @param outfitsFname
	 *            filename of formatted fits ascii table. Can be same as input
	 *            name in which case outfitsFname = infitsFname.
	 * @return path of the formatted fits file.
	 * @throws IOException
	 *             if there is a problem reading/writing tile files.
	 */
	public static String formatFitsAscii(String infitsFname, String outfitsFname) throws IOException {
		String successfulOut = "";
		
		System.out.println("reading:" + infitsFname);
		boolean overWriteOld = false;
		String tempOutFname = outfitsFname;
		// When input and output match, output goes to "<input>.tmp" and is moved over the input at
		// the end.
		if (infitsFname.contentEquals(outfitsFname)) {
			overWriteOld = true;
			tempOutFname = infitsFname + ".tmp";
		}
		boolean isHeader = true;
		boolean endFound = false;
		// Read input fits file one 2880 byte block at a time.
		FileInputStream in = new FileInputStream(infitsFname);
		FileChannel ch = in.getChannel();
		// A FITS block is 2880 bytes, which is 36 header records of 80 bytes.
		int hduBuffSize = 2880;
		ByteBuffer buf = ByteBuffer.allocateDirect(hduBuffSize);
		Charset cs = Charset.forName("ASCII");
		AsciiFile newfitsFile = new AsciiFile(tempOutFname);
		int blocksWrote = 0;
		int bytesWrote = 0;
		int hdrLength = 80;
		// Stays at 80 until an NAXIS1 record sets the real row width.
		int dataLength = 80;
		int numRecords = 0;
		int headerIndex = 0;
		int rowCounter = 0;
		StringBuilder content = new StringBuilder();
		StringBuilder splitRecord = new StringBuilder();
		boolean recordSplit = false;
		int rd;
		while ((rd = ch.read(buf)) != -1) {

			buf.rewind();
			CharBuffer chbuf = cs.decode(buf);

			String buffString = chbuf.toString();
			// A block starting an extension header is treated as header, and rowCounter restarts
			// for the next table.
			if (buffString.startsWith("XTENSION=") ) {
				isHeader = true;
				rowCounter = 0;
			}
			// Any CR or LF means the input is already partly formatted. The temporary output is
			// deleted and the JVM exits with status 0.
			if (buffString.contains("\r") || buffString.contains("\n")){
				System.out.println("Warning! Carriage-return or linefeed found in input fits file!");
				System.out.println("Cannot handle the case where input fits file is partially formatted!");
				System.out.println("Closing files and exiting without error.");
				newfitsFile.closeFile();
				in.close();
				Files.delete(Paths.get(tempOutFname));
				System.exit(0);
			}
			// Decoding consumed the buffer, so it is rewound before the records are read.
			buf.rewind();
			if (isHeader) {
				byte[] record = new byte[hdrLength];
				int bufferRemaining = 0;
				boolean wroteContent = false;
				while (buf.hasRemaining()) {
					buf.get(record, 0, record.length);
					chbuf = cs.decode(ByteBuffer.wrap(record));
					String recordString = chbuf.toString();

					Pattern p = Pattern.compile("^END.*");
					Matcher m = p.matcher(recordString);
					if (m.matches()) {
	
						// Counts END records seen; the header/data toggle below requires at least
						// one.
						headerIndex++;
						endFound = true;
					} else if (recordString.contains("NAXIS1")) {
						p = Pattern.compile("^(NAXIS1\\s*=\\s*)(\\d+).*");
						m = p.matcher(recordString);
						if (m.matches()) {
							// NAXIS1 = 80 is rewritten as 82 so that the row width includes the
							// delimiter.
							dataLength = Integer.valueOf(m.group(2));
							String oldString = m.group(1) + m.group(2);
							String newString = String.valueOf(dataLength + 2);
							// account for the carriage return and linefeed row delimiters.
							recordString = recordString.substring(0, m.end(2) - newString.length())
									+ newString + recordString.substring(m.end(2));
						} else {
							System.out.println("Could not find a match on:" + recordString);
						}
					} else if (recordString.contains("NAXIS2")) {
						p = Pattern.compile("^NAXIS2\\s*=\\s*(\\d+).*");
						m = p.matcher(recordString);
						if (m.matches()) {
							// The NAXIS2 row count tells the data branch when the table ends.
							numRecords = Integer.valueOf(m.group(1));
						} else {
							System.out.println("Could not find a match on:" + recordString);
						}
					}
					content.append(recordString);
					if (endFound) {
						bufferRemaining = buf.remaining();
						// remaining bytes will exclude room for row delimiter
						bufferRemaining -= 2;
						String paddedContent = content.toString();
						// The two delimiter bytes must fit in the block that holds END. If END is
						// the 36th record, 0 - 2 < 0 and the method exits with status 1.
						if (bufferRemaining >= 0) {
							// now that the END record is found, pad the header out to
							// full blocks less the two delimiter bytes.
							double check = Math.ceil(paddedContent.length() / (double)hduBuffSize);
							int fullHeaderSize = (int) (check * hduBuffSize);
							paddedContent = StringUtil.padRightToN(paddedContent, fullHeaderSize - 2);
							newfitsFile.streamSToFile(paddedContent, 0);
							wroteContent = true;
							content = new StringBuilder();
						} else {
							System.out.println("Error! Cannot handle case where adding carriage-return linefeed exceeds buffer of 2880 for fits header!");
							System.out.println("Exiting formatFitsAscii()!");
							newfitsFile.streamSToFile(paddedContent, 0);
							newfitsFile.closeFile();
							in.close();
							System.exit(1);
						}
						// Bytes after END in this block are header padding and are dropped by
						// buf.clear() below.
						break;
					}
				}
				blocksWrote++;
				bytesWrote += hduBuffSize;
			} else {
				ArrayList<String> dataContent = new ArrayList<String>();
				byte[] record = new byte[dataLength];
				boolean wroteOnce = false;
				// Reads whole rows of NAXIS1 bytes while a full row still fits in the block.
				while (buf.remaining() >= dataLength) {

					if (rowCounter < numRecords) {
						// First we check to see if we need to finish building
						// a partial record
						String recordString;
						// Completes a row that straddled the previous block boundary. With a width
						// of 100, 2880 = 28*100 + 80, so 80 bytes were saved and 20 are read here.
						if (recordSplit) {
							String partialString = splitRecord.toString();
							byte[] partialRec = new byte[dataLength - partialString.length()];
							buf.get(partialRec, 0, partialRec.length);
							chbuf = cs.decode(ByteBuffer.wrap(partialRec));
							splitRecord.append(chbuf.toString());
							recordString = splitRecord.toString();
							recordSplit = false;
						} else {
							buf.get(record, 0, record.length);
							chbuf = cs.decode(ByteBuffer.wrap(record));
							recordString = chbuf.toString();
						}
						// the leading record number must match the row counter.
						Pattern p = Pattern.compile("^\\s*(\\d+)\\s+.*");
						Matcher m = p.matcher(recordString);
						if (m.matches()) {
							int recordNum = Integer.valueOf(m.group(1));
							// Only rows that begin with a whole number are checked; a mismatch prints
							// the rows so far and exits with status 1.
							if (recordNum != rowCounter) {
								System.out.println("Error! RecordNum Does not match rowCounter!");
								System.out.println("record:" + recordString);
								System.out.println("rowCounter:" + String.valueOf(rowCounter));
								System.out.println("Exiting with error!");
								for (String outLine : dataContent) {
									System.out.println(outLine);
								}
								System.exit(1);
							}
						}
						dataContent.add(recordString);
						rowCounter++;
						// Each row counts its own length plus the two delimiter bytes.
						bytesWrote = bytesWrote + recordString.length() + 2;
					} else {
						if (!buf.hasRemaining()) {
							continue;
						}

						// all rows of the table have been read. Write them and
						// pad out the last block.
						newfitsFile.lStringToFile(dataContent, 0);
						blocksWrote++;
						double fullBlocks = Math.ceil((double) bytesWrote / (double) hduBuffSize);
						int fullFileSize = (int) (fullBlocks * hduBuffSize);
						// Example: 2880 header bytes plus 10 rows of 82 give 3700, which rounds up
						// to 5760. The pad is 2058, and bytesWrote still advances to 5760.
						int padBytes = fullFileSize - bytesWrote -2;
						if (padBytes > 0){
							String pad = "";
							pad = StringUtil.padRightToN(pad, padBytes);
							newfitsFile.streamSToFile(pad, -1);
						}
						bytesWrote = bytesWrote + padBytes + 2;
						wroteOnce = true;

						// discard the rest of the buffer.
						byte[] tempRec = new byte[buf.remaining()];
						buf.get(tempRec, 0, tempRec.length);
						break;
					}
				}
				// The block ran out before the table end was seen, so the rows read so far are
				// written now.
				if (!wroteOnce) {
					// We may have a partial row at the end of the buffer.
					if (buf.hasRemaining() && rowCounter < numRecords) {
						// then there is still some data left. save it as
						// splitRecord which will be added to the next buf.
						byte[] recLeft = new byte[buf.remaining()];
						buf.get(recLeft, 0, recLeft.length);
						chbuf = cs.decode(ByteBuffer.wrap(recLeft));
						recordSplit = true;
						splitRecord = new StringBuilder();
						splitRecord.append(chbuf.toString());
					}
					newfitsFile.lStringToFile(dataContent, 0);
					blocksWrote++;
					// The last row ended exactly at the block edge, so the padding is written here
					// instead of in the loop.
					if (rowCounter >= numRecords) {
						double fullBlocks = Math.ceil((double) bytesWrote / (double) hduBuffSize);
						int fullFileSize = (int) (fullBlocks * hduBuffSize);
						int padBytes = fullFileSize - bytesWrote -2;
						if (padBytes > 0){
							String pad = "";
							pad = StringUtil.padRightToN(pad, padBytes);
							newfitsFile.streamSToFile(pad, -1);
						}
						bytesWrote = bytesWrote + padBytes + 2;
					}
				}
			}
			// After a header's END, the next block is processed as data.
			if (endFound && headerIndex > 0) {
				isHeader = !isHeader;
				endFound = false;
			}

			buf.clear();

		}
		in.close();
		System.out.println("totalBytesWritten:" + String.valueOf(bytesWrote));
		newfitsFile.closeFile();

		// The input is deleted first, then the temporary file is moved to its path.
		if (overWriteOld == true) {
			File oldFile = new File(infitsFname);
			oldFile.delete();

			FileUtils.moveFile(new File(tempOutFname), new File(oldFile.toString()));
			successfulOut = infitsFname;
		} else {
			successfulOut = tempOutFname;
		}
		return successfulOut;
	}
}
