package com.zalroto.DDServer.task;

import com.zalroto.DDServer.plugin.GPFProviderPlugin;
import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;
import com.zalroto.foundation.QVTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Cron supervisor class that runs scheduled tasks periodically.
 * <p>
 * Task properties examples:
 * <pre>
 *   zalroto.task.names=StageClient,... (a comma separated list)
 * 
 *   zalroto.task.StageClient.class=com.zalroto.DDServer.task.gpfupdate.Main
 *   zalroto.task.StageClient.executionTime=01:01 (optional; default=3 minutes after start)
 *   # executionRange: ranging from 0 to 60. The default value is 60.
 *   zalroto.task.StageClient.executionRange=60 (optional; default=60)
 *   zalroto.task.StageClient.executionInterval=10m(inutes)
 * </pre>
 *
 */
public class Cron {


    //--------------------------------------------------------------------
    // private members
    //--------------------------------------------------------------------

    private QVLog.Logger fLog = QVLog.getLogger (getClass());
    /**
     * Used only to number monitor thread names.
     */
    private int fTaskCounter = 0;
    /**
     * Static, so every Cron instance shares this list, and close on any instance cancels the jobs
     * of all of them.
     */
    private static ArrayList tasks = new ArrayList();
  	private ExtraFieldTask efTask = null;

    private class TaskMonitor implements Runnable {

        public TaskMonitor (String pName, String pClass) {
            fName = pName;
            fClass = pClass;
        }

        public void run () {
            fLog.info ("Starting task " + fName);

            QVTask task = new QVTask ();
            task.setClassName (fClass);
            Process process = task.start ();
            // This value is logged as an error if waitFor is interrupted before the process exits.
            int exitValue = -254;
            try {
                exitValue = process.waitFor ();
            }
            catch (InterruptedException e) {
            }

            if (exitValue == 0) {
                fLog.info (fName + " exit status was " + exitValue);
            }
            else {
                fLog.error (fName + " exit status was " + exitValue);
            }
        }

        private final String fName;
        private final String fClass;
    }


    /**
     * Represents a job that is used to fire off a task at a some interval
     * from a given starting point in time.
     *
     */
    private class CronJob extends TimerTask {

        /**
         * Creates a new instance of <code>CronJob</code>.
         *
         * @param name
         * @param properties
         */
        public CronJob( String name, Properties properties ){
        	fName = name;
			fClass = properties.getProperty("class");
			// This is the period passed to scheduleAtFixedRate, which requires it to be positive.
			fTaskInterval = QVConvertString.toTimeInterval(properties.getProperty("executionInterval"));
			fTaskTime = properties.getProperty("executionTime");
			// fDelay and the other fields must be assigned before scheduleTask, which reads them.
			// Constructing a CronJob schedules it at once.
			fDelay = getExecutionRange(fName, properties);
			scheduleTask();
        }

        /**
         * Get the job execution range property value. The default value is 60 if
         * the property Setting is not properly defined.  
		 * 
		 * @return execution range
		 * 
         */
        private int getExecutionRange(String pTaskName, Properties properties) {
        	int range = DEFAULT_DELAY;
        	
        	final String EXECUTION_RANGE = "executionRange";
        	final String executionRange = properties.getProperty(EXECUTION_RANGE);
            try {
            	// A missing property makes parseInt throw, so an absent executionRange also logs
            	// an error and falls back to 60. Valid values run from 0 to 60 inclusive.
            	range = Integer.parseInt(executionRange);
            	if (range < 0 || range > DEFAULT_DELAY) {
            		throw new NumberFormatException("Invalid " + EXECUTION_RANGE);
            	}
            } catch (NumberFormatException x) {
            	range = DEFAULT_DELAY;
            	fLog.error("Invalid " + pTaskName + "." + EXECUTION_RANGE + " " + executionRange +
  					". The valid " + EXECUTION_RANGE + " is an integer between 0 and " +
  					DEFAULT_DELAY + ". The " + EXECUTION_RANGE + " has been reset to the default value (" +
  					range + ").");
            }
             	
	    	return range;
        }

