package com.zalroto.DDServer.gpf;

import com.zalroto.Util.NoConfigException;
import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.QProperties;
import com.zalroto.Util.ZalrotoException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.Date;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Generates the networks.dat and lpt data files from the netmask and lpt dump files
 */

public class GPFDatGenerate
{
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    /**
     * Loads the dump files and generates the data files.
     */
    public static void main(String[] args)
    {
	if(QDebug.getOut()) {
	    QDebug.outln(new Date());
	}
	GPFDatGenerate gpf= new GPFDatGenerate();
	try{
	    // init fills both arrays; GenerateDat writes nothing if either is still null.
	    gpf.init();
	    gpf.GenerateDat();
	}catch(Exception e){
            m_eLog.println("<LPTDatGenerate::main()> Exception: "+e);
	}
	System.out.println(new Date());
    }

    /**
     * Init the lpt with netMaskFile and lptFileName
     *
     */
    public void init() throws IOException, NoConfigException, ZalrotoException
    {
      QDebug.setOut(true);
      long sTime = System.currentTimeMillis();
	m_prop = new QProperties(null);

	m_mode = m_prop.getProperty("GENERATOR_MODE", DefProperties.GENERATOR_MODE);

	// LPT_ROOT_DIR wins; otherwise the root is INSTALL_DIR plus "data", and with neither set init
	// fails.
	qdbRootDir = m_prop.getProperty("LPT_ROOT_DIR");
	if (qdbRootDir == null)
	{
	    String installDir = m_prop.getProperty("INSTALL_DIR");
	    if (installDir == null) {
		m_eLog.println("ZalrotoConfig.ini missing INSTALL_DIR");
		throw new ZalrotoException("ZalrotoConfig.ini missing INSTALL_DIR");
	    }
	    qdbRootDir = installDir + File.separator + "data";
	}

	m_eLog.println("QDB_ROOT =" + qdbRootDir);		
	// Initialize LPT and NetMask data.

	String netMaskFile_fullPath;
	String lptFile_fullPath;

	// Only a mode equal to "update", in any letter case, reads the update dump files; every other
	// value reads the normal ones.
	if(!m_mode.equalsIgnoreCase(DefProperties.GENERATOR_MODE))// if our mode is normal (not update)
	{
	    
	    String dmpFile = m_prop.getProperty("NETWORK_DMP_FILE", DefProperties.NETWORK_DMP_FILE);
	    netMaskFile_fullPath = qdbRootDir + File.separator + dmpFile;
	    dmpFile = m_prop.getProperty("LPT_DMP_FILE", DefProperties.LPT_DMP_FILE);
	    lptFile_fullPath = qdbRootDir + File.separator  + dmpFile;
	}
	else
	{
	    String dmpFile = m_prop.getProperty("NETWORK_UPDATE_DMP_FILE", DefProperties.NETWORK_UPDATE_DMP_FILE); 
	    netMaskFile_fullPath = qdbRootDir + File.separator + dmpFile;
	    dmpFile = m_prop.getProperty("LPT_UPDATE_DMP_FILE", DefProperties.LPT_UPDATE_DMP_FILE);
	    lptFile_fullPath = qdbRootDir + File.separator + dmpFile;

	}

	m_eLog.println("netmaskfile =" + netMaskFile_fullPath);
	m_eLog.println("lptFile =" +lptFile_fullPath);

	Reader ds= new FileReader(new File(netMaskFile_fullPath));
	try {
	    loadNetMask(ds);
	} finally {
	    ds.close();
	}
	m_eLog.println("net mask loaded");

	BufferedReader br = new BufferedReader(new FileReader(lptFile_fullPath));
	try {
	    loadLPT(br);
	} finally {
	    br.close();
	}
	m_eLog.println("lpt loaded");

	long eTime = System.currentTimeMillis();
	m_eLog.println("total time for init:" + (eTime - sTime));

    }

 
    /**
     * Load The NetMask into a byte array of size 16M
     * @param is (InputDataStream)
     * @exception IOException
     */
    private void loadNetMask(Reader is) throws IOException
    {
	long sTime = System.currentTimeMillis();

	LineNumberReader lr = new LineNumberReader(is);
	// Line n of the file fills entries (n-1)*256 onward, one per character; e.g. character 5 of
	// line 3 lands at 517. The array holds 65,536 such lines.
	m_netmask = new byte[256 * 256 * 256];
	String netMaskLine;
	while((netMaskLine = lr.readLine()) != null)
	{
	    int netMaskLineLength = netMaskLine.length();
	    for(int i = 0; i < netMaskLineLength; i++)
	    {
		// A character missing from masks gives null and a NullPointerException; over 256
		// characters on a line spill into the next line's entries.
		Integer val = (Integer) masks.get(new Character(netMaskLine.charAt(i)));
		m_netmask[(lr.getLineNumber() - 1) * 256 + i] = (byte) val.intValue();
	    }
	}
	long eTime = System.currentTimeMillis();
	m_eLog.println("time for netmask init:" + (eTime - sTime));
    }

