/*
 * Code-indexed collection of reference entries backed by a Vector, in which the slot number is the
 * entry's code and unused slots hold null. Adding at an occupied code replaces the entry but keeps
 * its children. dump and setParent skip null slots.
 */
package com.zalroto.DDServer.RefData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

class BaseRefs {
	static final String id =
		"@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
	
    public BaseRefs() {
    }

    /**
     * When the code is out of range, the vector grows to twice the code: code 0 on an empty vector
     * gives size 2, and code 10 gives size 20. A replaced entry's children move to the new entry,
     * which also reparents them.
     */
    public void add(BaseRef ref) {
        if (m_refs.size() <= ref.getCode()) {
            m_refs.setSize((ref.getCode() > 0 ? ref.getCode() : 1) * 2);
        }
        BaseRef existingRef = (BaseRef) m_refs.get(ref.getCode());
        if (existingRef != null) {
            ref.setChildren(existingRef.getChildren());
        }
        m_refs.set(ref.getCode(), ref);
    }

    public BaseRef get(int code) {
        return (BaseRef) m_refs.get(code);
    }

    /**
     * Prints one toString line per non-null slot in code order, then flushes without closing the
     * caller's stream.
     */
    public void dump(OutputStream os) throws IOException {
        PrintWriter writer = new PrintWriter(os);
        Iterator iter = m_refs.iterator();

        while (iter.hasNext()) {
            Object ref = iter.next();
            if (ref != null) {
                writer.println(ref);
            }
        }
        writer.flush();
    }

    public void setParent(BaseRef parent) {
        Iterator iter = m_refs.iterator();
        while (iter.hasNext()) {
            BaseRef ref = (BaseRef) iter.next();
            if (ref != null) {
                ref.setParent(parent);
            }
        }
    }

    public Iterator iterator() {
        return m_refs.iterator();
    }


    Vector m_refs = new Vector();

}
