package com.zalroto.DDServer.task;

import com.zalroto.DDServer.Service;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVError;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;
import com.zalroto.geopoint.gpf.delta.DeltaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Staging client that refreshes the data bundle under zalroto.dataDirectory. With no archive file it
 * queries the update server over HTTP. With one, set by configure(File), it unpacks that archive
 * locally. Either way the new files are assembled in "incoming", which then becomes "current", and
 * the previous "current" is kept as "backup".
 */
public class GPFDataUpdateWorker extends AbstractStagingClient implements Runnable
{
    public final static String UPDATE_FILE_HEADER = "x-staging-update-file";
    public final static String LPT_VERSION_HEADER = "x-staging-lpt-version";
    public final static String CONTENT_DISPOSITION_HEADER = "content-disposition";

/* protected members */
    protected Map fAcctInfo = null;
    protected File fArchiveFile = null;
    protected File fBackupDirectory = null;
    protected File fCurrentDirectory = null;
    protected File fDataDirectory = null;
    protected String fDataVersion = null;
    protected File fIncomingDirectory = null;
    protected final Format fKeyValueFormat = new KeyValueFieldBodyFormat();
    protected String fLocalIP = null;
    protected QVLog.Logger fLog = QVLog.getLogger(getClass());
    protected URI fUpdateURI = null;
    protected String fUpdateVersion;

/* protected methods */
    protected void addPostParameters(PostMethod post)
    {
        // This runs for the query post and again for the update post after recycle(), so both
        // requests carry the same parameters and version header.
        post.addParameter("dataVersion", fDataVersion);
        post.addParameter("ddsVersion", Service.VERSION);
        post.addRequestHeader("version", Service.VERSION);
        fLog.info("Posting version " + Service.VERSION);
        post.addParameter("localIP", fLocalIP);
        // fAcctInfo is set only by run(), so this must not be called before run() starts. The
        // nonce and queryCount are sent only when the accounting data is non-empty.
        if(!fAcctInfo.isEmpty())
        {
            post.addParameter("nonce", (String)fAcctInfo.get("nonce"));
            post.addParameter("queryCount", (String)fAcctInfo.get("queryCount"));
        }
    }

    public void configure()
    {
        if(fArchiveFile == null) // the superclass is only configured for an HTTP update
        {
            super.configure();
        }
        
        // initialize the member variables, which might be modified
        try
        {
            // backup, current and incoming share one parent directory, so the renames in
            // doReplaceUpdate stay within it. Any failure here sets exit status 1 before the
            // QVError propagates.
            fDataDirectory = QVConvertString.toDirectory("${zalroto.dataDirectory}");
            fBackupDirectory = new File(fDataDirectory, "backup");
            fCurrentDirectory = new File(fDataDirectory, "current");
            fIncomingDirectory = new File(fDataDirectory, "incoming");
            fUpdateURI = new URI(QVConvertString.toString("${updateURI}"));
            // This is the zip entry name that processFileUpdate requires in a local archive.
            fLptName = QVProperties.getProperty("zalroto.lptName");
        }
        catch(Exception ex)
        {
            fExitStatus = 1;
            throw new QVError("Error configuring staging client", ex);
        }
    }

    /**
     * This configure() method takes a File parameter.  It saves the File
     * in a member variable, then does the regular configuration.
     */
    public void configure(File updateFile)
    {
        // save the file parameter where we can get to it later
        fArchiveFile = updateFile;

        // do the regular configuration
        configure();
    }

/* private members */
    private String fLptName = null;

/* private methods */
    /**
     * This method copies a File from one pathname to another.
     */
    private void copyFile(File inFile, File outFile) throws IOException
    {
        // open the input file
        FileInputStream inStream = new FileInputStream(inFile);
        try
        {
            // stream the content to the output
            createFileFromInputStream(outFile, inStream);
        }
        finally
        {
            // close the input file
            inStream.close();
        }
    }     

