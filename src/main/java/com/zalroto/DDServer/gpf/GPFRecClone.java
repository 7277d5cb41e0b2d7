/*
 * Lays out a record as GPFRecord does, but per instance: field names become type ids, each listed
 * type gets a byte offset, and REC_SIZE sums the reader sizes.
 */
package com.zalroto.DDServer.gpf;

import java.util.Vector;

public class GPFRecClone
{
	
	private int[] currLPTFields;
	private int[] lptFieldPos;
	public int REC_SIZE = 0;

	public int getSize()
	{
		return REC_SIZE;
	}
	public int[] getCurrentLPTFields()
	{
		return currLPTFields;
	}

	
	public int[] getCurrentLPTFieldPos()
	{
		return lptFieldPos;
	}

	public void init(Vector lptFields)
	{
		currLPTFields = new int[lptFields.size()];

		for(int i = 0; i < lptFields.size(); i++)
		{
			currLPTFields[i] = GPFType.get((String)lptFields.elementAt(i));
		}

		//Create an array for field postions
		lptFieldPos = new int[40];
		for(int i = 0; i < 40; i++)
		{
			lptFieldPos[i] = -1;
		}

		// With listed readers of sizes 1, 2 and 4, the offsets are 0, 1 and 3 and REC_SIZE is 7;
		// unlisted types stay at -1.
		lptFieldPos[currLPTFields[0]] = 0;
		for(int i = 1; i < currLPTFields.length; i++)
		{
			lptFieldPos[currLPTFields[i]] = 
				lptFieldPos[(currLPTFields[i - 1])] + GPFType.getReader(currLPTFields[i - 1]).size();
		}
		int lastPosition = currLPTFields[currLPTFields.length - 1];
		REC_SIZE = lptFieldPos[(lastPosition)] + GPFType.getReader(lastPosition).size();
	}
	
}
