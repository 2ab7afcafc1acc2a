/*
 * Servlet that, at start, sets up the shared configuration context and then creates one instance
 * of each class in the com.valbelix.init package whose direct superclass is WaInit. Those classes
 * are found by listing compiled class files under the build.path setting. Its GET and POST
 * handlers both go to one method that only writes a trace line.
 */
package com.valbelix.core.srvlt;

import com.activeidea.utils.StringTools;
import com.valbelix.core.init.WaInit;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;
import com.valbelix.core.tools.WaProperties;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class InitSrvlt extends HttpServlet 
{

	protected Logger logger = null;
	
	/**
	 * Srvlt init
	 *
	 * @param config
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			// A failure here stops the start, with its cause, as nothing works without the context.
			WaConfigContext.init(config.getServletContext());
		} catch (Exception e) {
			System.out.println("WaFramework : Unable to instantiate ConfigContext");
			throw new ServletException("Unable to instantiate ConfigContext", e);
		}
		logger = Logger.getLogger(Util.getClassShortName(this.getClass()));

		// The context must be initialised first, as the main configuration file read here comes
		// from it.
		WaProperties configFile = WaConfigContext.getInstance().getMainConfigFile();

		try {
			// guess package
			String packageName = "com.valbelix.init";
			String packagePath = configFile.getProperty("build.path") + "/classes/";
			String packagePathSpec = StringTools.replace(".", "/",packageName);
			String fullPath = packagePath + packagePathSpec;

			File packageDir = new File(fullPath);
			// File.list returns null when the path is not a readable directory, so a missing
			// classes folder simply skips the scan.
			String[] files = packageDir.list();
			if (files != null) {
				for (String filename : files) {
					// Only ".class" entries are classes to load
					if (!filename.endsWith(".class")) {
						continue;
					}
					// Drops the six characters of ".class": "AppInit.class" gives "AppInit".
					String classPart = filename.substring(0, filename.length() - 6); // removes .class
					Class<?> c = Class.forName(packageName + "." + classPart);
					// Only direct subclasses qualify; a class extending a WaInit subclass is
					// skipped, and each match needs a public no-argument constructor.
					if (c.getSuperclass() == WaInit.class) {
						c.getConstructor().newInstance();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		performTask(req, resp);
	}

	public void doPost (HttpServletRequest req,HttpServletResponse resp) throws ServletException, IOException
	{
		performTask(req, resp);
	}

	private void performTask(HttpServletRequest req,HttpServletResponse resp) {
		System.out.println("DoSrvlt - trace");
	}


}
