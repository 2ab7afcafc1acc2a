package com.valbelix.core.exception;

/**

   This kind of exception is to be used in case a generic (management) 
   error occurs in an Action execution and such an error does not imply 
   application errors. 

   *WARNING:* Use this exception with care!

   **/
public class WaActionException extends Exception {
	
  /**
   * Checked exception, so callers must catch or declare it; each constructor passes straight
   * through to Exception.
   */
  public WaActionException() { }
  public WaActionException(String message) {
    super(message);
  }
  public WaActionException(Throwable cause) {
    super(cause);
  }
  public WaActionException(String message, Throwable cause) {
    super(message, cause);
  }

}
