/*
 * Starts a program in a separate JVM, or any command, in a chosen working directory, and returns
 * its exit status with everything it wrote to standard output and standard error. run builds the
 * java command line from the running JVM's home, its class path and a native library path from
 * nativePath, then passes the list to exec. exec sends both streams to temporary files, gives the
 * child no input, puts target/bin ahead of PATH and waits at most ten minutes.
 */
package fennebex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a job the way its launcher does: a new JVM with the build's classpath and the VTK/OpenCV
 * native folders, in a working directory of the test's choosing.
 */
public class JobRunner {

  /**
   * Outcome of one finished process: the exit status and the full text of both streams, decoded as
   * UTF-8.
   */
  public static class Result {
    public final int exitCode;
    public final String out;
    public final String err;

    Result(int exitCode, String out, String err) {
      this.exitCode = exitCode;
      this.out = out;
      this.err = err;
    }

    /**
     * Standard output followed by standard error, used as the message of failed assertions.
     */
    public String all() {
      return out + err;
    }
  }

  /**
   * The list starts with /usr/lib/jni. It then adds, for each entry under /usr/lib, any
   * java/vtk-Linux-* folder and any jni folder found there, joined by File.pathSeparator. When
   * /usr/lib cannot be listed, only the first entry remains.
   */
  public static String nativePath() {
    StringBuilder sb = new StringBuilder("/usr/lib/jni");
    File[] arch = new File("/usr/lib").listFiles();
    if (arch != null) {
      for (File a : arch) {
        File java = new File(a, "java");
        File[] vtk = java.listFiles((d, n) -> n.startsWith("vtk-Linux-"));
        if (vtk != null)
          for (File v : vtk) sb.append(File.pathSeparator).append(v.getPath());
        File jni = new File(a, "jni");
        if (jni.isDirectory()) sb.append(File.pathSeparator).append(jni.getPath());
      }
    }
    return sb.toString();
  }

  /** Runs mainClass with args in dir; returns exit code, stdout and stderr. */
  public static Result run(File dir, String mainClass, String... args) {
    List<String> cmd = new ArrayList<>();
    // The child uses the java binary and class path of the test JVM, so it sees the same compiled
    // classes and test dependencies.
    cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
    cmd.add("-Djava.library.path=" + nativePath());
    cmd.add("-cp");
    cmd.add(System.getProperty("java.class.path"));
    cmd.add(mainClass);
    cmd.addAll(Arrays.asList(args));
    return exec(dir, cmd);
  }

  /** Runs an arbitrary command (e.g. a launcher in target/bin) in dir. */
  public static Result exec(File dir, List<String> cmd) {
    try {
      File out = File.createTempFile("job", ".out");
      File err = File.createTempFile("job", ".err");
      ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir);
      // Output goes to files rather than pipes, so a child that writes a lot cannot block on a
      // full pipe while this thread only waits. Input comes from /dev/null, so a program that
      // reads stdin sees end of file at once.
      pb.redirectOutput(out).redirectError(err).redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")));
      String bin = new File("target/bin").getAbsolutePath();
      // Launchers in target/bin, resolved against this JVM's working directory, are found by name
      // before anything else on PATH.
      pb.environment().put("PATH", bin + File.pathSeparator + System.getenv("PATH"));
      Process p = pb.start();
      // After 600 seconds the process is killed and the call fails instead of returning partial
      // output.
      if (!p.waitFor(600, TimeUnit.SECONDS)) {
        p.destroyForcibly();
        throw new IllegalStateException("timed out: " + cmd);
      }
      Result r = new Result(p.exitValue(), Files.readString(out.toPath(), StandardCharsets.UTF_8),
          Files.readString(err.toPath(), StandardCharsets.UTF_8));
      out.delete();
      err.delete();
      return r;
    } catch (IOException | InterruptedException e) {
      // Both checked exceptions become unchecked, so test methods need not declare them. An
      // interrupted wait also fails the test.
      throw new IllegalStateException(e);
    }
  }
}
