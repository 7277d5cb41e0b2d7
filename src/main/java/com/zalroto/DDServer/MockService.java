/*
 * Test double for QVDaemon: initializeFromArgv loads properties and hands this service to a new
 * QVDaemon, and run() posts queued notifications until stop() sets fStopped.
 * runWithTestCaseTimeout schedules a timer task that stops the daemon's service and records the
 * given exit status, then runs the loop on the calling thread.
 */
package com.zalroto.DDServer;

import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVProperties;

import java.io.PrintStream;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * The purpose of MockService is to test QVDaemon.
 */
public class MockService implements QVDaemon.Service
{
    public static final String VERSION = "6.2.0.28";

    public String getDescription()
    {
        return "not used";
    }

    /**
     * Sets properties from the arguments and creates a QVDaemon for this
     * service.
     */
    public void initializeFromArgv(String[] argv)
    {
        QVProperties.setPropertiesFromArgv(argv);
        new QVDaemon(this);
    }

    public boolean isRunnable()
    {
        return true;
    }

    public void printUsage(String name, PrintStream s)
    {
    }

    private int fExitStatus = 0;

    public int getExitStatus()
    {
        return fExitStatus;
    }

    private QVLog.Logger fLog = QVLog.getLogger(getClass());

    public void run()
    {
        fLog.info("GeoPoint DDS version " + VERSION + " started");
        IPInfoProviderFactory.getInstance();

        // Swallowed interrupts keep the loop going; only fStopped ends it.
        while (!fStopped) {
            try {
                QVNotificationCenter
                    .defaultCenter().postQueuedNotification(333L);
            } catch (InterruptedException ignore) {
            }
        }
        fLog.info("GeoPoint DDS version " + VERSION + " stopped");
    }

    public void runWithTestCaseTimeout(
        long timeoutInMilliseconds, final int timeoutExitStatus)
    {

        TimerTask task = new TimerTask() {
            @Override
            public void run()
            {
                Assert.assertEquals(0, QVDaemon.getService().stop());
                fExitStatus = timeoutExitStatus;
            }
        };
        // Scheduled before run() because run() blocks until the service is stopped.
        fTimer.schedule(task, timeoutInMilliseconds);
        run();
    }

    public void setUp()
    {
    }

    public void setExitStatus(int exitStatus)
    {
        fExitStatus = exitStatus;
    }

    public int stop()
    {
        fStopped = true;
        // Cancelling discards the pending timeout task; a cancelled Timer rejects any later
        // schedule call.
        fTimer.cancel();
        return 0;
    }

    public void tearDown()
    {
    }

    /**
     * Volatile so the run loop sees writes made on the timer thread.
     */
    private volatile boolean fStopped = false;

    private Timer fTimer = new Timer();

    public Timer getTimer()
    {
        return fTimer;
    }
}
