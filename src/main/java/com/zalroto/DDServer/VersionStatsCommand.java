/*
 * Monitor command with two sides. In the client process initializeFromArgv diverts System.out into
 * the buffer std and starts versionThread, which builds the license and data version text; on the
 * server runInMonitor sends the cached data version, memory and query-count figures as one
 * ';'-separated packet. When getExitStatus is asked, it waits for versionThread, restores the real
 * stdout and, if two version blocks exist, interleaves them with the buffered stats reply;
 * otherwise it prints the license error and sets status 1.
 */
package com.zalroto.DDServer;

import com.zalroto.DDServer.acct.Accountant;
import com.zalroto.DDServer.filemgr.FileUtils;
import com.zalroto.DDServer.task.GPFDataUpdateWorker;
import com.zalroto.daemon.QVDaemon;
import com.zalroto.foundation.QVPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

/**
 * Monitor command that displays software and data versions and server
 * statistics.
 */

public class VersionStatsCommand
    extends QVDaemon.MonitorCommand
{

    //
    // Take everything that goes to stdout and catch it and queue it up.
    //
    private static 
    ByteArrayOutputStream std = new ByteArrayOutputStream();
    /**
     * Joins the stat fields in runInMonitor and splits them in printVersionStats; a ';' inside a
     * value would change the field count.
     */
    private static final String LINE_BREAKER = ";";

    private static
    PrintStream original = System.out;

    //
    // Build the strings only once.
    //
    private static final String[] monitorStats =
        new String[] { "Current Cached Data Version: ",
                       "Memory Free: ",
                       "Memory Used: ",
                       "Queries: " };

    /**
     * Splits the buffered reply and mixes it with the version blocks. For a four-field reply such
     * as "A;B;C;D" it prints block 0, then A on its own line, block 1, then B, C and D one per
     * line; a single field is printed after the first label; any other count prints only the
     * version blocks.
     */
    private void printVersionStats() {
        //
        // Get everything out of std and put it back out to the screen.
        //
        System.setOut(original);
        String s = null;
        try {
            s = new String(std.toByteArray(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            s = new String(std.toByteArray());
        }
        getLogger().debug(s);
        final String[] results = s.split(LINE_BREAKER);

        // First we print the version info.
        System.out.print( versionList.get(0) );

        // Next we print the first value in the stats,
        // so that it follows the version info.
        if(results.length == monitorStats.length) {
            System.out.println(results[0]);
        } else if (results.length == 1) {
            System.out.print(monitorStats[0]);
            System.out.print(results[0]);
        }

        System.out.print( versionList.get(1) );

        if(results.length == monitorStats.length) {
            for (int i = 1; i < results.length ; ++i ) {
                System.out.println(results[i]);
            }
        }
    }

    /**
     * Two entries after a successful build, or the single "License is invalid." entry;
     * getExitStatus chooses its output by that size.
     */
    private
    ArrayList<String> versionList = new ArrayList<String>();

    /**
     * Synchronized because it runs on versionThread and, after an interrupt, on the caller.
     */
    private synchronized
    void buildVersionList() {
        License vLicense;

        // Cleared so a rebuild never appends to an earlier partial list.
        versionList.clear();

        try {
            vLicense = License.loadLicenseForTask();
            if(!vLicense.isValid()) {
                versionList.add( "License is invalid." );
                return;  
            }
        } catch (Exception e) {
            versionList.add( "License is invalid." );
            return;
        }

        // configure() runs before getDataVersion() is read below.
        GPFDataUpdateWorker gpfdu = new GPFDataUpdateWorker();
        gpfdu.configure();

        Format df = java.text.DateFormat.getDateInstance();

        StringBuilder text = new StringBuilder();
        
        text.append("GeoDirectory Server: version ")
            .append(Service.VERSION)
            .append('\n');
        text.append("Customer ID: ")
            .append( vLicense.getCustomerID() )
            .append('\n');
        text.append("DDS ID: ")
            .append( vLicense.getAssetID() )
            .append('\n');
        text.append("License ID: ")
            .append(vLicense.getLicenseID())
            .append(" (expires ")
            .append(df.format( vLicense.getV4License().getEndDate() ))
            .append(")")
            .append('\n');
        versionList.add(text.toString());

        text = new StringBuilder();
        
        text.append("LPT Data Release: ");
        text.append(gpfdu.getDataVersion());
        text.append('\n');

        // Any failure reading current versions becomes a text line instead of aborting the build.
        try {
            FileUtils fu = new FileUtils();
            List l = fu.getCurrentVersions();
            
            for(int i=0; i<l.size(); i++) {
                String s = (String)l.get(i);
                if (s != null ) {
                    text.append(s);
                    text.append('\n');
                }
            }
        }catch(Exception e) {
            text.append("EFS access exception " + e);
            text.append('\n');
        }
        
        text.append(Accountant.getRegisteredVersions());
        text.append('\n');
        versionList.add(text.toString());
    }

    private
    Thread makeVersionThread() {
        return new Thread("versionThread") { public void run() { buildVersionList(); } }; 
    }

    /**
     * Created with each command instance but started only in initializeFromArgv.
     */
    private
    Thread versionThread = makeVersionThread();

    @Override
    public int getExitStatus()
    {
        try { 
            versionThread.join();
        } catch (InterruptedException x) {
            // Build the list on this thread instead.
            buildVersionList();
        }
        // Restored before either branch so the output reaches the real console rather than std.
        System.setOut(original);
        if(versionList.size() == 2) { 
          printVersionStats();
        } else {
            for (String s : versionList) {
                System.out.print(s);
            }
            // Any list size other than two counts as failure.
            fExitStatus = 1;
        }
        return super.getExitStatus();
    }

    public String getDescription()
    {
        return "display software, data versions and stats";
    }

    public void runInMonitor(Socket socket)
    throws IOException
    {
        final Runtime runtime = Runtime.getRuntime();
        // Free memory is sampled once so used and free add up to the same total; with 512 MB total
        // and 200 MB free, used is 312 MB.
        final long freeMemory = runtime.freeMemory();
        final long usedMemory = runtime.totalMemory() - freeMemory;
        final long numberOfQueries = 
          Accountant.getInstance().getQueryCount();

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(stream);
        writer.print( monitorStats[0] );
        writer.print( Accountant.getCachedDataVersion() );
        writer.print(LINE_BREAKER);

        writer.print( monitorStats[1] );
        writer.print(freeMemory);
        writer.print(LINE_BREAKER);

        writer.print( monitorStats[2] );
        writer.print(usedMemory);
        writer.print(LINE_BREAKER);

        writer.print( monitorStats[3] );
        writer.print(numberOfQueries);

        // Closing flushes the writer into stream before it is read.
        writer.close();
        // The whole reply goes out as one packet, decoded from UTF-8 like the client's buffer.
        QVPacket.valueOf(0, stream.toString("UTF-8"))
            .writeTo(socket.getOutputStream());

    }

    @Override
    public void initializeFromArgv(String[] args)
    {
        super.initializeFromArgv(args);
        // Only the client redirects System.out, so the reply it prints stays buffered in std until
        // original is restored.
        original = System.out;
        System.setOut(new PrintStream(std));
        // The version text is built while the command's reply is awaited.
        versionThread.start();
    }

}
