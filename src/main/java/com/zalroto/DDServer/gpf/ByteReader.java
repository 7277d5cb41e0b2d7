package com.zalroto.DDServer.gpf;

/**
 * Provides the methods needed for genertating a LPTRecord object
 */
class ByteReader extends DataTypeReader
{
   static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
   private static final int BYTE_SIZE = 1;
   
   /**
    * Constructs a Byte Reader
    */

    public ByteReader() {
        // The one buffer is reused, so every Read call returns the same array and overwrites the
        // previous result.
        bytes = new byte[BYTE_SIZE];
    }
                                               
   /**
    * @return a byte array containing translated byte
    * @param byteVal (the byte to be translated) 

    */
    public byte[] Read(String byteVal){
	short bval = (short) Integer.parseInt(byteVal);
	// The cast keeps the low 8 bits: "200" is stored as -56 and "256" as 0; non-numeric text
	// throws NumberFormatException.
	bytes[0] = (byte) bval;
	return bytes;  
    }
   /**
    * returns the size 
    */
    public int size() {
	return BYTE_SIZE;
    }

   /**
    * returns a String representation of the byte specified by the first argument.
    * @param b a byte array
    * @param index where we begin in the byte array
    */
    public String getValFromBytes (byte[] b, int index)
    {
	return  Integer.toString(getIntValFromBytes(b,index));
    }
    

   /**
    * returns a int value of the byte 
    * @param b a byte array
    * @param index where we begin in the byte array
    */
    public int getIntValFromBytes (byte[] b, int index)
    {
	int val = b[index];
	// Java bytes are signed, so -56 becomes 200 again; results always lie in 0 to 255.
	if(val < 0) 
	    val += 256;
	return val;
    }
}
