package com.valbelix.core.exception;

/**

   This exception is to be thrown every time the processing must
   go on with another action; it carries the target site, module
   and action.
   
*/
public class WaForwardException extends WaStopException  {

  private String site = null;
  private String module = null;
  private String action = null;

  /**
   * All three are kept as given. None is checked, so any of them may be null.
   */
  public WaForwardException(String site, String module, String action) {
   this.site = site;
   this.module = module;
   this.action = action;
  }
  public String getSite() {
    return this.site;
  }
  public String getModule() {
    return this.module;
  }
  public String getAction() {
    return this.action;
  }

}
