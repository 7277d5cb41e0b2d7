package com.zalroto.DDServer.MyConfig;

import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.QProperties;
import com.zalroto.Util.ZalrotoException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads zalroto.myconfig from the directory in the MYCONFIGFILE_DIR property, which defaults to ".".
 * It collects MyAnswer and the key=value pairs of the resolution and coverage sections.
 */
public class MyConfigFile {

    private static final String BEGIN_MYCOVERAGE = "Begin MyCoverage";

    private static final String END_MYCOVERAGE = "End MyCoverage";

    private static final String BEGIN_MYREGION = "Begin MyRegion";

    private static final String BEGIN_MYRESOLUTION = "Begin MyResolution";

    private static final String END_MYRESOLUTION = "End MyResolution";

    private static final String MYCONFIG_FILENAME = "zalroto.myconfig";

    private static final String MY_ANSWER = "MyAnswer";

    private LineNumberReader m_configFile = null;

    private String m_myAnswer;

    private String m_useRegion;
	
	private QProperties m_props = null;

    private MyRegion[] m_myRegion = null;

    private short m_numOfRegions = 0;

    private QErrLog m_eLog = null;

    private String m_myConfigFileDir = null;

	private Map m_myResolution = null;

	private Map m_myCoverage = null;

    public MyConfigFile() throws Exception {
        try {
        	m_props = new QProperties(null);
			m_eLog = QErrLog.getInstance();
			// Both maps are synchronized because the getters hand these same instances to callers.
			m_myResolution = Collections.synchronizedMap(new HashMap());
			m_myCoverage = Collections.synchronizedMap(new HashMap());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            m_eLog.println("Error in zalroto.myconfig " + ex.toString());
            throw ex;
        }
    }

    /**
     * This method initializes all the config variable. It opens the zalroto.myconfig
     * file and reads all the values into memory.
     * @throws FileNotFoundException
     * @throws ZalrotoException
     * @throws IOException
     */
    public void init() throws FileNotFoundException, IOException, Exception {
        // Lines are trimmed before they are tested, and a line matching no marker is ignored. The
        // section readers take lines from the same reader, so the outer loop resumes after a
        // section's End marker. Any failure ends the read.
        try {

        	m_myConfigFileDir = m_props.getProperty("MYCONFIGFILE_DIR", DefProperties.MYCONFIGFILE_DIR);

            String filename = m_myConfigFileDir + File.separator + MYCONFIG_FILENAME;
            m_configFile = new LineNumberReader(new FileReader(filename));

            int i = 0;
            String line = null;

            while ((line = m_configFile.readLine()) != null) {
                try{
                    line = line.trim();
                    if (line.startsWith("#")) continue;
                    if (line.startsWith(MY_ANSWER)) {
                        // The value is everything after the first '=', and it is not trimmed.
                        // "MyAnswer= yes" gives " yes". With no '=', indexOf is -1 and the whole
                        // line is kept.
                        m_myAnswer = line.substring(line.indexOf('=') + 1, line.length());
                        if( QDebug.getOut() ) QDebug.outln("MyAnswer: " + m_myAnswer);
                    }
                    else if (line.startsWith(BEGIN_MYRESOLUTION)) {
                        readResolution(line, m_configFile);
                    }
                    else if (line.startsWith(BEGIN_MYCOVERAGE)) {
                        readCoverage(line, m_configFile);
                    }
                    else if (line.startsWith(BEGIN_MYREGION)) {
                        // No lines are consumed here. The lines of a region section fall through
                        // this loop and are ignored unless one starts with a marker.
                        readRegion(line, (short) i, m_configFile);
                    }
                }catch(Exception e){
                    // Only a ZalrotoException is logged before it is rethrown. Every other exception
                    // propagates unlogged.
                    if(e instanceof ZalrotoException){
                        m_eLog.println("ZalrotoException while reading zalroto.myconfig file. " + e.toString());
                        throw e;
                    }else{
                        throw e;
                    }
                }
            }
        }
        catch (FileNotFoundException ex) {
            throw ex;
        }
        catch (IOException ex) {
            throw ex;
        }
        finally {
            // A failure to close is swallowed so it cannot replace the exception that ended
            // reading.
            try {
                if(m_configFile != null){
                    m_configFile.close();
                }
            }
            catch (IOException cex) {
            }
        }
    }

