package com.zalroto.DDServer.acct;

import com.zalroto.Util.QErrLog;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Authenticates DDServer customers based on a valid customer number or ID.
 * Tracks license expiration dates.
 */
public class Authenticator {
    /**
     * Creates an Authenticator which knows what file store it uses.
     */
    public Authenticator(Properties config) {
        // Taken from the AUTHORIZED_USERS_FILE property, default ".auth"; a relative name resolves
        // against the working directory.
        m_filename = config.getProperty(AUTHORIZED_USERS_FILE, ".auth");
        readList(m_filename);
    }

    /**
     * Returns <code>true</code> if the specified customer ID exists
     * and has not yet expired.
     * 
     * @param customerID
     * @return <code>boolean</code>
     */
    public boolean isAuthorized(String customerID) {
        // Unknown IDs are refused, and so is an expiry equal to now, since after() is strict.
        CustomerData data = (CustomerData)m_customers.get(customerID);
        return ((data != null) && data.expirationDate.after(new Date()));
    }

    /**
     * Adds a customer equipped with an expiration date.
     * 
     * @param customerID
     * @param expirationDate
     */
    public void addCustomer(String customerID, Date expirationDate) {
        // An existing entry is updated in place; every add rewrites the whole file.
        CustomerData data = (CustomerData)m_customers.get(customerID);
        if (data == null) {
            data = new CustomerData();
        }
        data.customerID = customerID;
        data.expirationDate = expirationDate;
        m_customers.put(customerID, data);
        writeList(m_filename);
    }

    /**
     * Removes the specified customer.
     * 
     * @param customerID
     */
    public void removeCustomer(String customerID) {
        m_customers.remove(customerID);
        writeList(m_filename);
    }

    /**
     * Returns a list of all known customers. Expired licenses are
     * included.
     * 
     * @return <code>List</code> of <code>CustomerData</code>
     */
    public List listCustomers() {
        return new LinkedList(m_customers.values());
    }

    /**
     * Reads a list of known customers from a text file.
     * 
     * @param fileName
     */
    public void readList(String fileName) {
        // Each line is "<customerID> <expiry millis>" separated by whitespace; lines missing
        // either token are skipped. A missing file leaves the list as it was, and a non-numeric
        // expiry throws NumberFormatException out of this method.
        String line = null;
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(fileName));
            while ((line = input.readLine()) != null) {
                StringTokenizer tokenizer = new StringTokenizer(line);
                String customerID = null;
                Date expirationDate = null;
                if (tokenizer.hasMoreTokens()) {
                    customerID = tokenizer.nextToken();
                }
                if (tokenizer.hasMoreTokens()) {
                    expirationDate = new Date(Long.parseLong(tokenizer.nextToken()));
                }
                if ((customerID != null) && (expirationDate != null)) {
                    CustomerData data = new CustomerData();
                    data.customerID = customerID;
                    data.expirationDate = expirationDate;
                    m_customers.put(customerID, data);
                }
            }
        }
        catch (FileNotFoundException ex) {
        }
        catch (IOException ex) {
            m_eLog.println("Authenticator.readList", ex);
        }
        finally {
            if (input != null) {
                try {input.close();} catch (IOException ignored) {}
            }
        }
    }

    // ----------------------------------------------------------------------

    private void writeList(String fileName) {
        // Writes one "<customerID> <millis>" line per customer, e.g. "C1 1000", the format
        // readList parses.
        Iterator customers = listCustomers().iterator();
        PrintWriter output = null;
        try {
            output = new PrintWriter(new FileWriter(fileName));
            while (customers.hasNext()) {
                CustomerData data = (CustomerData)customers.next();
                output.println(data.customerID + " " + data.expirationDate.getTime());
            }
        }
        catch (IOException ex) {
            m_eLog.println("Authenticator.writeList", ex);
        }
        finally {
            if (output != null) output.close();
        }
    }

    public static class CustomerData {
        public String customerID;
        public Date expirationDate;
    }

    Map m_customers = Collections.synchronizedMap(new HashMap());

    private final String AUTHORIZED_USERS_FILE = "AUTHORIZED_USERS_FILE";

    String m_filename;
    QErrLog m_eLog = QErrLog.getInstance();
}
