/*
 * Adds a file-download round to the data update worker. After the parent handles a query response,
 * that response's headers list numbered files with names, versions and URLs; each whose version
 * differs from the locally installed one is fetched by its own POST and written into the incoming
 * folder. Local versions come from FileUtils version lines, keyed by lower-cased name without the
 * ".zip" text. fileUtils is created at the start of each handleQueryResponse, so the private
 * helpers rely on that call running first. Each file that is written is then registered with
 * Accountant.
 */
package com.zalroto.DDServer.task;

import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.filemgr.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;

public class EFSUpdateWorker extends GPFDataUpdateWorker {
	
	/**
	 * Replaced on every handleQueryResponse call.
	 */
	private FileUtils fileUtils;
	private static final String zipExt = ".zip";
	private static final String VERSION = "6.2.0.28";
	/**
	 * Header and parameter names; the file headers carry a numeric suffix starting at 1.
	 */
	public static final String EFSFileCount = "EFS_FILE_COUNT";
	public static final String EFSFileName = "EFS_FILE_NAME";
	public static final String EFSNewVersion = "EFS_NEW_VERSION";
	public static final String EFSOldVersion = "EFS_OLD_VERSION";
	public static final String EFSFileURL = "EFS_FILE_URL";	
		
	/**
	 * Also used for every file request below, so each file POST carries the same data version,
	 * local IP and, when present, accounting fields.
	 */
	protected void addPostParameters(PostMethod method) {
        method.addParameter("dataVersion", fDataVersion);
        method.addParameter("ddsVersion", VERSION);
        method.addRequestHeader("version", VERSION);
        fLog.info("Posting version "+ VERSION);
        
        method.addParameter("localIP", fLocalIP);
        // nonce and queryCount are sent only when accounting info exists.
        if (!fAcctInfo.isEmpty()) {
           method.addParameter("nonce", (String)fAcctInfo.get("nonce"));
           method.addParameter("queryCount", (String)fAcctInfo.get("queryCount"));
        }        
    }
	
	protected void handleQueryResponse(PostMethod method) throws Exception {
		fileUtils = new FileUtils();
		// File headers are read from the response before the parent processes it; downloads start
		// only after the parent returns.
		List<RequestInfo> requests = getResponseHeaders(method);
		super.handleQueryResponse(method);
		// A null from requestFile means a non-200 reply and that file is skipped, while an
		// exception stops the remaining downloads.
		for (RequestInfo request : getNewVersions(requests)) {
			PostMethod fileMethod = requestFile(request);
			if (fileMethod != null) {
	    		receiveFile(fileMethod,request);
			}
		}
	}
	
	private List<RequestInfo> getResponseHeaders(PostMethod method)
    {
		List<RequestInfo> requests = new ArrayList<RequestInfo>();
        Header header = method.getResponseHeader (EFSFileCount);
        if (header == null) {
        	return requests;
        }
        // No count header gives an empty list; otherwise every index from 1 to the count must have
        // all three headers, e.g. a count of 2 reads EFS_FILE_NAME1, EFS_NEW_VERSION1,
        // EFS_FILE_URL1, then the set ending in 2.
        int fileCount = Integer.parseInt(header.getValue());
        for (int i = 1; i <= fileCount; i++) {
        	String suffix = String.valueOf(i);
    		String fileName	= method.getResponseHeader(EFSFileName + suffix).getValue();
    		String newVersion = method.getResponseHeader(EFSNewVersion + suffix).getValue();
    		String fileURL = method.getResponseHeader(EFSFileURL + suffix).getValue();
    		// The old version stays empty until getNewVersions fills it in.
    		requests.add(new RequestInfo(fileName, newVersion,"",fileURL));
        	fLog.info("Available EFS file " + fileName + " version " + newVersion + " URL "  + fileURL);  
        }  
        return requests;
    }
	
