package com.zalroto.DDServer.gpf;

import com.zalroto.DDServer.RefData.RefData;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.task.GPFDataUpdateWorker;
import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Update implementor is responsible for processing new data and updating the
 * core database of the GPFDS, the LPT. It also updates the other ref_ data sets.
 * 
 * public GPFUpdator() This constructor sets up various instances of the objects
 * that are necessary. These include the merge file name -- which is the data set
 * file name prefixed with "." so that the new data set can be called "zalroto.lpt"
 * and the merge file ".zalroto.lpt".
 * 
 * public boolean checkStartupFile() This method checks the existence of the file
 * ".update" in the "current" subdirectory of zalroto.dataDirectory and deletes it.
 * 
 * public void run() -- called when GPFUpdator starts to run. It filters and
 * merges the new data, checks the memory, and then updates the reference data
 * and the in-memory LPT.
 * 
 * private boolean filterAndMerge() Accesses the data set file name and merge file
 * name. It then uses the filter and merge of the LPT implementor to write the
 * merge file and reads back its header.
 * 
 * public boolean updateLPT() -- Reads the merge file into the in-memory LPT and
 * loads the reserved data.
 * 
 * public boolean updateRefData() -- Updates the reference data of the GPFDS.
 * 
 * private long getEstimatedMemRequired() -- Estimates how much memory the data
 * requires. The estimate is made of a base memory (BASE_MEM MB, 5 by default),
 * the filtered records, the second level domains data (SLD_CONST_MULT times its
 * file size) and the city reference data (CITY_REF_DATA_MB MB). It is used to
 * determine whether enough memory is available for an update.
 */
public class GPFUpdator implements Runnable
{
    /**
     * Sizes are reported in decimal megabytes of 1,000,000 bytes, not 1,048,576, so every "MB"
     * figure in the logs uses this unit.
     */
    private static final int MEG = 1000000;
    private static final int             BUFF_SIZE              = 1000000;
    private static   QErrLog             m_eLog                 = QErrLog.getInstance();
    private static Properties            m_props                = null;
       
    /**
     * Variable that defines the exception handling strategy, as stored in zalroto.properties
     */
    private static final String EXCEPTION_HANDLING_STRATEGY = "zalroto.exception.handling.strategy";

    /**
     * Exception strategy constant for Run Always, as stored in zalroto.properties.
     */
    private static final String RUN_ALWAYS = "runalways";

    /**
     * Exception strategy constant for Fail Fast, as stored in zalroto.properties.
     */
    private static final String FAIL_FAST = "failfast";

    private int                  BASE_MEM = 0;
    private int                  CITY_REF_DATA_MB = 0;
    private boolean               m_bprintMem;
    private File                  m_directory;
    private String                m_ddsId;
    private QVLog.Logger         m_log = QVLog.getLogger(getClass());
    private GPFv4Implementor              m_lpt                  = null;
    private String               m_lptFileName          = null;
    private GPFDatUtils           m_lptUtils             = null;
    private String               m_mergeFileName        = null;
    private RefData              m_refData              = null;
    private String               m_startupFileName      = ".update";
    private boolean              m_updateFlag           = false;
    private final long                  ONE_SEC = 1000;
    private int                     SLD_CONST_MULT         = 0;

    private long currEstimatedMem = 0;
    private long estimatedMemReqd  = 0;

