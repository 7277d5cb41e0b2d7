package com.zalroto.DDServer.RefData;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

/**
 * This class represents a list of state associations
 * with each country.  This list is aggregates each of
 * the Country classes that will join together any associations
 * of the State subclass.
 *
 * @see Countries
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class States {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";

  /**
   * Constructor.
   */
  public States(Countries countries) {
    m_countries = countries;
  }

  /**
   * This method adds a state to the list of existing states
   * associated with the specified country.
   * @param countryCode Country code key.
   * @param state The State object.
   */
  public void add(int countryCode, State state) {
    // Sets the parent link first, then stores the state in the country's children; this class
    // keeps no separate state list.
    BaseRef country = m_countries.get(countryCode);
    state.setParent(country);
    country.getChildren().add(state);
  }

  /**
   * Returns the state object given the country and state code.
   * @param countryCode Reference country code key.
   * @param stateCode Reference state code key.
   * @returns The BaseRef (State) object.
   */
  public BaseRef get(int countryCode, int stateCode) {
    BaseRef country = m_countries.get(countryCode);
    // Lookup goes through the country, so a state is found only with both its country code and its
    // state code.
    return country.getChildren().get(stateCode);
  }

  /**
   * Write out each of the existing references onto
   * the out stream.
   * @param out OutputStream for the dump File.
   *
   * @see OutputStream
   */
  public void dump(OutputStream out) throws IOException {
    // All countries' states go to the same stream, grouped by country in Countries' iteration
    // order. Null country slots are skipped.
    Iterator     iter = m_countries.iterator();
    while (iter.hasNext()) {
      BaseRef           ref = (BaseRef)iter.next();
      if (ref != null)
        ref.getChildren().dump(out);
    }
  }

  /**
   * The same Countries instance passed to the constructor, which RefData shares with Cities.
   */
  Countries getCountries() { return m_countries; }
  Countries m_countries;
}
