/*
 * Abstract base for a configuration source. It declares protected fields for resolution and
 * coverage maps, regions and an answer string, along with the operations a subclass must supply:
 * init, matchConfig over a key/value map, and the getters.
 */
package com.zalroto.DDServer.MyConfig;

import java.util.Map;

public abstract class RootConfig {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	
    protected Map m_myResolution = null;

    protected Map m_myCoverage = null;

    protected short m_numOfRegions = 0;

    protected MyRegion[] m_myRegion = null;

    protected String m_myAnswer;

    protected String m_useRegion;

    public abstract int matchConfig(Map keyvals);

    public abstract Map getResolution();

    public abstract Map getCoverage();

    public abstract void init() throws Exception;

    public abstract String getMyAnswer();
}
