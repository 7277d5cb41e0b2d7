package com.zalroto.DDServer.gpf;

import java.util.Vector;

/**
 * Tokenizes a record in the GPF Dat (LPT) File. The tokens CANNOT be null
 */
class GPFTokenizer
{
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

	private Vector tokens = new Vector();
	private int currIndex;
	private int count;

	public GPFTokenizer(String buf, int delimiter)
	{
		currIndex = 0;
		tokenize(buf, delimiter);
	}

	public String nextToken()
	{
		// count is the number of tokens left. Call this only while hasMoreTokens is true.
		count--;
		return(String)tokens.get(currIndex++);
	}

	public boolean hasMoreTokens()
	{
		if(count > 0)
			return true;
		else
			return false;
	}

	// Only text followed by a delimiter becomes a token; empty tokens become "0"
	private void tokenize(String buf, int delimiter)
	{
		int index = 0;
		int ndx = 0;
		int tokenCount = 0;
		// For example, "a||b|" gives "a", "0", "b", while "a|b" gives only "a".
		while((index = buf.indexOf(delimiter, ndx)) != -1)
		{
			if(ndx == index)
			{
				tokens.add(tokenCount++, "0");
			}
			else
			{
				tokens.add(tokenCount++, buf.substring(ndx, index));
			}
			ndx = index + 1;
		}
		count = tokenCount;
	}

}
