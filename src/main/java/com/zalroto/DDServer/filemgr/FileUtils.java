package com.zalroto.DDServer.filemgr;

import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;
import com.zalroto.util.FileOps;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Handles the incoming, current, previous and error EFS folders. The folder paths are static, so
 * every instance shares the first set that was resolved.
 */
public class FileUtils
{

    /**
     * Constructor
     * @throws Exception 
     */
    public FileUtils( ) throws Exception
    {
        initDataFolders();
    }

    /**
     * Get the current Extended Field set folder name
     */
    public String getCurrentFolder() { return( m_currentFolder ); }
    
    /**
     * Get the incoming Extended Field set file folder name
     */
    public String getIncomingFolder() { return( m_incomingFolder ); }
    
    /**
     * Extract zip files in the incoming folder and move new or changed
     * descriptor files and their data files to the current folder.
     * @return list of files to be loaded into memory / cache from the current folder
     * @throws Exception if checking the incoming files fails
     */
    List<String> isNewDataAvailable( ) throws Exception
    {
        // Unpack zip files into incoming folder
        extract();

        List<String> newDataFiles = new ArrayList<String>();
        // Names are matched by containing '.xml' anywhere, case kept. The name comparison below
        // ignores case.
        List<File> incomingFiles = getFilesInFolder(".xml", m_incomingFolder);
        List<File> currentFiles = getFilesInFolder(".xml",m_currentFolder);
        List<String> fileNames = new ArrayList<String>();
        boolean bSameVersion = false; 

        // Now see if we have new incoming files to process
        try {
        	
            // For each incoming descriptor: a same-named current file with the same version stays
            // in place. A different version first moves the current descriptor, data file and XSD
            // to the previous folder, then brings the incoming set in. A name with no current
            // match is moved in directly.
            for (int i = 0; i < incomingFiles.size(); i++) // For each incoming file
            {
            	
            	boolean bMatchedNames = false;
                boolean bMovedFilesSuccess = false;
        		File file_incoming = incomingFiles.get(i);
                XmlSettings inXmlSettings = new XmlSettings(file_incoming.getPath(),"");

            	for (int j=0; j < currentFiles.size(); j++) // For each current file
            	{
            		if (file_incoming.getName().equalsIgnoreCase(currentFiles.get(j).getName()))
            		{
            			// If names match, then compare versions
            			bMatchedNames = true;

            			File file_current = currentFiles.get(j);
                        XmlSettings currentXmlSettings = new XmlSettings(file_current.getPath(),"");
                        
                        // If different move files
                        if (!inXmlSettings.getVersion().equals(currentXmlSettings.getVersion()))
                        {
                        	// Current file AND xml descriptor file AND xsd file ==> previous folder
                        	logger.info("Incoming version = " + inXmlSettings.getVersion() + 
                        			" and current version = " + currentXmlSettings.getVersion());
                        	// fileNames is reused, so it is cleared before each set of moves.
                        	fileNames.clear();
                        	fileNames.add(file_current.getName());
                        	// This is the name attribute of the descriptor's file element, moved
                        	// together with the descriptor itself.
                        	fileNames.add(currentXmlSettings.getFileName()); 
                        	if (currentXmlSettings.getXSDName() != null)
                        		fileNames.add(currentXmlSettings.getXSDName());
                        	
                        	// If this move fails, bMovedFilesSuccess stays false and the incoming
                        	// set stays in the incoming folder, so the current version remains
                        	// installed.
                        	bMovedFilesSuccess = moveFiles(m_currentFolder, m_previousFolder, fileNames, m_incomingFolder);
                        }
                        else 
                        {
                         	// Same versions; no need to process
                       		bSameVersion = true;

                            logger.info("Incoming and current versions are the same: " + inXmlSettings.getVersion());                        
                        }
                        // Only the first current file with a matching name is compared.
                        break; // regardless
            		}
            	}

            	// If incoming file name does not match ANY files in the current list
            	// OR it has a different version ==> move new files to current folder
            	if (!bMatchedNames || bMovedFilesSuccess) 
            	{  
                    if (!bMatchedNames)
                    	logger.info("Incoming version = " + inXmlSettings.getVersion() + " and no current version");
                    // Move incoming zip extract files AND xml descriptor AND xsd to current (this) folder
                    fileNames.clear();
                    fileNames.add(file_incoming.getName());
                    fileNames.add(inXmlSettings.getFileName()); 
                    if (inXmlSettings.getXSDName() != null)
                    	fileNames.add(inXmlSettings.getXSDName());

                    // A file goes on the load list only if the whole set moved. A partial move can
                    // leave files split across folders.
                    if (moveFiles(m_incomingFolder, m_currentFolder, fileNames, m_incomingFolder))
                        newDataFiles.add(m_currentFolder + File.separator + file_incoming.getName());
            	}
            }
        }
        catch( Exception e )
        {
            logger.error("Exception " + e + " while checking for new EFS file");
            // On any failure, the incoming folder is emptied into the error folder before the
            // exception is rethrown.
            moveErrorFiles(m_incomingFolder);
            throw new Exception("FileUtils.isNewData exception " + e);
        }

        // Incoming data with an already installed version goes to the error folder
        if (bSameVersion)
        	moveErrorFiles(m_incomingFolder);
        
        // Returned paths take the form current folder plus separator plus name, the same form
        // loadXMLNames builds, so reload() can match them with equals.
        return newDataFiles;
    }

