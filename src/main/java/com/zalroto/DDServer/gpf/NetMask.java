package com.zalroto.DDServer.gpf;

/**
 * Codes 1 to 10 (MIN_VALUE to MAX_VALUE) are the special netmask values that Merge skips.
 */
public class NetMask {
	/** Minimum value a netmask can hold . **/
	public static final int MIN_VALUE = 1;
	/** Represents the Level 3 value Inactive. **/
	public static final int INACTIVE = 1;
	/** Represents the Level 3 value Proxy. **/
	public static final int PROXY = 2;
	/** Represents the Level 3 value Reserved. **/
	public static final int RESERVED = 3;
	/** Represents the Level 3 value Govt/Military. **/
	public static final int GOVT_MILITARY = 4;
	/** Represents the Level 3 value AOLProxy. **/
	public static final int AOL_PROXY = 5;
	/** Represents the Level 3 value AOLDialup. **/
	public static final int AOL_DIALUP = 6;
	/** Represents the Level 3 value Mapped. **/
	public static final int REGULAR = 7;
	/** Maximum value that a netmask can hold. **/
	public static final int MAX_VALUE = 10;

	/**
	 * Return string value of the NetMask netmask.
	 * @param netmask Input netmask integer value.
	 * @return String Netmask string.
	 */
	public static String getString(int netmask) { return strings[netmask]; }

	/** Each Level 3 netmask value has a string value. **/
	private static String[] strings = new String[MAX_VALUE + 1];

	static {
		// Only codes 1 to 7 get names; the other slots, up to MAX_VALUE, stay null.
		strings[INACTIVE] = "Inactive";
		strings[PROXY] = "Proxy";
		strings[RESERVED] = "Reserved";
		strings[GOVT_MILITARY] = "Govt/Military";
		strings[AOL_PROXY] = "AOLProxy";
		strings[AOL_DIALUP] = "AOLDialup";
		strings[REGULAR] = "Mapped";
	}
}
