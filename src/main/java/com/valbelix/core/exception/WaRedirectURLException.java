package com.valbelix.core.exception;

/**

   This exception is to be thrown every time a redirection 
   to a full URL must occur (no URL rewriting).
   
*/
public class WaRedirectURLException extends WaStopException  {

  private String URL = null;

  /**
   * The URL is kept as given, without rewriting or checks.
   */
  public WaRedirectURLException(String URL) {
   this.URL = URL;
  }
  public String getURL() {
    return this.URL;
  }

}
