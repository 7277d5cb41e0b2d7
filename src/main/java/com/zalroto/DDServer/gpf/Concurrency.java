/*
 * Holds one access-state code that any thread can set and read; set stores whatever int it gets,
 * unchecked against the three constants.
 */
package com.zalroto.DDServer.gpf;

/**
 *
 * Holds the current access state (READ_ONLY, READ_WRITE or INITIALIZING)
 *
 */


public class Concurrency
{
   static final String id = "@(#) $RCSfile$ everest $Revision: 128 $ $Date: 2005-06-01 19:37:26 -0700 (Wed, 01 Jun 2005) $";
   public static final int READ_ONLY = 0;
   public static final int READ_WRITE = 1;
   public static final int INITIALIZING = 2;

   /**
    * Volatile, so a set from one thread is seen by later get calls on other threads; it starts at
    * 0, which reads as READ_ONLY.
    */
   private volatile int curState;

   public void set(int _incomingState)
   {
      curState = _incomingState;
   }

   public int get()
   {
	return curState;
   }
}