    /**
     * This method makes a File for a name below a directory and throws an
     * IOException if the name resolves to a location outside that directory.
     */
    private File fileInDirectory(File directory, String name) throws IOException
    {
        // Both paths are canonicalized, so "." and ".." are resolved before comparing. Example:
        // directory /d/incoming with name "../current/x.dat" gives /d/current/x.dat, which is
        // rejected. The added separator stops /d/incoming2/x from passing as a child of
        // /d/incoming.
        File file = new File(directory, name);
        String base = directory.getCanonicalPath();
        String path = file.getCanonicalPath();
        if(!path.equals(base) && !path.startsWith(base + File.separator))
        {
            throw new IOException("Entry is outside the target directory: " + name);
        }
        return file;
    }

    /**
     * This method reads from a stream and writes the bytes to a File.
     */
    private void createFileFromInputStream(File file, InputStream in) throws IOException
    {
        // make the parent directories if necessary
        File directory = file.getParentFile();
        // The mkdirs result is not checked. An existing parent is fine, and a parent that cannot
        // be made shows up as the FileOutputStream failure below.
        directory.mkdirs();

        // create an output stream for the File
        FileOutputStream out = new FileOutputStream(file);
        try
        {
            // allocate a buffer for transferring bytes
            byte[] buffer = new byte[4096];

            // read from the input stream and write into the file
            int len = 0;
            // read returns -1 only at end of stream. A zero-length read writes nothing and the loop
            // continues.
            do
            {
            	len = in.read(buffer);
                if(len > 0)
                {
                    out.write(buffer, 0, len);
                }
            }
            while(len != -1);
        }
        finally
        {
            // close the output stream
            out.close();
        }
    }

    /**
     * This method performs an update to the local GPF-format bundle files
     * by merging the current bundle file with the received patch file.
     * A new bundle file is created in the incoming directory.
     */
    private void doPatchUpdate() throws IOException
    {
    	// The property is read afresh here; fLptName holds a value from the same zalroto.lptName
    	// property.
    	String lptName = QVProperties.getProperty("zalroto.lptName");
    	
        File currentFile = new File(fCurrentDirectory, lptName);
        File incomingFile = new File(fIncomingDirectory, lptName);
        // The patch is named after the bundle with ".dat" turned into ".upd", so "x.dat" gives
        // "x.upd". replaceAll changes every ".dat" in the name.
        File patchFile = new File(fIncomingDirectory, 
        		                  lptName.replaceAll("\\.dat", "\\.upd"));

        // This must run before doReplaceUpdate, which moves the current bundle read here into
        // backup. The merged bundle is written into incoming, next to the unzipped patch.
        DeltaUtils.mergeFileAndPatchToFile(currentFile, patchFile, incomingFile);
        
        fLog.info("LPT patch processed successfully");

        // copy all the other files from the current directory
        // to the incoming directory if they don't already exist
        File[] files = fCurrentDirectory.listFiles();
        // Incoming becomes the whole new current directory, so every other .dat file is carried
        // over. Names already in incoming, such as the merged bundle or unzipped entries, keep the
        // new copy. Files without a .dat suffix are not carried over.
        for(int i = 0; i < files.length; i++)
        {
            // get the name of this file
            String fileName = files[i].getName();

            // skip files with extensions other than .dat
            if(fileName.endsWith(".dat"))
            {
                // skip files already present in the incoming directory
                File newFile = new File(fIncomingDirectory, fileName);
                if(!newFile.exists())
                {
                    copyFile(files[i], newFile);
                    fLog.info("Copied " + fileName + "(" + newFile.length() + " bytes)");
                }
            }
        }

        // mark up the incoming directory
        doReplaceUpdate();
    }

