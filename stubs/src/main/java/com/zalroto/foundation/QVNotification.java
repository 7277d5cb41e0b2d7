/* Stand-in for the outside com.zalroto.foundation.QVNotification (not shipped with this project):
 * a note with the poster's own name String, its sender and an optional user object. */
package com.zalroto.foundation;

import java.util.Map;

public class QVNotification
{
	private final String fName;
	private final Object fSender;
	private final Object fUserObject;

	public QVNotification(String name, Object sender, Object userObject)
	{
		fName = name;
		fSender = sender;
		fUserObject = userObject;
	}

	/**
	 * The very String the poster gave, so observers may compare it with ==.
	 */
	public String getName()
	{
		return fName;
	}

	public Object getSender()
	{
		return fSender;
	}

	public Object getUserObject()
	{
		return fUserObject;
	}

	/**
	 * The user object as a Map.
	 */
	public Map getUserInfo()
	{
		return (Map) fUserObject;
	}

	public String toString()
	{
		return fName + " from " + fSender + ": " + fUserObject;
	}
}