    /**
     * Create the lptFieldOrder int array. For each field in LPTFieldOrder, store
     * its corresponding GPF type number.
     * @param LPTFieldOrder
     *
     */
    private static void InitializeLPTFieldOrder( Vector   LPTFieldOrder)
    {
	// Positions match the header: entry 0 is the field added before the header fields, then the
	// header fields in file order.
	lptFieldOrder = new int[LPTFieldOrder.size()];
	for (int i=0; i<LPTFieldOrder.size();i++){
	    //get next field in LPTFieldOrder
	    String fName = (String) LPTFieldOrder.elementAt(i);
	    int fieldNumber = GPFType.get(fName);
	    lptFieldOrder[i] = fieldNumber;
	}

    } 

    /**
     * Load The lpt into a byte 2 D array using the below steps
     * read the first line for LPT field types.
     * for all additional pairs of lines (IP line and data line)
     * Parse the IP into bytes and create a GPFRecord from it and the data line.
     * If the netmask value at the record's index is a special code (between 1 and 9),
     * the whole row is the record's bytes.
     * Otherwise the row holds one record slot per masked value of the fourth octet;
     * the row is allocated on first use and the record is copied into its slot.
     *
     * @param reader
     * @exception ZalrotoException
     */
    private void loadLPT(Reader reader) throws ZalrotoException 
    {
	long sTime = System.currentTimeMillis();
	LineNumberReader lr = new LineNumberReader(reader);
	// Rows stay null until a record arrives, so indexes without data take no record space.
	m_lpt = new byte[256 * 256 * 256][];

	String lptLine = null;
	String lptLine2 = null;

	int totalIPs = 0;
	int recsAlloc = 0;
	int errCount = 0;
	int oCount = 0;

	try
	    {
		Vector LPTFieldOrders= new Vector();
	    //read the first line for LPT field types.
	    if((lptLine = lr.readLine()) != null) 
		{ 
		    StringTokenizer st= new StringTokenizer(lptLine,"|");
		    int fieldCount = 0;

		    // add "1" type in since GPF files don't have this type
		    {
			// Data lines get "1|" prepended in getLPTRecord, so this extra type keeps field
			// positions aligned with the data.
			String k = GPFType.getType(0);
			LPTFieldOrders.add(k);
			if(QDebug.getOut()) {
			    QDebug.outln("LPT"+ fieldCount + " = "+ LPTFieldOrders.elementAt(fieldCount++));
			}
		    }
		    while(st.hasMoreTokens()){ 
			LPTFieldOrders.add(st.nextToken());
			if(QDebug.getOut()) {
			    QDebug.outln("LPT"+ fieldCount + " = "+ LPTFieldOrders.elementAt(fieldCount++));
			}
		    }
			// Built from the unfiltered list, so lptFieldOrder still lists every field that
			// appears in a data line.
			InitializeLPTFieldOrder(LPTFieldOrders) ;
			if(QDebug.getOut()) {
			    QDebug.outln("Initialized LPT Field Order");
			}
		}        

		// This will remove the fields which will not be needed for our application.
		Vector neededFields = filterFields(LPTFieldOrders);
		if(QDebug.getOut()) {
		    QDebug.outln("filtered fields");
		}

		// The record will now only have the fields we want to use.
		GPFRecord.init(neededFields);
		if(QDebug.getOut()) {
		    for(int i=0; i<neededFields.size(); i++) {
			QDebug.outln((String) neededFields.elementAt(i));
		    }
		    QDebug.outln("Record Size = " + GPFRecord.REC_SIZE);
		}
		if(QDebug.getOut()) {
		    QDebug.outln("inited LPTRecord");
		}

		// Records come as an IP line followed by a data line; an unpaired last line is ignored.
		while(((lptLine = lr.readLine()) != null) && ((lptLine2 = lr.readLine()) != null))
		{
		    totalIPs++;
		    GPFRecord aRecord = getLPTRecord(lptLine, lptLine2);

		    // The same index selects the netmask code and the m_lpt row. Mask values of 128 and up
		    // are negative as bytes, so they fail the greater-than-zero test and, like 0, take the
		    // masked-row path.
		    byte curNetCodeAtIP = m_netmask[aRecord.getIndex()];

		    // if we get an IP which we have already allocated space for in the
		    // index array, count it as an error and overwrite it

		    // check whether the netmask has a special code at this location
		    if (curNetCodeAtIP > ZERO_MASK && curNetCodeAtIP < NORMAL_MASK)
		    {
			// check if we already added data for this IP
			if (m_lpt[aRecord.getIndex()] != null)
			{
			    // A repeated IP with a special code is counted and its earlier bytes replaced, so
			    // the last record wins.
			    errCount++;
			    oCount++;
			}
			// add data as whole row
			m_lpt[aRecord.getIndex()] = aRecord.getBytes();
			recsAlloc += 1;
		    } 
		    else // mask val is a real netmask value
		    {
			// allocate the row with one slot per masked fourth octet value
			if (m_lpt[aRecord.getIndex()] == null)
			{
			    // Example, mask 224: 8 slots of REC_SIZE bytes; fourth octet 107 gives 107 & 224 =
			    // 96, 96 >> 5 = 3, so the record goes in slot 3.
			    m_lpt[aRecord.getIndex()] = new byte[numRecords[GPFRecord.getVal(curNetCodeAtIP)] * GPFRecord.REC_SIZE];
			    recsAlloc += numRecords[GPFRecord.getVal(curNetCodeAtIP)]; 
			}
			
			// offset of the slot for this IP's fourth octet ("anded") with the mask val
			    int curLPTIdxOffSet = (((curNetCodeAtIP & aRecord.getOctet(3)) >> 
						    shifter[GPFRecord.getVal(curNetCodeAtIP)]) * GPFRecord.REC_SIZE);
			// then add data for this new record
			
			byte[] aRecordBytes = aRecord.getBytes();
			byte[] masterArrayForThisIndex = m_lpt[aRecord.getIndex()];
			
			//check if data is set
			for(int b = 0; b < GPFRecord.REC_SIZE; b++)
			{
			    // A slot byte of 1 is taken as already filled: the copy stops there and the record
			    // counts as an error.
			    if (masterArrayForThisIndex[curLPTIdxOffSet + b] == 1)
			    {
				errCount++;
				break;
			    }
			    else
				masterArrayForThisIndex[curLPTIdxOffSet + b] = aRecordBytes[b];
			}
		    }
		    
		}
	    if(QDebug.getOut()) {
		QDebug.outln("Error count= " + errCount);
	    }
	}
	catch(IOException ioe)
	    {
		// The pair being read is logged before wrapping, so the failing input lines can be found.
		m_eLog.println("the lines are: ");
		m_eLog.println(lptLine);
		m_eLog.println(lptLine2);
		m_eLog.println("caught: " + ioe);
		ioe.printStackTrace(System.out);
		throw new ZalrotoException("LPTDatGenerate.loadLPT",ioe);
	    }
	catch(RuntimeException re)
	    {
		m_eLog.println("the lines are: ");
		m_eLog.println(lptLine);
		m_eLog.println(lptLine2);
		m_eLog.println("caught: " + re);
		re.printStackTrace(System.out);
		throw new ZalrotoException("LPTDatGenerate.loadLPT",re);
	    }

	
	long eTime = System.currentTimeMillis();
	m_eLog.println("time for lpt init:" + (eTime - sTime));
	m_eLog.println("total ips: " + totalIPs);
	m_eLog.println("total recs allocated: " + recsAlloc);
    }

