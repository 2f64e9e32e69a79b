/*
 * Parses leading option pairs and then expects exactly one remaining argument, an OBJ file name.
 * It resolves that name under the output folder, reports whether the file exists, and writes the
 * start and end index as two lines to a file. That file's name is the resolved path with the count
 * appended; for example, output folder out, file a.obj and count 3 give <absolute>/out/a.obj3, and
 * an omitted count gives a.obj-1.
 */
package fennebex.test;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class MauiTestJob {
	
	public static void main(String[] args) throws Exception {
		
		int startIndex = -1;
		int endIndex = -1;
		int count = -1;
		String outputFolder = ".";
		int i;
		// Each recognised option consumes the following argument. The loop stops at the first
		// unrecognised one, leaving i pointing at the positional argument.
		for (i=0; i<args.length; i++) {
			if (args[i].equals("--start-index")) {
				startIndex = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--end-index")) {
				endIndex = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--count")) {
				count = Integer.parseInt(args[++i]);
			} else if (args[i].equals("--output-folder")) {
				outputFolder = args[++i];
			} else {
				break;
			}
		}
		int numberRequiredArgs=1;
		
		// Exactly one argument must remain after the options, otherwise the job exits with status
		// 1.
		if ((args.length - i) != numberRequiredArgs) {
			System.err.println("Error! not the correct number of arguments!");
			System.exit(1);
		}
		
		String objFile = args[i];
	
		System.out.println("start index:" + startIndex);
		System.out.println("end index:" + endIndex);
		System.out.println("count:" + count);
		System.out.println("outputFolder:" + outputFolder);
		System.out.println("objFile:" + objFile);
		

		Path objPath = Paths.get(outputFolder, objFile);
		
		if (Files.exists(objPath)) {
			System.out.println(objPath.toAbsolutePath().toString() + " exists!");
		}
		else {
			System.out.println("cannot find file:" + objPath.toAbsolutePath().toString());
		}
		
		String outputFile = objPath.toAbsolutePath().toString() + count;
		outputFile = outputFile.trim();
		
		String[] lines = {Integer.toString(startIndex), Integer.toString(endIndex)};
		MauiTestJob.printToFile(outputFile, lines);
	}

	/**
	 * Writes each line followed by "\n", and exits with status 1 if the file cannot be opened.
	 */
	public static void printToFile(String outFname, String[] lines){

		System.out.println("Writing to outputfile:" + outFname);
		FileOutputStream fstreamOut = null;
		PrintStream ps = null;
		String terminator = "\n";
		try {
			fstreamOut = new FileOutputStream (outFname);
			ps = new PrintStream(fstreamOut);
			for (int ii=0; ii<lines.length; ii++) {
				String line = lines[ii];
				ps.print(line + terminator);
			}
		} catch (IOException e) {
			System.err.println("Cannot open file for writing:" + outFname);
			System.exit(1);
		}
		ps.close();
		
		try {
			fstreamOut.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}


}
