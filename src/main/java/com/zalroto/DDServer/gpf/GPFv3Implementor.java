/*
 * Keeps an in-memory table of 16,777,216 byte-array slots and a netmask byte array, both indexed
 * by the slot number that GPFRecord.getIndex derives from an address, and loads both from files
 * under zalroto.dataDirectory (or INSTALL_DIR plus "data") during construction. getIPInfo uses the
 * netmask byte at an address's slot either to return that byte alone as the mask, or to pick one
 * REC_SIZE record from the slot's array. A Concurrency state decides locking: INITIALIZING answers
 * without touching the arrays, READ_WRITE serializes lookups on m_mutex, and any other state reads
 * unlocked. The reload, replace and updateLPT methods swap or write the arrays under that same
 * mutex, so locked lookups see whole changes.
 */
package com.zalroto.DDServer.gpf;

import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Util.NoConfigException;
import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.QProperties;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVConvertString;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
  * Represents the basic implementation of Gateway polygon facility 3.
  * The implementor reads the netmask and LPT data from the DAT files in the
  * data directory at construction, and returns the data associated with an
  * IP address. It also dumps the LPT into a file as required, writes it to a
  * stream and allows the LPT and netmask to be reloaded or replaced.
  * Init, public void dumpLPT, public byte[][] getLPTArray, 
  * public byte[] getNetmaskArray, private void loadLPTFromDat, private synchronized void loadNetMask
  * Concurrency is important with respect to locking and synchronization.
  * setConcurrency, getConcurrency
  *
  */

public class GPFv3Implementor implements GPFInterface
{
    private static String         lptFile;
    private static QErrLog        m_eLog          = QErrLog.getInstance();
    private static String         netMaskFile;
    /**
     * Right-shift amounts for contiguous netmask bytes, so that the masked octet becomes a record
     * number within the slot; every other entry keeps the default 0.
     */
    private static int            shifter[]       = new int[256];
    
    // shift amounts indexed by the netmask byte value
    static
    {
        shifter[0]   = 8;
        shifter[128] = 7;
        shifter[192] = 6;
        shifter[224] = 5;
        shifter[240] = 4;
        shifter[248] = 3;
        shifter[252] = 2;
        shifter[254] = 1;
        shifter[255] = 0;
    }

    
    private Concurrency        curState;
    private Vector              lptFields;
    /**
     * Guards every swap or write of lpt and netmask, and every lookup made while the state is
     * READ_WRITE.
     */
    private Object                  m_mutex; 
    
    private boolean             m_updateInProgress  = false;
    
    public GPFv3Implementor( ) 
        throws ZalrotoException, 
        NoConfigException
    {        
        m_mutex = new Object();
        // Reads both data files; if either cannot be read, construction fails with a
        // ZalrotoException.
        Init();
        m_updateInProgress = false;
    }
    
    public void dumpLPT( String newFile ) 
        throws IOException
    {
        m_lptUtils.dumpLPT( newFile,lpt, netmask, lptFields);
    }

        
    public int getConcurrency( )
    {
        return curState.get();
    }
                
    public GPFRecord getIPInfo( IPAddress ip )
        throws ZalrotoException
    {
        // While arrays are being replaced, the caller gets a record built from the address alone,
        // without reading the netmask or the table.
        if ( curState.get() == Concurrency.INITIALIZING )
        {        
            return new GPFRecord( ip.getAddress() );
        } 
        else if ( curState.get() == Concurrency.READ_WRITE )
        {
           // Holding the mutex keeps this lookup from interleaving with updateLPT, replaceNetMask
           // or the final swap in loadLPTFromDat.
           synchronized( m_mutex )
           {
               return lookUpIPInfo(ip);
           }
        }
        else 
        {
            return lookUpIPInfo(ip);
        }
    }
    
