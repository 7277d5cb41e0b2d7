/*
 * Shared type codes, info-map keys, file suffixes, a timestamp pattern and the text delimiter used
 * by ledger events and Accountant.
 */
package com.zalroto.DDServer.acct;

import java.text.SimpleDateFormat;

public interface LedgerConstants {

    /**
     * IPLedgerEvent treats only this code and INFO_NOT_FOUND as lookups carrying an address.
     */
    public static final int INFO_FOUND = 0;
    
    public static final int INFO_NOT_FOUND = -1;

    public static final int FILE_BEGIN = 1;
    
    public static final int FILE_END = 2;
    
    public static final int PACKET_ANNOTATION = 3;
    
    public static final int PROVIDER_INSTANTIATED = 4;
    
    public static final int TIMESTAMP = 5;
    
    public static final int NEW_EVENT = 10;
    
    public static final String CUSTOMER_ID = "customerID";
    
    public static final String ASSET_ID = "assetID";
    
    /**
     * Pattern with four-digit year, month, day, then hours in 24-hour form, minutes, seconds and
     * the time-zone name.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMdd HHmmss z");
    
    /**
     * Files ending in this suffix are routed to a thread's info scribe by Accountant's
     * Context.getScribe.
     */
    public static final String InfoSuffix = ".qvi";
    
    public static final String LedgerSuffix = ".qvl";
    
    // Delimiter used to separate objects and attributes in ledger output file
    public static final String delimiter = "|";

}
