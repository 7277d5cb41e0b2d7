/* Stand-in for the outside com.zalroto.foundation.QVNotificationObserver (not shipped with this
 * project): receives the notes it was added for at a QVNotificationCenter. */
package com.zalroto.foundation;

public interface QVNotificationObserver
{
	public void observe(QVNotification note) throws Exception;
}
