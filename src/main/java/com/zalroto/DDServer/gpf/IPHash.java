package com.zalroto.DDServer.gpf;

import com.zalroto.Net.Types.IPAddress;

import java.util.Comparator;

/**
 * Compares a Long address with a byte[] row whose bytes 0-3 are the range start and bytes 4-7 are
 * the range end.
 */
public class IPHash implements Comparator {
	static final String id = "@(#) $RCSfile$ $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	/**
	 * used by the binary search to compare two IP addresses to find if
	 * one is in the range of the other.
	 * @param o1 the first ip address to compare
	 * @param o2 the second ip address to compare
	 */
	public int compare(final Object o1, final Object o2 ) {
		
		// Either argument may be the Long key.
		if(o2 instanceof Long){
			return compareW((byte[])o1,(Long)o2);
		}
		final int ret = compareW((byte[])o2,(Long)o1);
		return ret;
	}
	
	private int getInt(final byte b){
		if (b < 0){
			// Maps a signed byte to 0..255, e.g. -1 becomes 255.
			return 256+b;
		}else
			return b;
	}
	
	public int getIntValFromBytes(final byte[] b,final int offset){
		final int i=(getInt((byte)b[offset]) << 24) | (getInt((byte)b[offset+1]) << 16) | (getInt((byte)b[offset+2]) << 8)
				| (getInt((byte)b[offset+3]));
		return i;
	}
	
	private int compareW(final byte[] o1, final Long o2 ) {
		final Long start = IPAddress.intToLong(getIntValFromBytes(o1,0));
		final Long finish = IPAddress.intToLong(getIntValFromBytes(o1,4));
		// The range is inclusive at both ends.
		if ( (o2 >= start) && (o2 <= finish) ){
			return 0;
		}if(o2 < start)
			return 1;
		else if (o2 > finish)
			return -1;
		else
			return -1;
	}
		
	
}
