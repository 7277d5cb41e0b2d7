/*
 * Holds an id string and one public directory constant, set to the current directory.
 */
package com.zalroto.DDServer.MyConfig;

public class DefProperties {

  static final String id =
    "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public static final String MYCONFIGFILE_DIR = ".";   
}
