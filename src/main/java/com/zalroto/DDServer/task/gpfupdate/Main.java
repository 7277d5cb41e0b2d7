/*
 * Runs the data update task from the command line. It first sets up logging, then merges shared
 * properties from the license and worker classes, applies command-line properties and requires a
 * task license. It then runs the update worker on an optional file and exits with the worker's
 * status. A logging setup failure or any later throwable ends the process with -1, and a missing
 * license ends it with 1.
 */
package com.zalroto.DDServer.task.gpfupdate;

import com.zalroto.DDServer.License;
import com.zalroto.DDServer.task.EFSUpdateWorker;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

import java.io.File;

public class Main {

	public static final String VERSION = "6.2.0.28";

	public static final String FILE_OPTION = "-file=";

	public static void main(String args[]) {
		Thread.currentThread().setName("dataUpdate");
		// Starts as null so the outer catch can test it, though a logging setup failure exits
		// before the logger is ever used.
		QVLog.Logger log = null;
		try {
			QVLog.usePlugin("com.zalroto.foundation.plugin.QVLog4jLoggerPlugin");
			log = QVLog.getLogger(Main.class);
		} catch (Throwable t) {
			System.err.println("Error while trying to configure log.");
			t.printStackTrace();
			System.exit(-1);
		}

		try {
			log.info("dataUpdate version " + VERSION + " started");
			QVProperties.mergeSharedPropertiesFromClass(License.class);
			QVProperties.mergeSharedPropertiesFromClass(EFSUpdateWorker.class);
			QVProperties.setPropertiesFromArgv(args);
			QVProperties.logServerEnvironment(log, true);

			// The license must load before the worker is built, and a null result stops the task
			// with status 1.
			if (License.loadLicenseForTask() == null) {
				log.fatal("Couldn't load license file; task aborted");
				System.exit(1);
			}

			File gpfFile = null;
			// Every argument is scanned, so the last non-empty -file= value wins, while a bare
			// "-file=" is ignored; "-file=a.gpf -file=" still yields a.gpf.
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith(FILE_OPTION)) {
					String gpfFileName = args[i].substring(FILE_OPTION.length());
					if (gpfFileName.length() > 0) {
						gpfFile = new File(gpfFileName);
					}
				}
			}

			EFSUpdateWorker worker = new EFSUpdateWorker();

			// gpfFile is still null here when no usable -file= argument was given.
			worker.configure(gpfFile);
			worker.run();

			log.info("dataUpdate version " + VERSION + " stopped");
			// The worker's own status becomes the process exit code.
			System.exit(worker.getExitStatus());
		} catch (Throwable t) {
			if (log != null) {
				log.error("error while attempting to run", t);
			}
			QVProperties.logServerEnvironment(log, true);
			t.printStackTrace();
			System.exit(-1);
		}
	}
}
