/*
 * Default values that GPFDatGenerate passes as fallbacks to getProperty when the configuration
 * lacks a key.
 */
package com.zalroto.DDServer.gpf;

import java.io.File;

/**
 * (Re)Defines properties required by application
 */

public class DefProperties {

    static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

    /**
     * Joined with the platform separator, so on Unix these are /data and /data/landing.
     */
    public static final String LPT_ROOT_DIR = File.separator+"data";
    public static final String LPT_LANDING_DIR = LPT_ROOT_DIR+File.separator+"landing";
    /**
     * Property key rather than a file name; GenerateDat reads it to name the lpt output file.
     */
    public static final String LPT_PROP = "zalroto.lptName";

    public static final String DDS_ID = "DD_NOID";

    /**
     * Both express one day: 86400000 ms / 60000 = 1440 minutes.
     */
    public static final String UPDATE_FREQUENCY = "86400000"; //msecs
    public static final String UPDATE_FREQUENCY_MIN = "1440"; //minutes
    public static final String UPDATE_TIME_OF_DAY = "00:00";
    public static final String NETWORK_FILE = "networks.dat";
    public static final String RESERVED_FILE = "reserved.dat";
    public static final String LOCK_FILE = "lockfile";
    public static final String STARTUP_FILE = "do_update";
    public static final String STATUS_FILE = "update_status";
    public static final String LOG_FILE = "log_file";
    public static final String LPT_DMP_FILE = "lpt.dmp";
    public static final String NETWORK_DMP_FILE = "networks.dmp";
    /**
     * A mode equal to this, ignoring case, makes the generator read the two test/ dump files and
     * write into the landing directory.
     */
    public static final String GENERATOR_MODE = "update";
    /**
     * Relative paths, joined to the root data directory by the generator.
     */
    public static final String LPT_UPDATE_DMP_FILE = "test/lpt_update.dmp";
    public static final String NETWORK_UPDATE_DMP_FILE = "test/networks.dmp";

    public static final String BASE_MEM = "5";   // mbytes
    public static final String CITY_REF_DATA_MB = "30";   // store as mbytes
    public static final String SLD_CONST_MULT = "7";   // mbytes
    public static final String TEST_IP = "203.0.113.0";
    public static final String TEST_UPDATOR = "0";
    public static final String LPT_DEBUG_FILE = "lpt_debug.dat";


}
