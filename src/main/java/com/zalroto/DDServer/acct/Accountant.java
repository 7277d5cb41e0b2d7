/*
 * Counts IP lookups per worker thread and turns notification-center traffic into ledger records.
 * Each thread lazily gets a Context through fContext, which registers it in fContextStats and
 * gives it buffered scribes over the main and info-file ledger managers. Provider-factory notes
 * assign each provider a short index and store its info map at the same position in
 * fProviderInfoMaps, where position 0 holds an empty placeholder. Ledger-manager notes write a
 * header, a timestamp and every known provider at the start of each file, and a trailer before
 * each file closes. Lookup callbacks then write records against the calling thread's current
 * provider index.
 */
package com.zalroto.DDServer.acct;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.DDServer.IPInfoLookupListener;
import com.zalroto.DDServer.IPInfoProvider;
import com.zalroto.DDServer.IPInfoProviderFactory;
import com.zalroto.DDServer.License;
import com.zalroto.DDServer.Service;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotification;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVNotificationObserver;
import com.zalroto.foundation.QVPacket;
import com.zalroto.foundation.QVProperties;
import com.zalroto.foundation.genericplugin.GenericPlugin;
import com.zalroto.foundation.genericplugin.GenericPluginLookupEvent;
import com.zalroto.foundation.genericplugin.GenericPluginLookupListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Singleton that counts IP lookups per worker thread and writes usage ledger records through the
 * main and info-file scribes, at the level chosen by zalroto.acctLevel.
 */
