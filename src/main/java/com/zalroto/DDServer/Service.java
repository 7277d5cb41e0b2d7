/*
 * Main daemon service of the server. run() proceeds only with a valid license: it creates the
 * accountant, cron task and a dispatcher, spawns one connector per configured name, instantiates
 * plugins against the dispatcher, and if that succeeds accepts monitor commands while posting
 * queued notifications until stop() sets fStopped. Teardown then runs in order: connectors,
 * plugins, accountant, cron. stop() shares fStopped and the inherited timer with that loop.
 */
package com.zalroto.DDServer;

import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.task.Cron;
import com.zalroto.Net.Sockets.ClassFactory;
import com.zalroto.Net.Sockets.Dispatcher;
import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVNotificationCenter;
import com.zalroto.foundation.QVProperties;
import com.zalroto.foundation.genericplugin.GenericPluginException;
import com.zalroto.foundation.genericplugin.PluginManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class Service
extends QVDaemon.AbstractService
{
    /**
     * Appears in the log messages here and in the version text of VersionStatsCommand.
     */
    public static final String VERSION = "6.2.0.28";

    public int getExitStatus()
    {
        return fExitStatus;
    }

    /**
     * Arguments are ignored.
     */
    public void initializeFromArgv(String[] argv)
    {}

    private int fExitStatus = 0;

    public void run()
    {
        QVProperties.logServerEnvironment(fLog, true);

        setTimeNotificationEnabled(true);

        // The server only runs with a valid license.
        License ddsLicense = License.loadLicenseForService(this);
        // With an invalid license nothing is started and run() only logs the stopped message.
        if (ddsLicense.isValid()) {

            IPInfoProviderFactory.getInstance();

            Accountant accountant = Accountant.getInstance();
            Cron cron = new Cron();

            final Dispatcher dispatcher = new Dispatcher(new ClassFactory());

            // Spawn connectors. This starts up the socket listeners.
            spawnConnectors(dispatcher);

            // Instantiate the Plug-ins. This creates and initializes
            // them and adds them to the Dispatcher.
            PluginManager pluginManager = null;
            // Cleared when plugin instantiation fails, so the service skips the command loop but
            // still shuts down the connectors already spawned.
            boolean runCommandLoop = true;
            try {
                pluginManager = PluginManager.getInstance(dispatcher);
                pluginManager.instantiatePlugins();
            } catch(GenericPluginException ex) {
                fLog.fatal("Error instantiating Generic Plug-ins", ex);
                runCommandLoop = false;
            }

            // Keep posting queued notifications until the service is
            // stopped.
            if (runCommandLoop)
            {
                QVNotificationCenter center =
                    QVNotificationCenter.defaultCenter();

                // Monitor commands are accepted only while the loop runs.
                QVDaemon.Monitor.startAcceptingCommands();

                // Interrupts are swallowed; only stop() ends the loop.
                while (!fStopped) {
                    try {
                        center.postQueuedNotification(333L);
                    } catch(InterruptedException exception) {
                    }
                }
                QVDaemon.Monitor.stopAcceptingCommands();
            }
            else
            {
                fLog.info("Correct the errors in the plugin to get GeoDirectory Server started");
            }

            // Runs on both paths, whether or not the loop ran.
            shutdownConnectors();

            // Shutdown the Plug-ins and their threads
            try {
                // Null when PluginManager.getInstance threw.
                if (pluginManager != null) {
                    pluginManager.shutDownPlugins();
                }
            } catch(GenericPluginException ex) {
                fLog.error("Error shutting down the Generic Plug-ins", ex);
            }

            // Closed last, after connectors and plugins have stopped.
            accountant.close();
            cron.close();
        }
        fLog.info("GeoDirectory Server version " + VERSION + " stopped");
    }

    /**
     * Log the start message.
     */
    public static void logStart()
    {
        // Static so it can log the start under the QVDaemon logger without a Service instance.
        QVLog.getLogger(QVDaemon.class)
            .info("GeoDirectory Server version " + VERSION + " started");
    }

    private void shutdownConnectors()
    {
        ConnectorFactory factory = ConnectorFactory.getInstance();
        Map connectorMap = factory.getConnectorMap();

        for (Iterator it = connectorMap.entrySet().iterator();
            it.hasNext(); )
        {
            // The key is only used as the connector name in the log.
            Map.Entry nameDotConnector = (Map.Entry)it.next();
            Connector connector = (Connector)nameDotConnector.getValue();
            fLog.info("Shutting down connector: "
                + nameDotConnector.getKey());
            connector.shutdown();
        }
    }

    private void spawnConnectors(Dispatcher dispatcher)
    {
        ConnectorFactory factory = ConnectorFactory.getInstance();
        // Each entry maps a connector name to its Properties, as the casts below require; each
        // entry becomes one spawned connector.
        Map connectorProperties =
            QVProperties.getNamePrefixedPropertiesMap("zalroto.connector.names");
        for (
            Iterator it = connectorProperties.entrySet().iterator();
            it.hasNext(); )
        {
            Map.Entry nameDotProperties = (Map.Entry)it.next();
            fLog.info("Spawning connector: " + nameDotProperties.getKey());
            Connector connector =
                factory.getConnector(
                    (String)nameDotProperties.getKey(),
                    (Properties)nameDotProperties.getValue(),
                    dispatcher);
            connector.spawn();
        }
    }

    public int stop()
    {
        // The guard makes repeat calls no-ops; 0 is returned either way.
        if (!fStopped)
        {
            fStopped = true;
            getTimer().cancel();
        }
        return 0;
    }
}