    /**
     * GPFUpdator constructor. Sets up various instances of the objects that are necessary.
     * Sets up the file names and directory structure to perform updates.
     * @param aGPF GPFv4Implementor instance that is used for the update
     * @param aRefData RefData instance that is used for the update
     * @throws ZalrotoException
     */
    public GPFUpdator( GPFv4Implementor aGPF, RefData aRefData ) throws ZalrotoException
    {
        m_props = QVProperties.getProperties();
        m_lptFileName = m_props.getProperty( "zalroto.lptName" );
        // The merge file sits beside the data set in the same directory, e.g. "zalroto.lpt" is
        // merged into ".zalroto.lpt".
        m_mergeFileName = "." + m_lptFileName;
        File data = QVConvertString.toDirectory( "${zalroto.dataDirectory}" );
        m_directory = new File( data, "current" );
        m_ddsId = QVConvertString.toString( "${zalroto.license.assetID}" ); 

        m_lpt = aGPF;
        m_refData = aRefData;

        m_lptUtils = new GPFDatUtils();

        // Integer.parseInt throws NumberFormatException on a non-numeric value, which aborts
        // construction; the defaults are 5 MB base, 30 MB city data and a multiplier of 7.
        BASE_MEM = Integer.parseInt(m_props.getProperty("BASE_MEM", DefProperties.BASE_MEM));
        CITY_REF_DATA_MB = Integer.parseInt(m_props.getProperty("CITY_REF_DATA_MB", DefProperties.CITY_REF_DATA_MB));
        SLD_CONST_MULT  = Integer.parseInt(m_props.getProperty("SLD_CONST_MULT", DefProperties.SLD_CONST_MULT));
        // The figure for the data loaded now is taken at construction, so memoryCheck can later
        // charge an update only for the growth over it.
        currEstimatedMem = getEstimatedMemRequired();  
        m_bprintMem = m_props.getProperty("PRINT_MEM", "0").equals("1");
    }

    public boolean checkStartupFile()
    {
        File file = null;
        
        // Returns true whenever the file exists, even if it cannot be deleted, so an undeletable
        // file reports runnable again on every check.
        file = new File(m_directory, m_startupFileName );
        if (!file.exists())
        {
            return false;
        }
        else
        {
            if (!file.delete())
            {
                m_log.error( "Can't delete startup file: " + file );
            }
        }
         
        return true;
    }

    private boolean filterAndMerge()
        throws
        IOException, 
        ZalrotoException
    {
        BufferedInputStream bis = null;   
        OutputStream os         = null;
        // Input and output both live in the "current" subdirectory of zalroto.dataDirectory.
        String inFile           = m_directory + File.separator + m_lptFileName;
        String outFile          = m_directory + File.separator + m_mergeFileName;
    
        bis  = new BufferedInputStream( new FileInputStream(inFile), BUFF_SIZE );
        os = new BufferedOutputStream( new FileOutputStream(outFile), BUFF_SIZE );
        
        // The merge file must be complete and flushed before it is reopened below for its header.
        try
        {
            m_lpt.filterAndMerge( bis, os );
            os.flush();
        }
        finally
        {
            bis.close();
            os.close(); 
        }
        
        // readHeader fails with an exception on a malformed merge file, and run() stops before the
        // memory check.
        bis  = new BufferedInputStream( new FileInputStream(outFile), BUFF_SIZE );
    
        // reads the header contents. Ensures that it is a properly
        // formed file.
        try
        {
            m_lpt.readHeader( bis );
        }
        finally
        {
            bis.close();
        }
        if (m_bprintMem)
            printMem();
        return true;
    
    }

    /**
     * Returns false when interrupted so the caller can abandon the update; true after the full
     * pause.
     */
    public boolean insertSleep( long sleep )
    {
        try
        {
            Thread.sleep( sleep );
        }
        catch( InterruptedException ie )
        {
            if( QDebug.getOut() )
                m_eLog.println("<LPTUpdator::insertSleep>Sleep interrupted." + ie );
            return false;
        }
            
            return true;
    }
    
    /**
     * Is Runnable 
     * returns if the start up file is present
     * @return true if the start up file is present
     *          false: if the start up file is not present
     */
    public boolean isRunnable() 
    {
        return checkStartupFile();
    }
    
