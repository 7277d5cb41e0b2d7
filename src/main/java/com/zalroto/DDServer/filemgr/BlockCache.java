package com.zalroto.DDServer.filemgr;

import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVLog;
import com.zalroto.util.StringUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Holds key ranges (start, end) with their returned field values, sorted by start, and answers
 * lookups by binary search. Refresh replaces the whole list at once.
 */
public class BlockCache implements CacheAccess {
	/**
	 * Decimal megabyte, used only in log output.
	 */
	private static final int MEG = 1000000;
	/**
	 * Example: a 100,000,000-byte data file is estimated at 650,000,000 bytes.
	 */
	private static final double FILE_CACHE_FACTOR = 6.5;	// estimated cache memory per byte of data file
	private long memoryAvailable;
	private XmlSettings m_xml;
	private volatile List<BlockEntry> m_cache;
	private List<String> m_schema;		// incoming schema
	/**
	 * Parallel to m_schema: entry i says whether schema field i is returned.
	 */
	private List<Boolean> m_returnFields;	// flags for fields to return (in schema order)
	private String m_xmlFileName;		// the local path to this xml settings file
	private String m_dataFileName;		// the local path to this data file
	
	/** constructor
		throw exception if caching should fail for any reason
	*/
	public BlockCache(String xmlfile) throws Exception{
		m_xmlFileName = xmlfile;
		m_xml = new XmlSettings(xmlfile);
		m_schema = m_xml.getFieldNames();
		m_returnFields = m_xml.getReturnFields();
		m_dataFileName = getDataFileName();
		// Registered before validation, so the current version is recorded even if caching then
		// fails.
		Accountant.registerVersion("Current EFS version " + m_xml.getFileName(), m_xml.getVersion());
		
		// fail now if we fail anything
		if (!isXmlGood() || !isEnoughMemory()  ) {
			logger.error("Error occurred caching EFS data for " + xmlfile);
			throw new Exception ("BlockCache exception for " + xmlfile);
		}
			
		logger.info("Loading EFS cache with data file " + m_dataFileName);
		long before = System.currentTimeMillis();
		
		m_cache = cacheFile();
		if (m_cache == null || !isCacheValid(m_cache) ) {
			logger.error("Error occurred caching EFS data for " + xmlfile);
			throw new Exception ("BlockCache exception for " + xmlfile);
		}
		
		long after = System.currentTimeMillis();
		logger.info("Time to load EFS data: " + (after-before) + " ms");
		
		List<String> returnFields = getReturnFields();
		
		for (int i = 0; i < returnFields.size(); i++)
			logger.info("Return field = " + returnFields.get(i));
			
		Accountant.registerVersion("Cached EFS version " + m_xml.getFileName(), m_xml.getVersion());
			
		logger.info("Update EFS data successfully with version : " + m_xml.getVersion() + ".");
	}
 
