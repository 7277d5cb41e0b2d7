/*
 * Loads the field selection, reference data and GPF records from the data directory's "current"
 * subdirectory, then hands out per-customer Provider objects that turn the GPF record for an IP
 * address into a list of name, value and confidence tuples. configure must run before any lookup:
 * readMyConfig fills m_fields and m_lptFields, readRefData and readLPT then load only those
 * columns, and the updater is built over the loaded data and registered for "NoteTime"
 * notifications. Every Provider reads the outer instance's m_lpt, m_refData and m_fields, and the
 * static lptTypes map tells it which record index holds each field's code and confidence. observe
 * runs the updater on a background thread, at most one at a time.
 */
package com.zalroto.DDServer.plugin;

import com.zalroto.Common.IPInfoField;
import com.zalroto.Common.ZalrotoReturnCode;
import com.zalroto.DDServer.IPInfoProvider;
import com.zalroto.DDServer.IPInfoProviderFactory;
import com.zalroto.DDServer.License;
import com.zalroto.DDServer.MyConfig.MyConfig;
import com.zalroto.DDServer.RefData.City;
import com.zalroto.DDServer.RefData.Connection;
import com.zalroto.DDServer.RefData.Continent;
import com.zalroto.DDServer.RefData.Country;
import com.zalroto.DDServer.RefData.Message;
import com.zalroto.DDServer.RefData.RefData;
import com.zalroto.DDServer.RefData.Region;
import com.zalroto.DDServer.RefData.State;
import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.filemgr.FileAccessAPI;
import com.zalroto.DDServer.gpf.GPFInterface;
import com.zalroto.DDServer.gpf.GPFRecord;
import com.zalroto.DDServer.gpf.GPFType;
import com.zalroto.DDServer.gpf.GPFUpdator;
import com.zalroto.DDServer.gpf.GPFv4Implementor;
import com.zalroto.DDServer.gpf.NetMask;
import com.zalroto.DDServer.task.GPFDataUpdateWorker;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.Net.Types.NameValueCFTuple;
import com.zalroto.Net.Types.QIPInfo;
import com.zalroto.Net.Types.Sequence;
import com.zalroto.Util.ZalrotoException;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVNotificationObserver;

import java.io.File;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Acts both as the factory plugin that creates providers and as the notification observer that
 * drives background data updates.
 */
