package com.zalroto.DDServer.filemgr;

import com.zalroto.Util.ZalrotoException;

import java.util.Collections;
import java.util.Map;

/**
 * The key is the field name
 */
class MappedRecord implements RecordAccess
{ 
    /**
     * Hidden so that every record wraps a field map.
     */
    private MappedRecord() { }
    
    /**
     * Constructor
     * @param a_fields - list of fields to wrap
     */
    MappedRecord( Map<String, String> a_fields ) throws ZalrotoException
    { 
        // Callers get a read-only view. It still reflects later changes to a_fields, since no copy
        // is made. A null map fails and is rethrown as a ZalrotoException.
        try
		{
	        // Do not allow update of map - create read-only
	        m_fields = Collections.unmodifiableMap(a_fields);
		}
 
        catch( Exception e)
		{ throw new ZalrotoException( "MappedRecord::MappedRecord()", e); }
    }
    
    // *************************************************************************
    
    /**
     * @return an empty value string
     */
    public String getValues() { return( "" ); }
    
    // *************************************************************************
    
    /**
     * @return the map containing the fields
     */
    public Map<String, String> getFields() { return( m_fields); }

    // *************************************************************************
    
    /**
     * @return FIELD - field records
     */
    public int getRecordType() { return( FIELD_REC ); }

    // ------ private -----------
    
    private Map<String, String> m_fields;   
    
} // end class
