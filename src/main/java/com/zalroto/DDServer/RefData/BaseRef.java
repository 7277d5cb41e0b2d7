/*
 * Node of a reference-data tree. Each entry has an integer code, a name and an abbreviation stored
 * as bytes in the platform default charset, an optional parent, and a BaseRefs collection of
 * children indexed by code. toString renders a pipe-separated record whose leading codes run from
 * the root down, so an entry with code 7 under parent 5 under root 1 prints as 1|5|7|name|abbrev.
 */
package com.zalroto.DDServer.RefData;

class BaseRef {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	
    private int _code;

    private byte[] _name;

    private byte[] _abbrev;


    public BaseRef(int code, String name, String abbrev) {
        _code = code;
        if (name != null) {
            _name = name.getBytes();
        }
        if (abbrev != null) {
            _abbrev = abbrev.getBytes();
        }
    }

    public BaseRef(int code, String name, String abbrev, BaseRef parent) {
        _code = code;
        if (name != null) {
            _name = name.getBytes();
        }
        if (abbrev != null) {
            _abbrev = abbrev.getBytes();
        }
        _parent = parent;
    }


    /**
     * An empty or missing name or abbreviation is printed as a single space, so no field between
     * pipes is empty.
     */
    public String toString() {
        String name = _name == null ? "" : new String(_name);
        String nameOrSpace;
        if (name.equals("")) {
            nameOrSpace = " ";
        }
        else {
            nameOrSpace = name;
        }

        String abbrev = _abbrev == null ? "" : new String(_abbrev);
        String abbrevOrSpace;
        if (abbrev.equals("")) {
            abbrevOrSpace = " ";
        }
        else {
            abbrevOrSpace = abbrev;
        }

        String codeString = getCodeString();
        return codeString + "|" + nameOrSpace + "|" + abbrevOrSpace;
    }

    /**
     * Recurses up through the parents, so ancestor codes come first; an entry with no parent
     * returns only its own code.
     */
    protected String getCodeString() {
        if (_parent != null) {
            return _parent.getCodeString() + "|" + Integer.toString(_code);
        }
        return Integer.toString(_code);
    }

    public int getCode() {
        return _code;
    }

    public byte[] getName() {
        return _name;
    }

    public byte[] getAbbrev() {
        return _abbrev;
    }

    protected BaseRefs getChildren() {
        return _children;
    }

    /**
     * Also reparents every entry in the given collection to this node, so children moved over from
     * another entry report their new owner.
     */
    protected void setChildren(BaseRefs children) {
        _children = children;
        _children.setParent(this);
    }

    protected BaseRef getParent() {
        return _parent;
    }

    protected void setParent(BaseRef parent) {
        _parent = parent;
    }


    /**
     * Starts as an empty collection, so getChildren on a fresh entry returns an empty collection
     * rather than null.
     */
    private BaseRefs _children = new BaseRefs();

    private BaseRef _parent = null;
}
