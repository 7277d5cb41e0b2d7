package com.zalroto.DDServer.RefData;

/**
 * This class encapsulates a US state
 * object as well as the Canadian province object.
 *
 * @see BaseRef
 *
 * @(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $
 *
 **/
public class State extends BaseRef {
  static final String id = "@(#) $RCSfile$ everest $Revision: 786 $ $Date: 2009-05-05 15:41:14 -0700 (Tue, 05 May 2009) $";
  /**
   * Constructor.
   * 
   * @param code The state code value.
   * @param name The state name.
   * @param abbrev The state abbreviation or official state code.
   */
  public State(int code, String name, String abbrev) {
    // Leaves the parent unset; States.add sets it when the state is attached to a country.
    super(code, name, abbrev);
  }

    /**
   * Constructor in which state with back pointer to owner
	 * country is declared.
   * 
   * @param code The state code.
   * @param name The state name.
   * @param abbrev The state abbreviation or official state code.
   * @param country The Country parent object to this State object.
   */
  public State(int code, String name, String abbrev, Country country) {
    // Sets the owning country at construction instead of through States.add.
    super(code, name, abbrev, country);
  }

  @Override
  public String toString()
  {
      // An empty abbreviation is written as one space. StringTokenizer merges the two '|' in
      // code||name, which would make the name read as the abbreviation, and strip turns the space
      // back into an empty string on reload.
      String abb = new String(getAbbrev());
      abb = abb.equals("")?" ":abb;
      return getCodeString() + "|" + abb + "|" + new String(getName());
  }
}
