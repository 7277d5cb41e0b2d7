/*
 * Ledger event for a generic plugin lookup, whose text form lists that lookup's info entries.
 */
package com.zalroto.DDServer.acct;

import com.zalroto.foundation.genericplugin.GenericPluginLookupEvent;

import java.util.Map;
import java.util.Set;

/**
 * An extension of NewLedgerEvent to be able to override the toString() method 
 *
 */
public class GenericPluginLedgerEvent
   extends NewLedgerEvent
{
  public GenericPluginLedgerEvent(Object source, int type, Object object, int index, Map infoMap)
  {
	  super(source, type, object, index, infoMap);
  }
  
  /**
   * Appends "key|value|" for each info entry of the GenericPluginLookupEvent payload, so {a=1}
   * gives "a|1|". Entry order follows the map's iteration.
   */
  public String toString()
  {
	StringBuffer buff = new StringBuffer();
	
	for(Map.Entry entry : (Set<Map.Entry>)(Set)((GenericPluginLookupEvent)fObject).getInfo().entrySet())
	{
		buff.append(entry.getKey() + LedgerConstants.delimiter + entry.getValue() + LedgerConstants.delimiter);
	}
	
	return buff.toString(); 
  }
	

}
