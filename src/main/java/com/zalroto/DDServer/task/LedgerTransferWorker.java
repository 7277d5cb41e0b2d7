/*
 * Uploads each file in the ledger spool directory to the upload URI, one multipart POST per file,
 * and deletes a file only after the server's received-count header confirms it. configure() must
 * run before run(), since it sets the URI and spool directory that run() reads; if either property
 * fails to convert, it sets exit status 1 and throws. run() reuses one MultipartPostMethod,
 * recycling it after each answered request, and handleResponse checks the count and deletes the
 * file. Any failure sets fExitStatus to 1, and a non-OK status or a thrown exception ends the
 * loop.
 */
package com.zalroto.DDServer.task;

import com.zalroto.DDServer.Service;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVError;
import com.zalroto.foundation.QVLog;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.MultipartPostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;

/**
 * This is a staging client that posts the ledger files to a server
 * through HTTP.
 */
public class LedgerTransferWorker extends AbstractStagingClient implements Runnable
{
    /**
     * this static constant sets a soft limit for the POST request size
     * of 1MB.
     */
    public static long POST_SIZE_SOFT_LIMIT = 1024 * 1024; 
    /**
     * The server sends the number of files it accepted in this header, and handleResponse compares
     * that number with the count posted.
     */
    public final static String RECEIVED_HEADER = "x-staging-files-received";

    public void configure()
    {
        // do the configurations we inherit from this object's superclasses
        super.configure();

        // initialize the member variables, which might be modified
        try
        {
            fUploadURI = new URI(QVConvertString.toString("${uploadURI}"));
            fLedgerSpoolDirectory = QVConvertString.toDirectory("${zalroto.acctSpoolDirectory}");
        }
        catch(Exception ex)
        {
            fExitStatus = 1;
            throw new QVError("Error configuring staging client", ex);
        }        
    }

/* private members */
    private File fLedgerSpoolDirectory = null;
    private QVLog.Logger fLog = QVLog.getLogger(getClass());
    private URI fUploadURI = null;

/* private methods */
    private void handleResponse(MultipartPostMethod post, Vector files) throws Exception
    {
        Header receivedHeader = post.getResponseHeader(RECEIVED_HEADER);
        
        if(receivedHeader == null)
        {
            throw new Exception ("Missing " + RECEIVED_HEADER + " HTTP response header");
        }
        
        // A non-numeric value throws NumberFormatException, which run() catches and logs, ending
        // the upload loop.
        int filesUploaded = Integer.parseInt(receivedHeader.getValue());
        
        // Files are deleted only on an exact match; with one file per request, a header of "1"
        // deletes it, while "0" leaves it in the spool for a later run and sets exit status 1.
        if(files.size() == filesUploaded)
        {
            for(Iterator i = files.iterator(); i.hasNext(); )
            {
                File file = (File)i.next();
                
                if(file.delete())
                {
                    fLog.info("Posted ledger: " + file.getName());
                }
                else
                {
                    fLog.error("Posted ledger but could not delete file: " + file.getName());
                    fExitStatus = 1;
                }
            }
        }
        else
        {
            fLog.error("Posted " + files.size() + " files but only " + filesUploaded + " were accepted");
            fExitStatus = 1;
        }
    }

    public void run()
    {
        try
        {
            // post and delete each ledger file
            MultipartPostMethod post = new MultipartPostMethod();
            File[] list = fLedgerSpoolDirectory.listFiles();
            fLog.info("Posting version " + Service.VERSION);
            Vector files = new Vector();
            for(int x = 0; x < list.length; x++)
            {
               // send a single POST per file
                post.setPath(fUploadURI.getPath());
                post.addRequestHeader("version", Service.VERSION);
                File file = list[x];
                FilePart part = new FilePart("ledgerFile", file.getName(), file);
                post.addPart(part);
                // Clearing the vector each pass means handleResponse sees only the file sent in
                // this request, so the expected count is 1 on every pass.
                files.clear();
                files.add(file);
                
                int statusCode = fClient.executeMethod(post);
                if (statusCode == HttpStatus.SC_OK)
                {
                    handleResponse(post, files);                    
                }
                else
                {
                    fLog.error("Error while posting ledger " + file.getName() 
                    		+ " with (HTTP status " + statusCode + 
                    		") : Please check http://extranet.example/" + 
                    		" for the latest documentation or contact Vendor Support(" + 
                    		"support@vendor.example).");
                    fExitStatus = 1;
                    break;
                }
                // Recycling resets the method so the next file's part and version header are not
                // added to this request's; after the break the loop ends, so this step does not
                // run there.
                post.recycle();
            }
        }

        // report any problems along the way
        catch(Throwable ex)
        {
            // Catching Throwable here means any I/O, parse or header error stops the whole run,
            // and files not yet posted stay in the spool.
            fLog.error("Error running LedgerTransferWorker staging client", ex);
            fExitStatus = 1;
        }
        
    }

}