    /**
     * Example with the defaults: 5,000,000 + 2,000,000 records x 20 bytes + a 1,000,000-byte
     * sldomains file x 7 + 30,000,000 = 82,000,000 bytes.
     */
    private long getEstimatedMemRequired()
    {
    long    sldSize = 0;
    int     filteredRecSize, numFilteredRecords;
    String  file;

        // Length of the ref sl domains data
        if( !m_lpt.getLPTFieldsToLoad().contains( new Integer( 24 )) ) 
        {
            // Zeroing the field drops the sldomains term from this and every later estimate of
            // this instance, not only the current one.
            SLD_CONST_MULT = 0;
        }
        else
        {
            file = m_directory +  File.separator + "ref_sldomains.dat" ;    
    
            sldSize = (new File(file)).length();
        }
    
        // Number of records and record size of the implementation
        numFilteredRecords = m_lpt.getNumFilteredRecords();
        
        filteredRecSize = m_lpt.getFilteredRecSize();

        // The record product and the MB terms are multiplied as int before being widened to long,
        // so each must stay below Integer.MAX_VALUE (about 2,147 MB).
        return BASE_MEM*MEG + numFilteredRecords*filteredRecSize + sldSize*SLD_CONST_MULT + CITY_REF_DATA_MB*MEG;
    }

    /**
     * Only the growth of the new data over the loaded data must fit, because the new set replaces
     * the old one.
     */
    private boolean memoryCheck(boolean check) throws IOException, ZalrotoException
    {
    Runtime run              = Runtime.getRuntime();
    long    availableMem;
    long    memRequiredForUpdate;
    long    additionalMemRequired;
    
        estimatedMemReqd = getEstimatedMemRequired();
           
        // Heap not yet claimed by the JVM (max - total) plus the free part of the heap already
        // claimed.
        availableMem = run.maxMemory() - run.totalMemory() + run.freeMemory();
        // Negative when the incoming data is smaller; such an update always passes the check
        // below.
        additionalMemRequired = estimatedMemReqd - currEstimatedMem;
        m_log.info( "Memory Estimated for incoming data = " + (estimatedMemReqd/MEG + 1) + "MB");
        m_log.debug( "Memory estimated for currently loaded data = " + (currEstimatedMem /MEG + 1) + "MB");
        // Integer division plus one rounds up, e.g. 12,000,000 bytes of growth is logged as 13MB;
        // negative growth is shown as 0.
        memRequiredForUpdate = ( (additionalMemRequired < 0) ? 0 : (additionalMemRequired / MEG + 1));
        m_log.info( "Memory Required For Update = " + memRequiredForUpdate + "MB");
        m_log.info( "Memory Available = " + (availableMem/MEG) + "MB" );

        // The comparison uses exact bytes, not the rounded MB figure that is logged.
        if(additionalMemRequired < availableMem)
        {
            return true;
        }
        else
        {   
            m_eLog.println( "Insufficient Memory for Update."); 
            m_eLog.println( "Memory required for Update is approximately: " + memRequiredForUpdate + "MB"); 
            return false;
        }
    }

    private void printMem() 
    {
    boolean     orig         = QDebug.getOut();
    long        totalMemory;
    long        freeMemory;
    Runtime     run         = Runtime.getRuntime();
    
        totalMemory = run.totalMemory();
        QDebug.setOut( true );
        
        QDebug.outln( "MMMMMMMMMMMMMMM" );
        QDebug.outln( "Total memory in JVM: " + (totalMemory/MEG) + "MB" );
        
        freeMemory = run.freeMemory();
        QDebug.outln( "Free memory in JVM: " + (freeMemory/MEG) + "MB" );
        QDebug.outln( "Total memory used: " + (totalMemory - freeMemory)/MEG + "MB" );
        QDebug.setOut( orig );
    }
    