    // ***********************************************************************

    /**
     * Verify the existence of the error directory. If it does not exists now,
     * then created dynamically.
     * 
     * @return true - directory exists; false otherwise
     */
    boolean checkErrorDir()
    {
        boolean bSuccess = true;
        
        // The working directory and the property value are joined by plain concatenation, so any
        // separator has to come from the property value.
        String errorPath = System.getProperty("user.dir") + QVProperties.getProperty("zalroto.errorEF.folder");
        File theDir = new File(errorPath);

        // If the directory does not exist, create it
        if (!theDir.exists())
        {
        	// mkdir creates only the last level of the path, so a missing parent folder makes this
        	// fail.
        	if (theDir.mkdir())
        		logger.info("Creating directory " + errorPath);
        	else
        	{
        		logger.error("Error creating directory " + errorPath);
        		bSuccess = false;
        	}
        }
        return(bSuccess);
    }

    // ************************************************************************

    /**
     * Show installed Extended Field set versions.
     *
     *@return return description with version for each file
     */
    public List<String> getCurrentVersions() {
        
        List<String> versionList = new ArrayList<String>();

        File myFile;
        List<File> fileList = getFilesInFolder(".xml", m_currentFolder);

        try {
            // Each entry reads as type + " Data Release: " + version.
            for (int i = 0; i < fileList.size(); i++) 
            {
            	myFile = fileList.get(i);

                // Found a file - retrieve type (version added to description)
                XmlSettings settings = new XmlSettings(myFile.getPath(), "");

                // Add to list
                versionList.add(settings.getType() + dataRelease + settings.getVersion());
            }
        } catch (Exception e) {
            // One unreadable descriptor ends the listing, but the entries read before it are still
            // returned.
            logger.error("FileUtils.getCurrentVersions exception: " + e);
        }
        return versionList;
    }

    // *************************************************************************

    /**
     * Extract files from zip files and place them into the 'inbound' folder
     * @throws Exception if fails
     */
    private void extract() throws Exception  
    {
        ZipInputStream in = null;
        List<File> fileList = getFilesInFolder(".zip", m_incomingFolder);

    	Iterator<File> it = fileList.iterator(); 
    	
        try {

            while(it.hasNext()) {

            	File zipFile = it.next();
            	// A zip that cannot be locked is skipped and left in place for a later call.
            	if (isFileAccessible(zipFile))
            	{
            		ZipEntry entry;
            		boolean bSuccess = false;
            		in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
            		logger.info("Extracting EFS files from " + zipFile.getPath());
            		// bSuccess starts false, so a zip with no entries is reported as an extract
            		// error.
            		while (((entry = in.getNextEntry()) != null) )           
            		{
            			if (!entry.isDirectory()) // True ==> do nothing
           					bSuccess = FileOps.zipExtract(in, entry, m_incomingFolder);
             			if (!bSuccess)
            				break;
            		}

            		// Closed and set to null here so the finally block does not close it a second
            		// time.
            		in.close();
            		in = null;
        
            		if (!bSuccess)
            		{
            			String msg = "Zip file " + zipFile.getPath() + " extract error";
            			logger.error(msg);
            			// One failed zip stops work on the zips after it. Zips that were extracted
            			// successfully have already been deleted.
            			throw new Exception(msg);
            		}
            		else        
            			zipFile.delete();
            	}
            }
        } 
        finally {
            if (in != null) {
                try { in.close(); } catch (IOException fe) { }
            }
        }
    }

