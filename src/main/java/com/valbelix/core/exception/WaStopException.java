package com.valbelix.core.exception;

/**

   Base class to stop process execution and go directly to
   finishing operations.
 
*/
public class WaStopException extends Throwable {

  /**
   * Extends Throwable, not Exception, so catch (Exception) blocks never intercept it.
   */
  public WaStopException() {
  }
  public WaStopException(String message) {
    super(message);
  }
  public WaStopException(Throwable cause) {
    super(cause);
  }
  public WaStopException(String message, Throwable cause) {
    super(message, cause);
  }

}