public final class Accountant
        extends LedgerEventSource
        implements IPInfoLookupListener, GenericPluginLookupListener
{
  /**
   * Written into every new ledger file's header map under "ledgerVersion".
   */
  public static final String LEDGER_VERSION = "5.0";

  /**
   * Per-thread state, created only by fContext's initialValue, which also adds it to
   * fContextStats.
   */
  private class Context
          extends ContextStat
  {
    /**
     * Contexts are built only inside the synchronized initialValue, so successive threads get 1,
     * 2, 3 and so on from the shared counter.
     */
    public final short fContextIndex = ++fLastContextIndex;

    /**
     * Index 0 selects the empty placeholder map at position 0 of fProviderInfoMaps, so records
     * fired before this thread sees NoteUseIPInfoProvider carry an empty provider map.
     */
    public short fProviderIndex = 0;

    public final LedgerScribe fScribe;
    public final LedgerScribe fInfoScribe;

    public Context()
    {
      // fInfoFileManager is null unless the license enables mobile or proxy probes, or when
      // accounting is off.
      fScribe = LedgerScribe.makeBufferedScribe(fFileManager);
      fInfoScribe = LedgerScribe.makeBufferedScribe(fInfoFileManager);
    }

    /**
     * Chooses a scribe by file-name suffix: "x.qvi" (InfoSuffix) goes to the info scribe, while a
     * null file or any other name, such as "x.qvl", goes to the main scribe.
     */
    public LedgerScribe getScribe(File file)
    {
       if((file != null) && (file.getName() != null) && file.getName().endsWith(InfoSuffix))
       {
          return fInfoScribe;
       }
       else
       {
          return fScribe;
       }
    }
  }

  /**
   * The plain instance at position 0 of fContextStats accumulates the counts of threads that have
   * left the pool.
   */
  public static class ContextStat
  {
    public long fTotalQueryCount = 0;
  }

  // Logs every ledger event at debug level
  public static class DebugListener
          implements LedgerListener
  {
    private final QVLog.Logger fLog;

    public DebugListener(QVLog.Logger log)
    {
      fLog = log;
    }

    public void fileBegin(BaseLedgerEvent evt)
    {
      // Each handler casts the event object to the type its fire method passed: a File for file
      // events, an IPInfoLookupEvent for lookups, a Date for timestamps.
      File file = (File)evt.getObject();
      fLog.debug("Acct file header: " + file);
    }

    public void fileEnd(BaseLedgerEvent evt)
    {
      File file = (File)evt.getObject();
      fLog.debug("Acct file tailer: " + file);
    }

    public void infoFound(IPLedgerEvent evt)
    {
      IPInfoLookupEvent lookup = (IPInfoLookupEvent)evt.getObject();
      fLog.debug("Acct IP: " + lookup.getIPAddress() + " (found)");
    }

    public void infoNotFound(IPLedgerEvent evt)
    {
      IPInfoLookupEvent lookup = (IPInfoLookupEvent)evt.getObject();
      fLog.debug("Acct IP: " + lookup.getIPAddress() + " (not found)");
    }

    public void newEvent(NewLedgerEvent evt)
    {
      fLog.debug("New Event: " + evt.toString() + " (fired)");
    }

    public void packetAnnotation(BaseLedgerEvent evt)
    {
      // The interesting part of an annotation is its label map ("contents", "providerIndex"), so
      // the map is logged rather than the packet.
      Map infoMap = evt.getInfoMap();
      fLog.debug("Acct packet annotation: " + infoMap);
    }

    public void providerInstantiated(BaseLedgerEvent evt)
    {
      Map infoMap = evt.getInfoMap();
      fLog.debug("Acct provider: " + infoMap);
    }

    public void timestamp(BaseLedgerEvent evt)
    {
      Date timestamp = (Date)evt.getObject();
      fLog.debug("Acct timestamp: " + timestamp);
    }
  }

  /**
   * Returns a map representing the current instance data or an empty
   * <code>Map</code> if the instance data cannot be obtained for any
   * reason.
   */
  public static Map loadInstanceData()
  {
    // Reads the map that saveInstanceData serialized to ".instance" in the accounting directory.
    // On any failure it returns Collections.EMPTY_MAP, which is immutable, so callers must not
    // modify the result.
    File dir = QVConvertString.toDirectory("${zalroto.acctDirectory}");
    File instanceFile = new File(dir, ".instance");

    Map retval = Collections.EMPTY_MAP;
    try
    {
      FileInputStream stream = new FileInputStream(instanceFile);
      ObjectInputStream objectStream = new ObjectInputStream(stream);
      retval = (Map)objectStream.readObject();
      objectStream.close();
    }
    catch (Exception e)
    {
      QVLog.getLogger(Accountant.class).warn("Unable to load instance data",
          e);
    }
    return retval;
  }

  /**
   * Overwrites ".instance" each time a ledger file starts. An IOException ends the JVM with status
   * 1, so an unwritable accounting directory stops the server.
   */
  private static void saveInstanceData(Map data)
  {
    File dir = QVConvertString.toDirectory("${zalroto.acctDirectory}");

    File instanceFile = new File(dir, ".instance");
    try
    {
      FileOutputStream stream = new FileOutputStream(instanceFile);
      ObjectOutputStream objectStream = new ObjectOutputStream(stream);
      objectStream.writeObject(data);
      objectStream.close();
    }
    catch (IOException e)
    {
      QVLog.getLogger(Accountant.class).fatal("Unable to save instance data", e);
      System.exit(1);
    }
  }

  // -------------------------------------------------------------------

  private class LedgerManagerObserver
          implements QVNotificationObserver
  {
    public void observe(QVNotification note) throws Exception
    {
      // Runs on the thread that posts the note; fContext.get() creates and registers a Context for
      // that thread if it has none.
      Context context = (Context)fContext.get();
      String type = note.getName();
      if (LedgerManager.NoteBeginLedgerClose == type)
      {
        // Writes the trailer and flushes it before the manager finishes closing the file.
        File file = (File)note.getUserInfo().get("file");
        LedgerScribe scribe = context.getScribe(file);
        fireFileEnd(file, Collections.EMPTY_MAP, scribe);
        scribe.flush();
      }
      else if (LedgerManager.NoteNewLedger == type)
      {
        File file = (File)note.getUserInfo().get("file");
        LedgerScribe scribe = context.getScribe(file);
        Map map = new HashMap();
        
        // Only nonce and queryCount are persisted, because saveInstanceData runs before the header
        // fields are added to the same map. For example, a nonce of 255 is stored as "ff".
        map.put("nonce", Long.toHexString(fNonce));
        map.put("queryCount", Long.toString(getQueryCount()));
        saveInstanceData(map);

        map.put("ledgerVersion", LEDGER_VERSION);
        map.put("softwareVersion", Service.VERSION);
        map.put("assetID", QVProperties.getProperty("zalroto.license.assetID"));
        map.put("customerID", QVProperties.getProperty("zalroto.license.customerID"));
        map.put("licenseID", QVProperties.getProperty("zalroto.license.licenseID"));
        map.put("javaVMName", System.getProperty("java.vm.name", "unknown"));
        map.put("javaVMVersion", System.getProperty("java.vm.version", "unknown"));
        map.put("osArch", System.getProperty("os.arch", "unknown"));
        map.put("osName", System.getProperty("os.name", "unknown"));
        map.put("osVersion", System.getProperty("os.version", "unknown"));
        // Registered versions are merged last, so a registered key equal to a header key such as
        // "osName" replaces that value.
        map.putAll(RegisteredVersions);
        fireFileBegin(file, map, scribe);
        Date timestamp = (Date)note.getUserInfo().get("date");
        fireTimestamp(timestamp, scribe);
        // Every known provider is replayed into each new file, so every file defines the indices
        // its records use. Hashtable iteration order is unspecified, so provider records may not
        // appear in index order.
        Iterator iter = fProviderIndexMap.entrySet().iterator();
        while (iter.hasNext())
        {
          Map.Entry entry = (Map.Entry)iter.next();
          IPInfoProvider provider = (IPInfoProvider)entry.getKey();
          short index = ((Short)entry.getValue()).shortValue();
          // The Vector position equals the provider index because both are assigned together under
          // the lock in ProviderFactoryObserver.
          Map pmap = (Map)fProviderInfoMaps.get(index);
          fireProviderInstantiated(provider, index, pmap, scribe);
        }
        scribe.flush();
      }
    }
  };

  // -------------------------------------------------------------------

  private class PluginManagerObserver implements QVNotificationObserver
  {
	public void observe(QVNotification note) throws Exception
	{
	  Context context = (Context)fContext.get();
	  String type = note.getName();
	  if ("NoteNewGenericPlugin".equals(type))
	  {
		GenericPlugin plugin =
	      (GenericPlugin)note.getUserInfo().get("plugin");
	    // Registers the singleton so each plugin lookup reaches pluginLookup and is written to the
	    // info scribe.
	    plugin.addGenericPluginListener(instance);
	  }
	}
  };
  
  // -------------------------------------------------------------------

  private class ProviderFactoryObserver
          implements QVNotificationObserver
  {
    public void observe(QVNotification note) throws Exception
    {
      Context context = (Context)fContext.get();
      String type = note.getName();
      if (IPInfoProviderFactory.NoteNewIPInfoProvider == type)
      {
        File file = (File)note.getUserInfo().get("file");
        LedgerScribe scribe = context.getScribe(file);
        Map infoMap = note.getUserInfo();
        IPInfoProvider provider = (IPInfoProvider)infoMap.get("provider");
        short index;
        // Incrementing the index and appending the map happen under one lock, keeping map position
        // equal to index. The first provider gets 1, and its map lands at position 1 after the
        // placeholder at 0.
        synchronized (instance)
        {
          index = ++fLastProviderIndex;
          fProviderIndexMap.put(provider, new Short(index));
          fProviderInfoMaps.add(infoMap);
        }
        provider.addIPInfoLookupListener(instance);
        fireProviderInstantiated(provider, index, infoMap, scribe);
        // The provider's key names are written as a packet labeled "provider.keySet" with its
        // index, so ledger readers can match keys to providers.
        Set newKeys = provider.keySet();
        String[] args = (String[])newKeys.toArray(new String[newKeys.size()]);
        Map packetInfo = new HashMap();
        packetInfo.put("contents", "provider.keySet");
        packetInfo.put("providerIndex", String.valueOf(index));
        QVPacket packet = QVPacket.valueOf(args);
        firePacketAnnotation(packet, packetInfo, scribe);
      }
      else if (IPInfoProviderFactory.NoteUseIPInfoProvider == type)
      {
        IPInfoProvider provider = 
            (IPInfoProvider)note.getUserObject();
        // Sets the provider index that later lookups on this thread are tagged with. The provider
        // must first have been announced by NoteNewIPInfoProvider; otherwise the lookup returns
        // null and unboxing it throws NullPointerException.
        context.fProviderIndex = ((Short)fProviderIndexMap.get(provider)).shortValue();
      }
    }
  };

  private class ThreadPoolObserver
          implements QVNotificationObserver
  {
    public void observe(QVNotification note) throws Exception
    {
      // Calling get here also creates and registers a Context for the posting thread if it has
      // none yet.
      Context context = (Context)fContext.get();
      String type = note.getName();
      if ("NotePoolThreadAdded" == type)
      {
        if (fLog.isDebugEnabled())
        {
          fLog.debug("Added worker thread: "
                     + Thread.currentThread().getName());
        }
      }
      else if ("NotePoolThreadRemoved" == type)
      {
        synchronized (this)
        {
          // Folds the departing thread's count into the accumulator as it leaves the list, so the
          // total stays the same. With an accumulator of 10 and a departing count of 5, the
          // accumulator becomes 15 and getQueryCount still returns 15.
          ContextStat accumulator = (ContextStat)fContextStats.get(0);
          fContextStats.remove(context);
          accumulator.fTotalQueryCount += context.fTotalQueryCount;
        }
        if (fLog.isDebugEnabled())
        {
          fLog.debug("Removed worker thread: "
                     + Thread.currentThread().getName());
        }
      }
    }
  };

  /**
   * Index into detailLevels: 0 none, 1 minimum (counts only), 2 not-found (misses, new events and
   * plugin lookups recorded), 3 all (hits recorded too).
   */
  private int fDetailLevel;

  private static final String[] detailLevels = new String[]
  {"none", "minimum", "not-found", "all"};

  /**
   * Thresholds are compared with >=, so "all" also records everything that "not-found" does.
   */
  private static final int LEDGER_DETAIL_ALL = 3;
  private static final int LEDGER_DETAIL_NOT_FOUND = 2;
  private QVLog.Logger fLog = QVLog.getLogger(this.getClass());

  private ThreadLocal fContext = new ThreadLocal()
  {protected synchronized Object initialValue()
  {
    Context context = new Context();
    fContextStats.add(context);
    return context;
  }};
  /**
   * Synchronized because worker threads add their contexts concurrently. Position 0 is the
   * accumulator added by the constructor.
   */
  private List fContextStats =
      Collections.synchronizedList(new LinkedList());

  private final LedgerManager fFileManager;
  private final LedgerManager fInfoFileManager;
  /**
   * Construction time in milliseconds; it identifies this run in ".instance" and in each ledger
   * header.
   */
  private final long fNonce;

  private short fLastContextIndex = 0;
  /**
   * Maps each provider to its Short index; fProviderInfoMaps maps the same index back to the
   * provider's info map.
   */
  private Hashtable fProviderIndexMap = new Hashtable();
  private Vector fProviderInfoMaps = new Vector();
  private short fLastProviderIndex = 0;

  // notification observers
  private final ProviderFactoryObserver fProviderFactoryObserver;
  private final LedgerManagerObserver fLedgerManagerObserver;
  private final LedgerManagerObserver fPluginLedgerManagerObserver;
  private final PluginManagerObserver fPluginMgrObserver;
  private final ThreadPoolObserver fThreadPoolObserver;

  // singleton support
  private static Accountant instance = null;

  /**
   * Creates the instance lazily. After close() clears it, the next call builds a new Accountant
   * with fresh counts and a new nonce.
   */
  public static Accountant getInstance()
  {
    if (instance == null)
    {
      instance = new Accountant();
    }
    return instance;
  }

  private Accountant()
  {
    fNonce = System.currentTimeMillis();
    // These placeholders at position 0 must precede any context or provider: they make the
    // accumulator and the empty map for index 0.
    fContextStats.add(new ContextStat());
    fProviderInfoMaps.add(Collections.EMPTY_MAP);
    try
    {
      // An unrecognized level falls back to "all". "none" is honored only when the license allows
      // disabling the ledger; otherwise the level is forced to "all".
      fDetailLevel = QVConvertString.toIndex("${zalroto.acctLevel}",
                                             detailLevels);
    }
    catch (IllegalArgumentException ex)
    {
      fDetailLevel = QVConvertString.toIndex("all", detailLevels);
    }
    License license = License.getInstance();
    if ((fDetailLevel == 0) && !license.isLedgerDisableOK())
    {
      fDetailLevel = QVConvertString.toIndex("all", detailLevels);
    }
    QVNotificationCenter center = QVNotificationCenter.defaultCenter();

    // Thread-pool observers are registered at every level, so the accumulator keeps the counts of
    // departed threads even when accounting is off.
    fThreadPoolObserver = new ThreadPoolObserver();
    center.addObserver(fThreadPoolObserver,
                       "NotePoolThreadAdded",
                       null);
    center.addObserver(fThreadPoolObserver,
                       "NotePoolThreadRemoved",
                       null);

    if (fDetailLevel > 0)
    {
      fLog.info("Usage accounting level: " + detailLevels[fDetailLevel]);
      if (fLog.isDebugEnabled())
      {
        // Added only if debug logging is on at construction; enabling it later adds no listener.
        addLedgerListener(new DebugListener(fLog));
      }

      fProviderFactoryObserver = new ProviderFactoryObserver();
      // Registered for notes from the factory; the observer itself picks the note names it
      // handles.
      center.addObserver(fProviderFactoryObserver,
                         null,
                         IPInfoProviderFactory.getInstance());
      fFileManager = LedgerManagerFactory.getInstance().getManager(this);
      // An info-file manager, and ledger handling for its files, exists only when mobile or proxy
      // probing is licensed.
      if(license.isMobileProbeEnabled() || license.isProxyProbeEnabled())
      {
         fInfoFileManager = LedgerManagerFactory.getInstance().getInfoFileManager(this);
         fPluginLedgerManagerObserver = new LedgerManagerObserver();
         center.addObserver(fPluginLedgerManagerObserver,
                            null,
                            fInfoFileManager);
      }
      else
      {
         fInfoFileManager = null;
         fPluginLedgerManagerObserver = null;
      }
      // The same observer class serves both managers; getScribe picks the scribe from the file's
      // suffix.
      fLedgerManagerObserver = new LedgerManagerObserver();
      center.addObserver(fLedgerManagerObserver,
                         null,
                         fFileManager);

      fPluginMgrObserver = new PluginManagerObserver();
      center.addObserver(fPluginMgrObserver,
                         "NoteNewGenericPlugin",
                         null);
    }
    else
    {
      fLog.warn("Usage accounting is disabled");
      fFileManager = null;
      fInfoFileManager = null;
      fLedgerManagerObserver = null;
      fProviderFactoryObserver = null;
      fPluginLedgerManagerObserver = null;
      fPluginMgrObserver = null;
    }
  }

  /**
   * Closes whichever managers exist and clears the singleton so getInstance builds a new one.
   */
  public void close()
  {
    if(fFileManager != null) fFileManager.close();
    if(fInfoFileManager != null)
    {
       fInfoFileManager.close();
    }
    instance = null;
  }

  /**
   * Returns a snapshot array, but its elements are the live ContextStat objects, so their counts
   * keep changing.
   */
  public ContextStat[] getContextStats()
  {
    ContextStat[] stats = new ContextStat[fContextStats.size()];
    return (ContextStat[])fContextStats.toArray(stats);
  }

  /**
   * Sum over live contexts plus the accumulator of departed threads.
   */
  public long getQueryCount()
  {
    ContextStat[] stats = getContextStats();
    long count = 0;
    for (int i = 0; i < stats.length; i++)
    {
      count += stats[i].fTotalQueryCount;
    }
    return count;
  }

  /**
   * Every hit is counted at any level, but a record is written only at level 3, through this
   * thread's main scribe and tagged with its current provider.
   */
  public void infoFound(IPInfoLookupEvent evt)
  {
    Context context = (Context)fContext.get();
    context.fTotalQueryCount++;
    if (fDetailLevel >= LEDGER_DETAIL_ALL)
    {
      fireInfoFound(evt,
                    context.fProviderIndex,
                    (Map)fProviderInfoMaps.get(context.fProviderIndex),
                    context.fScribe);
    }
  }

  /**
   * Misses are always counted and recorded from level 2 up.
   */
  public void infoNotFound(IPInfoLookupEvent evt)
  {
    Context context = (Context)fContext.get();
    context.fTotalQueryCount++;
    if (fDetailLevel >= LEDGER_DETAIL_NOT_FOUND)
    {
      fireInfoNotFound(evt,
                       context.fProviderIndex,
                       (Map)fProviderInfoMaps.get(context.fProviderIndex),
                       context.fScribe);
    }
  }
  
  /**
   * New events and plugin lookups are not counted. From level 2 up they go to the info scribe,
   * whose files end in ".qvi".
   */
  public void newEvent(Map<String, String> map)
  {
	Context context = (Context)fContext.get();
	if (fDetailLevel >= LEDGER_DETAIL_NOT_FOUND)
	{
	  fireNewEvent(map,
	               context.fProviderIndex,
	               (Map)fProviderInfoMaps.get(context.fProviderIndex),
	               context.fInfoScribe);
	}	
  }
  
  
  public void pluginLookup(GenericPluginLookupEvent evt)
  {
	Context context = (Context)fContext.get();
	if (fDetailLevel >= LEDGER_DETAIL_NOT_FOUND)
	{
	  firePluginEvent(evt,
	                  context.fProviderIndex,
	                  (Map)fProviderInfoMaps.get(context.fProviderIndex),
	                  context.fInfoScribe);
	}	
  }

  /**
   * Keys passed to registerVersion; registered pairs are copied into every new ledger header.
   */
  public static final String RegVerDatafile = "Current QVData version";
  public static final String RegVerCachedata = "Cached QVData version";
  public static final String RegVerUpdatedata = "Incoming QVData version";
  public static final String RegVerEFSfile = "Current EFS version ";
  public static final String RegVerCacheEFS = "Cached EFS version ";
  public static final String RegVerUpdateEFS = "Incoming EFS version ";
  private static final Map<String,String> RegisteredVersions = new HashMap<String, String>();

  public static void registerVersion(String key, String value)
  {
    RegisteredVersions.put(key,value);
  }

  public static void unregisterVersion(String key)
  {
     RegisteredVersions.remove(key);
  }
  
  /**
   * Returns "Registered Plug-ins: none" when empty; otherwise the HashMap's text, such as
   * "Registered Plug-ins: {Cached QVData version=7}".
   */
  public static String getRegisteredVersions()
  {
	  String regver = "Registered Plug-ins: ";
	  String ver = "none";

	  if (!RegisteredVersions.isEmpty()) 
		ver = RegisteredVersions.toString();
	  
	  return regver + ver;
  }
  
  /**
   * Returns null when no cached data version is registered.
   */
  public static String getCachedDataVersion()
  {
	return RegisteredVersions.get(Accountant.RegVerCachedata);
  }
  
 }
