package com.zalroto.DDServer.acct;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.DDServer.IPInfoProvider;
import com.zalroto.foundation.QVPacket;
import com.zalroto.foundation.genericplugin.GenericPluginLookupEvent;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * An event source for the events emitted by the Acct system
 * 
 * All info map operations here are mirrors of appropriate operations in the
 * LedgerListener interface. There is a parallel set of operations mediated by
 * one explicit listener plus any registered listeners.
 */
public class LedgerEventSource implements LedgerConstants
{
    /**
     * Registered listeners. Each fire method notifies them in the order they were added, after the
     * explicit listener it was given. A listener that adds or removes listeners while an event is
     * being fired makes the Vector iterator throw ConcurrentModificationException.
     */
    protected Vector fListeners = new Vector();

    /**
     * Kept true exactly while fListeners is non-empty, so the fire methods skip iteration when
     * nobody is registered.
     */
    protected boolean fMulticasting = false;

    // the source referenced by the events fired by this object
    protected final Object fSource;

    /**
     * Create a LedgerEventSource as source for its InfoLookupEvents.
     */
    protected LedgerEventSource() {
        // Events fired from a subclass built this way name the subclass instance as their source.
        fSource = this;
    }

    /**
     * Create a LedgerEventSource with the given source for its InfoLookupEvents.
     * 
     * @param source
     *            the source for the InfoLookupEvents fired by this object.
     */
    public LedgerEventSource(Object source) {
        fSource = source;
    }

    /**
     * Register a LedgerListener with this LedgerEventSource.
     * 
     * The IPInfoLookupEvents fired by this object will multicast to all
     * registered listeners.
     * 
     * @param listener
     *            the LedgerListener to register with this LedgerEventSource
     */
    public void addLedgerListener(LedgerListener listener) {
        // Registering the same listener twice keeps two entries, so it gets every event twice. One
        // removeLedgerListener call then drops only one of them.
        fListeners.add(listener);
        fMulticasting = true;
    }

