package com.zalroto.DDServer.acct;

import com.zalroto.DDServer.IPInfoLookupEvent;
import com.zalroto.Net.Types.IPAddress;
import com.zalroto.foundation.QVPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Get the records from an .qvi file.
 */
public class LedgerReader extends LedgerEventSource
{
    /**
     * Named by the last file-begin packet. It is null again after file end, so a file end with no
     * matching begin fires with a null file.
     */
    private File fLastFile = null;

    /**
     * Date attached to every found, not-found and new-event record. It stays at the epoch until a
     * timestamp packet is read, and readFrom resets it.
     */
    private Date fLastTimestamp = new Date(0);

    /**
     * Provider index to Properties from provider-instantiated packets. Slots that were never
     * filled hold null.
     */
    private Vector fProviderInfoMaps = new Vector();

    /**
     * Create a LedgerReader that generates events with the LedgerReader as
     * source.
     */
    public LedgerReader()
    {
        super();
        // Slot 0 always holds an empty Properties. setSize(1) on file begin keeps this slot and
        // drops all the others.
        fProviderInfoMaps.add(new Properties());
    }

    /**
     * Interpret data as the ledger messages of the ledger files
     * 
     * @param instream
     *            an InputStream of arbitrary type.
     * @throws IOException
     *             if the ledger format is bad.
     */
    public void readFrom(InputStream instream) throws IOException
    {
        // readOneFrom relies on mark/reset to re-read an unknown tag as the start of a packet.
        if (!instream.markSupported()) {
            instream = new BufferedInputStream(instream);
        }
        // The cast below needs a DataInputStream.
        if (!(instream instanceof DataInputStream)) {
            instream = new DataInputStream(instream);
        }
        this.fLastTimestamp = (new Date(0));
        while (readOneFrom((DataInputStream) instream) == true) {
            ;
        }
    }

