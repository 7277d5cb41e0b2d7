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
			return compareRange((byte[])o1,(Long)o2);
		}
		return compareRange((byte[])o2,(Long)o1);
	}
	
	private int getInt(final byte b){
		if (b < 0){
			// Maps a signed byte to 0..255, e.g. -1 becomes 255.
			return 256+b;
		}else
			return b;
	}
	
	public int getIntValFromBytes(final byte[] b,final int offset){
		return (getInt(b[offset]) << 24) | (getInt(b[offset+1]) << 16) | (getInt(b[offset+2]) << 8)
				| (getInt(b[offset+3]));
	}
	
	private int compareRange(final byte[] row, final Long address ) {
		final Long start = IPAddress.intToLong(getIntValFromBytes(row,0));
		final Long finish = IPAddress.intToLong(getIntValFromBytes(row,4));
		// The range is inclusive at both ends.
		if ( (address >= start) && (address <= finish) ){
			return 0;
		}if(address < start)
			return 1;
		else if (address > finish)
			return -1;
		else
			return -1;
	}
		
	
}