    public void fireFileBegin(File file, Map infoMap, LedgerListener listener) {
        // Tag 1 is the same user tag LedgerScribe writes for a file-begin packet and LedgerReader
        // dispatches on. An index of -1 means no provider is involved.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, FILE_BEGIN, file, -1,
                infoMap);
        // The explicit listener may be null. When it is given, it always hears the event before
        // the registered listeners.
        if (listener != null)
            listener.fileBegin(evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.fileBegin(evt);
            }
        }
        return;
    }

    public void fireFileEnd(File file, Map infoMap, LedgerListener listener) {
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, FILE_END, file, -1,
                infoMap);
        if (listener != null)
            listener.fileEnd(evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.fileEnd(evt);
            }
        }
        return;
    }

    /**
     * IPInfoProvider found some info for the passed ip Address
     * 
     * @param lookupEvent
     * @param listener
     */
    public void fireInfoFound(IPInfoLookupEvent lookupEvent, int providerIndex,
            Map infoMap, LedgerListener listener) {
        // Tag 0 matches the leading short LedgerScribe writes for a found record.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, INFO_FOUND,
                lookupEvent, providerIndex, infoMap);
        if (listener != null)
            listener.infoFound((IPLedgerEvent) evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.infoFound((IPLedgerEvent) evt);
            }
        }
        return;
    }

    /**
     * IPInfoProvider found no info for the passed ip Address
     * 
     * @param lookupEvent
     * @param providerIndex
     *            The index of the provider in the database
     * @param listener
     */
    public void fireInfoNotFound(IPInfoLookupEvent lookupEvent,
            int providerIndex, Map infoMap, LedgerListener listener) {
        // Tag -1 matches the leading short LedgerScribe writes for a not-found record.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, INFO_NOT_FOUND,
                lookupEvent, providerIndex, infoMap);
        if (listener != null)
        	listener.infoNotFound((IPLedgerEvent) evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.infoNotFound((IPLedgerEvent) evt);
            }
        }
        return;
    }

    /**
     * For event source, can supply the Zalroto Event database Information that
     * tells what events were recorded in the Packet
     * 
     * @param eventMap
     * @param providerIndex
     *            The index of the supplying service in the databasw
     * @param infoMap
     *            Addntl info, e.g. where the file/packet came from.
     * @param listener
     */
    public void fireNewEvent(Map<String, String> eventMap, int providerIndex, Map infoMap,
            LedgerListener listener) {
        BaseLedgerEvent evt = new NewLedgerEvent(fSource, NEW_EVENT,
                eventMap, providerIndex, infoMap);
        if (listener != null)
			listener.newEvent((NewLedgerEvent) evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.newEvent((NewLedgerEvent) evt);
            }
        }
        return;

    }

    /**
     * Fire a Generic Plugin event to all listeners
     * 
     * @param genericEvent
     * @param providerIndex
     * @param infoMap
     * @param listener
     */
    public void firePluginEvent(GenericPluginLookupEvent genericEvent,
            int providerIndex, Map infoMap, LedgerListener listener) {
        // Tag 10 is the record tag used for new events in the ledger stream. Plugin events reach
        // listeners through newEvent, so the casts below depend on GenericPluginLedgerEvent being
        // a NewLedgerEvent.
        BaseLedgerEvent evt = new GenericPluginLedgerEvent(fSource,
                NEW_EVENT, genericEvent, providerIndex, infoMap);
        if (listener != null)
			listener.newEvent((NewLedgerEvent) evt);
        
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.newEvent((NewLedgerEvent) evt);
            }
        }
        return;
    }

    /**
     * Fire an acct-server internal event: add annotation to the Incoming UDP
     * packet, for record or further processing.
     * 
     * @param packet
     *            an original UDP packet recieved.
     * @param infoMap
     *            the Zalroto 'events' associated with that packet in a Map.
     * @param listener
     *            a LedgerLister, in addition to registered listeners, that
     *            should be notified.
     */
    public void firePacketAnnotation(QVPacket packet, Map infoMap,
            LedgerListener listener) {
        // Tag 3. The event object is the packet being annotated.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, PACKET_ANNOTATION,
                packet, -1, infoMap);
        if (listener != null)
            listener.packetAnnotation(evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.packetAnnotation(evt);
            }
        }
        return;
    }

    /**
     * A com.zalroto.DDServer.IPInfoProvider has been instantiated. It's index is
     * by which other ledger events will refer to it.
     * 
     * @param provider the instantiated provider
     * @param index the index of that provider
     * @param propsMap some Properties stored in a Map. 
     * @param listener a LedgerListener, in addition to registered
     *    listeners, that should be notified.
     */
    public void fireProviderInstantiated(IPInfoProvider provider, int index,
            Map propsMap, LedgerListener listener) {
        // Tag 4. The index given here is the provider number that later found, not-found and
        // new-event records carry.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource,
                PROVIDER_INSTANTIATED, provider, index, propsMap);
        if (listener != null)
            listener.providerInstantiated(evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.providerInstantiated(evt);
            }
        }
        return;
    }

    /**
     * Supply a timestamp
     * 
     * @param timestamp
     * @param listener
     */
    public void fireTimestamp(Date timestamp, LedgerListener listener) {
        // Tag 5. The info map is the immutable Collections.EMPTY_MAP, so a listener that puts into
        // it gets UnsupportedOperationException.
        BaseLedgerEvent evt = new IPLedgerEvent(fSource, TIMESTAMP,
                timestamp, -1, Collections.EMPTY_MAP);
        if (listener != null)
            listener.timestamp(evt);
        if (fMulticasting) {
            Iterator it = fListeners.iterator();
            LedgerListener lsnr;
            while (it.hasNext()) {
                lsnr = (LedgerListener) it.next();
                lsnr.timestamp(evt);
            }
        }
        return;

    }

    /**
     * This LedgerEventSource object multicasts all fired events to registered
     * LedgerListeners.
     * 
     * @return true if and only if there are LedgerListeners registered with
     *         this LedgerEventSource
     */
    public boolean isMulticasting() {
        return fMulticasting;
    }

    /**
     * remove a registered LedgerListener.
     */
    public void removeLedgerListener(LedgerListener listener) {
        // Multicasting switches off only once the last registered listener is gone.
        fListeners.remove(listener);
        if (fListeners.isEmpty())
            fMulticasting = false;
    }

}
