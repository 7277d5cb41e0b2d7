package com.zalroto.DDServer.filemgr;

import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A list of caches (BlockCache) with additional logic for file refresh.
 */
public class FileAccessAPI
{
    /**
     * Constructor
     */
    public FileAccessAPI()
    {
    	// Any exception while setting up, or any duplicate return field, ends the whole process
    	// through exit().
    	logger.info("--- Extended Field Set (EFS) ----");
    	
    	try
    	{
            fileUtils = new FileUtils();
            
            loadXMLNames();

            // Move in new data if present, then reload
            // to get fileNames
            fileUtils.isNewDataAvailable();
            // This second read is needed because isNewDataAvailable may have moved new descriptors
            // into the current folder, and the first list would miss them.
            loadXMLNames();
            
            // m_enabled is set only by loadXMLNames, and only when at least one .xml name was
            // found.
            if ( m_enabled)
            {
	            for (String fileName : m_xmlFileNames) {
	                logger.info("Found EFS descriptor " + fileName);
	                // m_cacheList is built in the same order as m_xmlFileNames. The duplicate
	                // checks and reload() rely on index i meaning the same file in both lists.
	                m_cacheList.add(new BlockCache(fileName));
	            }
            }
    	}
        catch( Exception e )
        {
            // Before exiting, the files in the current folder are moved to the error folder.
            exit("Fatal error occurred accessing extended data - exiting now");
        }

        if ( m_enabled) {
            
            // Return field names must be unique across all caches, because getRecordFields merges
            // the fields of every cache into one map per record.
            if ( isDuplicateReturnField() ) {
                exit("Duplicate return fields - exiting now");
            }
    	    else {
    			logger.info ("Using EFS data");
    		}
    	}
    	else
    		logger.info ("No EFS data found");
    	
		logger.info (" ");
    }    
 
    // *************************************************************************

    /**
     * Get record fields from cache.  File I/O is handled separately
     * via reload() method.
     * @param a_recs - records to find in cache
     * @return matched records or null if no caches are loaded
     * @throws ZalrotoException
     */
    public List<Map<String, String>> getRecordFields( 
    		List<Map<String, String>> a_recs) throws ZalrotoException 
    {
        return( getRecordFields(a_recs.toArray(new String[a_recs.size()])));
    }
    
    // *************************************************************************

    /**
     * Get record fields from cache.  File I/O is handled separately
     * via reload() method.
     * @param a_recs - records to find in cache
     * @return matched records or null if no caches are loaded
     * @throws ZalrotoException
     */
    public List<Map<String, String>> getRecordFields( String[] a_recs) throws ZalrotoException 
    {
    	// Null, not an empty list, signals that no EFS cache is loaded.
    	if (m_cacheList.isEmpty()) // Nothing to do
    		return null;
        
        // Create return array
        List<Map<String, String>> mt_recordList = new ArrayList<Map<String, String>>();
        int index = 0;
        for( String record : a_recs)
            mt_recordList.add(new HashMap<String, String>());

        // Each result map starts empty and gathers fields from every cache in list order. With
        // unique return fields, no cache overwrites another's value. Result i belongs to
        // a_recs[i].
        for (CacheAccess cacheAccess : m_cacheList) 
        {
            // Get fields for each record; one big loop
            index = 0;
            for (String record : a_recs) 
            {
                // Update return array index element with additional fields
                mt_recordList.get(index++).putAll(cacheAccess.getRecord(record).getFields());            
            }
        }
        return mt_recordList;
    }
    
    // *************************************************************************

    /**
     * Refresh the cache(s) if an updated file is present, and add caches
     * for new descriptor files.
     */
    public void reload( )
    {
    	// Declared outside the try so that a cache built for a failing file can be cleared in the
    	// catch.
    	BlockCache blockCache = null;
    	String newFileName = null;
        boolean bFoundFile = false;

    	try {
    		
    		// If new files are present, then reload BlockCache object
    		List<String> fileNames = fileUtils.isNewDataAvailable();

    		Iterator<String> iter = fileNames.iterator(); 
    		
    		while (iter.hasNext())
    		{
    			bFoundFile = false;

    			newFileName = iter.next();
    			int i=0;
    			// A name that is already loaded refreshes its existing cache. Names are compared
    			// as full paths: both lists are built as current folder plus separator plus file
    			// name.
    			for (String xmlFileName : m_xmlFileNames) 
    			{
    				if (newFileName.equals(xmlFileName))
    				{ 
    					m_cacheList.get(i).refresh(xmlFileName);
    					bFoundFile = true;
    				}
    				i++;
    			}

    			if (!bFoundFile) 
    			{
    				// Add new file
    				logger.info("Adding new EFS descriptor " + newFileName);
    				blockCache = new BlockCache(newFileName);

    				// Do not add to list if duplicates 
    				if (isDuplicateReturnField(blockCache, newFileName))
    				{
    					// A rejected descriptor is cleared and kept out of both lists, so the
    					// indices stay aligned.
    					blockCache.clear();
    				}
    				else
    				{
    					// Update file lists
    					m_xmlFileNames.add(newFileName);
    					m_cacheList.add(blockCache);
    				}
    			}
    		}
    	} 
    	catch( Exception e ) 
    	{
    		logger.error("FileAccessAPI.reload exception: " + e);
    		// On any failure, the whole current folder is moved to the error folder. Caches
    		// already in memory stay loaded.
    		fileUtils.moveErrorFiles(fileUtils.getCurrentFolder());
    		
    		if (blockCache != null) { // Dont use this version of the file ==> delete
    			blockCache.clear();
    		}
        }
    }