    // *************************************************************************

    /**
     * Will move zip extract files and XML file to the alternate folder.
     * @param sourceDir - folder to move from
     * @param targetDir - folder to move files to
     * @param fileList - file names to move
     * @param checkDir - folder to check for all files to be present
     * @return true if all files moved; false otherwise
     */
    private boolean moveFiles(String sourceDir, String targetDir, List<String>fileList, String checkDir)
    {
        // Because this starts false, an empty file list returns false and callers treat it as a
        // failed move.
        boolean bSuccess = false;
        String fileName="", sourcePath="", targetPath="";
        
        try {
        	
        	Iterator<String> fileIter = fileList.iterator(); 

        	while (fileIter.hasNext())
        	{
        		fileName = fileIter.next();

        		// After canonicalisation, each name must resolve inside checkDir, sourceDir and
        		// targetDir. A name holding '..' or an absolute path stops the move.
        		if (!isInFolder(checkDir, checkDir + File.separator + fileName)
        				|| !isInFolder(sourceDir, sourceDir + File.separator + fileName)
        				|| !isInFolder(targetDir, targetDir + File.separator + fileName))
        		{
        			logger.error("EFS file name " + fileName + " does not resolve to a file inside its folder");
        			bSuccess = false;
        			break;
        		}

        		// An inaccessible file ends the loop with the result so far. Files moved before it
        		// stay moved.
        		if (!isFileAccessible(checkDir + File.separator + fileName))
        			return(bSuccess);
        		
        		sourcePath = sourceDir + File.separator + fileName;
        		targetPath = targetDir + File.separator + fileName;
        		logger.info("Moving EFS file " + sourcePath + " to " + targetPath);
        		// Files move one at a time, so a failure leaves the earlier ones in the target
        		// folder.
        		bSuccess = FileOps.moveFile(sourcePath, targetPath);
        		if (!bSuccess)
        			break;
        	}
        }            
        catch (Exception ex) {
            logger.error("Exception " + ex + " moving " + sourcePath + " to " + targetPath);
        }

        return(bSuccess);
    }

    // *************************************************************************

    /**
     * Check that a path resolves to a location below the given folder.
     * @param folder - the containing folder
     * @param path - path to check
     * @return true if the path lies inside the folder
     * @throws IOException if a path cannot be resolved
     */
    private static boolean isInFolder(String folder, String path) throws IOException
    {
        // The trailing separator stops a sibling such as /data/current2 from passing as inside
        // /data/current.
        String base = new File(folder).getCanonicalPath();
        if (!base.endsWith(File.separator))
            base = base + File.separator;
        // getCanonicalPath resolves '..', so current/../x is judged by where it really points.
        return new File(path).getCanonicalPath().startsWith(base);
    }

    // *************************************************************************

    /**
     * Move all files from the input directory to the error directory.
     * @param sourceDir - move files from this folder
     * @return True ==> files moved
     */
    boolean moveErrorFiles(String sourceDir)
    {
        if (!checkErrorDir()) // First make sure error dir exists
            return false;
                
        boolean bSuccess = false;
        
        // Build complete paths
        String sourcePath = "", targetPath="";
        // '.' matches every file name that contains a dot. Names without a dot stay behind.
        List<File> fileList = getFilesInFolder(".", sourceDir);
        Iterator<File> fileIter = fileList.iterator(); 

        try {

        	while (fileIter.hasNext())
        	{
        		File file = fileIter.next();

        		sourcePath = sourceDir + File.separator + file.getName();

        		targetPath = System.getProperty("user.dir") + QVProperties.getProperty("zalroto.errorEF.folder")
        				+ File.separator + file.getName();
        		logger.info("Moving EFS file " + sourcePath + " to " + targetPath);
        		// Stops at the first failed move. Also returns false when no file matched.
        		bSuccess = FileOps.moveFile(sourcePath, targetPath);
        		if (!bSuccess)
        			break;
        	}
        }                    
        catch (Exception ex) {
            logger.error("Exception " + ex + " moving " + sourcePath + " to " + targetPath);
        }

        return(bSuccess);
    }

    // *************************************************************************

