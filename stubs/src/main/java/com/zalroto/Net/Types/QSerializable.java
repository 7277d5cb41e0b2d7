/* Stand-in for the outside com.zalroto.Net.Types wire-type contract (not shipped with this project):
 * every Q-type writes itself in a fixed big-endian binary form and reads a new value of its own type. */
package com.zalroto.Net.Types;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface QSerializable
{
	void write(OutputStream out) throws IOException;

	/** Reads one value from in and returns it as a new object of the same type. */
	QSerializable read(InputStream in) throws IOException;
}
