package com.zalroto.DDServer.acct;

import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVNotificationObserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Writes a serialized ledger stream to rolling files in a given directory.
 */
public final class RollingFileManager implements LedgerManager, QVNotificationObserver {
	/**
	 * Rollover interval bounds in milliseconds: 24 hours max, 1 hour min. The configured interval
	 * is clamped into this range each time a file opens.
	 */
	public static final long FILE_ROLLOVER_MAX_INTERVAL = 60 * 60 * 24 * 1000;
	public static final long FILE_ROLLOVER_MIN_INTERVAL = 60 * 60 * 1000;
	/**
	 * Soft size bounds in bytes: 10,485,760 max and 10,240 min. The configured limit is clamped
	 * the same way.
	 */
	public static final long FILE_SIZE_MAX_LIMIT = 10 * 1024 * 1024;
	public static final long FILE_SIZE_MIN_LIMIT = 10 * 1024;
	/**
	 * A timestamp event is written at most once per 300,000 ms (5 minutes) of notification time.
	 */
	public static final long TIMESTAMP_INTERVAL = 300 * 1000;
	
	private final LedgerEventSource fEventSource;
	private File fFile = null;
	private final File fFileDirectory;
	private final File fFileSpoolDirectory;
	/**
	 * Starts at the epoch, so the first time notification always opens a file.
	 */
	private Date fFileExpiration = new Date(0);
	private String fFilePrefix = "ledger";
	private String fFileSuffix = LedgerSuffix;
	/**
	 * Names have one-second resolution. A second file opened in the same second gets the same
	 * name, createNewFile returns false and the process exits.
	 */
	private SimpleDateFormat fFileTimeFormat = new SimpleDateFormat("-yyyyMMdd-HHmmss-z");
	private QVLog.Logger fLog = QVLog.getLogger(this.getClass());
	/**
	 * Set and tested under the monitor in openNewFile so only one rollover runs at a time.
	 */
	private boolean fOpenNewFileInProgress = false;
	private FileOutputStream fOutputStream = null;
	/**
	 * Bytes left before the soft limit. It can go negative, and writeByteStream rolls over when it
	 * is zero or less.
	 */
	private long fRemainingSoftLimit;
	private Date fTimestampExpiration = new Date(0);

	/**
	 * Construct a RollingFileManager instance.
	 * <p>
	 * @param eventSource Source LedgerEventSource.
	 * @param fileDirectory Directory for active ledger files.
	 * @param fileSpoolDirectory Spool directory for closed ledger files.
	 * */
	public RollingFileManager(LedgerEventSource eventSource,
	                          File fileDirectory,
							  File fileSpoolDirectory) {
		QVNotificationCenter ct = QVNotificationCenter.defaultCenter();
		fEventSource = eventSource;
		// Check the directory and spool any files left over from a previous run.
		fFileDirectory = fileDirectory;
		fFileSpoolDirectory = fileSpoolDirectory;
		// Exits the process unless this is a writable directory. Leftover files are spooled before
		// any new file exists, so a fresh file is never swept.
		ensureFileDirectory();
		checkAndCorrectDanglingFiles();
		// Use GMT
		TimeZone tz = TimeZone.getTimeZone("GMT");
		fFileTimeFormat.setTimeZone(tz);
		timestampFormat.setTimeZone(tz);
		// Setup notifications.
		ct.addObserver(this, "NoteTime", null);
	}

