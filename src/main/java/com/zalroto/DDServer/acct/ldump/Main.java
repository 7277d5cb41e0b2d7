package com.zalroto.DDServer.acct.ldump;

import com.zalroto.DDServer.acct.LedgerListener;
import com.zalroto.DDServer.acct.LedgerReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.zip.GZIPInputStream;

/**
 * Reads one or more ledger files and outputs the results.
 */
public class Main {
	/**
	 * Exits with 1 if any argument is unreadable or any file fails to read, otherwise 0.
	 */
	public static void main(String[] argv) {
		Main ldump = new Main();
		ldump.initializeFromArgv(argv);
		ldump.run();
		System.exit(ldump.getExitStatus());
	}

	private int fExitStatus = 0;
	private LinkedList fFileList = new LinkedList();
	private LedgerReader fReader = new LedgerReader();

	/**
	 * Construct a Main instance.
	 */
	public Main() {
	}

	/** Add ledger listener of any type to the reader */
	public void addLedgerListener(LedgerListener listener) {
		fReader.addLedgerListener(listener);
	}

	/** Get exit status. */
	public int getExitStatus() {
		return fExitStatus;
	}

	private void initializeFromArgv(String[] argv) {
		// Build up the list of files.
		for (int i = 0; i < argv.length; i++) {
			File f = new File(argv[i]);
			// An unreadable argument sets the status to 1, and run() then reads no files at all.
			if (f.canRead()) {
				fFileList.addLast(f);
			}
			else {
				System.err.println("Can't read from file: " + f);
				fExitStatus = 1;
			}
		}

		// If there is no PrinterScribe for multicasting added, then install
		// one to print to stdout. Otherwise, just treat the multicasting
		// listeners as the recipients of events.
		if (!fReader.isMulticasting()) {
			addLedgerListener(new PrinterScribe(System.out));
		}
	}

	/** Remove ledger listener of any type from the reader */
	public void removeLedgerListener(LedgerListener listener) {
		fReader.removeLedgerListener(listener);
	}

	private void run() {
		// Stops at the first failure, so the remaining files are not processed.
		while (fExitStatus == 0 && !fFileList.isEmpty()) {
			File f = (File)fFileList.removeFirst();
			try {
				InputStream is = new FileInputStream(f);
				try {
					// Lowercased first, so a name ending in upper-case Z is also read as gzip.
					String fileName = f.getName().toLowerCase();
					// Names ending in "z" are read as gzip-compressed files
					if (fileName.endsWith("z")) {
						is = new GZIPInputStream(is);
					}
					fReader.readFrom(is);
				}
				finally {
					is.close();
				}
			}
			catch (IOException e) {
				e.printStackTrace();
				fExitStatus = 1;
			}
		}
	}
}