    private GPFRecord lookUpIPInfo( IPAddress ip )
     throws ZalrotoException
    {
        byte[]          ipBytes     = ip.getAddress();
        byte[]          info, tmp;
        GPFRecord       retRec;
        int             off, nmInd;
        byte            nm;

        info    = new byte[GPFRecord.REC_SIZE];

        retRec  = new GPFRecord( ipBytes );

        nmInd   = retRec.getIndex();
        nm = netmask[nmInd];
        
        // A netmask byte inside the NetMask range is returned as the record's mask, and the table
        // is not consulted.
        if( nm >= NetMask.MIN_VALUE && nm <= NetMask.MAX_VALUE )
        {
            retRec.setMask(nm);
            return retRec;
        }

        retRec.setMask( NetMask.REGULAR );
        // Example: with nm 0xE0 (shift 5) and octet 0xA7, 0xA7 & 0xE0 is 0xA0, i.e. 160; 160 >> 5
        // gives record 5, so the offset is 5 * REC_SIZE.
        off = ((nm  & retRec.getOctet( 3  ) ) >> shifter[ GPFRecord.getVal( nm ) ]) *
        GPFRecord.REC_SIZE;
            
        tmp = lpt[retRec.getIndex()];

        // A null slot means no records were loaded for that index, so the record keeps the REGULAR
        // mask and carries no data bytes.
        if( tmp == null )
        {
            return retRec;
        }

        // Copies exactly one record, so the returned record does not share the table's array.
        for( int i = 0; i < GPFRecord.REC_SIZE; i++ )
        {
             info[i] = tmp[off+i];
        }

        retRec.setBytes( info );

        return retRec;
    }
    
    public byte[][] getLPTArray()
    {
        // Returns the live table itself, so writes by a caller change lookups, and a later reload
        // is not seen through an array fetched earlier.
        return lpt;
    }
    
    public byte[] getNetmaskArray()
    {
        // Returns the live netmask array, with the same sharing as getLPTArray.
        return netmask;
    }
    
    private void Init( ) 
        throws NoConfigException, 
        ZalrotoException
    {
       String           lptSeg;
       String           netMaskFileEnd;
       InputStream           fileInNetMask   = null;
       InputStream           fileInLPT       = null;
       
        try
        {
           m_lptUtils   = new GPFDatUtils();
           curState         = new Concurrency();                      
            
            QProperties qp        = new QProperties(null);           
            String qdbRoot  = QVConvertString.toString("${zalroto.dataDirectory}");
            
            // Without zalroto.dataDirectory the files are taken from INSTALL_DIR plus "data"; with
            // neither, construction fails.
            if( qdbRoot == null )
            {
                qdbRoot = qp.getProperty( "INSTALL_DIR" );
                if ( qdbRoot == null )
                {
                    m_eLog.println( "ZalrotoConfig.ini missing INSTALL_DIR" );
                    throw new ZalrotoException("ZalrotoConfig.ini missing INSTALL_DIR" );
                }
                qdbRoot += File.separator + "data";
            }
            
            m_eLog.println( "QDB_ROOT =" + qdbRoot );
            
            // The netmask file name defaults to networks.dat, while zalroto.lptName has no
            // default.
            netMaskFileEnd  = qp.getProperty( "NETWORK_FILE", "networks.dat" );
            netMaskFile     = qdbRoot + File.separator + netMaskFileEnd;
            
           lptSeg          = qp.getProperty( "zalroto.lptName" );
            
            lptFile = qdbRoot + File.separator + lptSeg;
            
            
            m_eLog.println ( "netmaskfile =" + netMaskFile );
            m_eLog.println( "lptFile =" + lptFile );            
            
            // The netmask is loaded before the table. An IOException from either load is rethrown
            // as a ZalrotoException, and the finally block closes both streams and ignores any
            // errors from closing.
            fileInNetMask = new FileInputStream( netMaskFile );
            
            loadNetMask( fileInNetMask );
            
            fileInLPT = new BufferedInputStream( new FileInputStream( 
            lptFile ), 1000000 );
            
            loadLPTFromDat( fileInLPT );
            
            m_eLog.println( "NetMask and LPT loaded" );
            
        }
        catch( IOException ioe )
        {
            m_eLog.println("<LPTImplementor::Init>IOException:" + ioe );
            throw new ZalrotoException( "<LPTImplementor::Init>IOException:" + ioe);
        }
        catch( ZalrotoException qe ) 
        {
           throw qe;
        }
        finally
        {
            try
            {
                if( fileInNetMask != null ) fileInNetMask.close();  
            }
            catch( IOException ie )
            {               
            }
            try
            {
                if( fileInLPT != null ) fileInLPT.close();
            }
            catch( IOException ie )
            {                
            }
        }
   }
    
