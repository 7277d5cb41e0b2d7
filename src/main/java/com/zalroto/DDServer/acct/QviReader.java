package com.zalroto.DDServer.acct;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * This test runner doubles as an example of how to use the IP info-readers in
 * general, and the LedgerEventSource. The general form of a reader is:
 * <ul>
 * <li>create a reader or other service</li>
 * <li>create a listener of the type defined on the reader's LedgerEventSource</li>
 * <li>register the listener with the reader</li>
 * <li>call the reader's method that makes interesting stuff happen</li>
 * </ul>
 */
public class QviReader implements LedgerListener
{
	public void timestamp( BaseLedgerEvent evt )
	{
        // Printed in the default time zone.
        System.out.println((new SimpleDateFormat("MM-dd-yyyy 'at' HH:mm:ss z")
          		.format(evt.getTimestamp())));
	}

	public void newEvent( NewLedgerEvent evt )
	{
		System.out.println(evt.getObject().toString());
	}
	
	public void fileBegin( BaseLedgerEvent evt )
	{
		System.out.println("fileBegin event");
	}

	public void fileEnd( BaseLedgerEvent evt )
	{
		System.out.println("fileEnd event");
	}

	public void infoFound( IPLedgerEvent evt )
	{
		System.out.println("infoFound error");
	}

	public void infoNotFound( IPLedgerEvent evt )
	{
		System.out.println("infoNotFound error");
	}

	public void packetAnnotation( BaseLedgerEvent evt )
	{
		System.out.println("packetAnnotation error");
	}

	public void providerInstantiated( BaseLedgerEvent evt )
	{
		System.out.println("providerInstantiated error");
	}

	/**
	 * Opens the file twice: the first stream only prints the header, and the second is read from
	 * the start. Any exception is printed rather than thrown.
	 */
	public void readQVI(String fileName)
    {
		FileInputStream qviFileInputStream1 = null, qviFileInputStream2 = null;
		DataInputStream qviInputStream1 = null, qviInputStream2 = null;
    	try{
            File qviFile = new File(fileName);
            qviFileInputStream1 = new FileInputStream(qviFile);
            qviInputStream1 = new DataInputStream(new BufferedInputStream(qviFileInputStream1));
            
            LedgerReader reader = new LedgerReader();
            
            reader.addLedgerListener(this);
            
            reader.readHeader(qviInputStream1);	
            // The finally block closes these streams again. Closing an already closed stream does
            // nothing.
            qviFileInputStream1.close();
            qviInputStream1.close();
            qviFileInputStream2 = new FileInputStream(qviFile);
            qviInputStream2 = new DataInputStream(new BufferedInputStream(qviFileInputStream2));
            
            // Read from the beginning, so the header packet is also dispatched according to its
            // user tag.
            reader.readFrom(qviInputStream2);
            
        }catch(Exception e){
            System.out.println("exception "+e);
        }finally{
        	try {
				if(qviFileInputStream1 != null){ qviFileInputStream1.close(); }
			} catch (IOException e1) { /* EMPTY */ }
			try {
				if(qviInputStream1 != null){ qviInputStream1.close(); }
			} catch (IOException e1) { /* EMPTY */ }
			try {
				if(qviFileInputStream2 != null){ qviFileInputStream2.close(); }
			} catch (IOException e1) { /* EMPTY */ }
			try {
				if(qviInputStream2 != null){ qviInputStream2.close(); }
			} catch (IOException e1) { /* EMPTY */ }
        }
    }
	public static void main(String[] args)
    {	
    	// Exactly one argument is required, and it must end in lowercase ".qvi".
    	if(args.length == 1 && args[0].endsWith(InfoSuffix)){
    		new QviReader().readQVI(args[0]);
    	}else {
    		System.out.println(".qvi file name required");
    	}
	}

}
