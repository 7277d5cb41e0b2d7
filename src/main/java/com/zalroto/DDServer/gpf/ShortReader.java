package com.zalroto.DDServer.gpf;

// Class Definition (must be after import statements)
class ShortReader extends DataTypeReader {
  // Unique CVS Identification String (for audit)
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
  
  // Static variable
  private static final int SHORT_SIZE = 2;
 
  // Constructor
  public ShortReader() {
    // This buffer is reused, so each Read call overwrites the array returned by the previous one.
    bytes = new byte[SHORT_SIZE];
  }
  
  // Returns # of bytes for short
  public int size() {
    return SHORT_SIZE;
  }
  
  // Get Bytes from a short value  
  public byte[] Read(String val) {
    // Stored big-endian with only the low 16 bits kept: 258 gives {1, 2}, and 65536 gives {0, 0}.
    int strVal = Integer.parseInt(val);
    int byteVal;
    byteVal = strVal & 0xFF;
    bytes[1] = (byte)byteVal;
    byteVal = strVal & 0xFF00;
    bytes[0] = (byte)((byteVal) >> 8);
    return bytes;
  }

  // Get Short value given Bytes as input
  public String getValFromBytes(byte[] values, int start) {
    return Integer.toString(getIntValFromBytes(values,start));
  }
  
  // Get Short value as integer given Bytes as input
  public int getIntValFromBytes(byte[] values, int start) {
    // Decoded as unsigned: {0xFF, 0xFE} gives 65534, never a negative value.
    int shortVal = 0;
    if (values[start] < 0) 
      shortVal = 256 + values[start];
    else
      shortVal = values[start];
    
    shortVal  = shortVal << 8;      
    if (values[start+1] < 0) {
      shortVal = shortVal | (256 + values[start+1]);
    } else {
      shortVal = shortVal | values[start+1];
    }
    return shortVal;
  }
  
  // Test method
  public static void main(String[] args) {
    ShortReader sh = new ShortReader();
    int value = Integer.parseInt(args[0]);
    sh.getValFromBytes(sh.Read(Integer.toString(value)),0);
  }
}