    /**
     * Removes the field types (9, 10 and 19) which are not needed by this application.
     */

    private Vector filterFields(Vector possible)
    {
	Vector filteredList = new Vector();
	for(int i=0; i<possible.size(); i++) {
	    if( !possible.get(i).equals(GPFType.getType(9)) &&
		!possible.get(i).equals(GPFType.getType(10)) &&
		!possible.get(i).equals(GPFType.getType(19)) ) {
		filteredList.add(possible.get(i));
	    }
	}
	return filteredList;
    }


    

    /**
     * Get a GPFRecord Object  using the below steps-
     * Parse an IP into bytes
     * Create a GPFRecord
     * parse the record string
     * using the lpt Field order to construct the right Zalroto Internal data type classes.
     * @param ip lptData
     * @return GPFRecord object
     *
     */
    private GPFRecord getLPTRecord(String ip, String lptData)
    {
	// prepend the value of the added status field

	return GPFRecord.parse(parseIP(ip),"1|"+lptData, lptFieldOrder);
    }


    /**
     * Parses a dotted IP address.
     * @param ip in the format zz.xx.dd.ee (String).
     * @return a byte array representation of the  IP.
     *
     */
    private byte[] parseIP(String ip)
    {
	// Missing octets stay 0 and extra ones are ignored; 128 to 255 become negative bytes; a
	// non-numeric octet throws NumberFormatException.
	byte[] bRet= new byte[4];
	StringTokenizer st = new StringTokenizer(ip,".");
	int idx = 0;
	while(st.hasMoreTokens() && idx < 4){
	    bRet[idx++] = (byte)Integer.parseInt(st.nextToken());
	}	
	return bRet;
    }	


