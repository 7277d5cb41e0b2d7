package com.zalroto.DDServer.filemgr;

import com.zalroto.Util.ZalrotoException;

/**
 * A source of records looked up by key. FileAccessAPI merges the getRecord results from every
 * cache, key by key.
 */
public interface CacheAccess
{   
	/**
	 * Get a record from the cache
	 * @param a_key - search key
	 * @return the matching RecordAccess
	 */
	public RecordAccess getRecord(String a_key) throws ZalrotoException;

	/**
	 * Refresh the cache
	 * @param a_filename - path to file
	 */
	public void refresh(String a_filename) throws Exception;

	/**
	 * Clear the data stores
	 */
	public void clear();
	
} // end interface
