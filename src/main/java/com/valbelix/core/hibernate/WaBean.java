package com.valbelix.core.hibernate;

import com.valbelix.core.exception.WaBeanValidationException;

/**

  Interface which defines the isValid() method, used to check
  that all invariants on the object are respected.
  It throws a WaBeanValidationException when the object
  is not in a valid state.
  
  **/

public interface WaBean {
	
  /**
   * Returns nothing; a normal return means the object is valid.
   */
  public void isValid() throws WaBeanValidationException;
  
}