	/** Looks up the supplied key the cache
		@param  key the key to search on
		@return the matching record or the noMatch record if no match was found
		@pre cache() has been invoked
	*/
	public RecordAccess getRecord(String key) throws ZalrotoException {
		try {
			List<String> fieldList;
			List<BlockEntry> cache;

			// Taking one local reference keeps the search and the get on the same list even if
			// refresh swaps m_cache in between.
			cache = m_cache;  // no synchronization necessary, since m_cache itself only changes atomically here
			int match = binarySearch(	cache, 
										new Long(StringUtils.octet2Long(key)));

			if (match >= 0) {
				BlockEntry entry = cache.get(match);
				fieldList = entry.getFields();
			}
			
			else
				fieldList = noMatchResponse(key);
			// MappedRecord is just a simple name-value wrapper
			Map map = new HashMap();
			int returnindex = 0;
			// fieldList holds only the returned fields, in schema order, so the iterator advances
			// only when the flag is true. returnindex always equals i.
			ListIterator iter = fieldList.listIterator();  // iter increments only for fields we return
			
			for (int i = 0; i < m_schema.size(); i++) {
				String name = m_schema.get(i);
				
				if ( m_returnFields.get(returnindex++).booleanValue() ) {		
					String value = (String) iter.next();
					if (value != null)
						map.put(name, value);								// null value means "field is unset"
					
				}				
			}
			
			return new MappedRecord(map);
		}
		
		catch(Exception e) {
			// Any failure, including a malformed key or a cleared cache, surfaces as
			// ZalrotoException.
			throw new ZalrotoException("BlockCache.getRecord()", e);
		}
	}
	
	
	/** (re) cache the specified xml file
		The current cache is kept if the data file can't be read or the new data is invalid
		@param xmlfile
		@post m_xml holds parsed version of xmlfile */
	public synchronized void refresh(String xmlfile) throws Exception {
		// Schema and return flags keep their constructor values, and the new data is parsed
		// against them. If loading fails below, m_xml and m_dataFileName describe the new file
		// while m_cache still holds the old data.
		m_xmlFileName = xmlfile;
		m_xml = new XmlSettings(xmlfile);
		m_dataFileName = getDataFileName();
		Accountant.registerVersion("Current EFS version " + m_xml.getFileName(), m_xml.getVersion());
		logger.info("EFS cache with XML file " + xmlfile + " is stale");
		
		if ( !isEnoughMemory() )
			return;
			
		logger.info("Updating EFS cache with data file " + m_dataFileName);
		long before = System.currentTimeMillis();
		// The old and new lists are both in memory until the swap.
		List<BlockEntry> tempEntryList = cacheFile();
			
		if (tempEntryList != null && isCacheValid(tempEntryList) ) {
			// A single reference assignment: a lookup sees either the old list or the new one.
			m_cache = tempEntryList;
			long after = System.currentTimeMillis();
			logger.info("Time to load EFS data: " + (after-before) + " ms");
			Accountant.registerVersion("Cached EFS version " + m_xml.getFileName(), m_xml.getVersion());			
			logger.info("Update EFS data successfully with version : " + m_xml.getVersion() + ".");
		}
	}
 
 
	/** destroy m_cache so Java can garbage collect the memory
	*/
	public void clear() {
 
		if (m_cache != null) {
			List<BlockEntry> cache;

			cache = m_cache;    // "pull out" reference to cache so it is no longer accessible
			// not necessary to synchronize on cache since no risk of collision now
			// we can't just sever m_cache reference and wait for garbage collection
			//   because there may still be pending references to this cache
			m_cache = null;		
			cache.clear();
		}
	}
	
	
	protected void finalize() throws Throwable {
		clear();
	}
	
	
	/** Get a list of the field names (only those for which return_field=true) */
	List<String> getReturnFields() {
		List<String> ret = new ArrayList<String>();	

		for (int i = 0; i < m_schema.size(); i++) {
			if ( m_returnFields.get(i).booleanValue() )
				ret.add(m_schema.get(i));
		}		

		return ret;
	}
 


	String getDataFileName() {
		// Keeps the trailing separator. For example, "/data/efs.xml" with file name "efs.dat"
		// gives "/data/efs.dat". With no separator, the data file path is just the file name.
		final String path = m_xmlFileName.substring(0, m_xmlFileName.lastIndexOf(File.separatorChar) + 1);
		return (path + m_xml.getFileName());
	}
 

	XmlSettings getXmlSettings() {
		return m_xml;
	}


