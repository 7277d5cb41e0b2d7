/*
 * Carries a map of string event fields as the event object, and converts between that map and the
 * flat "key|value|" text that LedgerScribe writes with writeUTF and LedgerReader parses back.
 */
package com.zalroto.DDServer.acct;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Container class for carrying information through the internals of the
 * engine.
 */
public class NewLedgerEvent extends BaseLedgerEvent
{
    private static final long serialVersionUID = -8413588850614960375L;

	public NewLedgerEvent(Object source, int tag, Map<String, String> anObject, int index, Map infoMap) {
		super(source, tag, anObject, index, infoMap);
	}
	
	public NewLedgerEvent(Object source, int tag, Object anObject, int index, Map infoMap) {
		super(source, tag, anObject, index, infoMap);
	}

	/**
	 * Reads alternating bars as key and value ends, e.g. "a|1|b|2|" gives a=1 and b=2. A key with
	 * no closing bar gets "". An empty string gives an empty map.
	 */
	public static Map<String, String> toMap(String doubleBarSepStr) {
		Map map = new HashMap();
		int begin, end;
		for (begin = 0, end = doubleBarSepStr.indexOf("|"); end >= 0; end = doubleBarSepStr
				.indexOf("|", begin)) {
			int end2 = doubleBarSepStr.indexOf("|", end+1);
			map.put(doubleBarSepStr.substring(begin, end), end2>=0?doubleBarSepStr.substring(end+1, end2):"");
			if (end2 < 0)
				break;
			begin = end2+1;
		}
		return map;
	}
	
	/**
	 * Writes each entry as key|value| in the map's iteration order, so toMap can rebuild it.
	 */
	public String toString() {
		StringBuffer buff = new StringBuffer();
		for(Iterator iter = ((Map)fObject).entrySet().iterator();iter.hasNext();)
		{
			Map.Entry entry = (Map.Entry)iter.next();
			buff.append(entry.getKey() + "|" + entry.getValue() + "|");
		}
		return buff.toString();
	}
}