	/** Close the output stream */
	public void close() {
		if (fOutputStream != null) {
			QVNotificationCenter ct = QVNotificationCenter.defaultCenter();
			Map userInfo = new HashMap();
			userInfo.put("date", new Date());
			userInfo.put("file", fFile);
			userInfo.put("outputStream", fOutputStream);
			// Posted while the stream is still open so listeners can write their final data into
			// it.
			ct.postNotification(NoteSyncLedger, this, userInfo);
			ct.postNotification(NoteBeginLedgerClose, this, userInfo);

			synchronized(this){	
				try {
					fOutputStream.close();
					fOutputStream = null;
					// Removed so the end-close notification never hands out the closed stream.
					userInfo.remove("outputStream");
					
					File spoolFile = new File(fFileSpoolDirectory, fFile.getName());
					// If the rename fails, the file stays in the active directory until the next
					// construction sweeps it to the spool.
					fFile.renameTo(spoolFile);
				}
				catch (IOException e) {
					fLog.fatal("Exception while closing ledger file", e);
					System.exit(1);
				}
		    }
			ct.postNotification(NoteEndLedgerClose, this, userInfo);
		}
	}

	private File ensureFileDirectory() {
		if (fFileDirectory == null || !(fFileDirectory.isDirectory() && fFileDirectory.canWrite())) {
			fLog.fatal("Can't write to ledger file directory: " + fFileDirectory);
			System.exit(1);
		}
		return fFileDirectory;
	}

	private void ensureOutputStream() {
		// Make sure that we have a stream to write to.
		if (fOutputStream == null) {
			openNewFile();
		}
	}

	/** Get directory for ledger files. */
	public File getFileDirectory() {
		return fFileDirectory;
	}