    /**
     * Get the files in a directory whose name contains the input suffix.
     * @param suffix - check for files whose name contains this text only
     * @param sourceDir - find these files in this folder
     * @return the file list; may be empty if no file found
     */
    private List<File> getFilesInFolder(String suffix, String sourceDir)
    {
        List<File> fileList = new ArrayList<File>();

        try {
            File dir = new File(sourceDir);
            File[] files = dir.listFiles();  
            // listFiles returns null for a missing folder. The resulting exception is caught and
            // an empty list is returned.
            for (int i = 0; i < files.length; i++) 
            {
            	// This is a substring test, not a true suffix test: 'a.xml.bak' matches '.xml'.
            	if (files[i].getName().indexOf(suffix) > -1 && !files[i].isDirectory())
            		fileList.add(files[i]);
            }
        }
        catch (Exception e) {
            logger.error("Exception searching for files with " + suffix + " in folder " + sourceDir + " of type: " + e);
        }

        return fileList;
    }

    // *************************************************************************

    /**
     * Check if a file is accessible.
     * @param a_filepath - file name to check
     * @return false - file not accessible; true otherwise
     */
    private boolean isFileAccessible( String a_filepath )
    {
        return( isFileAccessible( new File(a_filepath) ));
    }

    // *************************************************************************

    /**
     * Check if a file is accessible.
     * @param a_file - file to check
     * @return false - file not accessible; true otherwise
     */
    private boolean isFileAccessible( File a_file )
    {
        boolean bOkay=false;
        
        FileChannel f_channel = null;
        FileLock f_lock = null;
        
        try
        {
            // Try locking the file
            f_channel = new RandomAccessFile(a_file, "rw").getChannel();
            f_lock = f_channel.tryLock();
            // The lock is released at once. The check only shows that nobody else held the file at
            // that moment.
            f_lock.release();
            f_channel.close();
            // Don't read from or write to the file
            if ( a_file.canRead() )
                bOkay = true;
            else
                logger.error("File " + a_file.getPath() + " cannot be read");    
        } 
        catch (Exception e) 
        {
            logger.error(a_file.getPath() + " is already locked and not accessible");
        }
        finally
        {
            // These calls cover an exception thrown between opening and closing. On the normal
            // path they repeat calls already made.
            if ( f_lock != null )
                try { f_lock.release(); } catch(Exception e ){}
            if ( f_channel != null )
                try { f_channel.close(); } catch(Exception e ){}
        }
        return( bOkay );
    }

    // *************************************************************************

    /**
     * Create the data folders to store the Extended Fields at the
     * locations configured relative to the working directory.
     * @throws Exception
     */
    private void initDataFolders( ) throws Exception
    {
        try {

            // The paths are static and set once per JVM. Later instances keep the first values
            // even if the properties change.
            if ( m_dataFolder  == null ) {
                m_dataFolder = System.getProperty("user.dir") + 
                    QVProperties.getProperty("zalroto.extendedField.folder");
            }

            // The data and incoming folders are never created here; only the current and previous
            // folders are.
            if ( m_incomingFolder == null ) {
                m_incomingFolder = System.getProperty("user.dir") +
                    QVProperties.getProperty("zalroto.incomingEF.folder");
            }   
            
            if ( m_currentFolder  == null ) {
                m_currentFolder = System.getProperty("user.dir") +
                    QVProperties.getProperty("zalroto.currentEF.folder");
                
                // If the directory does not exist, create it
                File theDir = new File( m_currentFolder );
                if (!theDir.exists()) {
                    // A failed mkdir is only logged. The constructor still succeeds, and later
                    // listings of this folder come back empty.
                    if ( theDir.mkdir() ) {
                        logger.info("Creating directory " + m_currentFolder);
                    } else {
                        logger.error("Error creating directory " + m_currentFolder);
                    }
                }                
            }

            if ( m_previousFolder == null ) {
                m_previousFolder = System.getProperty("user.dir") +
                    QVProperties.getProperty("zalroto.previousEF.folder");
                
                // If the directory does not exist, create it
                File theDir = new File( m_previousFolder );
                if (!theDir.exists()) {
                    if ( theDir.mkdir() ) {
                        logger.info("Creating directory " + m_previousFolder);
                    } else {
                        logger.error("Error creating directory " + m_previousFolder);
                    }
                }                
            }
        }
        catch (Exception e) {
            logger.error("Error creating EFS directories: " + e); 
            throw e;
        }
    }

    private QVLog.Logger logger = QVLog.getLogger(getClass());

    private static String m_dataFolder = null;
    private static String m_incomingFolder = null;
    private static String m_currentFolder = null;
    private static String m_previousFolder = null;
    
    /**
     * Placed between type and version by getCurrentVersions.
     */
    public final static String dataRelease = " Data Release: ";

} // end class