	/**  Cache the entire data file 
		@pre m_xml is initialized
		@pre m_schema is initialized
		@pre m_returnFields is initialized
		@return a list of cache entries, or null on error
	*/
	private List<BlockEntry> cacheFile() {
		String line = "";
		int lineNbr = 0;
		BufferedReader reader = null;
		// get info from XML
		final String delimiter = m_xml.getFieldSeparator();   // significant for parsing but not for searching
		// -1 if the block start or end name is not in the schema; this is rejected just below.
		final int startIndex = m_schema.indexOf(m_xml.getBlockStart());
		final int endIndex = m_schema.indexOf(m_xml.getBlockEnd());
		final int numCacheFields = m_schema.size();   // size of each line in the file
		// Presized from the configured record count.
		final List<BlockEntry> cache = new ArrayList<BlockEntry>(getCapacity());
		// if using octet keys, convert them to longs

		final boolean  isKeyOctet = m_xml.getKeyFormat().equals("octet") ? true : false;
		
		try {
			if (startIndex < 0 || endIndex < 0)
				throw new Exception ("Invalid XML start/end indices");

			String fieldValue   = "";
			int firstCharIndex = 0;
			int delimIndex = 0;
			List<String> fields = new ArrayList<String>();
			reader = new BufferedReader(new FileReader(m_dataFileName), 65536);
			
			// The first line is skipped only if the setting is exactly "true".
			if ( m_xml.getHeader().equals("true") ) {
				logger.info("Skipping data file header: " + reader.readLine());
			}

			while( ( line = reader.readLine() ) != null) {
				firstCharIndex = 0;
				lineNbr++;	
       
				// Empty fields are kept: "a,,b" with "," yields "a", "", "b".
				while ((delimIndex = line.indexOf(delimiter, firstCharIndex)) > -1) {			
					fieldValue = line.substring(firstCharIndex, delimIndex);			 				
					fields.add(fieldValue);			
					firstCharIndex = delimIndex + 1;
				}			
			  
				// A trailing delimiter yields an empty last field.
				fieldValue = line.substring(firstCharIndex);		// this is the last field,
																	// there are no delimiters following it
			 
				fields.add(fieldValue);		
				// A line with too few fields throws here, which aborts the whole load.
				String startValue = fields.get(startIndex);
				startValue = startValue.trim();
				String endValue = fields.get(endIndex);
				endValue = endValue.trim();
			 					 
				BlockEntry entry;			
				List<String> fieldList = new ArrayList<String>();		

				// Fields beyond the schema size are ignored.
				for (int i = 0; i < numCacheFields; i++) {
					if ( m_returnFields.get(i).booleanValue() ) {
						String field = fields.get(i);
						field = field.trim();
						if (field.equals(""))		// here's where we treat empty fields as unset
							field = null;
							
						fieldList.add(field);
					}
				}
				
				if (isKeyOctet)		// convert octet string keys to longs
					entry = new BlockEntry(startValue, endValue, fieldList);
				else
					entry = new BlockEntry(Long.parseLong(startValue), Long.parseLong(endValue), fieldList);
				
				// The same list is reused for the next line.
				fields.clear();					// done with this record

				cache.add(entry);		// if we're double-loading due to refresh, that doubles the memory use temporarily
			}
			
			reader.close();
			reader = null;

			// Orders by start, then by end.
			Collections.sort(cache, new BlockEntry() );   // binary search needs the entries in order
			
		}
		
		catch(Exception e) {
			logger.error("Error while caching the EFS data file ...");
			logger.error("Reading line " + lineNbr + " with content " + line + " ...");
			logger.error("Error " + e + " occurred. Update aborted.");
			// Returns null on any error: the constructor then throws, and refresh keeps the old
			// cache.
			return null;
		}
		
		finally {
			if (reader != null) 
				try{ reader.close(); } catch (Exception e) {}
		}		
		return cache;
	}	


	/** Checks for duplicate start keys, data file is valid 
	*/
	private boolean isCacheValid(List<BlockEntry> cache) {
		
		// With an empty cache, every lookup gets the no-match response.
		if (cache.size() == 0) {
			logger.warn("No data for " + m_dataFileName);
			return true;			// technically an empty file is valid
		}

		BlockEntry prevEntry = cache.get(0);
		BlockEntry nextEntry;
		
		for (int i=1; i<cache.size(); i++) {
			nextEntry = cache.get(i);
			
			// Sorting makes equal start keys adjacent. Only equal starts are rejected, not
			// overlapping ranges.
			if (prevEntry.getStart() == nextEntry.getStart()) {
				logger.error("Duplicate EFS entries " + prevEntry.getStart() +  " in data file " + m_xml.getFileName() );
				return false;
			}
			
			prevEntry = nextEntry;
		}

		return true;
	}


	/** Checks for valid XML configuration file*/
	private boolean isXmlGood() {
		boolean retVal = true;
		
		// make sure we have all needed schema
		if ( m_returnFields.size() == 0 || m_schema.size() == 0 || m_xml.getBlockStart() == null ||  
			 m_xml.getBlockEnd() == null) {
			logger.error("Invalid EFS XML" );
			retVal = false;
		}		
		else
			logger.info("EFS XML version " + m_xml.getVersion() + " is valid");
		
		return retVal;
	}