    /**
     * This method performs an update to the local GPF-format bundle set
     * by moving the current directory to the backup directory, renaming
     * the incoming directory to the current directory and writing an
     * update file with the new version.
     */
    private void doReplaceUpdate() throws IOException
    {
        // move the existing current directory to backup
        if(fCurrentDirectory.exists())
        {
            // Order matters: current must become backup before incoming can take its name.
            // renameDirectory first renames an existing backup to a unique temp name in the same
            // parent, then deletes it. If the second rename fails, there is no current directory
            // and the previous data sits in backup.
            renameDirectory(fCurrentDirectory, fBackupDirectory, true);
        }

        // rename the temp directory to the current directory
        renameDirectory(fIncomingDirectory, fCurrentDirectory, false);

        // create an update file with the version that was just downloaded
        File versionFile = new File(fCurrentDirectory, ".update");         
        // The file is written after the rename so .update lands in the new current directory.
        PrintStream out= new PrintStream(new FileOutputStream(versionFile));
        out.println(fUpdateVersion);  
        out.close();
        
        Accountant.registerVersion("Incoming QVData version", fUpdateVersion); 
        fLog.info("Update processed successfully; DDS update file created");      
    }

    /**
     * This method reads the version number from the VERSION
     * file in the QVData directory.  If the file can't be read,
     * it returns the string "undefined"
     */
    public String getDataVersion()
    {
        return getDataVersion(fCurrentDirectory);
    }

    private String getDataVersion(File directory)
    {
        String version = "undefined";
        File versionFile = new File(directory, "VERSION");
        try
        {
        	FileReader fr= new FileReader(versionFile);
        	BufferedReader br = new BufferedReader(fr);
            String line = br.readLine();
            br.close();
            // an empty file or a line without the version key gives "undefined"
            int i = line == null ? -1 : line.indexOf("net_version");
            if(i < 0)
            {
                return version;
            }
            StringBuffer buffer = new StringBuffer();
            char c;
            while(i < line.length() && Character.isUnicodeIdentifierPart(c = line.charAt(i++)))
            {
                buffer.append(c);
            }
            version = buffer.toString();
        }
        catch(IOException ex) {}
        return version;
    }

    /**
     * Called only after the query post returned 200. Nothing is downloaded when the server's
     * version equals the local one. Otherwise the header's "uri" and "type" drive a second post on
     * the same method object.
     */
    protected void handleQueryResponse(PostMethod post) throws Exception
    {
        // get the update version
        Header updateVersionHeader = post.getResponseHeader(LPT_VERSION_HEADER);
        fUpdateVersion = updateVersionHeader.getValue();
        // fDataVersion is "undefined" when VERSION could not be read, so any server version then
        // differs and an update is fetched.
        if(fDataVersion.equals(fUpdateVersion))
        {
            fLog.info("LPT data is up-to-date: " + fDataVersion);
        }
        else
        {
            // HTTP HEADER: get the update-file header
            Header updateFileHeader = post.getResponseHeader(UPDATE_FILE_HEADER);
            
            // parse the update file header
            Map m = (Map)fKeyValueFormat.parseObject(updateFileHeader.getValue());

            // log the update type
            fLog.info("Fetching update: " + fDataVersion + " to " + fUpdateVersion + " (" + m.get("type") + ")");

            // reset the post to get another file
            post.recycle();
            
            // set the URI based on the update-file header
            post.setPath((String)m.get("uri"));

            // put the necessary parameters in the request
            addPostParameters(post);

            // execute the request
            int statusCode = fClient.executeMethod(post);
            // A non-200 answer is logged and recorded in the exit status rather than thrown, so
            // run's catch is not involved.
            if (statusCode == HttpStatus.SC_OK)
            {
                handleUpdateResponse(post, m);
            }
            else 
            {
                fLog.error("Error while posting update request (HTTP status " 
                		+ statusCode + ") : Please check http://extranet.example/" + 
                		" for the latest documentation or contact Vendor Support(" + 
                		"support@vendor.example).");
                fExitStatus = 1;
            }
        }
    }

