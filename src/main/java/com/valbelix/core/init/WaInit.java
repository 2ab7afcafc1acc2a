package com.valbelix.core.init;

import com.valbelix.core.tools.WaConfigContext;
import com.valbelix.core.tools.WaProperties;

import org.apache.log4j.Logger;

/**

   WaInit should be the type of all classes in charge
   of initializing the framework once it has been 
   deployed. 
   The main configuration file of WaConfigContext is
   loaded in the config property and a logger is
   initialized for each instance; the constructor
   then calls doInit().
   All concrete subclasses should implement doInit()
   to handle bundles loading and stuff.
   
   @see WaConfigContext
   
   **/
public abstract class WaInit {
  protected WaProperties config;
  protected Logger logger;
  /**
   * doInit runs inside this constructor, before subclass field initialisers and constructor
   * bodies. Subclass fields are therefore still default-valued inside doInit.
   */
  public WaInit() {
    this.config = WaConfigContext.getInstance().getMainConfigFile();
    this.logger = Logger.getLogger(this.getClass());
    doInit();
  } 
  protected abstract void doInit();
}
