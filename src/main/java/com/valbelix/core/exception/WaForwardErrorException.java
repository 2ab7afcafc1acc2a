package com.valbelix.core.exception;

/** This exception is to be thrown when you want to stop an action processing
    and forward the default failure view. */
public class WaForwardErrorException extends WaStopException {

  /**
   * Being a WaStopException, it passes through catch (Exception) blocks.
   */
  public WaForwardErrorException() {
  }
  public WaForwardErrorException(String message) {
    super(message);
  }

}
