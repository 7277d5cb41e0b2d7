package com.zalroto.DDServer.plugin;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.DDServer.IPInfoLookupListener;
import com.zalroto.DDServer.IPInfoProvider;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.QIPInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Abstract implementation of {@link com.zalroto.DDServer.IPInfoProvider IPInfoProvider}
 * that handles firing of events.
 */
public abstract class AbstractIPInfoProvider implements IPInfoProvider {


    //--------------------------------------------------------------------
    // ipinfo provider
    //--------------------------------------------------------------------

    public void addIPInfoLookupListener (IPInfoLookupListener pListener) {
        // The list copies itself on add and remove, so events being fired keep iterating the
        // listeners they started with. Adding a listener twice means it is notified twice.
        fListeners.add (pListener);
    }


    //--------------------------------------------------------------------
    // for derived classes
    //--------------------------------------------------------------------

    protected void fireInfoFound (IPAddress pSrcAddr, QIPInfo pDestInfo) {
        // Listeners are notified in the order they were added, on the caller's thread. A listener
        // added or removed meanwhile takes effect from the next event.
        IPInfoLookupEvent event = new IPInfoLookupEvent (this, pSrcAddr, pDestInfo);
        Iterator listeners = fListeners.iterator();
        while (listeners.hasNext()) {
            IPInfoLookupListener listener = (IPInfoLookupListener) listeners.next();
            listener.infoFound (event);
        }
    }

    protected void fireInfoNotFound (IPAddress pQueryAddr) {
        // A null info marks the lookup as not found.
        IPInfoLookupEvent event = new IPInfoLookupEvent (this, pQueryAddr, null);
        Iterator listeners = fListeners.iterator();
        while (listeners.hasNext()) {
            IPInfoLookupListener listener = (IPInfoLookupListener) listeners.next();
            listener.infoNotFound (event);
        }
    }
    
    protected void fireNewEvent(Map<String, String> pEventLog) {
        Iterator listeners = fListeners.iterator();
        while (listeners.hasNext()) {
            IPInfoLookupListener listener = (IPInfoLookupListener) listeners.next();
            // Only Accountant listeners receive event logs; every other listener is skipped.
            if (listener instanceof Accountant) {
                Accountant acct = (Accountant) listener;
                acct.newEvent(pEventLog);
            }
        }        
    }


    /**
     * Only the first occurrence is removed, so a listener added twice is still notified once.
     */
    public void removeIPInfoLookupListener (IPInfoLookupListener pListener) {
        fListeners.remove (pListener);
    }


    //--------------------------------------------------------------------
    // private methods and classes
    //--------------------------------------------------------------------

    private List fListeners = new CopyOnWriteArrayList();
}