	/** Checks that the data file is readable; logs whether there is enough memory to run the cache update
	*/
	private boolean isEnoughMemory() {
		String file = getDataFileName();
		File f1 = new File(file);
		
		// can we read the file?
		if (f1.canRead() == false) {
			logger.error("Unable to read data file " + file);
			return false;
		}

		// is there enough memory to hold 2 copies of the data (old and new)?
		long forcedMemoryEstimate = (long)( f1.length() * FILE_CACHE_FACTOR );     
		Runtime rt = Runtime.getRuntime();		
		// Heap not yet reserved plus free heap in the current allocation: what the JVM can still
		// provide.
		memoryAvailable = rt.maxMemory() - rt.totalMemory() + rt.freeMemory();     
		logger.info("Memory estimated for EFS cache update = " + (forcedMemoryEstimate/MEG + 1) + "MB" );		
		logger.info("Memory available = " + (memoryAvailable)/MEG + "MB");
	 
		// A shortfall is only logged; the method still returns true and the load goes ahead.
		if( (forcedMemoryEstimate >= memoryAvailable) ) {
			logger.error("Insufficient memory for EFS cache update");			
		}
	 
		return true;
	}


	
	/** Process the noMatchResponse for key
		@param key for which the noMatchResponse is entered
		@return the noMatchResponse
	*/
	private List<String> noMatchResponse(String key) {	
		// Copied so the "$key" substitution does not change the settings' own list.
		List<String> noMatchList = new ArrayList<String>(m_xml.getNoMatchResponses());

		for (int i = 0; i < noMatchList.size(); i++) {			
			String namevalue = noMatchList.get(i);		

			if (namevalue != null) {			
				// Only an entry exactly equal to "$key" is replaced. Null entries pass through and
				// become unset fields.
				if (namevalue.equals("$key")) {		// substitute key
					noMatchList.set(i, key);					
				}					
			}		
		}	
 
		return noMatchList;
	}
 
 
	/** calculate the cache capacity based on the recordCount specified in the xml settings file
		@return the calculated cache capacity
	*/
	private int getCapacity() {
		int recordCount = new Integer(m_xml.getRecordCount()).intValue();
		// Example: 1,000,000 records gives a capacity of 1,050,000.
		Double capacity = new Double(recordCount * 1.05);		// 5% headroom over the configured record count
		return (capacity.intValue() );
	}


	/*  
		Searches the supplied list for the supplied key
		@param cache the sorted list to search
		@param key the key to search for
		@return the index if found, -1 otherwise
	*/
	private int binarySearch(List<BlockEntry> cache, Long key) {
		// high is exclusive; low..high-1 is the range still searched.
		int high = cache.size();
		int low = 0;
		int match = low;
		int found = -1;

		while (low < high) {
			match = (low + high)/2;
			BlockEntry entry = cache.get(match);
			int compare = entry.compare(key);

			// A negative result means the key is below this entry's start, so the search moves to
			// the lower half.
			if (compare < 0)
				high = match;
			else if (compare > 0)
				low = match + 1;
			else {
				found = match;
				break;
			}
		} 

		return found;
	}


	/**
	 * The no-arg instance serves only as the sort comparator.
	 */
	private class BlockEntry implements Comparator {
		private long m_start = 0;
		private long m_end = 0;
		private List<String> m_fieldList = null;		// immutable after construction


		private BlockEntry(String startValue, String endValue, List<String> fieldList) {
			super();
			m_start = StringUtils.octet2Long(startValue);
			m_end = StringUtils.octet2Long(endValue);
			m_fieldList = fieldList;
		}
 

		private BlockEntry(long startValue, long endValue, List<String> fieldList) {
			super();
			m_start = startValue;
			m_end = endValue;
			m_fieldList = fieldList;
		}
 

		private BlockEntry() {
			super();
		}
 

		private List<String> getFields() {
			return m_fieldList;
		}
 

		private long getStart() {
			return m_start;
		}
 

		private long getEnd() {
			return m_end;
		}


		/** Compare interface implementations */
	
		/** compares by start key only */
		public int compare(BlockEntry b1, BlockEntry b2) {
			// Not the Comparator method: sorting goes through compare(Object, Object).
			return (int) (b1.getStart() - b2.getStart() );
		}

		/** comparator used for sorting: by start key, then by end key */
		public int compare(Object b1, Object b2) {
			long b1start = ((BlockEntry)b1).getStart();
			long b1end = ((BlockEntry)b1).getEnd();
			long b2start = ((BlockEntry)b2).getStart();
			long b2end = ((BlockEntry)b2).getEnd();

			// Entries with the same start are ordered by end; equal start and end compare as 0.
			if ( (b1start < b2start) || ( (b1start == b2start) && (b1end < b2end) ) ) 
				return -1;
			else if ( (b1start == b2start) && (b1end == b2end) )
				return 0;
			else
				return 1;
		}
  
 
		/** Returns -1 if key < my start key, 0 if key is inside me, 1 if key is > my end key
		*/  
		int compare(Object key) {
			long keyIp = ((Long)key).longValue();

			// Both bounds are inclusive: for range 10..20, keys 10 and 20 match and 21 returns 1.
			if (keyIp < getStart() )
				return -1;
			else if (keyIp > getEnd() )
				return 1;

			return 0;		// key is inside me
		}

 
	}	// BlockEntry


	/**
	 * Instance initializers run before the constructor body, so the logger is set before the
	 * constructor uses it.
	 */
	private QVLog.Logger logger = QVLog.getLogger(getClass());


}		// BlockCache
