/*
 * Immutable ledger event holding a LedgerConstants type code, a provider index, an info map and a
 * payload object whose class depends on the type. The ID accessors read the info map and return
 * null when the map or the key is absent.
 */
package com.zalroto.DDServer.acct;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

public class BaseLedgerEvent extends EventObject
    implements LedgerConstants
{

    private static final long serialVersionUID = -3808327150859028070L;

    protected final int fType;

    protected final int fIndex;

    protected final Map fInfoMap;

    /**
     * Payload: a File, a Date or a lookup event, according to fType.
     */
    protected final Object fObject;

    public BaseLedgerEvent(Object source, int type, Object object,
        int index, Map infoMap)
    {
        super(source);
        fType = type;
        fIndex = index;
        fInfoMap = infoMap;
        fObject = object;
    }

    public int getIndex()
    {
        return fIndex;
    }

    public int getType()
    {
        return fType;
    }

    public Map getInfoMap()
    {
        return fInfoMap;
    }

    public Object getObject()
    {
        return fObject;
    }
    
    public String getCustomerId()
    {
    	String customerId = null;
    	if (fInfoMap != null)
    	{
        	customerId = (String)fInfoMap.get(CUSTOMER_ID);
    	}
    	return customerId;
    }
    
    public Date getTimestamp()
    {
    	Date date = null;
    	// Only TIMESTAMP events carry a Date payload; every other type returns null without
    	// casting.
    	if (fType == TIMESTAMP)
    	{
    		date = (Date)fObject;
    	}
    	return date;
    }    
    
    public String getAssetId()
    {
    	String assetId = null;
    	if (fInfoMap != null)
    	{
        	assetId = (String)fInfoMap.get(ASSET_ID);
    	}
    	return assetId;
    }
}
