package fennebex.util;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;

/**
 * Runs a list of shell command lines (through bash) as one batch: one after another, in parallel
 * on this machine, or as one array job of a grid engine. Every run waits until all commands have
 * finished and then reports the ones that failed.
 */
public class BatchSubmit implements BatchSubmitI {

	private static final int AVAILABLE_CORES = Runtime.getRuntime().availableProcessors();

	private final List<String> commandList;
	private final BatchType batchType;
	private final GridType gridType;
	private int numCores = AVAILABLE_CORES;
	private boolean screenOutput = true;

	public BatchSubmit(List<String> commandList, BatchType batchType) {
		this(commandList, batchType, GridType.SUNOPENGRID);
	}

	BatchSubmit(List<String> commandList, BatchType batchType, GridType gridType) {
		this.commandList = commandList;
		this.batchType = batchType;
		this.gridType = gridType;
	}

	/**
	 * Runs the commands in workingDir with the given batch type, using at most numCores local
	 * processes when numCores is above 0. A failed batch throws RuntimeException with the failed
	 * commands.
	 */
	public static void submitJobs(List<String> cmdList, String workingDir, BatchType batchType, int numCores) {
		BatchSubmit batchSubmit = new BatchSubmit(cmdList, batchType);
		if (numCores > 0)
			batchSubmit.limitCores(numCores);
		try {
			batchSubmit.runBatchSubmitinDir(workingDir);
		} catch (IOException | InterruptedException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	/**
	 * Capped at the number of processors of this machine.
	 */
	@Override
	public void limitCores(int numCores) {
		this.numCores = Math.max(1, Math.min(numCores, AVAILABLE_CORES));
	}

	/**
	 * The commands' own output is discarded instead of shown.
	 */
	public void noScreenOutput() {
		screenOutput = false;
	}

	public boolean runProgramAndWait(String command) throws IOException, InterruptedException {
		return BatchSubmission.runProgramAndWait(command);
	}

	@Override
	public void runBatchSubmitinDir(String workingDir) throws InterruptedException, IOException {
		File dir = (workingDir == null || workingDir.isEmpty()) ? new File(".") : new File(workingDir);
		if (commandList == null || commandList.isEmpty()) {
			System.out.println("No commands to run.");
			return;
		}
		BatchType type = batchType;
		if (type.isGrid() && !onPath("qsub")) {
			System.out.println("No grid engine found (qsub is not on the PATH); running " + type + " jobs in local parallel mode.");
			type = BatchType.LOCAL_PARALLEL_MAKE;
		}
		System.out.println("Running " + commandList.size() + " command(s) in " + type + " mode in "
				+ dir.getCanonicalPath());

		List<String> failures = new ArrayList<String>();
		if (type == BatchType.LOCAL_SEQUENTIAL) {
			for (String command : commandList) {
				int status = runCommand(command, dir, screenOutput);
				if (status != 0)
					failures.add("exit " + status + ": " + command);
			}
		} else if (type == BatchType.LOCAL_PARALLEL_MAKE) {
			ExecutorService pool = Executors.newFixedThreadPool(Math.min(numCores, commandList.size()));
			List<Future<Integer>> results = new ArrayList<Future<Integer>>();
			for (String command : commandList)
				results.add(pool.submit(() -> runCommand(command, dir, screenOutput)));
			pool.shutdown();
			for (int ii = 0; ii < results.size(); ii++) {
				int status;
				try {
					status = results.get(ii).get();
				} catch (java.util.concurrent.ExecutionException e) {
					throw new IOException("Could not run command: " + commandList.get(ii), e.getCause());
				}
				if (status != 0)
					failures.add("exit " + status + ": " + commandList.get(ii));
			}
		} else {
			failures = runGridJobs(dir.getCanonicalFile(), type);
		}

		if (!failures.isEmpty()) {
			StringBuilder mesg = new StringBuilder("ERROR! " + failures.size() + " of " + commandList.size()
					+ " batch job(s) failed:");
			for (String failure : failures)
				mesg.append("\n  ").append(failure);
			throw new IOException(mesg.toString());
		}
	}

	/**
	 * Submits the commands as one array job, task i running line i of a command file, and waits:
	 * with qsub -sync y on the Sun grid engine, by polling qstat -f on Maui. Each task leaves its
	 * output in a log and a marker when it fails; the batch folder is removed after a clean run.
	 */
	private List<String> runGridJobs(File dir, BatchType type) throws IOException, InterruptedException {
		Path batchDir = Files.createTempDirectory(dir.toPath(), "batchsubmit-");
		Path cmdFile = batchDir.resolve("commands.txt");
		Files.write(cmdFile, commandList, StandardCharsets.UTF_8);
		Path script = batchDir.resolve("task.sh");
		String b = batchDir.toString();
		Files.write(script, List.of(
				"#!/bin/bash",
				"# one task of a batch: runs line $SGE_TASK_ID (Maui: $PBS_ARRAYID) of commands.txt",
				"id=\"${SGE_TASK_ID:-$PBS_ARRAYID}\"",
				"cd '" + dir + "'",
				"bash -c \"$(sed -n \"${id}p\" '" + b + "/commands.txt')\" > '" + b + "/task-'$id'.log' 2>&1",
				"rc=$?",
				"[ $rc -eq 0 ] || echo $rc > '" + b + "/task-'$id'.failed'",
				"exit $rc"), StandardCharsets.UTF_8);
		script.toFile().setExecutable(true);

		List<String> qsub = new ArrayList<String>(List.of("qsub", "-N", "fennebex", "-V",
				"-t", "1-" + commandList.size(), "-o", "/dev/null", "-e", "/dev/null"));
		if (gridType == GridType.MAUI) {
			qsub.add(script.toString());
			String jobId = runAndRead(qsub, dir).trim();
			System.out.println("Submitted Maui job:" + jobId);
			while (true) {
				List<String> qstat = new ArrayList<String>(List.of(runAndRead(List.of("qstat", "-f", jobId), dir).split("\n")));
				MauiJob job = MauiJob.getMauiJob(qstat, jobId);
				if (!job.isFound() || job.getJobState().equals("C"))
					break;
				Thread.sleep(10000);
			}
		} else {
			qsub.addAll(List.of("-cwd", "-sync", "y"));
			if (type.getSlots() > 1)
				qsub.addAll(List.of("-pe", "smp", Integer.toString(type.getSlots())));
			qsub.add(script.toString());
			System.out.println(runAndRead(qsub, dir));
		}

		List<String> failures = new ArrayList<String>();
		for (int ii = 1; ii <= commandList.size(); ii++) {
			Path log = batchDir.resolve("task-" + ii + ".log");
			if (screenOutput && Files.exists(log))
				System.out.print(new String(Files.readAllBytes(log), StandardCharsets.UTF_8));
			Path failed = batchDir.resolve("task-" + ii + ".failed");
			if (Files.exists(failed))
				failures.add("exit " + new String(Files.readAllBytes(failed), StandardCharsets.UTF_8).trim() + ": "
						+ commandList.get(ii - 1) + " (log " + log + ")");
			else if (!Files.exists(log))
				failures.add("never ran: " + commandList.get(ii - 1));
		}
		if (failures.isEmpty())
			FileUtils.deleteDirectory(batchDir.toFile());
		return failures;
	}

	/**
	 * Runs one command line through bash in dir (null: the current directory) and returns its exit
	 * status.
	 */
	static int runCommand(String command, File dir, boolean screenOutput) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder("bash", "-c", command);
		pb.directory(dir);
		if (screenOutput)
			pb.inheritIO();
		else
			pb.redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD);
		return pb.start().waitFor();
	}

	private static String runAndRead(List<String> command, File dir) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(command);
		pb.directory(dir);
		pb.redirectError(Redirect.INHERIT);
		Process process = pb.start();
		String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// a failed submission shows as tasks that never ran; qstat fails for a job no longer known
		process.waitFor();
		return out;
	}

	private static boolean onPath(String program) {
		for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
			if (new File(dir, program).canExecute())
				return true;
		}
		return false;
	}
}