    /**
     * Extract and dispatch one LedgerEntry message.
     * 
     * @param indata
     *            a DataInputStream which will have it's current positioned moved
     *            book-wise through a ledger stream.
     * @return false at the end of the stream, true otherwise.
     * @throws IOException
     *             if any exceptions occurred in the course of decoding messages
     *             into a record or getting the stream.
     */
    public boolean readOneFrom(DataInputStream indata) throws IOException
    {
        short tag;
        QVPacket inpkt = null;
        Map props = Collections.EMPTY_MAP;

        try {
            // Two bytes is enough to step back over the tag. EOF is caught only here, so a stream
            // that ends inside a record throws EOFException.
            indata.mark(2);
            tag = indata.readShort();
        } catch (EOFException eof) {
            return false;
        }

        // The short tags 0, -1 and 10 are the fixed records LedgerScribe writes. Any other value
        // is taken as the start of a QVPacket whose user field gives its kind.
        switch (tag) {
        case INFO_FOUND:
        case INFO_NOT_FOUND:
        {
            int whichProvider = indata.readShort();
            int rawAddr = indata.readInt();
            IPInfoLookupEvent infoRequest = new IPInfoLookupEvent(this,
                    new IPAddress(rawAddr), null);
            Properties providerProps = null;
            // An index past the table, or a slot that was never filled, falls back to empty
            // Properties.
            if (whichProvider < fProviderInfoMaps.size())
            providerProps = (Properties) fProviderInfoMaps
                    .elementAt(whichProvider);
            if (providerProps == null)
                providerProps = new Properties();
            // The props are copied so that putting "date" into the map leaves the stored provider
            // properties unchanged.
            Map infoMap = new TreeMap(providerProps);
            infoMap.put("date", this.fLastTimestamp);

            if (tag == INFO_FOUND) {
                fireInfoFound(infoRequest, whichProvider, infoMap, null);
            } else {
                fireInfoNotFound(infoRequest, whichProvider, infoMap, null);
            }
            break;
        }

        case NEW_EVENT:
        {
            int whichProvider = indata.readShort();
            String encodedProps = indata.readUTF();
            // The string holds "key|value|" pairs, as written by NewLedgerEvent.toString.
            Map inmap = NewLedgerEvent.toMap(encodedProps);

            Properties providerProps = null;
            if (whichProvider < fProviderInfoMaps.size())
            providerProps = (Properties) fProviderInfoMaps
                    .elementAt(whichProvider);
            if (providerProps == null)
                providerProps = new Properties();
            Map infoMap = new TreeMap(providerProps);
            infoMap.put("date", fLastTimestamp);

            fireNewEvent(inmap, whichProvider, infoMap, null);

            break;
        }
        default:
            // not a short-tagged record: re-read it as a packet
            indata.reset();
            inpkt = QVPacket.readFrom(indata);

            try {
                switch (inpkt.getUser()) {
                case FILE_BEGIN:
                    Properties props1 = inpkt.decodeProperties();
                    // "fileName" is stripped so listeners see only the other header properties. It
                    // becomes "Unspecified" when absent.
                    String fileName = props1.getProperty("fileName",
                            "Unspecified");
                    props1.remove("fileName");

                    this.fLastFile = new File(fileName);
                    fireFileBegin(fLastFile, props1, null);

                    // A new file resets the provider table, so providers announced in the previous
                    // file no longer resolve.
                    fProviderInfoMaps.setSize(1);
                    break;

                case FILE_END:
                    Properties props2 = inpkt.decodeProperties();

                    fireFileEnd(this.fLastFile, props2, null);
                    this.fLastFile = null;
                    break;

                case PACKET_ANNOTATION:
                    QVPacket[] pktArr = inpkt.decodePacketArray();
                    // Element 0 is the annotated packet and element 1 its properties, in the order
                    // LedgerScribe.packetAnnotation writes them.
                    Properties props3 = pktArr[1].decodeProperties();

                    firePacketAnnotation(pktArr[0], props3, null);
                    break;

                case PROVIDER_INSTANTIATED:
                    Properties props4 = inpkt.decodeProperties();
                    
                    // A missing index defaults to 1. A non-numeric index throws
                    // NumberFormatException, which is not caught here.
                    int providerIndex = Integer.parseInt(props4.getProperty(
                            "index", "1"));
                    props4.remove("index");
                    // Grows the table so that set() cannot go out of range. For example, size 1
                    // with index 3 becomes size 4, leaving slots 1 and 2 null.
                    if (fProviderInfoMaps.size() <= providerIndex)
                        fProviderInfoMaps.setSize(providerIndex + 1);
                    fProviderInfoMaps.set(providerIndex, props4);

                    // Only the provider's properties are stored in the ledger, so no provider
                    // object is passed.
                    fireProviderInstantiated(null, providerIndex, props4, null);
                    break;

                case TIMESTAMP:
                    String dateString = inpkt.decodeString();

                    // Must parse the same format LedgerScribe used to write the date. A
                    // ParseException surfaces as the IOException below.
                    this.fLastTimestamp = timestampFormat.parse(dateString);

                    fireTimestamp(this.fLastTimestamp, null);
                    break;

                // Packets with an unknown user tag are skipped without firing anything.
                default:
                    break;
                }
            }
            catch (ParseException ex) {
                throw new IOException(
                        "Malformed or incompatible ledger packet "
                                + "in input stream");
            }
            break;
        }

        return true;
    }

    /**
     * Read the first Properties packet in the stream and print it.
     * 
     * @param frominput
     *            a DataInputStream or an InputStream
     * @throws IOException
     *             if the DDServer could not access the InputStream argument, or
     *             if the first QVPacket is not a valid Properties message
     */
    public void readHeader(InputStream frominput) throws IOException
    {
        // This consumes the first packet and prints it to standard output. The stream is then past
        // the header.
        if (!frominput.markSupported()) {
            frominput = new BufferedInputStream(frominput);
        }
        if (!(frominput instanceof DataInputStream)) {
            frominput = new DataInputStream(frominput);
        }

        Properties props = QVPacket
                .readFrom((DataInputStream) frominput).decodeProperties();
        System.out.println("-------------------------");
        System.out.println("-- file header");
        props.list(System.out);
        System.out.println("-------------------------");

    }

}
