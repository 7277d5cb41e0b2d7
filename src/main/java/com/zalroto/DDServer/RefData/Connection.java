/*
 * Connection entry that reuses BaseRef's name slot for the type and its abbreviation slot for the
 * line speed, so toString prints code|type|line speed.
 */
package com.zalroto.DDServer.RefData;

public class Connection extends BaseRef {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public Connection(int code, String type, String line_speed) {
        super(code, type, line_speed);
    }

    public byte[] getType() {
        return super.getName();
    }

    public byte[] getLineSpeed() {
        return super.getAbbrev();
    }
}