    private void loadLPTFromDat( InputStream file )
       throws IOException, 
       ZalrotoException
    {
        byte[]              lptRecs  = null;
        long                startTime, endTime;
         
       // A fresh array of 16,777,216 slots is filled and replaces the old one only once the whole
       // stream is read. Slots absent from the stream stay null, which lookups treat as no data.
       byte[][]            newLpt   = new byte[0x1000000][];            
        
        startTime = System.currentTimeMillis();
        m_eLog.println( "time start for lpt init: " + startTime );
             
        // The field list at the head of the stream must be read before any record. It is kept for
        // dumpLPT and passed to GPFRecord.init.
        lptFields = m_lptUtils.getLPTFields( file );
            
        GPFRecord.init( lptFields );
       
        int             index   = 0;
       
        try
        {
            // The loop has no normal exit: an EOFException from the reader is the expected end of
            // data. A null record or an index of -1 aborts the load and leaves the old table in
            // place.
            while( true )
            {   
               
                 lptRecs = m_lptUtils.getLPTRecordsForUpdate( file );
                
                if( lptRecs == null || m_lptUtils.m_index == -1 )
                {
                    throw new ZalrotoException( "<LPTImplementor::loadLPTFromDat>::lptRecs is null or index is -1");
                }
                
                // Each record goes to the slot the reader reports, so a repeated index overwrites
                // the earlier record, and index counts records read rather than slots filled.
                newLpt[m_lptUtils.m_index] = lptRecs;
                
                index++;
            }
        }
        
        // end of the data reached
        catch( EOFException eof )
        {
            // The new table is published in one reference swap under the mutex, so locked lookups
            // see either the old table or the new one.
            synchronized( m_mutex )
            {
                lpt = newLpt;
            }
            QDebug.outln( "Total records read:" + index);
            QDebug.outln("Last index read:"+ m_lptUtils.m_index );
            
            endTime = System.currentTimeMillis();
            
            m_eLog.println( "time for lpt init: " + ( endTime - startTime ) );
        }
        catch( IOException ioe )
        {
            m_eLog.println( "<LPTImplementor::loadLPTFromDat>getLPTRecords failed.Exception:" + ioe );               
            throw ioe;
        }
        catch( ZalrotoException qe ) 
        {
           m_eLog.println( "<LPTImplementor::loadLPTFromDat>getLPTRecords failed." +
             "ZalrotoException:" + qe );               
            throw qe;
        }
    }
    
    /**
     * This method holds the instance lock as well as m_mutex; these are two different monitors.
     */
    private synchronized void loadNetMask( InputStream file )
        throws
        ZalrotoException   
    {
        if( QDebug.getOut() )
            QDebug.outln( "<LPTImplementor::LoadNetMask>" );
        
       synchronized( m_mutex )
       {
            netmask = m_lptUtils.loadNetMaskFromDat( file );
       }
    }  
    
    public void lptToDisk( OutputStream out ) 
        throws 
        IOException, 
        ZalrotoException
    {
       // Writes the current table to the stream without taking the mutex.
       m_lptUtils.flushToDiskForUpdate( out, lpt );
    }
    
    public void ReloadLPT( InputStream in )
        throws 
        IOException, 
        ZalrotoException
    {    
        // Wraps the stream in a 1,000,000-byte buffer and performs the same full load and swap as
        // construction.
        loadLPTFromDat( new BufferedInputStream( in, 1000000 ) );
    }
    
    /**
     * Lookups get empty records while the netmask is replaced. Afterwards, also when loading
     * throws, the state is set back to what it was.
     */
    public void ReloadNetMask( InputStream in )
        throws 
        ZalrotoException
    {
        if( QDebug.getOut() )
            QDebug.outln( "<LPTImplementor::ReloadNetMask>" );
        
        int state = curState.get();
        curState.set( Concurrency.INITIALIZING );
        try
        {
            loadNetMask( in );
        }
        finally
        {
            curState.set( state ); 
        }
    }
    
    public void replaceNetMask( byte[] aNetMask )
    {
        
       synchronized( m_mutex )
       {
           // Stores the caller's array by reference, so later changes the caller makes to it show
           // up in lookups.
           netmask = aNetMask;    
       }
    }
    
    public void setConcurrency(int aLockState) 
    {
        // Any int is accepted. getIPInfo treats every value other than INITIALIZING and READ_WRITE
        // as lock-free reading.
        curState.set( aLockState );
    }
    
    public void updateLPT( char adata, byte[] lptRecords, int lptIndex )
    {      
        synchronized ( m_mutex  )
        {   
            // The slot and its netmask byte are written together under the mutex, so a locked
            // lookup sees both new values or neither.
            m_lptUtils.bytesToString( lptRecords, lptIndex,   (byte)adata  );
            lpt      [ lptIndex ] = lptRecords;
            netmask  [ lptIndex ] = (byte)adata; 
        }            
    }
    
    //PRIVATEVARS
    private byte[][]            lpt;
    private byte[]              netmask; 
    private GPFDatUtils      m_lptUtils;
}