    public void run()
    {    
        m_log.info( "Updating LPT provider data" );
        
        try
        {
             // The flag stays set for the whole attempt and is cleared in finally on every exit,
             // including the early returns.
             m_updateFlag = true;
            filterAndMerge();
            
            // The merge file is written before the check, so a failed check leaves it on disk
            // without loading it.
            if (!memoryCheck(true)) 
            {
                return;
            }
            
            m_lpt.setConcurrency(Concurrency.READ_WRITE);
            // An interrupted pause abandons the update; finally still drops concurrency back to 0.
            if (!insertSleep(ONE_SEC)) 
            {
                return;
            }
            
            try
            {
              // update the reference data before the LPT
                m_log.info( "Starting update of reference data" );
                m_lpt.setConcurrency(Concurrency.READ_WRITE);
                // An exception here is only logged by the catch below, and the LPT update still
                // goes ahead with the old reference data.
                if (!updateRefData()) 
                {
                    m_eLog.println("<LPTUpdator::run>updateRefData failed.");
                    return;
                }  
                m_lpt.setConcurrency(Concurrency.READ_WRITE);
                m_log.info( "Finished update of reference data" );
            }
            catch( Exception e )
            {
                //Dont kill the server
                m_log.error( "Caught exception" ,e  );
            }

            // Lookups stay locked (state 1) since the pause above, so none searches unlocked while
            // updateLPT swaps the table; it sets state 0 once the new table is in.
            m_lpt.setConcurrency(Concurrency.READ_WRITE);
            m_log.info( "Starting update of in-memory LPT" );
            // Failures in updateLPT arrive as exceptions and reach the outer handler; a false
            // return ends the process.
            if( !updateLPT() )
            {
                m_log.fatal( "Update of in-memory LPT failed!" );
                System.exit( 1 );
            }
      
            //Set est. memory required here for subtracting new data set memory
            currEstimatedMem = estimatedMemReqd;
            
            m_lpt.setConcurrency(Concurrency.READ_ONLY);
            m_log.info( "Finished update of in-memory LPT" );
      
            if( m_bprintMem )
                  printMem();
      
            // The version is read only after a successful load and registered as both the current
            // and the cached version.
            GPFDataUpdateWorker worker = new GPFDataUpdateWorker();
            worker.configure();
            String lDataVersion = worker.getDataVersion();
            m_log.info( "Update successful with version : " + lDataVersion + "." );
            
            Accountant.registerVersion("Current QVData version", lDataVersion);
            Accountant.registerVersion( "Cached QVData version", lDataVersion);
        } 
    
        catch( Throwable e ) 
        {
            // Defaults to runalways; the match is case-sensitive, so any other value also keeps
            // the server running. Under failfast any Throwable, including an Error, ends the
            // process.
            if (FAIL_FAST.equals(QVProperties.getProperty(EXCEPTION_HANDLING_STRATEGY, RUN_ALWAYS))) 
            {
                QVLog.getLogger(getClass()).fatal( "Caught in LPTUpdator.run() " , e  );
                System.exit(1);
                return;
            }
            //this is logged as error only and not fatal since we want the server to continue
            //even if some data update failed with exception handling strategy of runalways.
            QVLog.getLogger(getClass()).error( "Caught in LPTUpdator.run() " , e  );
        }

        finally
        {
           m_updateFlag = false;
           m_lpt.setConcurrency(Concurrency.READ_ONLY) ;
        }      
    }
    
    /**
     * The merge file must be read and the LPT initialised before the reserved data is loaded on
     * top of it. Returns true or throws, never false.
     */
    public boolean updateLPT() 
    throws 
    IOException,
                                             ZalrotoException
    {
        m_lpt.readFromMergeAndInit();
        m_lpt.loadReserved();
        
        return true;
    }
    
    /**
     * Reference data is loaded from the same directory and with the same field list as the LPT, so
     * both stay consistent. Returns true or throws.
     */
    public boolean updateRefData() 
        throws 
        ZalrotoException, 
        IOException
    { 
        long start;
        long end;  
        
        start = System.currentTimeMillis();

        // update it 
        m_refData.load(m_directory.getPath(), m_lpt.getLPTFieldsToLoad());

        end = System.currentTimeMillis();
        
        if (m_log.isDebugEnabled()) {
         m_log.debug("Time to update ref data: " +  (end-start) + " ms");
        }
        return true;
    }   
}
