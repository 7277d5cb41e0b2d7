/*
 * Converts between ints and 4-byte big-endian arrays. GPFv4Implementor uses it to read and write
 * its header values.
 */
package com.zalroto.DDServer.gpf;

public class IntReader extends DataTypeReader{
	static final String id = "@(#) $RCSfile$ everest $Revision: 128 $ $Date: 2005-06-01 19:37:26 -0700 (Wed, 01 Jun 2005) $";
	
	private static final int INT_SIZE=4;

	public IntReader(){
		// intToBytes refills this one shared array, so each call overwrites the previous result.
		// getByteValFromInt returns a new array on each call.
		bytes=new byte[INT_SIZE];		
	}
	
	public int size(){
		return INT_SIZE;
	}
	
	public byte[] Read(final String val){
		return intToBytes(Integer.parseInt(val));
	}
	
	public byte[] intToBytes(final int intValue){ 	         
		bytes[0]=(byte)((intValue >> 24) & 0xFF);     
		bytes[1]=(byte)((intValue >> 16) & 0xFF);     
		bytes[2]=(byte)((intValue >> 8) & 0xFF);   
		bytes[3]=(byte)(intValue & 0xFF);

		return bytes;	 
	}  
	
	public byte[] getByteValFromInt(final int i){
		final byte[] bytes=new byte[INT_SIZE];     
		bytes[0]=(byte)((i >> 24) & 0xFF);     
		bytes[1]=(byte)((i >> 16) & 0xFF);     
		bytes[2]=(byte)((i >> 8) & 0xFF);   
		bytes[3]=(byte)(i & 0xFF);

		return bytes;	 
	}  
	
	public String getValFromBytes(final byte[] b, final int offset){
		return Integer.toString(getIntValFromBytes(b,offset));
	}
	
	/**
	 * Maps a signed byte to 0-255. For example, -1 becomes 255.
	 */
	private int getInt(final byte b){
		if (b < 0){
			return 256+b;
		}else
			return b;
	}
	
	/**
	 * For example, the bytes 00 00 01 2C give 300.
	 */
	public int getIntValFromBytes(final byte[] b, final int offset){
		return (getInt(b[offset]) << 24) | (getInt(b[offset+1]) << 16) | (getInt(b[offset+2]) << 8)
				| (getInt(b[offset+3]));
	}
	
	/**
	 * Converts the argument to bytes and back, then prints the value.
	 */
	public static void main(final String[] args){
		final IntReader reader=new IntReader();		
		final int i=Integer.parseInt(args[0]);
		byte[] b=reader.Read(Integer.toString(i));
		String res=reader.getValFromBytes(b,0);		
		System.out.println("val: "+res);
	}	
}
