package com.zalroto.DDServer.filemgr;

import java.util.Map;

/**
 * getRecordType tells callers whether the data is in getValues, as one string, or in getFields, as
 * name/value pairs.
 */
public interface RecordAccess
{   
    /**
     * VALUE - value record - in order field name list
     * FIELD - field record - key - field name; value - field value
     */
    public static final int VALUE_REC=0, FIELD_REC=1;

    /**
     * Get the field values
     * @return the values as a string
     */
    public String getValues();

    /**
     * Get the fields (name/value pairs)
     * @return the list as a map like structure
     */
    public Map<String, String> getFields( );
    
    /**
     * Get the record type 
     */
    public int getRecordType();
    
} // end interface