public class GPFProviderPlugin implements IPInfoProviderFactory.Plugin,
        QVNotificationObserver {
    /**
     * Pairs a field with two GPF record indexes: lptType holds the field's code and cf holds its
     * confidence factor, where -1 means the record has no such index for that field.
     */
    static class Pair {
        public int cf;
        public int lptType;

        public Pair(int lptType, int cf) {
            this.lptType = lptType;
            this.cf = cf;
        }
    }

    /**
     * Inner class, so each provider shares the outer plugin's record table, reference data and
     * selected field list rather than holding copies of them.
     */
    public class Provider extends AbstractIPInfoProvider {
        private final String m_customerID;

        /**
         * Set only by the METRO_CITY branch of getFields, so these hold the confidences from the
         * most recent metro city lookup on this provider and are overwritten by every later one.
         */
        private int m_dmaCF = 0;

        private int m_stateCF = 0;

        public Provider(String customerID) {
            m_customerID = customerID;
        }

        /**
         * The public lookups delegate straight to the shared reference data, so they see the same
         * tables that getFields uses.
         */
        public City getCity(int countryCode, int stateCode, int cityCode) {
            return m_refData.getCity(countryCode, stateCode, cityCode);
        }

        public Country getCountry(int countryCode) {
            return m_refData.getCountry(countryCode);
        }

        public State getState(int countryCode, int stateCode) {
            return m_refData.getState(countryCode, stateCode);
        }

        public Vector getLatLonData(double latitude, double latRange, double longitude,
                double lonRange) {
            return m_refData.getLatLonData(latitude, latRange, longitude, lonRange);
        }

        /**
         * Walks country (record index 3), then state (index 4), then city (index 5), looking up
         * each level by the codes of the objects already found; a zero code or a missing reference
         * entry at any level stops the walk and returns null.
         */
        private City getCity(GPFRecord record) {
            int countryCode;
            City r = null;
            Country c = null;
            State s = null;
            if (0 != (countryCode = record.getIntField(3))) {
                c = m_refData.getCountry(countryCode);

                int stateCode;
                if (c != null && 0 != (stateCode = record.getIntField(4))) {
                    s = m_refData.getState(c.getCode(), stateCode);
                    int cityCode = 0;
                    if (s != null && 0 != (cityCode = record.getIntField(5))) {
                        r = m_refData.getCity(c.getCode(), s.getCode(), cityCode);
                    }
                }
            }
            return r;
        }

        /**
         * Returns null when record index 3 holds 0, which marks the country as not found, without
         * asking the reference data.
         */
        private Country getCountry(GPFRecord record) {
            int countryCode;
            Country c = null;
            if (0 != (countryCode = record.getIntField(3))) {
                c = m_refData.getCountry(countryCode);
            }
            return c;
        }

        /**
         * Appends one tuple for each selected field, in m_fields order, that resolves to a value;
         * any continue drops that field and the loop moves on to the next one. A field with a code
         * index is skipped when its code is 0, with AOL as the only exception. A field with no
         * branch of its own falls to the last else and gets its raw code as text: a DMA code of
         * 501 read from index 6 becomes "501".
         */
        private void getFields(GPFRecord record, Vector fieldValues) {
            for (int i = 0; i < m_fields.size(); i++) {
                NameValueCFTuple tuple = new NameValueCFTuple();
                try {
                int code = 0;
                // Stays -1, meaning no confidence, unless the field's Pair names a confidence
                // index.
                int cf = -1;
                tuple.setFieldName((IPInfoField) m_fields.get(i));
                Pair p = (Pair) lptTypes.get(tuple.getFieldName());
                if (p != null) {
                    if (p.lptType != -1) {
                        code = record.getIntField(p.lptType);
                        if (code == 0) {
                            // AOL keeps a zero code, so "0" reaches the result instead of the
                            // field being dropped.
                            if (tuple.getFieldName() != IPInfoField.AOL) {
                                continue;
                            }
                            //  in case of AOL, pass 0 too
                            tuple.setGeoInfo(new Integer(code).toString());
                        }
                    }
                    if (p.cf != -1) {
                        cf = record.getIntField(p.cf);
                    }
                    // Fields with no Pair, such as TIMEZONE and the METRO fields, skip this block,
                    // keep code 0 and set their own confidence in their branches below.
                    tuple.setConfidence(cf);
                }
                // Unlike most of the branches below, there is no zero check here, so a code of 0
                // is still passed to getContinent and the field is dropped only when that returns
                // null.
                if (tuple.getFieldName() == IPInfoField.CONTINENT) {
                    Continent continent = m_refData.getContinent(code);
                    if (continent == null)
                        continue;
                    tuple.setGeoInfo(continent.getName());
                } else if (tuple.getFieldName() == IPInfoField.COUNTRY) {
                    if (code == 0)
                        continue;
                    Country country = m_refData.getCountry(code);
                    if (country == null)
                        continue;
                    tuple.setGeoInfo(country.getAbbrev());
                } else if (tuple.getFieldName() == IPInfoField.REGION) {
                    if (code == 0)
                        continue;
                    Region region = m_refData.getRegion(code);
                    if (region == null)
                        continue;
                    tuple.setGeoInfo(region.getName());
                } else if (tuple.getFieldName() == IPInfoField.TIMEZONE) {
                    // Prefers the city's time zone with the city confidence at index 11, the same
                    // index the CITY pair uses. Without a city it falls back to the country's time
                    // zone with the country confidence at index 13, matching the COUNTRY pair.
                    City city = getCity(record);
                    if (city != null) {
                        tuple.setGeoInfo(city.getTZ());
                        tuple.setConfidence(record.getIntField(11));
                    } else {
                        Country country = getCountry(record);
                        if (country == null)
                            continue;
                        tuple.setGeoInfo(country.getTZ());
                        tuple.setConfidence(record.getIntField(13));
                    }
                } else if (tuple.getFieldName() == IPInfoField.STATE) {
                    // The STATE pair has no code index, so the state code is read from index 4
                    // here and looked up under the record's country; its confidence still comes
                    // from index 12.
                    Country country = getCountry(record);
                    if (country == null)
                        continue;
                    int sc = record.getIntField(4);
                    if (sc == 0)
                        continue; // Not found
                    State state = m_refData.getState(country.getCode(), sc);
                    if (state == null)
                        continue;
                    tuple.setGeoInfo(state.getAbbrev());
                } else if (tuple.getFieldName() == IPInfoField.CITY) {
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    tuple.setGeoInfo(city.getName());
                } else if (tuple.getFieldName() == IPInfoField.METRO_CITY) {
                    // The record's city is looked up first, then mapped through that city's metro
                    // city codes; either step returning null drops the field.
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    city = getMetroCity(city, record);
                    if (city == null)
                        continue;
                    tuple.setGeoInfo(city.getName());
                    // The confidence is the integer mean of the state confidence at index 12 and
                    // the DMA confidence at index 17: 80 and 65 give 145 / 2 = 72.
                    m_stateCF = record.getIntField(12);
                    m_dmaCF = record.getIntField(17);
                    cf = (m_stateCF + m_dmaCF) / 2;
                    tuple.setConfidence(cf);
                } else if (tuple.getFieldName() == IPInfoField.METRO_STATE) {
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    city = getMetroCity(city, record);
                    if (city == null)
                        continue;
                    // The metro state comes from the metro city's own state code, not from the
                    // state at record index 4.
                    State state = getMetroState(city, record);
                    if (state == null)
                        continue;
                    tuple.setGeoInfo(state.getAbbrev());
                    tuple.setConfidence(-1);
                } else if (tuple.getFieldName() == IPInfoField.METRO_DISTANCE) {
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    String distance;
                    // A missing distance and the text "-1" both mean no distance and drop the
                    // field.
                    if (city.getMDistance() == null) {
                        distance = "-1";
                    } else {
                        distance = new String(city.getMDistance());
                    }
                    if (distance.equals("-1"))
                        continue;

                    tuple.setGeoInfo(distance);
                    tuple.setConfidence(-1);
                } else if (tuple.getFieldName() == IPInfoField.LATITUDE) {
                    // Latitude and longitude come from the resolved city, and their confidence
                    // comes from index 11 through their Pair entries.
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    tuple.setGeoInfo(city.getLatitude());
                } else if (tuple.getFieldName() == IPInfoField.LONGITUDE) {
                    City city = getCity(record);
                    if (city == null)
                        continue;
                    tuple.setGeoInfo(city.getLongitude());
                } else if (tuple.getFieldName() == IPInfoField.CONNECTION) {
                    // CONNECTION and LINE_SPEED both read index 22 and resolve the same Connection
                    // entry, reporting its type and its line speed respectively.
                    if (code == 0)
                        continue;
                    Connection connection = m_refData.getConnection(code);
                    if (connection == null)
                        continue;
                    tuple.setGeoInfo(connection.getType());
                } else if (tuple.getFieldName() == IPInfoField.LINE_SPEED) {
                    if (code == 0)
                        continue; 
                    Connection connection = m_refData.getConnection(code);
                    if (connection == null)
                        continue;
                    tuple.setGeoInfo(connection.getLineSpeed());
                } else if (tuple.getFieldName() == IPInfoField.SECOND_LEVEL_DOMAIN) {
                    if (code == 0)
                        continue; 
                    // Domains, ZIP codes and carriers come back from the reference data as byte
                    // arrays and are stored in the tuple as they are.
                    byte[] dmn = m_refData.getSLDomain(code);
                    if (dmn == null)
                        continue;
                    tuple.setGeoInfo(dmn);
                } else if (tuple.getFieldName() == IPInfoField.TOP_LEVEL_DOMAIN) {
                    if (code == 0)
                        continue; 
                    byte[] dmn = m_refData.getTLDomain(code);
                    if (dmn == null)
                        continue;
                    tuple.setGeoInfo(dmn);
                } else if (tuple.getFieldName() == IPInfoField.MESSAGE) {
                    if (code == 0)
                        continue;
                    Message message = m_refData.getMessage(code);
                    if (message == null)
                        continue;
                    tuple.setGeoInfo(message.getType());
                } else if (tuple.getFieldName() == IPInfoField.ZIP) {
                    if (code == 0)
                        continue;
                    byte[] zip = m_refData.getZIPCode(code);
                    if (zip == null)
                        continue;
                    tuple.setGeoInfo(zip);
                } else if (tuple.getFieldName() == IPInfoField.IP_ROUTING_METHOD) {
                    // The routing method code comes from index 26 but is resolved through the same
                    // message table that MESSAGE uses.
                    if (code == 0)
                        continue;
                    Message message = m_refData.getMessage(code);
                    if (message == null)
                        continue;
                    tuple.setGeoInfo(message.getType());
                } else if (tuple.getFieldName() == IPInfoField.CARRIER) {
                    if (code == 0)
                        continue;
                    byte[] carrier = m_refData.getCarrier(code);
                    if (carrier == null)
                        continue;
                    tuple.setGeoInfo(carrier);
                } else {
                    // Catch-all for fields such as DMA, MSA, PMSA, ASN and AREA_CODE, whose
                    // reported value is the numeric code itself; a field with no Pair and no
                    // branch reports "0".
                    tuple.setGeoInfo(new Integer(code).toString());
                }

                // A tuple that never received a value is not added.
                if (tuple.getGeoInfo() != null) fieldValues.add(tuple);
                } catch (RuntimeException ex) {
                    // A runtime failure affects only the current field: it is logged with the
                    // tuple and the record, and the loop goes on to the next field.
                    fLog.error("Caught exception", ex);
                    fLog.error("Field: " + tuple);
                    fLog.error("LPTRecord: " + record);
                }
            }
        }

        /**
         * The city's metro city and metro state codes are byte arrays holding decimal text, parsed
         * with Integer.parseInt; a parse failure throws a runtime exception, which getFields
         * catches for that field. Null or zero codes, or a zero country code at record index 3,
         * leave the result null.
         */
        private City getMetroCity(City city, GPFRecord record) {
            City metroCity = null;
            if (city.getMCityCode() != null) {
                int metroCityCode = Integer.parseInt(new String(city.getMCityCode()));
                if (metroCityCode != 0) {
                    int metroStateCode = Integer.parseInt(new String(city.getMStateCode()));
                    if (metroStateCode != 0) {
                        int countryCode = record.getIntField(3);
                        if (countryCode != 0)
                            metroCity = m_refData.getCity(countryCode, metroStateCode, metroCityCode);
                    }
                }
            }
            if (fLog.isDebugEnabled()) {
                if (metroCity == null)
                    fLog.debug("Metro City is null");
            }
            return metroCity;
        }

        /**
         * Returns null when the record's country code is 0 or the city has no nonzero metro state
         * code; otherwise it looks up the state by the record's country and that metro state code.
         */
        private State getMetroState(City city, GPFRecord record) {
            int countryCode;
            State metroState = null;
            if (0 != (countryCode = record.getIntField(3))) {
                if (city.getMStateCode() != null) {
                    int metroStateCode = Integer.parseInt(new String(city.getMStateCode()));
                    if (metroStateCode != 0) {
                        metroState = m_refData.getState(countryCode, metroStateCode);
                    }
                }
            }
            return metroState;
        }

        /**
         * Asks the shared file access API for the named fields of this single address and uses
         * only the first map returned. Each map entry becomes a tuple carrying the key as a new
         * field name, its value and confidence -1, added in the map's iteration order. An
         * exception here propagates to lookupInfo, which turns it into FAILURE.
         */
        private void getNewFields(IPAddress address, Vector fieldValues)
                throws Exception {
            NameValueCFTuple tuple = null;
            String[] ipAddresses = new String[] { address.toString() };

            List fieldMapList = GPFProviderPlugin.getFileAccessAPI()
                    .getRecordFields(ipAddresses);
            Map fieldMap = null;
            if (fieldMapList == null || fieldMapList.size() == 0)
                return;
            fieldMap = (Map) fieldMapList.get(0);
            if (fieldMap == null)
				return;

            // Now map the field names to values.
            Iterator it = fieldMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                tuple = new NameValueCFTuple();
                tuple.setNewFieldName((String) e.getKey());
                tuple.setGeoInfo((String) e.getValue());
                tuple.setConfidence(-1);
                fieldValues.add(tuple);
            }
        }

        /**
         * Returns the selected field names sorted in natural string order by the TreeSet,
         * independent of the order in the config.
         */
        public Set keySet() {
            Set names = new TreeSet();
            Iterator it = GPFProviderPlugin.this.m_fields.iterator();
            while (it.hasNext()) {
                names.add(((IPInfoField) it.next()).toString());
            }
            return names;
        }

        public QIPInfo lookupInfo(IPAddress address) {
            return lookupInfo(address, false);
        }

        public QIPInfo lookupExtInfo(IPAddress address) {
            return lookupInfo(address, true);
        }

        /**
         * The vector is attached to the result before it is filled, and every later add goes into
         * that vector. The IP address tuple always comes first and the return code tuple last,
         * except on the heartbeat path.
         */
        public QIPInfo lookupInfo(IPAddress address, boolean isExt) {
            GPFRecord ipInfo;
            QIPInfo qinfo = new QIPInfo();
            Vector fieldValues = new Vector();
            qinfo.setNameValuePairs(new Sequence(fieldValues));
            NameValueCFTuple tuple = null;
            try {
                tuple = new NameValueCFTuple();
                tuple.setFieldName(IPInfoField.IP_ADDRESS);
                tuple.setConfidence(-1);
                tuple.setGeoInfo(address.toString());
                fieldValues.add(tuple);

                // discard the heartbeat IP address entry
                if (getHeartBeatIP().equals(address)) {
                    qinfo.setRetCode(ZalrotoReturnCode.NOT_FOUND);
                    return qinfo;
                }

                ipInfo = m_lpt.getIPInfo(address);

                // The IP type tuple holds the record's mask as text and is added before the mask
                // is checked.
                NameValueCFTuple typeTuple = new NameValueCFTuple();
                typeTuple.setFieldName(IPInfoField.IP_TYPE);
                typeTuple.setConfidence(-1);
                typeTuple.setGeoInfo(NetMask.getString(ipInfo.getMask()));
                fieldValues.add(typeTuple);
                // Only REGULAR entries carry geo fields. An invalid regular entry reports FAILURE
                // while an update is in progress, and NOT_FOUND otherwise. Any other mask reports
                // SUCCESS with no geo fields, only the extended ones when requested.
                if (ipInfo.getMask() == NetMask.REGULAR) {
                    if (!ipInfo.valid()) {
                        if (ipInfo.updateInProgress()) {
                            qinfo.setRetCode(ZalrotoReturnCode.FAILURE);
                        } else {
                            // keep only the IP address entry
                            fieldValues.clear();
                            fieldValues.add(tuple);
                            if (isExt)
                                getNewFields(address, fieldValues);
                            qinfo.setRetCode(ZalrotoReturnCode.NOT_FOUND);
                        }
                    } else {
                        getFields(ipInfo, fieldValues);
                        if (isExt)
                            getNewFields(address, fieldValues);
                        qinfo.setRetCode(ZalrotoReturnCode.SUCCESS);
                    }
                } else {
                    if (isExt)
                        getNewFields(address, fieldValues);
                    qinfo.setRetCode(ZalrotoReturnCode.SUCCESS);
                }
            } catch (Exception ex) {
                fLog.error("Exception in getIPInfo", ex);
                qinfo.setRetCode(ZalrotoReturnCode.FAILURE);
            }
            // On FAILURE every gathered tuple is removed, so the result carries only the return
            // code tuple added below.
            if (qinfo.getRetCode() == ZalrotoReturnCode.FAILURE) {
                fieldValues.clear();
            }
            // The return code is stored as its integer value in decimal text.
            tuple = new NameValueCFTuple();
            tuple.setFieldName(IPInfoField.RETURN_CODE);
            tuple.setConfidence(-1);
            tuple.setGeoInfo(new Integer(qinfo.getRetCode().intValue())
                    .toString());
            fieldValues.add(tuple);
            // Listeners hear of a find only on SUCCESS; both NOT_FOUND and FAILURE fire the
            // not-found event.
            if (qinfo.getRetCode() == ZalrotoReturnCode.SUCCESS) {
                fireInfoFound(address, qinfo);
            } else {
                fireInfoNotFound(address);
            }
            return qinfo;
        }
    };

    /**
     * Static, so every plugin instance shares one map; each constructor puts the same entries
     * again, which leaves the map unchanged.
     */
    private static final Map lptTypes = new HashMap();

    private static final String DEFAULT_HEARTBEAT_IP = "255.255.255.255";
    private static IPAddress HEARTBEAT_IP;
    
	private static IPAddress getHeartBeatIP() throws UnknownHostException {
		if (null == HEARTBEAT_IP) {
			HEARTBEAT_IP = new IPAddress(DEFAULT_HEARTBEAT_IP);
		}
		return HEARTBEAT_IP;
	}

    /**
     * One file access API instance serves every provider for the extended field lookups in
     * getNewFields.
     */
    private static final FileAccessAPI fileAPI = new FileAccessAPI();

    public static FileAccessAPI getFileAccessAPI() {
        return fileAPI;
    }
    private static boolean updateInProgress = false;

    public static boolean isUpdateInProgress() {
        return updateInProgress;
    }

    private File fCurrentDirectory = null;

    private File fDataDirectory = null;

    private QVLog.Logger fLog = QVLog.getLogger(getClass());
    /**
     * Holds the IPInfoField values selected in the config, without duplicates and in config order;
     * this order drives getFields and the names that keySet returns.
     */
    private Vector m_fields = new Vector();
    private GPFInterface m_lpt;
    /**
     * Holds the distinct GPF column types that the selected fields need; both the reference data
     * and the record table load only these columns.
     */
    private Vector m_lptFields = new Vector();
    // reference data
    private RefData m_refData;

    /**
     * Numbers the update threads, so they are named Update-1, Update-2 and so on.
     */
    private int m_updateCount = 0;

    /**
     * At most one update thread exists at a time; observe clears this field only after joining a
     * finished thread.
     */
    private Thread m_updateThread = null;
    private GPFUpdator m_updator = null;

    /**
     * Record indexes used here: 3 country code, 4 state code, 5 city code, 11 city confidence, 12
     * state confidence, 13 country confidence and 17 DMA confidence, as the lookups in getFields
     * also read them.
     */
    public GPFProviderPlugin() {
        // Maps each field to its GPF record index (or -1 for not applicable)
        // and the index of its confidence factor (or -1)
        lptTypes.put(IPInfoField.COUNTRY, new Pair(3, 13));
        lptTypes.put(IPInfoField.CONTINENT, new Pair(1, 15));
        lptTypes.put(IPInfoField.REGION, new Pair(2, 14));
        lptTypes.put(IPInfoField.STATE, new Pair(-1, 12));
        lptTypes.put(IPInfoField.CITY, new Pair(-1, 11));
        lptTypes.put(IPInfoField.LATITUDE, new Pair(-1, 11));
        lptTypes.put(IPInfoField.LONGITUDE, new Pair(-1, 11));
        lptTypes.put(IPInfoField.DMA, new Pair(6, 17));
        lptTypes.put(IPInfoField.MSA, new Pair(7, 16));
        lptTypes.put(IPInfoField.PMSA, new Pair(8, 18));
        lptTypes.put(IPInfoField.ZIP, new Pair(20, 21));
        lptTypes.put(IPInfoField.CONNECTION, new Pair(22, -1));
        lptTypes.put(IPInfoField.LINE_SPEED, new Pair(22, -1));
        lptTypes.put(IPInfoField.SECOND_LEVEL_DOMAIN, new Pair(24, -1));
        lptTypes.put(IPInfoField.TOP_LEVEL_DOMAIN, new Pair(25, -1));
        lptTypes.put(IPInfoField.MESSAGE, new Pair(23, -1));
        lptTypes.put(IPInfoField.IP_ROUTING_METHOD, new Pair(26, 27));
        lptTypes.put(IPInfoField.AOL, new Pair(28, -1));
        lptTypes.put(IPInfoField.ASN, new Pair(29, -1));
        lptTypes.put(IPInfoField.CARRIER, new Pair(29, -1));
        lptTypes.put(IPInfoField.AREA_CODE, new Pair(30, -1));
    }

    /**
     * The order of these steps matters: the config must be read first, because it decides which
     * columns the reference data and the record table load, and the updater needs both of them
     * loaded.
     */
    public void configure() throws Exception {
        fDataDirectory = QVConvertString
                .toDirectory("${zalroto.dataDirectory}");
        fCurrentDirectory = new File(fDataDirectory, "current");
        readMyConfig();
        readRefData();
        readLPT();
        // The cast holds because readLPT always creates a GPFv4Implementor.
        m_updator = new GPFUpdator((GPFv4Implementor) m_lpt, m_refData);
        QVNotificationCenter.defaultCenter().addObserver(this, "NoteTime", null);
    }

    public IPInfoProvider createProvider(String customerID, License l) {
        return new Provider(customerID);
    }

    /**
     * Each NoteTime notification does at most one thing: it reaps a finished update thread, or it
     * starts a new one when there is none and the updater reports it is runnable. So after a
     * thread ends, a new one can start no sooner than the notification after the one that reaps
     * it.
     */
    public void observe(QVNotification n) throws Exception {
        if ("NoteTime" == n.getName()) {
            if (m_updateThread != null) {
                if (!m_updateThread.isAlive()) {
                    if (fLog.isDebugEnabled()) {
                        fLog.debug("Joining completed update thread");
                    }
                    m_updateThread.join();
                    m_updateThread = null;
                }
            } else {
                if (m_updator.isRunnable()) {
                    ++m_updateCount;
                    m_updateThread = new Thread(m_updator, "Update-"
                            + m_updateCount);
                    if (fLog.isDebugEnabled()) {
                        fLog.debug("Spawning a new update thread");
                    }
                    m_updateThread.start();
                }
            }
        }
    }

    /**
     * After timing the record table load, it configures a data update worker and registers that
     * worker's data version as both the data file version and the cached data version.
     */
    private void readLPT() throws Exception {
        if (fLog.isDebugEnabled()) {
            fLog.debug("Reading LPT data");
        }
        // Initialize GPF
        long t1, t2;
        t1 = System.currentTimeMillis();
        m_lpt = new GPFv4Implementor(fCurrentDirectory, m_lptFields);
        t2 = System.currentTimeMillis();
        if (fLog.isInfoEnabled()) {
            fLog.info("Time to load LPT data: " + (t2 - t1) + " ms");
        }
        GPFDataUpdateWorker worker = new GPFDataUpdateWorker();
        worker.configure();
        String version = worker.getDataVersion();
        Accountant.registerVersion(Accountant.RegVerDatafile, version);
        Accountant.registerVersion(Accountant.RegVerCachedata, version);
    }

    /**
     * Each config key whose value is "1" selects a field: it is added to m_fields if IPInfoField
     * knows the name, checked against the license, and its GPF columns are merged into
     * m_lptFields. For example, IPRoutingType=1 is handled as IPRoutingMethod, but messages show
     * IPRoutingType, and the license check passes if either name is licensed.
     */
    private void readMyConfig() throws Exception {
        MyConfig myConfig = new MyConfig();
        myConfig.init();
        Map myConfigMap = myConfig.getResolution();
        if (myConfigMap == null)
            throw new ZalrotoException("MyResolution not found");
        Iterator it = myConfigMap.keySet().iterator();
        String key = null;
        int j = 0;
        if (fLog.isInfoEnabled()) {
            fLog.info("---- start zalroto.myconfig (all selected fields) ----");
        }
        while (it.hasNext()) {
            key = (String) it.next();
            if (myConfigMap.get(key).equals("1")) {
                String fieldname = key;
                String fname = null;

                // IPRoutingType is looked up as IPRoutingMethod; keep the
                // configured name for messages and the license check
                if (key.equals("IPRoutingType")) {
                    fieldname = "IPRoutingMethod";
                    fname = "IPRoutingType";
                } else if (key.equals("IPRoutingType_CF")) {
                    fieldname = "IPRoutingMethod_CF";
                    fname = "IPRoutingType_CF";
                }

                // field selected from myconfig file
                if (fLog.isInfoEnabled()) {
                    fLog.info("Selected field = " + getField(fieldname, fname));
                }
                ++j;
                IPInfoField field = IPInfoField.get(fieldname);
                // Only names that IPInfoField recognizes become fields, and a name selected twice
                // is added once.
                if (field != null && !m_fields.contains(field))
                    m_fields.add(IPInfoField.get(fieldname));
                // An unlicensed selection aborts configuration, and therefore plugin startup, with
                // an exception naming the field as written in the config.
                if (!isOneLicensed(fieldname, fname)) {
                    throw new ZalrotoException("Field '"
                            + getField(fieldname, fname)
                            + "' in myconfig not allowed by License");
                }
                Vector lptList = IPInfoField.getLPTList(fieldname);
                if (lptList != null) {
                    for (int i = 0; i < lptList.size(); i++) {
                        if (!m_lptFields.contains(lptList.elementAt(i))) {
                            m_lptFields.add(lptList.elementAt(i));
                        }
                    }
                }
            }
        }
        // j counts every key set to "1", including names that IPInfoField does not recognize, so
        // the check fails only when nothing at all is selected.
        if (j == 0)
            throw new ZalrotoException(
                    "Select the fields to load in zalroto.myconfig");
        if (fLog.isInfoEnabled()) {
            fLog.info("---- end zalroto.myconfig ----");
            for (int i = 0; i < m_lptFields.size(); i++) {
                fLog.debug("Mapped field "
                        + i
                        + " = "
                        + GPFType.getType(((Integer) m_lptFields.elementAt(i))
                                .intValue()));
            }
        }
    }

    /**
     * Tries the lookup name first and the configured name second; either one being licensed is
     * enough.
     */
    private boolean isOneLicensed(String field, String name) {
        // check if any one is enabled
        Vector v = new Vector();
        v.add(field);
        boolean bRetVal = License.getInstance().getV4License().isLptFields(v);
        if (!bRetVal && name != null) {
            v.clear();
            v.add(name);
            bRetVal = License.getInstance().getV4License().isLptFields(v);
        }
        return bRetVal;
    }

    /**
     * Prefers the configured name when one was kept, so messages match what the user wrote in the
     * config file.
     */
    private String getField(String field, String name) {
        return name == null ? field : name;
    }

    /**
     * Must run after readMyConfig, because it passes m_lptFields so the reference data loads only
     * the selected columns.
     */
    private void readRefData() throws Exception {
        if (fLog.isDebugEnabled()) {
            fLog.debug("Reading reference data");
        }
        m_refData = new RefData();
        long t1, t2;
        t1 = System.currentTimeMillis();
        m_refData.load(fCurrentDirectory.getPath(), m_lptFields);
        t2 = System.currentTimeMillis();
        if (fLog.isInfoEnabled()) {
            fLog.info("Time to load reference data: " + (t2 - t1) + " ms");
        }
    }
};