	private void checkAndCorrectDanglingFiles() {
		File[] qvlFiles = getFileDirectory().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matches only these two suffixes, whatever setFileSuffix was given.
				return name.endsWith(LedgerSuffix) || name.endsWith(InfoSuffix);
			}
		});
		if (qvlFiles.length > 0) {
			for (int i = 0; i < qvlFiles.length; i++) {
				File spoolFile = new File(fFileSpoolDirectory, qvlFiles[i].getName());
				fLog.info("Moving ledger file " + qvlFiles[i] + " to " +
				          fFileSpoolDirectory);
				qvlFiles[i].renameTo(spoolFile);
			}
		}
	}

	/** Get ledger file prefix. */
	public String getFilePrefix() {
		return fFilePrefix;
	}

	/** Get ledger file suffix. */
	public String getFileSuffix() {
		return fFileSuffix;
	}

	/** QVNotificationObserver */
	public void observe(QVNotification n) throws Exception {
		if ("NoteTime" == n.getName()) {
			Date timestamp = (Date)n.getUserInfo().get("date");
			// Write a timestamp.
			if (fTimestampExpiration.compareTo(timestamp) <= 0) {
				ensureOutputStream();
				// Notify interested parties.
				QVNotificationCenter ct = QVNotificationCenter.defaultCenter();
				// Copied so that adding file and stream does not modify the sender's map.
				Map userInfo = new HashMap(n.getUserInfo());
				userInfo.put("file", fFile);
				userInfo.put("outputStream", fOutputStream);
				ct.postNotification(NoteSyncLedger, this, userInfo);
				synchronized(this){
					// Write the new ledger event
					LedgerScribe scribe = LedgerScribe.makeScribe(this, fOutputStream);
					fEventSource.fireTimestamp(timestamp, scribe);
					// Update the remaining soft limit.
					fRemainingSoftLimit -= scribe.getLastPacketSize();
					// Update the timestamp expiration.
					fTimestampExpiration = new Date(timestamp.getTime() + TIMESTAMP_INTERVAL);
				}
			}
			
			// Open a new ledger file when the current one expires.
			if (fFileExpiration.compareTo(timestamp) <= 0) {				
				// Rolls over using the notification time, so the file name and expiry follow that
				// clock.
				openNewFile(timestamp);
			}
		}
	}

	/** Open a new ledger file. */
	public void openNewFile() {
		// Roll over using current date.
		openNewFile(new Date());
	}

	/** Open a new ledger file given the creation time */
	private void openNewFile(Date creationTime) {
		ensureFileDirectory();

		synchronized(this) {
			// Don't roll over if there's already a roll over in progress
			if (fOpenNewFileInProgress)
			{
				// A concurrent caller returns at once without waiting; the rollover already
				// running does the switch.
				return;
			}
			else
			{
				fOpenNewFileInProgress = true;
			}
		}

		// Close spools the current file and posts its notifications before the new name is built.
		close();
		try {
			String filepath = fFileDirectory.getCanonicalPath() +
			                  File.separator +
			                  fFilePrefix +
			                  fFileTimeFormat.format(creationTime) +
			                  fFileSuffix;
			synchronized(this){
				fFile = new File(filepath);
				if (!fFile.createNewFile()) {
					fLog.fatal("Can't create ledger file: " + fFile);
					System.exit(1);
				}
				fOutputStream = new FileOutputStream(fFile);
				// Set the file expiration time per configuration.
				long interval = QVConvertString.toTimeInterval("${zalroto.acctLedgerMaxInterval}");
				// Check if the value is between min and max.
				if (interval > FILE_ROLLOVER_MAX_INTERVAL) {
					interval = FILE_ROLLOVER_MAX_INTERVAL;
				}
				if (interval < FILE_ROLLOVER_MIN_INTERVAL) {
					interval = FILE_ROLLOVER_MIN_INTERVAL;
				}
				fFileExpiration = new Date(creationTime.getTime() + interval);
				long sizeLimit = QVConvertString.toSizeInBytes("${zalroto.acctLedgerSoftLimit}");
				// Check if the value is between min and max.
				if (sizeLimit > FILE_SIZE_MAX_LIMIT) {
					sizeLimit = FILE_SIZE_MAX_LIMIT;
				}
				if (sizeLimit < FILE_SIZE_MIN_LIMIT) {
					sizeLimit = FILE_SIZE_MIN_LIMIT;
				}
				fRemainingSoftLimit = sizeLimit;
			}
			fLog.info("Opening new ledger file: " + fFile);
				// Notify interested parties.
			QVNotificationCenter ct = QVNotificationCenter.defaultCenter();
			Map userInfo = new HashMap();
			userInfo.put("date", creationTime);
			userInfo.put("file", fFile);
			userInfo.put("outputStream", fOutputStream);
			ct.postNotification(NoteNewLedger, this, userInfo);
		}
		catch (Exception e) {
			fLog.fatal("Exception while opening new ledger file", e);
			System.exit(1);
		}
		// Reached only on success; every failure path above has exited the process.
		fOpenNewFileInProgress = false;
		
	}

	/** Set filePrefix */
	public void setFilePrefix(String filePrefix) {
		fFilePrefix = filePrefix;
	}

	/** Set fileSuffix */
	public void setFileSuffix(String fileSuffix) {
		fFileSuffix = fileSuffix;
	}

	/**
	 * Write a ledger event serialization to file.
	 * <p>
	 * @param out Stream containing serialized ledger event.
	 * */
	public void writeByteStream(ByteArrayOutputStream out) {
		boolean shouldRollOver = false;
		// Empty buffers are ignored: no file is opened and the limit is unchanged.
		long size = out.size();
		if (size > 0) {
			ensureOutputStream();
			synchronized(this) {
				try {
					// Reduce the remaining soft limit.
					fRemainingSoftLimit = fRemainingSoftLimit - size;
					// Dump data to file.
					out.writeTo(fOutputStream);
					// Reset so the caller can reuse the buffer without the bytes being written
					// twice.
					out.reset();
					// Make a decision about rolling over to a new file.
					shouldRollOver = (fRemainingSoftLimit <= 0);
					
				}
				catch (IOException e) {
					fLog.fatal("Exception while writing to ledger file", e);
					System.exit(1);
				}
			}
			// The flag is read outside the lock; openNewFile repeats the check under the monitor.
			if (shouldRollOver && !fOpenNewFileInProgress) {
				// Open a new ledger file.
				openNewFile();
			}
		}
	}
}
