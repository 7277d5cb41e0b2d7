/*
 * Ledger event for a single IP lookup. It exposes the address as text, as a number or as an
 * object, but only for INFO_FOUND or INFO_NOT_FOUND types; for any other type each accessor
 * returns its sentinel.
 */
package com.zalroto.DDServer.acct;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.Net.Types.IPAddress;

import java.util.Map;

public class IPLedgerEvent extends BaseLedgerEvent
{

    private static final long serialVersionUID = -267659061602157794L;

    public IPLedgerEvent(Object source, int type, Object object,
        int index, Map infoMap)
    {
        super(source, type, object, index, infoMap);
    }

    public String getIPAddressAsString()
    {
        String ipString = null;
        if (fType == INFO_FOUND || fType == INFO_NOT_FOUND)
        {
            ipString =
                ((IPInfoLookupEvent)fObject).getIPAddress()
                    .toString();
        }
        return ipString;
    }

    public long getIPAddressAsLong()
    {
        // -1 marks a non-lookup event; for lookup events the value comes from IPAddress.toLong.
        long ipLong = -1L;
        if (fType == INFO_FOUND || fType == INFO_NOT_FOUND)
        {
            ipLong =
                ((IPInfoLookupEvent)fObject).getIPAddress()
                    .toLong();
        }
        return ipLong;
    }

    public IPAddress getIPAddress()
    {
        IPAddress ipAddress = null;
        if (fType == INFO_FOUND || fType == INFO_NOT_FOUND)
        {
            ipAddress = ((IPInfoLookupEvent)fObject).getIPAddress();
        }
        return ipAddress;
    }
}
