/*
 * Reports whether three nested directories exist, then sleeps sixty seconds, exiting with status 1
 * if interrupted.
 */
package fennebex.test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class VolumeMountTest {

	public static void main(String[] args) {
		
		String dir="/project/osiris/fennebex";
		checkPath(dir); 
		dir="/project/osiris/fennebex/pipeline/processing";
		checkPath(dir);
		dir="/project/osiris/fennebex/pipeline/processing/fennebexDev";
		checkPath(dir);
		int sleepSec=60;
		try {
			Thread.sleep(sleepSec*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
			System.exit(1);
		}
		

	}

	public static void checkPath(String dir) {
		Path thisPath=Paths.get(dir);
		// Files.exists also returns false when existence cannot be determined, so "not exist" may
		// mean the path is inaccessible.
		if (Files.exists(thisPath)){
			System.out.println(dir+" exists!");
		} else {
			System.out.println(dir+" not exist!");
		}
	}

}
