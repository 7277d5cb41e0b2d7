/* Stand-in for the outside com.zalroto.foundation.QVError (not shipped with this project): the unchecked error of the foundation code. */
package com.zalroto.foundation;

public class QVError extends RuntimeException
{
	public QVError(String message)
	{
		super(message);
	}

	public QVError(String message, Throwable cause)
	{
		super(message, cause);
	}

	public QVError(Throwable cause)
	{
		super(cause);
	}
}
