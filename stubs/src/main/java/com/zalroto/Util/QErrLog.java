/* Stand-in for the outside com.zalroto.Util.QErrLog (not shipped with this project): the legacy error log, handed on to QVLog (log4j). */
package com.zalroto.Util;

import com.zalroto.foundation.QVLog;

public class QErrLog
{
	private static final QErrLog fInstance = new QErrLog();

	private final QVLog.Logger fLog = QVLog.getLogger("QErrLog");

	public static QErrLog getInstance()
	{
		return fInstance;
	}

	public void println(String message)
	{
		fLog.info(message);
	}

	public void println(String message, Throwable t)
	{
		fLog.error(message, t);
	}
}
