package com.zalroto.DDServer.acct;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.foundation.QVError;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVNotificationObserver;
import com.zalroto.foundation.QVPacket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * 'scribe' class for writing accounting files.
 */
public final class LedgerScribe implements LedgerListener,
			QVNotificationObserver
{

	/**
	 * Attach a 'reasonable end operation' to the LedgerEventSource and a
	 * scribe.
	 * 
	 * @param manager
	 *            A LedgerManager enterprise that is ready for events, as soon
	 *            as they are available.
	 * 
	 * @return a LedgerScribe that starting listening in for pertinant events.
	 *         The scribe is registered with the library's default notification
	 *         center for 'synch' operations.
	 */
	public static LedgerScribe makeBufferedScribe( LedgerManager manager )
	{
		// With no manager, no scribe is made at all.
		if( manager==null ){
			return null;
		}

		LedgerScribe aScribe = new LedgerScribe(manager);
		QVNotificationCenter nc = QVNotificationCenter.defaultCenter();

		// Only NoteSyncLedger notes sent by this manager make observe flush the buffer to it.
		nc.addObserver(aScribe, LedgerManager.NoteSyncLedger, manager);

		return aScribe;
	}

	/**
	 * Create a scribe that writes directly to the given output stream.
	 * 
	 * @param manager
	 *            A LedgerManager enterprise that is ready for events, as soon
	 *            as they are available.
	 * 
	 * @return a LedgerScribe writing to the output stream, or null if no
	 *         LedgerManager was given.
	 */
	public static LedgerScribe makeScribe( LedgerManager manager, OutputStream output )
	{
		if( manager==null ){
			return null;
		}

		// Unbuffered: records go straight to output and fByteStream stays null. The size check is
		// then skipped, and flush hands the manager a null stream.
		return new LedgerScribe(manager, output);
	}

	/**
	 * Preferred file buffer size, and the flush point for file writes.
	 */
	public static int byteStreamSoftLimit = 1024;

	// ////////////////////////////////////////////////////////////////////
	//
	// Class Fields
	//
	// ////////////////////////////////////////////////////////////////////
	
	/**
	 * For accumulating/buffering pending file writes from all the events
	 */
	private final ByteArrayOutputStream fByteStream;

	/**
	 * for formatting events into the byte stream
	 */
	private final DataOutputStream fDataStream;

	/**
	 *  The fileManager will call the service to write local files or drive a
	 *  pipeline to an output process
	 */
	private final LedgerManager fFileManager;

	private LedgerScribe( LedgerManager manager )
	{
		// Unreachable through the factories, which return null for a null manager first.
		if( manager==null ){
			this.fByteStream = null;
			this.fDataStream = null;
			this.fFileManager = null;
		}
		else {
			this.fByteStream = new ByteArrayOutputStream(byteStreamSoftLimit);
			this.fDataStream = new DataOutputStream(fByteStream);
			this.fFileManager = manager;
		}
	}
	
	private LedgerScribe( LedgerManager manager, OutputStream output )
	{
		this.fByteStream = null;
		this.fDataStream = new DataOutputStream(output);
		this.fFileManager = manager;
	}

	/**
	 * Write a properties packet containing properties from the event's
	 * infoMap, plus one for the file-name.
	 */
	public synchronized void fileBegin( BaseLedgerEvent evt )
	{
		File theFile = (File) evt.getObject();

		Map infoMap = evt.getInfoMap();
		// "fileName" is added only for the packet and removed right after, which requires a
		// mutable info map. LedgerReader strips it back out.
		infoMap.put("fileName", theFile.getName());

		writeEventInfoPropsPacket(evt, FILE_BEGIN);
		infoMap.remove("fileName");

		return;
	}

	public synchronized void fileEnd( BaseLedgerEvent evt )
	{
		writeEventInfoPropsPacket(evt, FILE_END);

		return;
	}

	public synchronized void flush(  )
	{
		if (fFileManager != null) {
			fFileManager.writeByteStream(fByteStream);
		}
		return;
	}

	/**
	 * Return the size_t of the last packet lodged with the recorder.
	 * @return
	 */
	public long getLastPacketSize()
	{
		return fLastPacketSize;
	}

	public synchronized void infoFound( IPLedgerEvent evt )
	{
		IPInfoLookupEvent infoEvt = (IPInfoLookupEvent) evt.getObject();

		try {
			// A found record is a short tag 0, a short provider index and an int address, 8 bytes
			// in all. For example, 128 of them reach the 1024-byte soft limit. writeShort keeps
			// only the low 16 bits of the index.
			fDataStream.writeShort(INFO_FOUND);
			fDataStream.writeShort(evt.getIndex());
			fDataStream.writeInt(infoEvt.getIPAddress().toInt());

			if (fByteStream != null) {
				maybeWriteToLedgerFile();
			}

		} catch (IOException ex) {
			throw new QVError(ex);
		}
		return;
	}

	public synchronized void infoNotFound( IPLedgerEvent evt )
	{
		IPInfoLookupEvent infoEvt = (IPInfoLookupEvent) evt.getObject();

		try {
			// The same 8-byte layout as infoFound, with tag -1.
			fDataStream.writeShort(INFO_NOT_FOUND);
			fDataStream.writeShort(evt.getIndex());
			fDataStream.writeInt(infoEvt.getIPAddress().toInt());

			if (fByteStream != null) {
				maybeWriteToLedgerFile();
			}

		} catch (IOException ex) {
			throw new QVError(ex);
		}
		return;
	}

	public synchronized void newEvent( NewLedgerEvent evt )
	{		
		try {
		    // writeUTF throws UTFDataFormatException, an IOException, when the encoded
		    // "key|value|" string exceeds 65535 bytes.
		    fDataStream.writeShort(NEW_EVENT);
		    fDataStream.writeShort(evt.getIndex());
		    fDataStream.writeUTF(evt.toString());
			if (fByteStream != null) {
			    maybeWriteToLedgerFile();
	        }
	    } catch (IOException ex) {
	        throw new QVError(ex);
		}
		return;
	}

	/**
	 * Convenience method to crush an Object cast as a Map into a Properties
	 * object that encodes String to String properties.
	 * 
	 * @param infoMap1
	 *            a non-Properties element Map with members, some of which are
	 *            String to String key/value pairs.
	 * @return a Properties object containing the String-valued entries of the infoMap
	 */
	private Properties mapStringValuesToProperties( Map infoMap1 )
	{
		final Properties props = new Properties();
		String keystring = null;
		for (Iterator entries = infoMap1.entrySet().iterator(); entries
				.hasNext();) {
			Map.Entry mapentry = (Map.Entry) entries.next();

            // Values that are not Strings, such as the Date that LedgerReader stores under "date",
            // are dropped. Keys are cast to String.
            if (mapentry.getValue() instanceof String) {
			    keystring = (String)mapentry.getKey();			
				props.setProperty(keystring, (String)mapentry.getValue());
			}
		}
		
		return props;
	}

	/**
	 * Assume protected fields fDataStream is already in place, possibly
	 * heavily written to but not yet flushed.
	 */
	private void maybeWriteToLedgerFile(  )
	{
		// Only the short-tag records call this. Packet writes just accumulate until the next such
		// record or a sync note.
		if (fByteStream.size() >= byteStreamSoftLimit) {
			if (fFileManager != null) {
				fFileManager.writeByteStream(fByteStream);
			}
		}
	}

	public void observe( QVNotification aNote )
	throws Exception
	{
		flush();
	}

	/** 
	 * Write the annotated packet together with the string-valued info of
	 * the event as a packet array.
	 * @param evt
	 */
	public synchronized void packetAnnotation( BaseLedgerEvent evt )
	{

		Properties infoProps = mapStringValuesToProperties(evt.getInfoMap());
		QVPacket pkt1 = (QVPacket) evt.getObject();
		QVPacket annotPkt = QVPacket.valueOf(new QVPacket[] { pkt1, QVPacket
				.valueOf(infoProps) });
		annotPkt.setUser(PACKET_ANNOTATION);

		// fLastPacketSize changes only on packet writes, never on the short-tag records.
		fLastPacketSize = annotPkt.getLength();

		try {
			annotPkt.writeTo(fDataStream);
		} catch (IOException ex) {
			throw new QVError(ex);
		}
		return;
	}

	/**
	 * A service has been instantiated.
	 * 
	 * @param evt
	 */
	public synchronized void providerInstantiated( BaseLedgerEvent evt )
	{
		Map infoMap = evt.getInfoMap();
		// Stored as a String so that mapStringValuesToProperties keeps it. LedgerReader parses it
		// back and removes it.
		infoMap.put("index", Integer.toString(evt.getIndex()));

		writeEventInfoPropsPacket(evt, PROVIDER_INSTANTIATED);
		infoMap.remove("index");

		return;
	}

	/**
	 * Write the event's date in a string packet.
	 */
	public synchronized void timestamp( BaseLedgerEvent evt )
	{
		Date theDate = (Date) evt.getObject();
		// Formatted with RollingFileManager.timestampFormat. LedgerReader parses the string with
		// timestampFormat, so the two must agree.
		QVPacket datePacket = QVPacket
				.valueOf(RollingFileManager.timestampFormat
						.format(theDate));
		datePacket.setUser(TIMESTAMP);

		this.fLastPacketSize = datePacket.getLength();

		try {
			datePacket.writeTo(fDataStream);
		} catch (IOException ex) {
			throw new QVError(ex);
		}
	}

	///////////////////////////////////////////////////////////////////////
	//		
	// Utility methods
	//
	///////////////////////////////////////////////////////////////////////

	/**
	 * Write the string-valued info of the event as a properties packet
	 * tagged with the given user tag.
	 * 
	 * @param evt
	 */
	private void writeEventInfoPropsPacket( BaseLedgerEvent evt, int tag )
	{
		QVPacket propsPkt = QVPacket
				.valueOf(mapStringValuesToProperties(evt.getInfoMap()));
		propsPkt.setUser(tag);

		this.fLastPacketSize = propsPkt.getLength();

		try {
			propsPkt.writeTo(fDataStream);
		} catch (IOException ex) {
			throw new QVError(ex);
		}
	}
	
	private long fLastPacketSize = 0;
}
