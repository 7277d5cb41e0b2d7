/*
 * Loads configuration through MyConfigFile: the constructor sets up properties, the error log and
 * a first MyConfigFile, and init() reads a fresh one, copying its resolution, coverage, region,
 * answer, region count and region flag into inherited fields. Only getResolution hands back loaded
 * data; getCoverage and getMyAnswer return fixed values. main runs init and prints the resolution
 * map.
 */
package com.zalroto.DDServer.MyConfig;

import com.zalroto.Util.QDebug;
import com.zalroto.Util.QErrLog;
import com.zalroto.Util.QProperties;
import com.zalroto.Util.ZalrotoException;

import java.util.Iterator;
import java.util.Map;

public class MyConfig 
 extends RootConfig
{

    static final String id =
        "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";


  public MyConfig()
    throws Exception
  {
	  try {
		  m_props  = new QProperties(null);
		  m_eLog   = QErrLog.getInstance();
          m_myConfigFile = new MyConfigFile();
	  }catch(Exception e){
	      e.printStackTrace();
		  m_eLog.println("Exception in MyConfig() "+e.toString());
	      throw e;
	  }
  }

  public void init()
    throws ZalrotoException, Exception
  {
	  try{
          // Each init() call replaces the constructor's MyConfigFile, so values are reread from a
          // new instance.
          m_myConfigFile = new MyConfigFile();
          m_myConfigFile.init();
          
          m_myResolution = this.m_myConfigFile.getResolution();
          m_myCoverage   = this.m_myConfigFile.getCoverage();
          m_myRegion     = this.m_myConfigFile.getRegion();

          m_myAnswer = this.m_myConfigFile.getMyAnswer();
          m_numOfRegions = m_myConfigFile.getNumOfRegions();
          m_useRegion = m_myConfigFile.getUseRegion();
	  }catch(Exception e){
		  // Any failure surfaces as a ZalrotoException carrying only the message text.
		  throw new ZalrotoException("Error in MyConfig.init(): "+
					   e.getMessage()); 
	  }
  }

  public Map getResolution()
  {
	  return m_myResolution;
  }

  /**
   * Always returns 0.
   */
  public int matchConfig( Map myRequest)
  {
	  return 0;
  }

  public Map getCoverage()
  {
	  // Returns null even after init() has loaded a coverage map; callers must handle null.
	  return null;
  }

  public String getMyAnswer()
  {
	  // A constant, not the answer init() loaded.
	  return new String("yes");
  }

  /**
   *
   * Functional Test
   *
   */
  public static void main(String[] args)
  {
	  try{
          RootConfig myConfig = new MyConfig();
		  myConfig.init();
		  
		  // Resolution
		  Map resultMap = myConfig.getResolution();
		  // Keys and values are walked as two iterators in step, relying on keySet() and values()
		  // following the same order; both are cast to String.
		  Iterator vals = resultMap.values().iterator();                    
		  Iterator keys = resultMap.keySet().iterator();
		  System.out.println("------------------------------------------------");
		  System.out.println("Config parameters set in the zalroto.myconfig file");
		  System.out.println("------------------------------------------------");
		  System.out.println("Resolution Map:");
		  while(vals.hasNext() && keys.hasNext()){
			  String key = (String) keys.next();
			  String val = (String) vals.next();
			  // The debug copy is written only when QDebug output is on.
			  if(QDebug.getOut())
			  QDebug.outln(key+" : "+val);
			  System.out.println(key+" : "+val);
		  }
		  
	  }catch(Exception e){
		  e.printStackTrace();
		  if(QDebug.getOut())
		  QDebug.outln("Error in main() "+e.toString());
		  System.exit(-1);
	  }
  }

  private MyConfigFile m_myConfigFile = null;

  private QErrLog m_eLog = null;

  private QProperties m_props  = null;   

}
