/*
 * Contract for readers that turn a field's text into fixed-size bytes and read values back from a
 * byte array at an offset.
 */
package com.zalroto.DDServer.gpf;

public interface DataTypesReader {
    static final String id = "@(#) $RCSfile$ everest $Revision: 128 $ $Date: 2005-06-01 19:37:26 -0700 (Wed, 01 Jun 2005) $";
    
    public byte[] Read(String byteVal);
    public int size();
    public String getValFromBytes(byte[] b,int i);
    public int getIntValFromBytes(byte[] b,int i);

};
