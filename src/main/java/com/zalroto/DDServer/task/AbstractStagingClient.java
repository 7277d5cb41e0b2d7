/*
 * Prepares a shared Commons HttpClient that subclasses use to talk to a staging server. configure
 * turns the stagingURL setting into a host configuration, optionally routes it through an
 * authenticated proxy, and stores the license's asset and license IDs as credentials for the host.
 * The constructor merges shared properties for the concrete class before any of this, so configure
 * sees subclass settings. getLocalAddress reads fHostConfig, which stays null until configure has
 * run, and opens a socket to the proxy or host to learn which local address reaches it. A failed
 * configure leaves exit status 1 for getExitStatus.
 */
package com.zalroto.DDServer.task;

import com.zalroto.DDServer.License;
import com.zalroto.foundation.QVConvertString;
import com.zalroto.foundation.QVError;
import com.zalroto.foundation.QVLog;
import com.zalroto.foundation.QVProperties;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;

/**
 * Abstract class for all staging clients.
 */
public abstract class AbstractStagingClient {


    //--------------------------------------------------------------------
    // configuration
    //--------------------------------------------------------------------

    public void configure() {
        // A new configuration is built on each call, replacing the field even if a later step
        // fails.
        fHostConfig = new HostConfiguration();

        try {
            License license = License.getInstance();

            // The resolved value must contain a colon, because only the part from the first colon
            // onward is kept; with no colon, indexOf gives -1, substring throws, and the catch
            // below reports a configuration error.
            String hostnameAndPort = QVConvertString.toString ("${stagingURL}");

            // Find the position of the first colon, and keep everything from there on.
            String hostString = hostnameAndPort.substring (hostnameAndPort.indexOf (":"));

            // Should this client talk in HTTP or HTTPS?
            boolean usessl = QVConvertString.toBoolean("${http.usessl}");
            String prefix = (usessl == true) ? "https" : "http";
            String hostURL = prefix + hostString;

            fHostURI = new URI(hostURL);
            fHostConfig.setHost(fHostURI);

            // Both the proxy and host credentials go into this one HttpState owned by fClient.
            HttpState state = fClient.getState();

            // The proxy is used only when http.proxySet converts to true; its default is "false".
            if (QVConvertString.toBoolean (QVProperties.getProperty ("http.proxySet", "false"))) {
                String proxyHost = QVProperties.getProperty ("http.proxyHost");
                // A non-numeric port throws NumberFormatException, which the catch turns into a
                // QVError with exit status 1.
                int proxyPort = Integer.parseInt (QVProperties.getProperty ("http.proxyPort", "80"));
                String proxyUID = QVProperties.getProperty ("http.proxyUserID", "defaultProxyID");
                String proxyPWD = QVProperties.getProperty ("http.proxyPassword", "defaultProxyPW");
                String proxyRealm = QVProperties.getProperty ("http.proxyRealm", "defaultProxyRealm");

                log.info ("Configuring proxy:"
                        + " Host=" + proxyHost
                        + " Port=" + proxyPort
                        + " UID=" + proxyUID
                        + " PWD=****"
                        + " Realm=" + proxyRealm
                    );

                fHostConfig.setProxy(proxyHost, proxyPort);
                // Proxy credentials are scoped to this host, port and realm, so they answer only
                // challenges matching that scope.
                AuthScope proxyAuthScope = new AuthScope (proxyHost, proxyPort, proxyRealm);
                UsernamePasswordCredentials proxyCredentials = new UsernamePasswordCredentials (proxyUID, proxyPWD);
                state.setProxyCredentials (proxyAuthScope, proxyCredentials);
            }

            // Logged after any proxy was set, so the message reflects the final configuration.
            log.info ("Configuring host:" + " URL=" + fHostConfig.getHostURL() + " Port=" + fHostConfig.getPort());
            fClient.setHostConfiguration (fHostConfig);

            // Either ID being null aborts configuration; by then the client already points at the
            // host but holds no host credentials.
            String licenseUID = license.getAssetID();
            String licensePWD = license.getLicenseID();
            if (licenseUID == null || licensePWD == null) {
                throw new Exception ("License is invalid or has expired; contact customer support;");
            }

            // If the URL names no port, URI.getPort gives -1, which AuthScope treats as any port;
            // a missing stagingRealm likewise matches any realm.
            AuthScope hostAuthScope = new AuthScope (fHostURI.getHost(), fHostURI.getPort(), QVProperties.getProperty ("stagingRealm"));
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials (licenseUID, licensePWD);
            state.setCredentials (hostAuthScope, credentials);
        }
        catch (Exception e) {
            // Set before rethrowing so getExitStatus reports 1 even to callers that catch the
            // QVError.
            fExitStatus = 1;
            throw new QVError ("Error configuring staging client", e);
        }
    }


    //--------------------------------------------------------------------
    // utility
    //--------------------------------------------------------------------

    public int getExitStatus() {
        // Stays 0 unless configure failed.
        return fExitStatus;
    }

    /**
     * Get IP address used for incoming connections
     * 
     * @return the address; IP 0.0.0.0 if an error occurs
     */
    public InetAddress getLocalAddress() {
        InetAddress inetAddress = null;
        String serverName = null;
        int serverPort = 0;
        // The proxy is the peer actually connected to when one is set, so its route decides which
        // local address is reported.
        if (fHostConfig.isProxySet()) {
            serverName = fHostConfig.getProxyHost();
            serverPort = fHostConfig.getProxyPort();
        } else {
            serverName = fHostConfig.getHost();
            serverPort = fHostConfig.getPort();
        }

        try {
            // A real TCP connection is opened and closed just to read the local end; no timeout is
            // set, so this blocks until connect succeeds or fails.
            Socket s = new Socket(serverName, serverPort);
            inetAddress = s.getLocalAddress();
            s.close();
        } catch (IOException e) {
            log.error("Caught in AbstractStagingClient.getLocalAddress()", e);
            try {
                // The wildcard address is the fallback; null is returned only if even this literal
                // lookup fails.
                inetAddress = InetAddress.getByName("0.0.0.0");
            } catch (UnknownHostException e1) {
                // should never happen
                log.debug("Programming error", e1);
            }
        }

        return inetAddress;
    }

    //--------------------------------------------------------------------
    // variables available to sub-classes
    //--------------------------------------------------------------------

    protected HttpClient fClient = new HttpClient();
    /**
     * Null until configure runs.
     */
    protected HostConfiguration fHostConfig;
    protected URI fHostURI = null;
    /**
     * 0 means success; configure sets 1 on failure.
     */
    protected int fExitStatus = 0;
    protected QVLog.Logger log = QVLog.getLogger(getClass());

    //--------------------------------------------------------------------
    // constructor
    //--------------------------------------------------------------------

    public AbstractStagingClient()
    {
        // Runs after the field initializers, so log already exists here.
        QVProperties.mergeSharedPropertiesFromClass (getClass());
        QVProperties.logServerEnvironment(log, false);
    }
}
