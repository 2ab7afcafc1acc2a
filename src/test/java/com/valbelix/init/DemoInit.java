package com.valbelix.init;

import com.valbelix.core.init.WaInit;

/** The test site's start-up class, created by InitSrvlt. */
public class DemoInit extends WaInit {
	public static String started = null;

	/**
	 * started stays null until doInit runs, then holds the webcontent.path property.
	 */
	protected void doInit() {
		started = config.getProperty("webcontent.path");
	}
}
