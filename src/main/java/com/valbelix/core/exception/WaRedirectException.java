package com.valbelix.core.exception;

/**

   This exception is to be thrown every time a redirection 
   must occur; it carries the target URI.
   
*/
public class WaRedirectException extends WaStopException  {

  private String URI = null;

  /**
   * The URI is stored as given; null is accepted without any check.
   */
  public WaRedirectException(String URI) {
   this.URI = URI;
  }
  public String getURI() {
    return this.URI;
  }
  public void setURI(String URI) {
    this.URI = URI;
  }

}
