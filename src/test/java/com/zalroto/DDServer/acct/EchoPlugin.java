package com.zalroto.DDServer.acct;

import com.zalroto.foundation.genericplugin.GenericPlugin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A generic plug-in for the tests (the program ships none): reads one UTF word, tells its
 * listeners of the lookup and answers status 0.
 */
public class EchoPlugin extends GenericPlugin
{
	public void Invoke(int fcn, InputStream in, OutputStream out) throws IOException
	{
		Map<String, String> info = new LinkedHashMap<>();
		info.put("function", Integer.toString(fcn));
		info.put("word", new DataInputStream(in).readUTF());
		fireLookup(info);
		out.write(0);
	}
}
