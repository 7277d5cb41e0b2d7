/*
 * Country entry that adds a time zone held as bytes. Its toString replaces the inherited format:
 * after the code string it prints the abbreviation before the name, then the time zone, with any
 * empty field shown as a single space, e.g. 1|ab|name|tz.
 */
package com.zalroto.DDServer.RefData;

public class Country extends BaseRef {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	
    public Country(int code, String name, String abbrev, String tz) {
        super(code, name, abbrev);
        if (tz != null) {
            m_tz = tz.getBytes();
        }
    }

    public byte[] getTZ() {
        return m_tz;
    }

    public void setTZ(String tz) {
        m_tz = tz.getBytes();
    }

    /**
     * The time zone must be set, because it is converted with new String without the null check
     * that name and abbreviation get.
     */
    public String toString() {
        String name = getName() == null ? "" : new String(getName());
        String nameOrSpace;
        if (name.equals("")) {
            nameOrSpace = " ";
        }
        else {
            nameOrSpace = name;
        }

        String abbrev = getAbbrev() == null ? "" : new String(getAbbrev());
        String abbrevOrSpace;
        if (abbrev.equals("")) {
            abbrevOrSpace = " ";
        }
        else {
            abbrevOrSpace = abbrev;
        }

        String tz = new String(m_tz);
        String tzOrSpace;
        if (tz.equals("")) {
            tzOrSpace = " ";
        }
        else {
            tzOrSpace = tz;
        }

        String codeString = getCodeString();
        return codeString + "|" + abbrevOrSpace + "|" + nameOrSpace + "|" + tzOrSpace;
    }


    byte[] m_tz;
}