    /**
     * Generates networks.dat & the lpt data file in the landing directory (update mode)
     * or in the qdb root directory
     * @exception  IOException;
     */

    public void GenerateDat() throws IOException{

	if(QDebug.getOut()) {
	    QDebug.outln("<LPTDatGenerate::GenerateDat>");
	}
	if(m_netmask == null || m_lpt == null){
	    return;
	}
	String lptfilename = null;
	String netMaskFile_fullPath;
	String lptfile_fullPath;
	String netFileName = m_prop.getProperty("NETWORK_FILE", DefProperties.NETWORK_FILE);
	String lptFileName = m_prop.getProperty("zalroto.lptName");          
	
	// Matched ignoring case, as in init.
	if(m_mode.equalsIgnoreCase(DefProperties.GENERATOR_MODE))
	{
	    String incomingDirPath = m_prop.getProperty("LPT_LANDING_DIR",
							DefProperties.LPT_LANDING_DIR);
	    // LPT_UPDATE_FILE here and LPT_FILE below both default to the zalroto.lptName property.
	    String incomingFileName = m_prop.getProperty("LPT_UPDATE_FILE", lptFileName);
	    netMaskFile_fullPath = incomingDirPath + "/" + netFileName;
	    lptfile_fullPath = incomingDirPath + "/" + incomingFileName;
	}
	else
	{
	    netMaskFile_fullPath = qdbRootDir + "/" + netFileName;
	    lptfilename = m_prop.getProperty("LPT_FILE", lptFileName);
	    lptfile_fullPath = qdbRootDir + "/" + lptfilename;
	}
	if(QDebug.getOut()) {
	    QDebug.outln( "netMaskFile = " + netMaskFile_fullPath);
	}
	if(QDebug.getOut()) {
	    QDebug.outln("lptfile = " + lptfile_fullPath);
	}
	
	OutputStream os = new FileOutputStream(netMaskFile_fullPath);
	// The netmask array is written raw, one byte per entry: 16,777,216 bytes.
	os.write(m_netmask);
	os.close();
	m_eLog.println("generated networks.dat");
	FileOutputStream os2 = new FileOutputStream(lptfile_fullPath);
	lptDatUtils.flushToDiskForUpdate(os2,m_lpt);
	os2.close();
	m_eLog.println("generated lpt.dat");
    }

