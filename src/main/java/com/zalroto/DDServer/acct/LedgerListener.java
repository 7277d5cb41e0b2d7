package com.zalroto.DDServer.acct;

import java.util.EventListener;

/**
 * To record server activity for 'bulk mode', LedgerEvents
 * are passed to LedgerManagers that are managing a set of related
 * log files, and handling moving/transfer of complete files
 * until the target can recieve/recognize the file as done.
 */
public interface LedgerListener extends EventListener, LedgerConstants
{
    /**
     * Begin a new IP Info ledger, e.g. by opening a new file.
     * @param evt an LedgerEvent object identifying the (e.g. File)
     *    object to be opened
     */
    void fileBegin( BaseLedgerEvent evt );

    /**
     * End and archive an IP Info ledger, e.g. by closing, copying and removing
     * a file.
     * @param evt a LedgerEvent a (e.g. File) object associated with the 
     *   opened object to be closed.
     */
    void fileEnd( BaseLedgerEvent evt );

    /**
     * Write a ledger entry for a successful IP Info lookup.
     * @param evt a IPLedgerEvent object identifying the IP address 
     *     represented.
     */
    void infoFound( IPLedgerEvent evt );

    /**
     * Write a ledger entry for a failed IP Info lookup.
     * @param evt a LedgerEvent object identifying the IP address
     *    represented.
     */
    void infoNotFound( IPLedgerEvent evt );

    /**
     * something extra we want to remember about a packet... like which user.
     * @param evt
     */
    void packetAnnotation( BaseLedgerEvent evt );
    
    /**
     * A provider has been instantiated, and various characteristics are
     * in the event's infoMap
     * @param evt
     */
    void providerInstantiated( BaseLedgerEvent evt );

    /**
     * Something about the current time that needs remembering.
     * Currently a java.util.Date wrapped in a LedgerEvent
     * @param evt
     */
    void timestamp( BaseLedgerEvent evt );

    /**
     * A new 'ledger event' has been associated with a packet.
     * @param evt
     */
    void newEvent( NewLedgerEvent evt );
}// LedgerListener;
