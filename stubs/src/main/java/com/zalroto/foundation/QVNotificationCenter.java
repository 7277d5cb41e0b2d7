/* Stand-in for the outside com.zalroto.foundation.QVNotificationCenter (not shipped with this
 * project): observers added by note name and sender (null matches any); posted notes reach them
 * at once on the posting thread, queued notes when a thread calls postQueuedNotification. */
package com.zalroto.foundation;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class QVNotificationCenter
{
	private static final QVNotificationCenter sDefaultCenter = new QVNotificationCenter();

	private static class Registration
	{
		final QVNotificationObserver fObserver;
		final String fName;
		final Object fSender;

		Registration(QVNotificationObserver observer, String name, Object sender)
		{
			fObserver = observer;
			fName = name;
			fSender = sender;
		}
	}

	// Observers may be added while notes are posted on other threads.
	private final List<Registration> fRegistrations = new CopyOnWriteArrayList<Registration>();
	private final BlockingQueue<QVNotification> fQueue = new LinkedBlockingQueue<QVNotification>();

	public static QVNotificationCenter defaultCenter()
	{
		return sDefaultCenter;
	}

	/**
	 * A null name or sender matches any; the sender is matched by identity.
	 */
	public void addObserver(QVNotificationObserver observer, String name, Object sender)
	{
		fRegistrations.add(new Registration(observer, name, sender));
	}

	public void postNotification(String name, Object sender)
	{
		postNotification(new QVNotification(name, sender, null));
	}

	public void postNotification(String name, Object sender, Object userObject)
	{
		postNotification(new QVNotification(name, sender, userObject));
	}

	/**
	 * Calls every matching observer on this thread; an observer's failure is logged and the rest
	 * still get the note.
	 */
	public void postNotification(QVNotification note)
	{
		for (Registration r : fRegistrations)
		{
			if ((r.fName == null || r.fName.equals(note.getName()))
				&& (r.fSender == null || r.fSender == note.getSender()))
			{
				try
				{
					r.fObserver.observe(note);
				}
				catch (Exception e)
				{
					QVLog.getLogger(QVNotificationCenter.class).error("Observer failed on " + note.getName(), e);
				}
			}
		}
	}

	/**
	 * Queues a note for the thread that calls postQueuedNotification.
	 */
	public void enqueueNotification(QVNotification note)
	{
		fQueue.add(note);
	}

	/**
	 * Waits up to milliseconds for a queued note and posts it on this thread.
	 */
	public void postQueuedNotification(long milliseconds) throws InterruptedException
	{
		QVNotification note = fQueue.poll(milliseconds, TimeUnit.MILLISECONDS);
		if (note != null)
		{
			postNotification(note);
		}
	}
}
