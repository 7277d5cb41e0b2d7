/*
 * Result codes shared by config operations, numbered 0 to 3.
 */
package com.zalroto.DDServer.MyConfig;

public interface MyConfigCode
{
	public static final int CONFIG_SUCCESS     =  0;
	public static final int CONFIG_FAILURE     =  1;
	public static final int CONFIG_MATCH       =  2;
	public static final int CONFIG_NOMATCH     =  3;
}
