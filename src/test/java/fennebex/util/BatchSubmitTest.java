package fennebex.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local batch modes run real shell command lines, in order or at the same time, and name the
 * ones that failed.
 */
public class BatchSubmitTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void sequentialRunsInOrderAndReportsTheFailedCommand() throws Exception {
    File dir = tmp.getRoot();
    List<String> cmds = Arrays.asList("echo 1 >> log", "echo 2 >> log", "exit 3", "echo 4 >> log");
    try {
      new BatchSubmit(cmds, BatchType.LOCAL_SEQUENTIAL).runBatchSubmitinDir(dir.getPath());
      fail("a failed command must be reported");
    } catch (IOException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("1 of 4"));
      assertTrue(e.getMessage(), e.getMessage().contains("exit 3: exit 3"));
    }
    // the commands after the failure still ran, in the given order
    assertEquals(Arrays.asList("1", "2", "4"), Files.readAllLines(new File(dir, "log").toPath()));
  }

  @Test
  public void parallelRunsCommandsAtTheSameTime() throws Exception {
    File dir = tmp.getRoot();
    // each command waits (up to 5 s) for the other to have started: only a parallel run passes
    String wait = "touch %s; for i in $(seq 50); do [ -f %s ] && exit 0; sleep 0.1; done; exit 1";
    List<String> cmds = Arrays.asList(String.format(wait, "a", "b"), String.format(wait, "b", "a"));
    BatchSubmit batch = new BatchSubmit(cmds, BatchType.LOCAL_PARALLEL_MAKE);
    batch.limitCores(2);
    batch.runBatchSubmitinDir(dir.getPath());
    assertTrue(new File(dir, "a").exists() && new File(dir, "b").exists());

    // submitJobs, as the pipeline lines call it, stops with the failed command
    try {
      BatchSubmit.submitJobs(Arrays.asList("true", "false"), dir.getPath(), BatchType.LOCAL_PARALLEL_MAKE, 2);
      fail("a failed batch must stop the caller");
    } catch (RuntimeException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("exit 1: false"));
    }
    assertTrue(BatchSubmission.runProgramAndWait("test -f a", dir));
    assertEquals(false, BatchSubmission.runProgramAndWait("test -f c", dir));
  }
}
