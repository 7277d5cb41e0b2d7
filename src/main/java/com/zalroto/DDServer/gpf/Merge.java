/*
 * Merges fixed-size records from consecutive 256-address blocks into IP ranges. Adjacent ranges
 * whose record bytes match are joined, and each range is written as start IP, end IP and record
 * bytes, or as a pipe-separated text line when ascii mode is on. The netmask table chosen by each
 * block's index decides how many addresses one record covers; netmask values from
 * NetMask.MIN_VALUE to MAX_VALUE skip the whole block. main writes a placeholder header, runs
 * mergeLPT, then rewrites the header in place with the real record count and size. crunchLPT
 * repeats the joining over already-merged rows, and both passes treat a failed read as end of
 * input and flush the last pending range.
 */
package com.zalroto.DDServer.gpf;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.NameValuePair;
import com.zalroto.Net.Types.Sequence;
import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.ZalrotoException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class Merge {
	/*** Constants ***/
	public static final int IP_SIZE = 4;
	/**
	 * The header rewrite in main overwrites the file from offset 0 in place, so the real values
	 * must serialize to the same length as these zero-filled placeholders or the data after the
	 * header is corrupted.
	 */
	public static final int LENGTH_SIZE = 4;
	public static final int START_POS = 0;
	public static final String NO_OF_RECORDS = "NoOfRecords";
	public static final String RECORD_SIZE = "RecordSize";
	private static QErrLog m_eLog = QErrLog.getInstance();
	/**
	 * Used both as the 1,000,000-byte buffer size in mergeLPT and as the divisor for the decimal
	 * megabyte figures in printMem.
	 */
	private static final int MEG = 1000000;

	/*** Variables ***/
	ByteReader m_byteReader = new ByteReader();
	IntReader m_intReader = new IntReader();
	ShortReader m_shortReader = new ShortReader();
	/**
	 * Comparator for the binary search in getIPInfo over m_inMemLPT.
	 */
	private IPHash m_comp = null;
	/*** File Streams ***/
	InputStream m_lptStream = null;
	DataOutputStream m_mergedStream = null;
	InputStream m_netmaskStream = null;
	DataOutputStream m_dmp = null;
	/*** General Variables ***/
	private int m_numRecs = 0;
	/**
	 * m_recSize is the width of a filtered record; m_rowSize adds 8 bytes for the two 4-byte IPs
	 * that precede it in each output row.
	 */
	private int m_recSize = 0;
	private int m_rowSize = 0;
	/**
	 * Set only by writeHeader; until then stripHeader consumes nothing.
	 */
	private int m_headerLength = 0;
	/**
	 * Sized by mergeLPT to the full record width once the field list is known.
	 */
	public static byte[] zeroArray;
	private int m_subLPTSize = 0;
	private int[] m_lptFields;
	/**
	 * Parallel per-field arrays filled by initLPTFields: byte offset of the field in the full
	 * record and its width.
	 */
	private int[] m_indexes;
	private int[] m_sizes;
	private GPFDatUtils m_lptUtils;
	private static Vector m_headerList = null;
	/**
	 * Maps the last octet of a netmask to the number of addresses one record covers, e.g. 240
	 * gives 16 and 0 gives the whole 256-address block; all other entries stay 0.
	 */
	private static int[] numHosts = new int[256];
	//Variable to add Header Info
    static{
    	// Shared by every instance; getHeaderList returns this same Vector.
    	m_headerList = new Vector();
    	m_headerList.add(NO_OF_RECORDS);
    	m_headerList.add(RECORD_SIZE);

    	numHosts[0] = 256;
    	numHosts[128] = 128;
    	numHosts[192] = 64;
    	numHosts[224] = 32;
    	numHosts[240] = 16;
    	numHosts[248] = 8;
    	numHosts[252] = 4;
    	numHosts[254] = 2;
    	numHosts[255] = 1;
    }

    private boolean m_ascii = false;

	/*** Classes ***/
	Object[] m_inMemLPT = null;

	/**
	 * Expects the record input, the netmask table and the output path in args[0] to args[2].
	 */
	public static void main (String[] args) throws ZalrotoException, IOException, FileNotFoundException, InterruptedException
	{
		Merge lpt = new Merge();
		lpt.init();
		Map input = Collections.synchronizedMap(new HashMap());
		Vector temp = lpt.getHeaderList();
		for(int i=0; i<temp.size(); i++)
			input.put(temp.elementAt(i), new byte[LENGTH_SIZE]);
		FileInputStream lptStream = new FileInputStream(args[0]);
		FileInputStream netmaskStream = new FileInputStream(args[1]);
		FileOutputStream mergedStream = new FileOutputStream(args[2]);
		// The record count is unknown until merging ends, so a placeholder header is written first
		// to reserve its space.
		lpt.writeDummyHeader(mergedStream,input);
		lpt.mergeLPT(lptStream,netmaskStream, mergedStream, false);
		// Closing before the RandomAccessFile reopens the same path ensures the header rewrite
		// sees the complete file.
		mergedStream.close();
		//Rewrite the header with the real record count and size
		RandomAccessFile mergedStorage = new RandomAccessFile(args[2],"rw");
		input.clear();
		IntReader intRead = new IntReader();
		input.put(NO_OF_RECORDS, intRead.getByteValFromInt(lpt.getNumRecords()));
		input.put(RECORD_SIZE, intRead.getByteValFromInt(lpt.getRecordSize()));
		lpt.writeHeader(mergedStorage,input);
		mergedStorage.close();
	}
	public Merge()
	{
		m_comp = new IPHash();
	}


	/**
	 * Copies size bytes from input starting at inputStart into output starting at start;
	 * out-of-range indexes raise ArrayIndexOutOfBoundsException.
	 */
	public void copyBytes(byte[] input, byte[] output, int start, int inputStart, int size)
	{
		int count = start;
		int start_in = inputStart;
		int rem = size;
		while(rem-- > 0)
		{
			output[count++] = input[start_in++];
		}
	}

	/**
	 * Reads rows of start IP, end IP and recSize bytes, joining a row into the pending range when
	 * it starts right after it and has equal bytes. Example: [10,19,A], [20,29,A], [30,39,B] write
	 * [10,29,A] then [30,39,B]. withFields needs initLPTFields to have run.
	 */
	public void crunchLPT(InputStream in, OutputStream out, int recSize, Vector lptFields, boolean withFields) throws ZalrotoException {
		DataInputStream mrgStrm = new DataInputStream(in);
		DataOutputStream out1 = new DataOutputStream(out);
		int start = 0;	//start_ip
		int end = 0; //end_ip
		byte[] prevRec = null;
		int prevStart = start;
		int prevEnd = end;
		int num = 0;
		// Reset because write increments it for each row written.
		m_numRecs = 0;
		try
		{
			start = getIP(mrgStrm);
			end = getIP(mrgStrm);
			prevRec = getLPTRecAfterMerge(mrgStrm, recSize);
			if(prevRec == null) {
				throw new ZalrotoException("<crunchLPT>prevLPTRec is null!!!");
			}
			if(withFields) {
				prevRec = filterLPT(prevRec, lptFields);
			}
			prevStart = start;
			prevEnd = end;
	        num = 1;
			// Only an exception leaves this loop; a short read in getIP or getLPTRecAfterMerge
			// signals end of input.
			while(true) {
				start = getIP(mrgStrm);
				end = getIP(mrgStrm);
				byte[] nextRec = getLPTRecAfterMerge(mrgStrm, recSize);
				if(withFields) {
					nextRec = filterLPT(nextRec, lptFields);
				}
				// A gap always flushes the pending range; a contiguous row is joined only when its
				// bytes match.
				if(start ==prevEnd + 1) {
					if(!Arrays.equals(nextRec,prevRec)) {
						write(prevStart,prevEnd,prevRec, out1);
						prevStart = start;
						prevEnd = end;
						prevRec = nextRec;
						num++;
					} else {
						prevRec = nextRec;
						prevEnd = end;
					}
				} else {
					if(prevRec != null)
						write(prevStart,prevEnd,prevRec, out1);
					prevStart = start;
					prevEnd = end;
					prevRec = nextRec;
					num++;
				}
			}
		} catch(IOException eofe) {
			try {
				if(prevRec != null)
					write(prevStart,prevEnd,prevRec, out1);
				out1.close();
			} catch(IOException cle) {
				m_eLog.println("<crunchLPT> " + cle,cle);
			}
			m_eLog.println("<crunchLPT> " + eofe,eofe);
		} catch(ZalrotoException qe) {
			// Flushes and closes before deciding whether to rethrow, so output is complete in both
			// cases.
			try {
				if(prevRec != null)
					write(prevStart,prevEnd,prevRec, out1);
				out1.close();
			} catch(IOException cle2) {
			}
			// The end of the input comes as a ZalrotoException without a cause; a failure such
			// as a filter copy error has one and is passed on.
			if(qe.getCause() != null)
				throw qe;
		}
	}

	/**
	 * Keeps only the selected fields, in list order, using offsets from initLPTFields, which must
	 * run first. Any copy failure becomes a ZalrotoException.
	 */
	private byte[] filterLPT(byte[] newRec, Vector newFields) throws ZalrotoException
	{
		byte[] filteredLPT = new byte[m_subLPTSize];
		try {
			int start = 0;
			for(int i=0; i<newFields.size(); i++)
			{
				// Example: offsets [8,0] with widths [2,4] give a 6-byte record holding bytes 8-9
				// followed by bytes 0-3.
				System.arraycopy(newRec,m_indexes[i],filteredLPT,start,m_sizes[i]);
				start += m_sizes[i];
			}
		} catch (Exception e) {
			m_eLog.println("Error " + e, e);
			throw new ZalrotoException(e);
		}
		return filteredLPT;
	}

	public Vector getHeaderList()
	{
		return m_headerList;
	}

	/**
	 * Entry order follows HashMap iteration, which is unspecified; readHeader matches by name so
	 * the order does not matter when reading back.
	 */
	public Sequence getHeaderSequence(Map header)
	{
		Vector temp = new Vector();
		Iterator i = header.entrySet().iterator();
		while(i.hasNext())
		{
			Map.Entry c = (Map.Entry)i.next();
			temp.add(new NameValuePair((String)c.getKey(),(byte[])c.getValue()));
		}
		Sequence seq = new Sequence(temp);
		seq.setSerializable(new NameValuePair());
		return seq;
	}

	public int getIP(DataInputStream inStrm) throws IOException, ZalrotoException
	{
		byte[] ip_bytes = new byte[IP_SIZE];
		// Reads until 4 bytes are in or the stream ends; fewer than 4, including none at end of
		// stream, throws ZalrotoException.
		int size_val = inStrm.readNBytes(ip_bytes,0,IP_SIZE);
		if (size_val < IP_SIZE)
		{
			throw new ZalrotoException("<Merge::getIP>Mismatch in bytes read.");

		}
		return m_intReader.getIntValFromBytes(ip_bytes,0);
	}


	public void getIPInfo(long ip)
	{
		Arrays.binarySearch(m_inMemLPT, new Long(ip), m_comp);
		return;
	}

	/**
	 * A short read throws ZalrotoException, which readFromMerge treats as end of input.
	 */
	private byte[] getLPTRec(DataInputStream inStrm, int lptRecSize) throws ZalrotoException, IOException
	{
		byte[] lptRec = new byte[lptRecSize];
		int size_val = inStrm.readNBytes(lptRec, 0, lptRecSize);
		if (size_val < lptRecSize)
		{
			throw new ZalrotoException("<LPTDatUtils::getLPTRecordsForUpdate>Mismatch in bytes read.");
		}
		return lptRec;
	}

	public byte[] getLPTRecAfterMerge(DataInputStream inStrm, int lptRecSize) throws ZalrotoException, IOException
	{
		byte[] lptRec = new byte[lptRecSize];
		int size_val = inStrm.readNBytes(lptRec, 0, lptRecSize);
		if (size_val < lptRecSize)
		{
			throw new ZalrotoException("<Merge::getLPTRecAfterMerge>Mismatch in bytes read.");
		}
		return lptRec;
	}

	/**
	 * Copies recSize bytes starting at start, e.g. start 8 to skip the two IPs of a row.
	 */
	public byte[] getMergedRecFromRow(byte[] inputRow, int start, int recSize)
	{
		byte[] retVal = new byte[recSize];
		System.arraycopy(inputRow,start,retVal,0,recSize);
		return retVal;
	}

	public int getNumRecords()
	{
		return m_numRecs;
	}

	public int getRecordSize()
	{
		return m_recSize;
	}

	public int getRowSize()
	{
		return m_rowSize;
	}

	/**
	 * Must run before mergeLPT, which uses m_lptUtils to read fields, netmasks and blocks.
	 */
	public void init()
	{
		m_lptUtils = new GPFDatUtils();
	}

	/**
	 * Maps each selected field type code to its offset in the full record and its reader width.
	 * Example: widths 4 and 2 give m_subLPTSize 6 and m_rowSize 14.
	 */
	public void initLPTFields(Vector inputLPTFields, GPFRecClone lptRecord)
	{
		int[] temp = lptRecord.getCurrentLPTFieldPos();
		m_indexes = new int[inputLPTFields.size()];
		m_sizes = new int[inputLPTFields.size()];
		m_lptFields = new int[inputLPTFields.size()];
		m_subLPTSize = 0;
		for(int i=0; i<inputLPTFields.size(); i++)
		{
			m_lptFields[i] = ((Integer)inputLPTFields.get(i)).intValue();
			m_indexes[i] = temp[((Integer)inputLPTFields.get(i)).intValue()];
			m_sizes[i] = GPFType.getReader((Integer)inputLPTFields.get(i)).size();
			m_subLPTSize += m_sizes[i];
		}
		m_rowSize = m_subLPTSize+8;	//two ips
		m_recSize = m_subLPTSize;
	}

	/**
	 * Walks the record with m_sizes, so it must be in the layout set by initLPTFields; each value
	 * ends with a pipe.
	 */
	private String lptToString(byte[] inputRec)
	{
		String retVal = "";
		int start = 0;	//Starting position
		for(int i = 0; i < m_lptFields.length; i++)
		{
			DataTypesReader reader = GPFType.getReader(m_lptFields[i]);
			retVal += (reader.getValFromBytes(inputRec,start) + "|");
			start += m_sizes[i];
		}
		return retVal;
	}

	/**
	 * The input begins with the field-name list and continues with blocks; each block's index
	 * comes from m_lptUtils.m_index after getLPTRecordsForUpdate and selects the netmask that sets
	 * addresses per record.
	 */
	public void mergeLPT(InputStream in, InputStream lptNetmask, OutputStream out, boolean withFields) throws ZalrotoException {
		BufferedInputStream mrgStrm = new BufferedInputStream(in,MEG);
		DataOutputStream out1 = new DataOutputStream(new BufferedOutputStream(out,MEG));
		byte[] lptNetmaskArray = m_lptUtils.loadNetMaskFromDat(lptNetmask);
		int start = 0;	//start_ip
		int end = 0; //end_ip
		byte[] prevRec = null;
		byte[] nextRec = null;
		int prevStart = start;
		int prevEnd = end;
		boolean firstTime = true;//First time through the loop
		int index = 0;
		int type = 0;
		int num = 0;	//No. of hosts per record
		int inactive = 0, dup=0, rowcount=0;
		m_numRecs = 0;
		try {
			// The field names read from the input are written unchanged to the output via
			// writeOldLPTFields, so the output carries the same field list.
			Vector fields = m_lptUtils.getLPTFields(mrgStrm);
			Vector lptFields = strToInt(fields);
			GPFRecord.init(fields);

			if(QDebug.getOut()) QDebug.outln("Total LPTRecord Size = " + GPFRecord.REC_SIZE);
			zeroArray = new byte[GPFRecord.REC_SIZE];
			GPFRecClone lpt = new GPFRecClone();
			lpt.init(fields);
			initLPTFields(lptFields, lpt);
			printFields(fields);
			writeOldLPTFields(out1,fields);
			while(true) {
				// The loop ends only by exception: an IOException flushes the pending range and
				// closes the output, while a ZalrotoException propagates.
				byte[] block = m_lptUtils.getLPTRecordsForUpdate(mrgStrm);
				index = m_lptUtils.m_index;
				type = GPFRecord.getVal(lptNetmaskArray[index]);
				num = numHosts[type];
				//Skip special netmask values (inactive, proxy, reserved, ...)
				if(type>=NetMask.MIN_VALUE&&type<=NetMask.MAX_VALUE)
				{
					inactive++;
					continue;
				}
				rowcount++;
				if(firstTime)
				{
					prevRec = null;
					prevStart = start;
					prevEnd = end;
				}
				for(int i=0; i<block.length; i+=GPFRecord.REC_SIZE)
				{
					// Example: index 3, num 64, REC_SIZE 10 and i 20 give record 2, start 768 +
					// 128 = 896 and end 959.
					start = (256*index) + (i/GPFRecord.REC_SIZE)*num;
					end = start + num -1;
					nextRec = m_lptUtils.getLPTRecordInC(i,GPFRecord.REC_SIZE,block);
					if(withFields)
					{
						if(nextRec != null)
							nextRec = filterLPT(nextRec, lptFields);
					}
					// Because start continues across blocks, a range can span a block boundary; a
					// skipped block leaves a gap and forces a flush.
					if ((nextRec != null)&&(prevRec != null)&&(start == prevEnd + 1))
					{
						if(Arrays.equals(prevRec,nextRec))
						{
							dup++;
						}
						else
						{
							write(prevStart, prevEnd, prevRec, out1);
							prevStart = start;
						}
							// Both cases extend the range to end; only the unequal case starts a
							// new range at start.
							prevEnd = end;
							prevRec = nextRec;
					}
					else
					{
						// When nextRec is null the pending range is flushed and prevRec becomes
						// null, so that record's addresses are never written.
						if(prevRec != null)
						{
							write(prevStart, prevEnd, prevRec, out1);
						}
						prevStart = start;

						prevEnd = end;
						prevRec = nextRec;

					}

				}
				firstTime = false;
			}
		} catch (IOException eofe) {
			try
			{

				if(prevRec != null)
				{
					write(prevStart, prevEnd, prevRec, out1);
				}
				out1.close();
			} catch (IOException cle) {
				m_eLog.println("<LPT::Merge> " + cle,cle);
			}
		}
	}

	/**
	 * Lists GPFRecord's current fields rather than the argument, and reads fieldTypes[0]
	 * unconditionally, so at least one field must exist.
	 */
	private void printFields(Vector fields)
	{
		int[] fieldTypes = GPFRecord.getCurrentLPTFields();
		String msg = GPFType.getType(fieldTypes[0]);
		for(int i=1; i<fieldTypes.length; i++)
		{
			msg += "|" + GPFType.getType(fieldTypes[i]);
		}
		msg += "\n";
		if(QDebug.getOut()) QDebug.outln(msg);
		return;
	}

	/**
	 * Prints regardless of QDebug.getOut, in decimal megabytes.
	 */
	public void printMem()
	{
		try
		{
			Runtime runtime = Runtime.getRuntime();
			long total = runtime.totalMemory();
			QDebug.outln("Total memory in JVM: " + total/MEG + "MB");
	 		long free = runtime.freeMemory();
	 		QDebug.outln("Free memory in JVM: " + free/MEG + "MB");
    		QDebug.outln("Total memory used: " + (total-free)/MEG + "MB");
		} catch (Exception e) {

		}
	}

	/**
	 * A stream that ends early stops the loop silently, leaving the remaining slots null. An
	 * IOException is rethrown.
	 */
	public Object[] readFromMerge(InputStream in, int numRecs, int recSize) throws ZalrotoException {
		DataInputStream inStrm = new DataInputStream(in);
		Object[] mergedLPT = new Object[numRecs];
		try {
			for(int i = 0; i < numRecs; i++)
			{
				mergedLPT[i] = getLPTRec(inStrm, recSize);
			} //End of for
			inStrm.close();
		} catch (IOException ioe) {
			m_eLog.println("<LPT::readFromMerge>" + ioe,ioe);
			throw new ZalrotoException(ioe);
		} catch (ZalrotoException qe) {
		}
		return mergedLPT;
	}

	/**
	 * Reads one serialized Sequence of name-value pairs and keeps only the listed names; a name
	 * missing from the stream is absent from the map, and a repeated name keeps its last value.
	 */
	public Map readHeader(InputStream in, Vector headerNames) throws IOException {
		Sequence headerSequence = new Sequence();
		headerSequence.setSerializable(new NameValuePair());
		headerSequence = (Sequence)headerSequence.read(in);
		Vector elements = headerSequence.getElements();
		Map retValue = Collections.synchronizedMap(new HashMap());
    	NameValuePair temp = null;
    	for(int i=0; i<headerNames.size(); i++)
    	{
    		for(int j=0; j<elements.size(); j++)
    		{
    			temp = (NameValuePair)elements.get(j);
    			if(((String)headerNames.elementAt(i)).equals(temp.getName()))
    			{
    				retValue.put(headerNames.elementAt(i),temp.getValue());
    			}
    		}
    	}
    	return retValue;
	}

	public void setAscii(boolean tog)
	{
		this.m_ascii = tog;
	}

	/**
	 * Depends on writeHeader having run on this instance to know the header length.
	 */
	public void stripHeader(InputStream in) throws IOException
	{
		byte[] header = new byte[m_headerLength];
		in.read(header,0,m_headerLength);
	}

	/**
	 * Converts field names to GPFType codes in the same order.
	 */
	private Vector strToInt(Vector inputVector)
	{
		Vector temp = new Vector();
		for(int i=0; i<inputVector.size(); i++)
		{
			temp.add(new Integer(GPFType.get((String)inputVector.elementAt(i))));
		}
		return temp;
	}

	/**
	 * Binary rows are start, end, then record bytes; ascii rows look like "start|end|f1|f2|" plus
	 * a newline. Every row increments the count reported by getNumRecords.
	 */
	private void write(int s, int e, byte[] rec, DataOutputStream out1) throws IOException {
		if(!m_ascii){
			out1.write(m_intReader.getByteValFromInt(s));
			out1.write(m_intReader.getByteValFromInt(e));
			out1.write(rec);
		}else{
			out1.writeBytes((new IPAddress(s)).toString()+"|"+(new IPAddress(e)).toString()+"|"+lptToString(rec)+"\n");
		}
		m_numRecs++;
	}

	public void writeDummyHeader(OutputStream out, Map map) throws IOException
	{
		getHeaderSequence(map).write(out);
	}

	/**
	 * Serializes to memory first to learn the length, writes it at offset 0, and keeps the length
	 * for stripHeader.
	 */
	public void writeHeader(RandomAccessFile out, Map map) throws IOException
	{
		Sequence header = getHeaderSequence(map);
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		header.write(byteOut);
		out.seek(0);
		out.write(byteOut.toByteArray());
		m_headerLength = byteOut.size();
	}

	/**
	 * Same layout as writeOldLPTFields, an int count and then UTF names, but converts type codes
	 * to names first.
	 */
	public void writeLPTFields(OutputStream out1, Vector fields) throws IOException
	{
		DataOutputStream out = new DataOutputStream(out1);
		out.writeInt(fields.size());
		for(int i=0; i<fields.size(); i++)
		{
			out.writeUTF(GPFType.getType((Integer)fields.elementAt(i)));
		}
		out.flush();
	}

	public void writeOldLPTFields(OutputStream out1, Vector fields) throws IOException
	{
		DataOutputStream out = new DataOutputStream(out1);
		out.writeInt(fields.size());
		for(int i=0; i<fields.size(); i++)
		{
			out.writeUTF((String)fields.elementAt(i));
		}
		out.flush();
	}

}
