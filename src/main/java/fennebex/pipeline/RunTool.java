/*
 * Formats a command with String.format, echoes it, and runs it through BatchSubmission, waiting
 * for it to finish. Any failure ends the whole JVM with status 1.
 */
package fennebex.pipeline;

import fennebex.util.BatchSubmission;

import java.io.File;
import java.io.IOException;

public abstract class RunTool {
    /**
     * Passes a null working directory on to BatchSubmission.
     */
    public static void run(String command, Object... arguments)
        throws IOException, InterruptedException {
        run(command, null, arguments);
    }

    public static void run(String command, File workingDirectory, Object... arguments)
        throws IOException, InterruptedException {
        // A literal percent sign in the command must be written as "%%".
        String fullCommand = String.format(command, arguments);
        System.out.println("Executing command: "+ fullCommand);
        boolean success = BatchSubmission.runProgramAndWait(fullCommand, workingDirectory);
        if(!success) {
            System.exit(1);
        }
    }

    public static void printCall(String format, Object... arguments) {
        System.out.format(format+"\n", arguments);
    }
}