    // ************************************************************************

    /**
     * Load the XML descriptor file names from the current folder
     */
    private void loadXMLNames()
    {
        // Load memory with all new files
    	String myDir = fileUtils.getCurrentFolder();
        try {
            // Make sure only files found this time are initialized
            m_xmlFileNames.clear(); 

            File dir = new File(myDir);
            File[] files = dir.listFiles();  
            if (files != null)
            {
	            for (int i = 0; i < files.length; i++) {
	                String file = files[i].getName();
	                if ( file.toLowerCase().endsWith(".xml") ) { 
	                    // Found an XML file - add to list
	                    m_xmlFileNames.add(myDir + File.separatorChar + file); 
	                    m_enabled = true;
	            	}
	            } // end for
            }
        }
        catch (Exception e)
        {
            logger.error("FileAccessAPI.loadXMLNames exception: " + e);            
        }
    }   

    // ************************************************************************

    /**
     * Search for duplicate return field names.  The data field values
     * must remain unique in all files / caches.
     * @return  True - duplicates exist
     *          False - no duplicate fields found
     */
    private boolean isDuplicateReturnField() 
    {
    	boolean bDuplicateFieldFound = false;
    	
        // Map id = to field name; value = file name
        Map<String, String> mtmpDuplicateFields = new HashMap<String, String>();
        
        // Every clash is logged, not just the first, so all duplicates are reported before the
        // server exits.
        for (int i = 0; i < m_cacheList.size(); i++) 
        {
        	// The cast holds because only BlockCache objects are ever added to m_cacheList.
        	List<String> fieldNames = ((BlockCache) m_cacheList.get(i)).getReturnFields();
            for (int j = 0; j < fieldNames.size(); j++) 
            {
            	String field = fieldNames.get(j); 
            	if (!mtmpDuplicateFields.containsKey(field)) 
            	{
                    mtmpDuplicateFields.put(field, m_xmlFileNames.get(i));
            	}
            	else 
            	{
            		logger.error ("Duplicate field " + field + " in" +
           			 " EFS files " + mtmpDuplicateFields.get(field) +
           			 " and " + m_xmlFileNames.get(i)); 

            		bDuplicateFieldFound = true;
            	}
            }
        }
        return(bDuplicateFieldFound);
    }

    // ************************************************************************

    /**
     * Search for duplicate field names. Returns true if any duplicate exists 
     * between the active cache and the return fields of the new cache.
     * @param blockCache - new cache checked against the active caches
     * @param fileName - descriptor file name of the new cache
     * @return  True - duplicates exist
     *          False - no duplicate fields found
     */
    private boolean isDuplicateReturnField(BlockCache blockCache, String fileName) 
    {
    	boolean bDuplicateFieldFound = false;
    	
    	// Unlike the startup check, this stops at the first clash. Fields of the new cache are
    	// added as they pass, so a field listed twice in the new file also counts as a duplicate.
    	Map<String, String> mtmpDuplicateFields = new HashMap<String, String>(); // return name, file name
    	
    	String duplicateFieldName ="";
    	
    	// Populate list from cache 
        for (int i = 0; i < m_cacheList.size(); i++) 
        {
        	List<String> fieldNames = ((BlockCache) m_cacheList.get(i)).getReturnFields();
        	for (String field : fieldNames)
            {
                mtmpDuplicateFields.put(field, m_xmlFileNames.get(i));
            }
        }
        
        // Search for duplicates from the new cache
    	List<String> newFieldNames = blockCache.getReturnFields();
    	for (String field : newFieldNames)
        {
        	if (mtmpDuplicateFields.containsKey(field))
        	{
        		bDuplicateFieldFound = true;
        		duplicateFieldName = field;
        		break;
        	}
        	else
        		mtmpDuplicateFields.put(field, fileName);
        }
        
        if (bDuplicateFieldFound)
        {
    		logger.error ("Duplicate field " + duplicateFieldName + " in" +
    				" EFS files " + fileName + " and " + 
    				mtmpDuplicateFields.get(duplicateFieldName));        	
        }
        
        return(bDuplicateFieldFound);
    }
    
    // ************************************************************************

    /**
     * Forcefully fail the server.
     * @param a_msg
     */
    private void exit(String a_msg)
    {
        // fileUtils is null when the FileUtils constructor itself failed, and then there is no
        // folder to move.
        if ( fileUtils != null ) {
            fileUtils.moveErrorFiles(fileUtils.getCurrentFolder());
        }
        logger.fatal(a_msg);
        // This ends the whole JVM, not only the EFS component.
        System.exit(-1);       
    }

    private boolean m_enabled = false;
    private List<String> m_xmlFileNames = new ArrayList<String>();
    private List<CacheAccess> m_cacheList = new ArrayList<CacheAccess>();
    private QVLog.Logger logger = QVLog.getLogger(getClass());
    private FileUtils fileUtils;

} // end class
