/*
 * Runs the ledger transfer task from the command line in the same order as the other task
 * launchers: logging, shared properties, command-line properties, license check, then the worker.
 * A logging setup failure or any later throwable exits with -1, and a missing license exits with
 * 1.
 */
package com.zalroto.DDServer.task.qvlxfer;

import com.zalroto.DDServer.License;
import com.zalroto.DDServer.task.LedgerTransferWorker;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

public class Main {

	public static final String VERSION = "6.2.0.28";

	public static void main(String args[]) {
		Thread.currentThread().setName("ledgerXfer");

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
			log.info("ledgerXfer version " + VERSION + " started");
			QVProperties.mergeSharedPropertiesFromClass(License.class);
			QVProperties.mergeSharedPropertiesFromClass(LedgerTransferWorker.class);
			// Argv properties are applied after both class-level merges and before the environment
			// is logged.
			QVProperties.setPropertiesFromArgv(args);
			QVProperties.logServerEnvironment(log, true);

			// A null license result aborts with status 1 before any worker exists.
			if (License.loadLicenseForTask() == null) {
				log.fatal("Couldn't load license file; task aborted");
				System.exit(1);
			}

			LedgerTransferWorker worker = new LedgerTransferWorker();
			// configure takes no arguments here, so the worker relies only on the merged
			// properties.
			worker.configure();
			worker.run();

			log.info("ledgerXfer version " + VERSION + " stopped");
			// The process exit code is whatever status the worker reports after run returns.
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
