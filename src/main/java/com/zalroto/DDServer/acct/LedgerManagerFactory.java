/*
 * Builds RollingFileManagers from the acctDirectory and acctSpoolDirectory settings, naming their
 * files with the license asset ID as prefix. Both getters first create the spool directory if it
 * is absent, then build the manager the same way. The info-file manager differs only in also
 * getting the InfoSuffix file suffix. getInstance hands out one factory, created lazily.
 */
package com.zalroto.DDServer.acct;

import com.zalroto.foundation.QVConvertString;

import java.io.File;

/**
 * Creates RollingFileManagers configured from the acct directory settings.
 */
public class LedgerManagerFactory {
	private static LedgerManagerFactory instance = null;
	/**
	 * The instance is created on the first call, and every later call returns that same object.
	 */
	public static LedgerManagerFactory getInstance(){
		if(instance == null){
			instance = new LedgerManagerFactory();
		}
		return instance;
	}
    public LedgerManager getManager(LedgerEventSource eventSource){
    	//if the specified directory does not exists, automatically create it.
    	File spoolDir = QVConvertString.toFile("${zalroto.acctSpoolDirectory}");
    	if(!spoolDir.exists()){
    		spoolDir.mkdirs();
    	}
    	// The main directory and the spool directory are resolved separately from their settings,
    	// so they may differ.
    	RollingFileManager acctFileManager  = new RollingFileManager(eventSource,
                QVConvertString.toDirectory("${zalroto.acctDirectory}"),
                QVConvertString.toDirectory("${zalroto.acctSpoolDirectory}"));
        acctFileManager.setFilePrefix(QVConvertString.toString("${zalroto.license.assetID}"));
        return acctFileManager;
   }
    
    public LedgerManager getInfoFileManager(LedgerEventSource eventSource){
	    //if the specified directory does not exists, automatically create it.
	    File spoolDir = QVConvertString.toFile("${zalroto.acctSpoolDirectory}");
	    if(!spoolDir.exists()){
		    	spoolDir.mkdirs();
	    }
	    RollingFileManager infoFileManager = new RollingFileManager(eventSource,
	            QVConvertString.toDirectory("${zalroto.acctDirectory}"),
	            QVConvertString.toDirectory("${zalroto.acctSpoolDirectory}"));
	    infoFileManager.setFilePrefix(QVConvertString.toString("${zalroto.license.assetID}"));
	    infoFileManager.setFileSuffix(LedgerConstants.InfoSuffix); // the qvi file ending
	    return infoFileManager;
    }
}