    /**
     * getter functions
     */

    public byte[][] getLPTArray(){
	return m_lpt;
    }

    public byte[] getNetMaskArray(){
	return m_netmask;
    }
    
    public GPFDatGenerate() {
    }

    

    private byte[] m_netmask;
    private byte[][] m_lpt;
    private static Map masks;
    private static int[] numRecords;
    private static int[] shifter;
    private static int[] lptFieldOrder;

    static
	{
	    // Digits 0 to 8 give the mask for that many leading bits of the fourth octet, from 0 to
	    // 255; letters give special codes 1 to 6.
	    masks = new TreeMap();
	    masks.put(new Character('0'), new Integer(0));
	    masks.put(new Character('1'), new Integer(128));
	    masks.put(new Character('2'), new Integer(192));
	    masks.put(new Character('3'), new Integer(224));
	    masks.put(new Character('4'), new Integer(240));
	    masks.put(new Character('5'), new Integer(248));
	    masks.put(new Character('6'), new Integer(252));
	    masks.put(new Character('7'), new Integer(254));
	    masks.put(new Character('8'), new Integer(255));
	    masks.put(new Character('D'), new Integer(1));
	    masks.put(new Character('P'), new Integer(2));
	    masks.put(new Character('R'), new Integer(3));
	    masks.put(new Character('G'), new Integer(4));
	    masks.put(new Character('A'), new Integer(5));
	    masks.put(new Character('O'), new Integer(6));
		
	    // Indexed by the mask values from masks. Slots equal 256 >> shift: mask 240 has 4 bits,
	    // shift 4, 16 slots; mask 0 gives one slot for the whole row.
	    numRecords = new int[256];
	    numRecords[0] = 1;
	    numRecords[128] = 2;
	    numRecords[192] = 4;
	    numRecords[224] = 8;
	    numRecords[240] = 16;
	    numRecords[248] = 32;
	    numRecords[252] = 64;
	    numRecords[254] = 128;
	    numRecords[255] = 256;

	    shifter = new int[256];
	    shifter[0] = 8;
	    shifter[128] = 7;
	    shifter[192] = 6;
	    shifter[224] = 5;
	    shifter[240] = 4;
	    shifter[248] = 3;
	    shifter[252] = 2;
	    shifter[254] = 1;
	    shifter[255] = 0;
	}

    /// logging type stuff
    private static QErrLog m_eLog = QErrLog.getInstance();

    /**
     * Static and set by init, so every instance shares the last configuration loaded.
     */
    private static QProperties m_prop;
    private static String m_mode;
    private static GPFDatUtils lptDatUtils = new GPFDatUtils();
    /**
     * Codes strictly between these two bounds, 1 to 9, mark a record stored as a whole row.
     */
    private static final int NORMAL_MASK = 10;
    private static final int ZERO_MASK = 0;

    private static String qdbRootDir;
}
