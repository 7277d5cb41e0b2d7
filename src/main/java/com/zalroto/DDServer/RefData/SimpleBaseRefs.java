package com.zalroto.DDServer.RefData;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class represents a collection of the simple reference types.
 *
 * @see BaseRefs
 *
 * @(#) $RCSfile$ $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
class SimpleBaseRefs {

  /**
   * Constructor.
   */
  public SimpleBaseRefs() {
  }

  /**
   * This method adds a reference object into the list
   * of existing references.
   * @param code Reference code.
   * @param ref The reference object to be inserted.
   */
  public void add(int code, Object ref) {
    // Grows only when code is at or past the end, to code plus 250 slots with a minimum of 251. On
    // an empty vector, code 1000 gives size 1250, and later codes below 1250 need no resize. A
    // negative code skips this and throws from set.
    if (m_refs.size() <= code) {
      int maxCode = code > 0 ? code : 1;
      m_refs.setSize(maxCode + EXTRA_BUFFER_SZ);
    }
    // A repeated code overwrites the earlier entry.
    m_refs.set(code, ref);
  }

  /**
   * Returns the reference name in the list given its lookup code.
   * @param code Reference code key.
   * @returns The reference name.
   */
  public byte[] getName(int code) {
    // Unset slots return null; a code at or past the size throws ArrayIndexOutOfBoundsException.
    return (byte[])m_refs.get(code);
  }

  /**
   * Write out each of the existing references onto
   * the out stream.
   * @param out OutputStream for the dump File.
   *
   * @see OutputStream
   */
  public void dump(OutputStream out) throws IOException 
  {
    PrintWriter stream = new PrintWriter(out);
    Iterator     iter = m_refs.iterator();
    while (iter.hasNext()) {
      Object    ref = iter.next();
      if (ref != null) {
        // Writes only the name of each entry, one per line in code order. Empty slots are skipped.
        stream.println(new String((byte[])ref));
      }
    }
    // Flushed but not closed; the caller owns and closes the underlying stream.
    stream.flush();
  }

  /**
   * Returns an Iterator for the reference list.
   * @returns The iterator.
   */
  public Iterator iterator() {
    return m_refs.iterator();
  }

  /**
   * A vector containing the references objects.
   */
  Vector m_refs = new Vector();

  static final String id = "@(#) $RCSfile$ $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
  /**
   * Slack added on each resize so nearby higher codes do not force another setSize.
   */
  private static int EXTRA_BUFFER_SZ = 250;
}
