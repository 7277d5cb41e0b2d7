/*
 * City entry that extends BaseRef with latitude, longitude, time zone, mcity_code, mstate_code and
 * mdistance, each held as bytes and set only when the constructor argument is non-null. CityLoader
 * uses the first constructor with every field from a record. The second constructor attaches the
 * parent state directly and leaves all six values unset. toString appends the six values after the
 * inherited code, name and abbreviation record.
 */
package com.zalroto.DDServer.RefData;

public class City extends BaseRef {
    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    public City(int code, String name, String abbrev,
            String latitude, String longitude, String tz, String mcity_code, String mstate_code, String mdistance) {
        super(code, name, abbrev);
        if (latitude != null) {
            m_latitude = latitude.getBytes();
        }
        if (longitude != null) {
            m_longitude = longitude.getBytes();
        }
        if (tz != null) {
            m_tz = tz.getBytes();
        }
        if (mcity_code != null) {
            m_mcity_code = mcity_code.getBytes();
        }
        if (mstate_code != null){
        	m_mstate_code = mstate_code.getBytes();
        }
        if (mdistance != null){
        	m_mdistance = mdistance.getBytes();
        }
    }

    public City(int code, String name, String abbrev, State parent) {
        super(code, name, abbrev, parent);
    }

    public byte[] getLatitude() {
        return m_latitude;
    }

    public byte[] getLongitude() {
        return m_longitude;
    }

    public byte[] getTZ() {
        return m_tz;
    }
    
    public byte[] getMCityCode() {
        return m_mcity_code;
    }
    
    public byte[] getMStateCode() {
        return m_mstate_code;
    }
    
    public byte[] getMDistance() {
        return m_mdistance;
    }   

    /**
     * Setters store the string's bytes in the platform default charset, matching the constructor.
     */
    public void setLatitude(String latitude) {
        m_latitude = latitude.getBytes();
    }

    public void setLongitude(String longitude) {
        m_longitude = longitude.getBytes();
    }

    public void setTZ(String tz) {
        m_tz = tz.getBytes();
    }

    public void setMCityCode(String mcity_code) {
        m_mcity_code = mcity_code.getBytes();
    }
    
    public void setMStateCode(String mstate_code) {
        m_mstate_code = mstate_code.getBytes();
    }

    public void setMDistance(String mdistance) {
        m_mdistance = mdistance.getBytes();
    } 

    /**
     * Example: code 7 under state 5 of country 1 prints
     * 1|5|7|name|abbrev|lat|lon|tz|mcity|mstate|mdistance. All six values must be set, because
     * each is converted with new String. Unlike name and abbreviation, an empty value here prints
     * as empty rather than as a space.
     */
    public String toString() {
        return super.toString() + "|" + new String(m_latitude) + "|" + new String(m_longitude) + "|" + new String(m_tz)
        		+ "|" + new String(m_mcity_code) + "|" + new String(m_mstate_code) + "|" + new String(m_mdistance);
    }

    private byte[] m_latitude;
    private byte[] m_longitude;
    private byte[] m_tz;
    private byte[] m_mcity_code;
    private byte[] m_mstate_code;
    private byte[] m_mdistance;
}
