/*
 * Holds one named, typed region as a set of keys plus a minimum confidence level, and matches
 * answers whether a key belongs to that set at a given level. The no-argument constructor starts
 * with an empty synchronized set, while the four-argument constructor stores the caller's set by
 * reference. The setters are synchronized but the getters are not.
 */
package com.zalroto.DDServer.MyConfig;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MyRegion {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    private String m_type;

    private String m_name;

    private Set m_regionSet = null;

    private short m_confLevel = 0;


    public MyRegion() {
        m_regionSet = Collections.synchronizedSet(new HashSet());
    }

    public MyRegion(String name, String type, Set regionSet, short confLevel) {
        m_type = type;
        m_name = name;
        m_regionSet = regionSet;
        m_confLevel = confLevel;
    }


    /**
     * Example: with m_confLevel 3, a call at level 2 returns false without looking at the set, and
     * a call at level 3 or 4 returns whether the set holds key.
     */
    public boolean matches(String key, short confLevel) {
        // Only an exact key in the region set matches, and only at or above the required confidence level.
        if (confLevel < m_confLevel) return false;
        return m_regionSet != null ? m_regionSet.contains(key) : false;
    }

    public synchronized void setRegionName(String name) {
        m_name = name;
    }

    public String getRegionName() {
        return m_name;
    }

    public synchronized void setRegionType(String type) {
        m_type = type;
    }

    public String getRegionType() {
        return m_type;
    }

    public synchronized void setRegion(Set regionSet) {
        m_regionSet = regionSet;
    }

    public Set getRegion() {
        return m_regionSet;
    }

    public synchronized void setConfLevel(short confLevel) {
        m_confLevel = confLevel;
    }

    public short getConfLevel() {
        return m_confLevel;
    }
}
