package com.zalroto.DDServer.gpf;

/**
 * Provides the base abstract class that reads data and converts to bytes
 */

abstract class DataTypeReader implements DataTypesReader

   {
   static final String id = "@(#) $RCSfile$ everest $Revision: 128 $ $Date: 2005-06-01 19:37:26 -0700 (Wed, 01 Jun 2005) $";

   /**
    * Each subclass allocates this once in its constructor, and Read returns this same array each
    * time.
    */
   protected byte[] bytes;
    }