    /**
     * readCoverage(): read the coverage section of the config file.
     *                 It assumes the marker "Begin MyCoverage" has already
     *                 been read.  It returns once the marker
     *                 "End MyCoverage" has been read.
     * lconfig - file descriptor for the file being read, the one which the
     *           calling method opened
     *
     * @param LineNumberReader lconfig
     * @param String line
     * @return true
     * @throws ZalrotoException
     */
    private boolean readCoverage(String line, LineNumberReader lconfig) throws ZalrotoException {
        // The End marker must equal the whole untrimmed line. If it never appears, reading stops
        // at end of file without an error.
        line = line.trim();
        try {
            if(! line.startsWith(BEGIN_MYCOVERAGE)) {
                throw new ZalrotoException("MyConfigFile.readCoverage() Invalid file format for zalroto.myconfig.");
            }
            while((line = lconfig.readLine()) != null && ! line.equals(END_MYCOVERAGE)) {
                String[] recArray = processLine(line);
                // A comment line yields null and is skipped. For a duplicate key, the last value
                // wins.
                if (recArray == null) continue;
                if( QDebug.getOut() ) QDebug.outln("Coverage: Key: " + recArray[0] + ", Value: " + recArray[1]);
                m_myCoverage.put(recArray[0], recArray[1]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if( QDebug.getOut() ) QDebug.outln("Error in readCoverage()");
            // Every failure becomes a ZalrotoException, including a blank or '='-less line rejected
            // by processLine. IOException differs only in the logged message.
            if(ex instanceof IOException){
                m_eLog.println("IOException in readCoverage() "+ex.toString());
                throw new ZalrotoException("IOException in readCoverage()");
            }else{
                m_eLog.println("Error in readCoverage()"+ex.toString());
                throw new ZalrotoException("Error in readCoverage()");
            }
        }
        return true;
    }


    /**
     * Splits at the first '=' and trims both sides, so "  a = b=c " gives key "a" and value "b=c".
     * A blank line or one without '=' throws IndexOutOfBoundsException, because substring(0, -1)
     * is invalid. A "#" line returns null.
     */
    private String[] processLine(String line) throws IndexOutOfBoundsException {
		try {
			line = line.trim();
			if(line.startsWith("#")) return null;

			String key = line.substring(0, line.indexOf('=')).trim();
			String value = line.substring(line.indexOf('=') + 1, line.length()).trim();
			if (key == null || value == null) return null;

			String[] retArray = new String[2];
			retArray[0] = key;
			retArray[1] = value;
			return retArray;
		}
		catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
			if(QDebug.getOut()) QDebug.outln("IndexOutOfBoundsException in processLine()");
			m_eLog.println("IndexOutOfBoundsException in processLine()" + e.toString());
			throw e;
		}
	}


    /**
     * readResolution(): read the resolution section of the config file.
     *                 It assumes the marker "Begin MyResolution" has already
     *                 been read.  It returns once the marker
     *                 "End MyResolution" has been read.
     * lconfig - file descriptor for the file being read, the one which the
     *           calling method opened
     *
     * @param LineNumberReader lconfig
     * @param String line
     * @return true
     * @throws ZalrotoException
     */
    private boolean readResolution(String line, LineNumberReader lconfig) throws ZalrotoException {
        // Same rules as readCoverage: the End marker is an exact whole-line match, and for a
        // duplicate key the last value wins.
        line = line.trim();
        try {
            if(! line.startsWith(BEGIN_MYRESOLUTION)) {
                throw new ZalrotoException("MyConfigFile.readResolution() Invalid format for zalroto.myconfig.");
            }
            while((line = lconfig.readLine()) != null && ! line.equals(END_MYRESOLUTION)) {
            	String[] recArray = processLine(line);
                if (recArray == null) continue;
                m_myResolution.put(recArray[0], recArray[1]);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            if(QDebug.getOut()) QDebug.outln("Error in readResolution()");
            if(ex instanceof IOException){
                m_eLog.println("IOException in readResolution() "+ex.toString());
                throw new ZalrotoException("IOException in readResolution()");
            }else{
                m_eLog.println("Error in readResolution() "+ex.toString());
                throw new ZalrotoException("Error in readResolution()");
            }
        }
        return true;
    }


    /**
     * readRegion(): region sections are not read; always returns true.
     */
    private boolean readRegion(String line, short region, LineNumberReader lconfig) {
        return true;
    }

    /**
     * Returns the live map filled by init, not a copy. Iterating it requires synchronizing on the
     * map.
     */
    public Map getResolution() {
        return m_myResolution;
    }

    public Map getCoverage() {
        return m_myCoverage;
    }

    public short getNumOfRegions() {
        return m_numOfRegions;
    }

    public MyRegion[] getRegion() {
        return m_myRegion;
    }

    /**
     * Null until init reads a MyAnswer line.
     */
    public String getMyAnswer() {
        return m_myAnswer;
    }

    public String getUseRegion() {
        return m_useRegion;
    }

    /**
     * Loads the configuration once and exits with status -1 on any failure.
     */
    public static void main(String[] args) {
        try {
            MyConfigFile myConfigFile = new MyConfigFile();
            myConfigFile.init();
        }
        catch (Exception e) {
            e.printStackTrace();
            if(QDebug.getOut()) QDebug.outln("Error in main() " + e.toString());
            System.exit(-1);
        }

    }
}
