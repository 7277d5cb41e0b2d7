package com.zalroto.DDServer.gpf;

/**
 * Provides the methods needed for genertating a LPTRecord object
 */
class FloatReader extends DataTypeReader {
   static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
   private static final int FLOAT_SIZE = 4;


   /**
    * Constructs a float Reader
    */

    public FloatReader() {
        // Reused buffer: each Read returns this same array.
        bytes = new byte[FLOAT_SIZE];
    }

    /**
     * returns the size 
    */
    public int size() {
	return FLOAT_SIZE;
    }

   /**
    * returns a String representation of the byte array specified by the first argument.
    * @param b a byte array
    * @param index where we begin in the byte array
    */
    public String getValFromBytes (byte[] b, int index)
    {
	int intbits = 0x00000000;
	
	// The byte at index is taken as the most significant, so 0x3F,0x80,0,0 gives 0x3F800000, which
	// prints as "1.0".
	for( int count = 0; count < size(); count ++)
	{
	    intbits = (intbits | (b[index + count] & 0xff));
	    if (count != (size()-1)) // make room for the next byte unless this is the last one
		intbits = intbits <<8;
	}
	return Float.toString(Float.intBitsToFloat(intbits));
    }

    /**
     * This method is not required for this class since
     * floating point values are not stored as integers.
     * It always returns 0
     * @param b a byte array
     * @param index where we begin in the byte array
     * @return int 0
     */
    public int getIntValFromBytes (byte[] b, int index)
    {
	return 0;
    }

   /**
    * @return a byte array containing translated float
    * @param fltVal (the float to be translated) 
    */
    public byte[] Read(String fltVal){
    
	// Non-numeric text throws NumberFormatException; floatToIntBits turns every NaN into one bit
	// pattern.
	int intbits = Float.floatToIntBits(Float.parseFloat(fltVal));
	// The most significant byte goes first, as getValFromBytes reads it, so 1.0 is stored as
	// 0x3F,0x80,0,0.
	bytes[3] = (byte) (intbits & 0x000000ff);
	bytes[2] = (byte) ((intbits & 0x0000ff00)>>8);
	bytes[1] = (byte) ((intbits & 0x00ff0000)>>16);
	// The right shift copies the sign bit, but the byte cast keeps only the low 8 bits, so the
	// stored byte is unaffected.
	bytes[0] = (byte) ((intbits & 0xff000000)>>24);
	return bytes;  
    }
}
