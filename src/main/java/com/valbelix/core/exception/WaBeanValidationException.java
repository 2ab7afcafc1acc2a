package com.valbelix.core.exception;

import java.util.LinkedHashMap;
import java.util.Map;

/** This exception is to be used to indicate that a problem occured during
   validation. Each entry added with the addMessage method is kept, in
   insertion order, as a property name / message pair.
   */
public class WaBeanValidationException extends Exception {

  private Map<String, String> messages;

  public WaBeanValidationException() {
	  messages = new LinkedHashMap<String, String> ();
  }

  /**
   * A second message for the same property replaces the first but keeps that property's original
   * position in the order.
   */
  public void addMessage(String property , String message) {
    this.messages.put(property, message);
  }

  /**
   * Returns the live map, not a copy, so changes by callers alter this exception.
   */
  public Map<String, String> getMessages() {
    return this.messages;
  }  

}
