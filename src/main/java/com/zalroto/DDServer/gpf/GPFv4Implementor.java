/*
 * Reads a binary file of IP-range rows, writes a filtered, merged copy beside it, then loads that
 * copy into an in-memory array that lookups binary-search by address. The constructor runs Init,
 * which resolves the file paths from the properties, runs filterAndMerge and then
 * readFromMergeAndInit, and finally loads the reserved ranges. getIPInfo picks its path from the
 * Concurrency state. It shares m_mutex with readFromMergeAndInit and updateLPT, so a locked search
 * never overlaps a table swap or a row update. ReloadLPT repeats the merge and the swap from a new
 * input stream.
 */
package com.zalroto.DDServer.gpf;

import com.zalroto.DDServer.IPInfoProviderFactory;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Util.NoConfigException;
import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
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
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class GPFv4Implementor implements GPFInterface {
	
	
	// header keys of the merged binary file
	public static final String NO_OF_RECORDS="NoOfRecords";
	public static final String RECORD_SIZE="RecordSize";	
	/**
	 * Fixes the key order that writeDummyHeader writes and that readHeader passes to
	 * Merge.readHeader.
	 */
	public static Vector HEADER_LIST=null;
	static {
		HEADER_LIST=new Vector();
		HEADER_LIST.add(NO_OF_RECORDS);
		HEADER_LIST.add(RECORD_SIZE);
	}
	
	/**
	 * Buffer size, in bytes, for every file stream opened here (1,000,000).
	 */
	private final static int BUFF_SIZE=0xF4240; 
	/**
	 * Rows sorted by address range, searched with IPHash: bytes 0-3 hold the start and bytes 4-7
	 * the end, as big-endian ints, and the record follows. Set to null by resetLPT while a swap is
	 * under way.
	 */
	private Object[] lpt=null;
	/**
	 * 8-byte range rows from the reserved file, searched only when lpt has no matching range.
	 */
	private Object[] reserved=null;
	private boolean m_ascii=false;
	private IPHash m_comparator=null;
	/**
	 * Length of the record after each row's 8-byte range prefix, taken from Merge after each read.
	 */
	int m_currRecSize=0;
	private final File m_directory;
	private Vector m_lptFields;
	private GPFDatUtils m_lptUtils;
	private Merge m_merge=null;
	/**
	 * Record size and record count from the last header read by readHeader. getRowSize and
	 * readFromMerge depend on them.
	 */
	int m_mergeRecSize=0;
	private byte[] netmask;
	int m_noOfMergedRecs=0;
	private static QErrLog m_eLog = QErrLog.getInstance();
	/**
	 * Static, so every instance shares this path and the path of the last Init run.
	 */
	private static String m_lptFile;
	/**
	 * Volatile, so the check in getIPInfo made outside the lock sees the value written inside the
	 * lock.
	 */
	private volatile boolean m_updateInProgress=false;
	private static String m_mergeFile;
	private static String m_resFile;
	private Object m_mutex;
	private Concurrency curState;
	
	public GPFv4Implementor(final File directory, final Vector fields) throws ZalrotoException, NoConfigException{
		
		m_directory=directory;
		m_mutex=new Object();		
		m_merge=new Merge();
		m_comparator=new IPHash();
		m_lptFields = fields;
		Init();
		m_updateInProgress=false;
	}
	
	public void dumpLPT(final String location) throws IOException {
	}
	
	/**
	 * The order matters: the input header and fields come first, then a zeroed placeholder header
	 * and the field list, then the records. writeHeader writes the real counts into the file at
	 * m_mergeFile, not into out, so the result is consistent only when out writes that path, as in
	 * Init and ReloadLPT.
	 */
	public void filterAndMerge(final InputStream in, final OutputStream out) throws ZalrotoException, IOException, FileNotFoundException{		
		
		readHeader(in);
		readAndInitFields(in);
		writeDummyHeader(out);
		writeFields(out);
		if (m_ascii){
			m_merge.setAscii(true);
		}
		m_merge.crunchLPT(in,out, m_mergeRecSize,m_lptFields, true);
		writeHeader(out);
		out.close();
	}		
	
	public int getConcurrency() {
		return curState.get();
	}	
	
	public int getFilteredRecSize(){
		return m_mergeRecSize;
	}
	
	/**
	 * INITIALIZING returns a record holding only the address. READ_WRITE returns a REGULAR record
	 * flagged as an update while a swap runs, and otherwise searches under the lock. Any other
	 * state searches without locking.
	 */
	public GPFRecord getIPInfo( IPAddress ip) throws ZalrotoException {
		GPFRecord curRec=null;		
		if(curState.get()==Concurrency.INITIALIZING){
			curRec=new GPFRecord(ip.getAddress());
			return curRec;
		}
		else if(curState.get()==Concurrency.READ_WRITE){
			if(m_updateInProgress){
				curRec=new GPFRecord(ip.getAddress());			
				curRec.setMask(NetMask.REGULAR);
				curRec.setUpdate(true);

				return curRec;
			}
			else{
				// The flag is read outside the lock, so a swap that starts after the check makes
				// this wait until the new table is in place.
				synchronized(m_mutex){
					curRec=lookUpIPInfo(ip);
				}
			}
		}
		else{
			curRec=lookUpIPInfo(ip);
		}
		return curRec;
	}
	
	private GPFRecord lookUpIPInfo(final IPAddress ip) throws ZalrotoException{
		/* convert ip to number */
		final byte[] val = ip.getAddress();
		final GPFRecord rec = new GPFRecord(val);
		rec.setMask(NetMask.REGULAR);
		final int index = Arrays.binarySearch(lpt, new Long(ip.toLong()), m_comparator);
		if (index < 0) {

			/* we did not find a match, try the reserved area */
			final int idx = Arrays.binarySearch(reserved, new Long(ip.toLong()),m_comparator);
			if (idx >= 0) { 
                                /* we found a reserved entry */
                            
	                                rec.setMask(NetMask.RESERVED);				
			}
		} else {
			final byte[] row=(byte[])lpt[index];
			// Skips the 8-byte range prefix and takes m_currRecSize record bytes.
			final byte[] foundRow = m_merge.getMergedRecFromRow(row, 8, m_currRecSize);
			rec.setBytes(foundRow);
			
		}
		return rec;
	}
	
	public Object[] getLPTArray(){
		return lpt;
	}
	
	public Vector getLPTFieldsToLoad(){
		return m_lptFields;
	}
	
	public byte[] getNetmaskArray(){
		return netmask;
	}
	
		
	public int getNumFilteredRecords(){
		return m_noOfMergedRecs;
	}
	
	private int getRowSize(){		
		return 8+m_mergeRecSize;
	}	
	
	private void Init() throws ZalrotoException{
		InputStream mergestream=null;
		OutputStream outmerge=null;
		try {
			m_lptUtils=new GPFDatUtils();
			curState=new Concurrency();
			final Properties props = QVProperties.getProperties();
			final String dir = m_directory.getPath();
			QDebug.outln("Install Directory = " + dir);
		    // Only the exact value "1" turns ASCII output on.
		    final String val = props.getProperty("ASCII_OUT", "0");
		    if (val.equals("1"))
		    	setAscii(true);

			/* get the name of the lpt.dat file */
		    m_lptFile = props.getProperty("zalroto.lptName");
		    // zalroto.lptName has no default. If it is unset, the path ends in "null".
		    m_lptFile = dir + File.separator + m_lptFile;
		    
		    final String res_file=props.getProperty("RESERVED_FILE","reserved.dat");
		    m_resFile=dir + File.separator+res_file;
		    
		    /* merged output goes into a hidden copy of the lpt file */
                    m_mergeFile = '.' + props.getProperty("zalroto.lptName");				
                    m_mergeFile = dir + File.separator + m_mergeFile;
		    
		    /* initialize the lpt array */
		    mergestream = new BufferedInputStream(new FileInputStream(m_lptFile),BUFF_SIZE);
		    outmerge = new BufferedOutputStream(new FileOutputStream(this.m_mergeFile),BUFF_SIZE);
		    loadLPTFromMerge(mergestream,outmerge);
		    loadReserved();
		    m_merge.printMem();
		} catch (IOException exc) {
			m_eLog.println("<LPTImplementor::Init>IOException:" + exc, exc);
			throw new ZalrotoException("<LPTImplementor::Init>IOException:" + exc, exc);
		}catch(ZalrotoException qv){
			m_eLog.println("<LPTImplementor::Init>ZalrotoException:" + qv, qv);
			throw qv;
		}finally{
			try {
				if(mergestream!=null)
					mergestream.close();
			} catch (IOException e6) {}	
			try {
				if(outmerge!=null)
					outmerge.close();
			} catch (IOException e6) {}
		}
		
	}
	
	public void loadLPTFromMerge(final InputStream instream, final OutputStream merge) throws ZalrotoException, IOException, FileNotFoundException{
		// filterAndMerge closes the output, so the merged file is complete before it is reopened
		// here.
		filterAndMerge(instream,merge);
		readFromMergeAndInit();
	}
	
	/**
	 * Expects a 4-byte count followed by that many 8-byte start/end rows.
	 */
	public void loadReserved() throws java.io.IOException, ZalrotoException{	            
	    BufferedInputStream stream = new BufferedInputStream(new FileInputStream(m_resFile),BUFF_SIZE);
	    try {
	    	DataInputStream dinstream = new DataInputStream(stream);
	    	final int recno=dinstream.readInt();
	    	reserved=m_merge.readFromMerge(dinstream,recno,8);
	    } finally {
	    	stream.close();
	    }
			
	}
	
	public void lptToDisk(final OutputStream dest) throws java.io.IOException, ZalrotoException{
	}

	/*
	 * return list of fields in LPTField object which are supported by the served LPTFiles
	 */
	private Vector readAndInitFields(final InputStream instream) throws IOException{		
		// Returns the fields present in the stream. Merge matches the requested m_lptFields
		// against them.
		final Vector loadedFields=m_lptUtils.getLPTFields(instream);
		GPFRecClone clone=new GPFRecClone();
		clone.init(loadedFields);
		m_merge.initLPTFields(m_lptFields,clone);		
		return loadedFields;
	}
	
	public void readFromMerge(final InputStream merge) throws ZalrotoException{		
		// Reads m_noOfMergedRecs rows of 8 + m_mergeRecSize bytes, so readHeader must already have
		// consumed this stream's header.
		lpt=m_merge.readFromMerge(merge,m_noOfMergedRecs,getRowSize());
		m_currRecSize=m_merge.getRecordSize();
	}
	
	public void readFromMergeAndInit() throws IOException, ZalrotoException{
		final QVNotificationCenter notictrl = QVNotificationCenter.defaultCenter();
  		final IPInfoProviderFactory ipprovfact = IPInfoProviderFactory.getInstance();
		final BufferedInputStream mstream = new BufferedInputStream(new FileInputStream(m_mergeFile),BUFF_SIZE);
		readHeader(mstream);				
		final Vector vec = readAndInitFields(mstream);
		final long start = System.currentTimeMillis();
		// The state changes before the lock is taken, so new lookups take the flag path in
		// getIPInfo during the swap.
		setConcurrency(Concurrency.READ_WRITE);
		notictrl.postNotification("NoteBeginIPInfoProviderUpdate", ipprovfact);
		// The old table is dropped before the new one is read, under m_mutex, so a locked lookup
		// never searches the null table. Lookups in state 1 get placeholders until the flag is
		// cleared.
		synchronized(m_mutex){
			m_updateInProgress=true;
			GPFRecord.init(vec);
			resetLPT();
			readFromMerge(mstream);
			m_updateInProgress=false;
		}
		// Listeners are told the update has ended only after the new table and state are in place.
		notictrl.postNotification("NoteEndIPInfoProviderUpdate", ipprovfact);
		setConcurrency(Concurrency.READ_ONLY);		
		final long end = System.currentTimeMillis();
   		if (QDebug.getOut()){
   			QDebug.outln("Time to Swap LPT = " + (end-start) + " ms");
   		}

	}
	
	/**
	 * Each header value is a 4-byte big-endian int. For example, the bytes 00 00 01 00 give 256.
	 */
	public void readHeader(final InputStream instream) throws IOException{
		final Map hash=m_merge.readHeader(instream,HEADER_LIST);
		final IntReader reader=new IntReader();
		byte[] rec_size=(byte[]) hash.get(RECORD_SIZE);		
		m_mergeRecSize=reader.getIntValFromBytes(rec_size,0);
		byte[] no_of_recs=(byte[]) hash.get(NO_OF_RECORDS);		
		m_noOfMergedRecs=reader.getIntValFromBytes(no_of_recs,0);		
	}
	
	public void ReloadLPT(final InputStream instream) throws IOException, ZalrotoException{
		// Overwrites the hidden merge file with the new input, then swaps the table in from it.
		loadLPTFromMerge(instream,new BufferedOutputStream(new FileOutputStream(this.m_mergeFile),BUFF_SIZE));
	}
	
	public void resetLPT(){
		lpt=null;
	}
	
	public void setAscii(final boolean val){
		m_ascii = val;
	}
	
	public void setConcurrency(final int val){
		curState.set(val);
	}	
	
	/**
	 * Holds m_mutex so a locked lookup never sees the row and its mask out of step. This table
	 * has no netmask array, so only the row is stored.
	 */
	public void updateLPT(final char mask,final byte[] lptRecords, final int pos){
		synchronized(m_mutex){			
			m_lptUtils.bytesToString(lptRecords,pos,(byte)mask);
			lpt[pos]=lptRecords;
			if(netmask!=null)
				netmask[pos] =(byte)mask;
		}
	}	

	/**
	 * Reserves Merge.LENGTH_SIZE zero bytes for each header key, so writeHeader can later fill in
	 * the real values at the same place.
	 */
	private void writeDummyHeader(final OutputStream out) throws IOException{
		final Map hash=Collections.synchronizedMap(new HashMap());
		for(int i=0;i<HEADER_LIST.size();i++){
			byte[] array=new byte[Merge.LENGTH_SIZE];
			hash.put(HEADER_LIST.elementAt(i),array);
		}
		m_merge.writeDummyHeader(out,hash);
		
	}
	
	private void writeFields(final OutputStream out) throws IOException{		
		m_merge.writeLPTFields(out,m_lptFields);		
	}
	
	private void writeHeader(final OutputStream out) throws IOException, FileNotFoundException{
		// Reopens the merged file by path so the header can be overwritten after the records are
		// written.
		final RandomAccessFile mergeFile=new RandomAccessFile(m_mergeFile,"rw");
		final Map hash = Collections.synchronizedMap(new HashMap());
		final IntReader reader=new IntReader();
		hash.put(NO_OF_RECORDS, reader.getByteValFromInt(m_merge.getNumRecords()));
		hash.put(RECORD_SIZE, reader.getByteValFromInt(m_merge.getRecordSize()));		
		m_merge.writeHeader(mergeFile,hash);
		mergeFile.close();
	}
}
