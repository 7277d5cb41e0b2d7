package com.zalroto.DDServer.acct.ldump;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.DDServer.acct.BaseLedgerEvent;
import com.zalroto.DDServer.acct.IPLedgerEvent;
import com.zalroto.DDServer.acct.LedgerListener;
import com.zalroto.DDServer.acct.NewLedgerEvent;
import com.zalroto.foundation.QVPacket;

import java.io.File;
import java.io.PrintStream;
import java.util.Date;

/**
 * Prints information about packets to a stream (usually stdout).
 */
public class PrinterScribe implements LedgerListener {
	/**
	 * Prints one line per event: event name, its key field, then the event's info map.
	 */
	private final PrintStream fOut;

	/**
	 * Construct a PrinterScribe instance.
	 * <p>
	 * @param out Printer stream where results will be deposited.
	 */
	public PrinterScribe(PrintStream out) {
		fOut = out;
	}

	/** Event fired when a new file begins while reading. */
	public void fileBegin(BaseLedgerEvent e) {
		// Expects file events to carry a File; any other object type throws ClassCastException.
		File f = (File)e.getObject();
		fOut.println("fileBegin: name=" + f.getName() + " " + e.getInfoMap());
	}

	/** Event fired when a file (or input stream) has ended. */
	public void fileEnd(BaseLedgerEvent e) {
		File f = (File)e.getObject();
		fOut.println("fileEnd: name=" + f.getName() + " " + e.getInfoMap());
	}

	/** Event fired when the base engine provides a packet with a non-null
	 *  transformed content. */
	public void infoFound(IPLedgerEvent e) {
		// Expects the event object to be an IPInfoLookupEvent.
		IPInfoLookupEvent p = (IPInfoLookupEvent)e.getObject();
		fOut.println("infoFound: ip=" + p.getIPAddress() + " " + e.getInfoMap());
	}

	/** Event fired when the base engine provides a packet with a null
	 *  transformed content. */
	public void infoNotFound(IPLedgerEvent e) {
		IPInfoLookupEvent p = (IPInfoLookupEvent)e.getObject();
		fOut.println("infoNotFound: ip=" + p.getIPAddress() + " " + e.getInfoMap());
	}

	/**
	 * Implements new event. */
	public void newEvent(NewLedgerEvent e) {
		// Output format depends on NewLedgerEvent.toString.
		fOut.println("New Event: " + e.toString() + " (fired)");
	}

	/** Event fired at the end of writing a packet as a ledger event. */
	public void packetAnnotation(BaseLedgerEvent e) {
		// Expects the event object to be a QVPacket.
		QVPacket p = (QVPacket)e.getObject();
		fOut.println("packetAnnotation: user=" + p.getUser() + " " + e.getInfoMap());
	}

	/** Event fired when a new provider is instantiated. */
	public void providerInstantiated(BaseLedgerEvent e) {
		fOut.println("providerInstantiated: index=" + e.getIndex() + " " + e.getInfoMap());
	}

	/** Event fired when a timestamp is encountered. */
	public void timestamp(BaseLedgerEvent e) {
		Date date = (Date)e.getObject();
		// Date.toString uses the JVM default time zone, unlike the GMT-based ledger file names.
		fOut.println("timestamp: date=" + date + " " + e.getInfoMap());
	}
}
