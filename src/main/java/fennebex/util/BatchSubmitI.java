package fennebex.util;

import java.io.IOException;

/**
 * A list of commands to run as one batch.
 */
public interface BatchSubmitI {

	/**
	 * Runs at most numCores commands at once in local parallel mode.
	 */
	void limitCores(int numCores);

	/**
	 * Runs every command in workingDir (null or empty: the current directory) and returns when all
	 * have finished. Throws IOException naming the commands that failed.
	 */
	void runBatchSubmitinDir(String workingDir) throws InterruptedException, IOException;
}
