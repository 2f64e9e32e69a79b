package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Runs shell command lines (through bash), one at a time or as a batch.
 */
public class BatchSubmission {

	public static boolean runProgramAndWait(String command) throws IOException, InterruptedException {
		return runProgramAndWait(command, null);
	}

	/**
	 * Runs the command in workingDirectory (null: the current directory), its output shown, and
	 * returns whether it exited with status 0.
	 */
	public static boolean runProgramAndWait(String command, File workingDirectory) throws IOException, InterruptedException {
		int status = BatchSubmit.runCommand(command, workingDirectory, true);
		if (status != 0)
			System.out.println("ERROR! Command exited with status " + status + ": " + command);
		return status == 0;
	}

	/**
	 * Runs the commands in the current directory and waits for all; throws IOException naming the
	 * commands that failed.
	 */
	public static void runBatchSubmitPrograms(List<String> commandList, BatchType batchType) throws IOException, InterruptedException {
		new BatchSubmit(commandList, batchType).runBatchSubmitinDir(null);
	}
}