    private List<RequestInfo> getNewVersions (List<RequestInfo> requests)
    {
    	Map<String,String> fileVersionMap = getCurrentVersions();
        List<RequestInfo> newVersions = new ArrayList<RequestInfo>();
        for (RequestInfo request : requests) {
        	// replaceAll takes a regex, so every match of ".zip" (dot matching any character) is
        	// removed: "Region.ZIP" becomes key "region"; with local "region" at version 2 and
        	// server version 3, the file is kept.
        	String oldVersion = fileVersionMap.get(request.name.toLowerCase().replaceAll(zipExt,""));
        	// A file unknown locally gets "" and so is always downloaded unless the server also
        	// sends an empty version.
        	if (oldVersion == null) {
        		oldVersion = "";
        	}
        	request.oldVersion = oldVersion;
        	if (!oldVersion.equals(request.newVersion)) {
        		newVersions.add(request);
        	}
        }
        return newVersions;
    }   
    
    private Map<String,String> getCurrentVersions() {
    	Map<String,String> fileVersionMap = new HashMap<String,String>();
    	try {
    		List<String> currentVersions = fileUtils.getCurrentVersions();
	    	for (String fileVersion : currentVersions) {
	    		// A line like "Region Data Release: 3" maps "region" to "3"; a line lacking the
	    		// marker throws, and the catch keeps only entries read before it.
	    		String fileName = fileVersion.substring(0, fileVersion.indexOf(" Data Release: ")).toLowerCase();
	    		String version = fileVersion.substring(fileVersion.indexOf(" Data Release: ") + " Data Release: ".length(), fileVersion.length());
	    		fLog.info("EFS file " + fileName + " current version " + version);  
	    		fileVersionMap.put(fileName, version);
	    	}
    	}
    	catch (Exception e) {
    		fLog.error("Error getting current EFS versions");
    	}
    	return fileVersionMap;
    }
    
    private PostMethod requestFile(RequestInfo info) throws Exception {
    	PostMethod method = new PostMethod();
    	// Only the path comes from the server's URL header; the host comes from the client's
    	// configuration.
    	method.setPath(info.url);
    	addPostParameters(method);
    	method.addParameter(EFSFileName, info.name);
    	method.addParameter(EFSNewVersion, info.newVersion);
    	method.addParameter(EFSOldVersion, info.oldVersion);
    	fLog.info("Requesting " + info.name + " new version " + info.newVersion + " replacing version "  + info.oldVersion);
    	
    	int responseCode = fClient.executeMethod(method);
    	if (responseCode == HttpStatus.SC_OK) {
        	fLog.info("Received "+ info.name + " file");          
            return method;
        }
        else {
        	fLog.error("Error requesting " + info.name + " file: HTTP status = " + responseCode +
        		". Please check http://extranet.example/ for the latest documentation or contact Product Support(support@vendor.example).");   
        	// Released here on failure; on success the caller releases the connection after
        	// reading the body.
        	method.releaseConnection();
        	return null;
        }    	
    }
    
    private void receiveFile(PostMethod method, RequestInfo info) throws Exception {
        File outFile = new File(fileUtils.getIncomingFolder(), info.name);
        // Canonical paths catch names such as "../x" that would resolve outside the incoming
        // folder; these are rejected without reading the body.
        if (!isInFolder(new File(fileUtils.getIncomingFolder(), ""), outFile)) {
        	fLog.error("Rejected EFS file name " + info.name + ": not within the incoming folder");
        	method.releaseConnection();
        	return;
        }
        try {
        	InputStream inputStream = method.getResponseBodyAsStream();
        	receiveFile(outFile, inputStream);
        }
        finally {
        	method.releaseConnection();
        }
        // Registered only once the body was written without an exception.
        Accountant.registerVersion("Incoming EFS version " + info.name, info.newVersion);
    }

    private static boolean isInFolder(File folder, File file) throws IOException {
    	String base = folder.getCanonicalPath();
    	// The trailing separator stops a sibling such as "incoming2" matching "incoming", and
    	// excludes the folder itself.
    	if (!base.endsWith(File.separator)) {
    		base = base + File.separator;
    	}
    	return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * oldVersion is filled in after construction by getNewVersions and sent with the file request.
     */
    private class RequestInfo {
    	String name;
    	String newVersion;
    	String oldVersion;
    	String url;
    	RequestInfo(String name, String newVersion, String oldVersion, String url) {
    		this.name = name;
    		this.newVersion = newVersion;
    		this.oldVersion = oldVersion;
    		this.url = url;
    	}
    }
	
}