    private void handleUpdateResponse(PostMethod post, Map updateFileHeaderMap) throws Exception
    {
        // we should have a single part that contains the zipfile in its body
        // process the part
        Header disposition = post.getResponseHeader(CONTENT_DISPOSITION_HEADER);
        String contentDisposition = disposition.getValue();
        // Parsing starts after the first ';' so the disposition type is skipped. Example:
        // attachment; filename="u.zip" parses from index 11 and yields filename=u.zip. Without a
        // ';', indexOf gives -1 and parsing starts at 0.
        ParsePosition position = new ParsePosition(contentDisposition.indexOf(';') + 1);
        Map contentDispositionMap = (Map)fKeyValueFormat.parseObject(contentDisposition, position);
        String fileName = (String)contentDispositionMap.get("filename");
 
        // The server-supplied name must resolve inside incoming, or an IOException is thrown
        // before anything is written.
        File updateFile = fileInDirectory(fIncomingDirectory, fileName);
        try
        {
            receiveFile(updateFile, post.getResponseBodyAsStream());
        }
        finally
        {
            // release the connection so that it can be reused
            post.releaseConnection();
        }
    
        // unzip the file into the incoming directory
        unzipFile(updateFile);

        // based on the update type, either merge or replace the data
        String uriType = (String)updateFileHeaderMap.get("type");
        // A missing type is handled the same as "replace".
        if(uriType == null)
        {
            fLog.warn("Update type is null; assuming replace");
            doReplaceUpdate();
        }
        else if(uriType.equals("patch"))
        {
            doPatchUpdate();
        }
        else if(uriType.equals("replace"))
        {
            doReplaceUpdate();
        }
        else
        {
            throw new Exception("Unimplemented update type: " + uriType);
        }
    }

    /**
     * This method processes the archive file during a local update.
     */
    private void processFileUpdate() throws Exception
    {
        // verify that the specified file has the lpt file inside it
        ZipFile zipFile = new ZipFile(fArchiveFile);
        // Archives without the entry named by zalroto.lptName are rejected before anything is
        // copied.
        ZipEntry zipEntry = zipFile.getEntry(fLptName);  	
        zipFile.close();
        if(zipEntry == null)
        {
            throw new Exception("The specified archive file (" +  fArchiveFile.getAbsolutePath() + ") does not contain the appropriate lpt format");
        }

        // copy file to incoming directory
        File copy = new File(fIncomingDirectory, fArchiveFile.getName());
        // The archive is copied into incoming so that unzipFile, which always extracts into
        // incoming, treats it like a downloaded file.
        InputStream in = new FileInputStream(fArchiveFile);
        try
        {
            receiveFile(copy, in);
        }
        finally
        {
            in.close();
        }

        // unzip the file into the incoming directory
        unzipFile(copy);
        
        // the new version is the one in the archive's VERSION file
        fUpdateVersion = getDataVersion(fIncomingDirectory);

        // mark up the files in the incoming directory
        doReplaceUpdate();
        
        // report the version change
        fLog.info("Local update: " + fDataVersion + " to " + getDataVersion());
    }  
    
    /**
     * This method calls the update servlet using the
     * HTTP protocol.
     */
    private void processHTTPUpdate() throws Exception
    {
        // This must be set before addPostParameters, which sends it as localIP.
        fLocalIP = getLocalAddress().getHostAddress();
        PostMethod post = new PostMethod();
        post.setPath(fUpdateURI.getPath());
        addPostParameters(post);

        int statusCode = fClient.executeMethod(post);
        if (statusCode == HttpStatus.SC_OK) {
            handleQueryResponse(post);
        }
        else {
            fLog.error("Error while posting update request (HTTP status " 
            		+ statusCode + ") : Please check http://extranet.example/" + 
            		" for the latest documentation or contact Vendor Support(" + 
            		"support@vendor.example).");
            fExitStatus = 1;
        }
    }
    
    /**
     * This method writes the data stream to a file and logs its size.
     */
    protected void receiveFile(File file, InputStream in) throws IOException
    {
        createFileFromInputStream(file, in);
        fLog.info("Received file: " + file + " (" + file.length() + " bytes)");
    }

