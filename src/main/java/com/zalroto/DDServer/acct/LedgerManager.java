package com.zalroto.DDServer.acct;

import java.io.ByteArrayOutputStream;

/** 
 * A LedgerManager manages the writing log files done by a Ledger
 * scribe. There are many possible cases, so this interface
 * just guides the protocol with simple Strings, no
 * Objects or bean properties.
 */

public interface LedgerManager extends LedgerConstants
{
    // File Begin begins storing strings in a byteStream
	public static final String NoteNewLedger="NoteNewLedger";
    // Flush the bytestream, writing the bytes to the
    //   LedgerManager's currently open log file, or buffer.
	public static final String NoteSyncLedger="NoteSyncLedger";
    // End of the stream of data for the current log file
	public static final String NoteEndLedgerClose="NoteEndLedgerClose";
    // An End Ledger close should stall until the writer
    // advises manager that currently queued bytes have all
    // been written.
    public static final String NoteBeginLedgerClose="NoteBeginLedgerClose";
    
    /**
     * Upon the NoteSyncLedger message
     * @param b byte stream into current (begin/synced)
     * output file.
     */
	void writeByteStream(ByteArrayOutputStream b );
	
	/**
	 * service any outstanding jobs
	 * and discard all resources so this can be discarded.
	 */
	void close();
}