        /**
         * Initializes the execution time of the task.
         *
         */
        private void scheduleTask(){
            Calendar tmpCal = new GregorianCalendar();

            // Set the execution time based off of the executionTime value in
            // the properties file.  If set parse that to a Date object and extract
            // the hour and minute of when to execute.
            long firstRunDelay = 180000;
            SimpleDateFormat targetTimeDF = new SimpleDateFormat( "HH:mm" );
            try {
                tmpCal.setTime( targetTimeDF.parse( fTaskTime ));
                int hour = tmpCal.get( Calendar.HOUR_OF_DAY );
                int min = tmpCal.get( Calendar.MINUTE );

                // Now assign the hour and min from above to todays date so that we can
                // figure out what the delay is between now and the date.
                Date today = new Date();
                tmpCal.setTime( today );
                tmpCal.set( Calendar.HOUR_OF_DAY, hour );
                tmpCal.set( Calendar.MINUTE, min );
                // Add a random number of minutes to the target time so that all the
                // jobs don't run at the same time and we don't get flooded with
                // hits/requests.
                tmpCal.add(Calendar.MINUTE, fDelay == 0 ? 0 : new Random().nextInt(fDelay));

                Date targetDate = tmpCal.getTime();
                //set target time (minute shift [if need]) to next day)
                if(targetDate.before( today ))
                    targetDate = new Date(tmpCal.getTime().getTime() + 86400000L);
                fLog.info(fName + " execution time = " + targetTimeDF.format(targetDate) + " (HH:MM)");
                // For example, at 23:30 with a target of 01:11, the first delay is 1h41m, which is
                // 6060000 ms.
                firstRunDelay = targetDate.getTime() - today.getTime();
            } catch(Exception ex){
                fLog.warn( "Can't parse zalroto.task." + fName +
                         ".executionTime property setting; " +
                         "defaulting to now" );
            }

			Timer timer = QVDaemon.getService().getTimer();
			// After the first run, jobs repeat every fTaskInterval measured from the first run,
			// not daily at executionTime. Fixed rate means late runs are caught up back to back. A
			// TimerTask can be scheduled only once.
			timer.scheduleAtFixedRate(this,firstRunDelay, this.fTaskInterval);

        }


        public void run () {
            TaskMonitor taskMonitor = new TaskMonitor ( fName, fClass );
            // Each run gets its own daemon thread so a slow task never holds the shared Timer.
            // Runs of one task can overlap if a task outlasts its interval.
            Thread thread = new Thread ( taskMonitor, "Cron-" + (++fTaskCounter) );
            thread.setDaemon( true );
            thread.start();
        }


       private final String fClass;
       private final String fName;
       private final long fTaskInterval;
       private final String fTaskTime;

       private final int DEFAULT_DELAY = 60; // in minutes
       private int fDelay = DEFAULT_DELAY;
      
    }

    //--------------------------------------------------------------------
    // public methods
    //--------------------------------------------------------------------

    /**
     * For every task in a list represented as a <code>CronJob</code> instance
     * cancel it.
     *
     */
    public void close() {
		// Cancelling stops future runs only; monitor threads already started keep waiting for
		// their processes.
		for (int i = 0, taskCount = tasks.size(); i < taskCount; i++ ) {
			CronJob cj = (CronJob)tasks.get( i );
			cj.cancel();
		}
		tasks.clear();

		if(null != efTask) {
		    efTask.cancel();
		    // the reload task's own Timer; the jobs' Timer is the service's and stays
		    efTask.timer.cancel();
		}
	}

	private class ExtraFieldTask extends TimerTask {

		private Timer timer;

		public ExtraFieldTask(){
			// Runs on its own Timer thread, separate from the daemon's shared timer. The first
			// reload comes one interval after construction.
			timer = new Timer();
			timer.schedule(this, interval, interval);
		}

		public synchronized void run() {
    		GPFProviderPlugin.getFileAccessAPI().reload();
    	}
		private final int interval = 300000; // 5 minutes
	}
    //--------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------

    public Cron () {
        QVProperties.mergeSharedPropertiesFromClass( getClass() );

        // Create an iterator over the set of properties and pull the first and
        // second values out for the key and value respectively.
        Map properties = QVProperties.getNamePrefixedPropertiesMap( "zalroto.task.names" );
        Iterator iter = properties.entrySet().iterator();

        while( iter.hasNext() ){
            Map.Entry me = (Map.Entry) iter.next();
            CronJob cj = new CronJob(((String)me.getKey()), (Properties) me.getValue());
            tasks.add(cj);
        }
		efTask = new ExtraFieldTask();
    }
}