    /**
     * This method deletes a directory and all its contents.
     */
    private boolean recursiveDeleteDirectory(File oldDirectory)
    {
        // get a list of all the files in the directory
        File[] files = oldDirectory.listFiles();

        // loop through the list deleting files and recursing into directories
        for(int i = 0; i < files.length; i++)
        {
            // Contents go first because File.delete fails on a non-empty directory. Failures on
            // individual entries are not reported; only the final delete's result is returned.
            if(files[i].isDirectory())
            {
                recursiveDeleteDirectory(files[i]);
            }
            files[i].delete();
        }

        // now that the directory is empty, delete it
        return oldDirectory.delete();
    }

    /**
     * This method renames a directory, optionally discarding an existing
     * target directory first.  It throws an IOException if the rename fails.
     */
    private void renameDirectory(
        File sourceDirectory,
        File targetDirectory,
        boolean overwriteTarget
    ) throws IOException
    {
        // move aside the target, if necessary
        if(overwriteTarget && targetDirectory.exists())
        {
            // make a temp name in the same directory as the target
            File tempDirectory = File.createTempFile("corpse", ".dir",
                targetDirectory.getParentFile());

            // delete the temp file so only its name is used
            tempDirectory.delete();

            // rename the target to the temp directory
            targetDirectory.renameTo(tempDirectory);

            // discard the temp directory
            recursiveDeleteDirectory(tempDirectory);
        }

        // rename the source directory to the target directory
        if(!sourceDirectory.renameTo(targetDirectory))
        {
            throw new IOException("Can't rename " + sourceDirectory);
        }
    }

    /**
     * The accounting data and current version are loaded before any post, so the requests report
     * the state being replaced.
     */
    public void run()
    {
        // load the accounting data
        fAcctInfo = Accountant.loadInstanceData();
        fDataVersion = getDataVersion();

        // A leftover incoming directory from an earlier run is renamed to incoming.old, replacing
        // any older one, so new files never mix with stale ones. Any failure, including runtime
        // errors, lands in the catch below with exit status 1, and nothing is retried.
        try
        {
            // move aside the existing incoming directory and its files,
            // if any

            // only move it aside if it exists
            if(fIncomingDirectory.exists())
            {
                // make an incoming.old directory name
            	File oldDir = new File(fIncomingDirectory.getPath() + ".old");

                // rename the incoming to the old one
            	renameDirectory(fIncomingDirectory, oldDir, true);
            }

            // if there's no archive file, do an HTTP update
            if(fArchiveFile == null)
            {
                processHTTPUpdate();
            }
            else // there is an archive file, do a local update
            {
                processFileUpdate();
            }
        }
        catch(Throwable ex)
        {
            fLog.error("Error running LPTDataUpdateWorker staging client", ex);
            fExitStatus = 1;
        }
    }

    /**
     * This method unzips a zip file and overwrites any existing files or
     * directories with its entries
     */
    private void unzipFile(File archiveFile) throws IOException
    {
        // open the archive
        ZipFile archive = new ZipFile(archiveFile);
        try
        {
            // loop through the entries of the archive
            Enumeration e = archive.entries();
            // Every entry is extracted into incoming, wherever the archive lies. An entry whose
            // path would leave incoming fails the whole update with an IOException.
            while(e.hasMoreElements())
            {
                // get the next archive entry
                ZipEntry entry = (ZipEntry)e.nextElement();

                // make a File descriptor for it
                File entryFile = fileInDirectory(fIncomingDirectory, entry.getName());

                // a directory entry becomes a directory
                if(entry.isDirectory())
                {
                    entryFile.mkdirs();
                    continue;
                }

                // copy the content of the entry to a file of that name
                InputStream entryStream = archive.getInputStream(entry);
                createFileFromInputStream(entryFile, entryStream);
                entryStream.close();
                fLog.info("Extracted " + entry.getName() + " (" + entryFile.length() + " bytes)");
            }
        }
        finally
        {
            // close the archive
            archive.close();
        }
    }
    
    
}
