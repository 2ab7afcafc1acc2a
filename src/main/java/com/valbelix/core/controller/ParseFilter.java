package com.valbelix.core.controller;

import com.activeidea.utils.Misc;
import com.activeidea.utils.NewMultipartWrapper;
import com.activeidea.utils.StringTools;
import com.valbelix.core.exception.WaActionException;
import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.mls.MLS;
import com.valbelix.core.tools.Forward;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.Util;
import com.valbelix.core.tools.WaConfigContext;
import com.valbelix.core.tools.WaProperties;
import com.valbelix.core.tools.WaRequestContext;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * 
 * classe de filtrage de parsing 
 *
 */
public class ParseFilter implements Filter {
	protected Logger logger = null;

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		String URI = null;
		try {
			boolean isMultiPart = false;
			NewMultipartWrapper multirequest = null;
			
			//La class ParseFilter est un point de contrôle centrale de la requette.
			//On vérifie donc ici si cette requette est de type "multipart".
			//si c'est le cas, on les parse en créant un NewMultipartWrapper qui contiendra les paramètres de la requette + les fichiers stockés dans le répertoire temporaire d'upload
			if (Misc.isMultipart((HttpServletRequest) req)) {
				// The limit is read in megabytes and defaults to 1. For example, a value of 5
				// gives 5*1024*1024 = 5242880 bytes.
				String upload_rootpath = 	WaConfigContext.getInstance().getMainConfigFile().getProperty("uploadtmp.rootpath");
				int upload_maxsize = StringTools.toInt(WaConfigContext.getInstance().getMainConfigFile().getProperty("uploadtmp.maxsize"),1);
				multirequest = new NewMultipartWrapper((HttpServletRequest) req, upload_rootpath , upload_maxsize*1024*1024);
				isMultiPart = true;
			}
			
			((HttpServletResponse)resp).setHeader( "Expires", "Mon, 26 Jul 1997 05:00:00 GMT" );
			((HttpServletResponse)resp).setHeader( "Cache-Control", "private, no-cache, must-revalidate, no-store" );
			((HttpServletResponse)resp).setHeader( "Pragma", "no-cache" );

			//Récupération de la requette en fonction de son type (multipart ou non)
			URI = ((HttpServletRequest)(isMultiPart?multirequest:req)).getRequestURI();

			// A rewritten URL, when present, takes priority over the request URI; its query string
			// is dropped. For example, "/a/b?x=1" becomes "/a/b".
			if (req.getAttribute("rewrittenUrl") != null){
				URI = (String)req.getAttribute("rewrittenUrl");
				int pos = URI.indexOf('?');
				
				if (pos > 0){
					URI = URI.substring(0, pos);
				}
			}
			
			logger.debug("New request(id:"+req.hashCode()+") with URI " + URI);
			
			//Gestion des erreurs 403
			boolean isJSP = URI.length() > 4 && ".jsp".equals(URI.substring(URI.length() - 4));
	
	        if (isJSP) {
	        	Forward.e403((HttpServletRequest)(isMultiPart?multirequest:req), (HttpServletResponse) resp,"Direct access denied");
	        } else {
	        	doParse((HttpServletRequest)(isMultiPart?multirequest:req),(HttpServletResponse) resp,chain);
	        }

		} finally {
			try {
				HibernateUtil.closeSession();
			} catch (WaFatalHibernateException e) {
				logger.error("Error closing Hibernate session", e);
				throw new ServletException(e);
			}
			logger.debug("End of request(id:"+req.hashCode()+") treatment with URI " + URI);
		}
	}
	
	public void doParse(HttpServletRequest req, HttpServletResponse resp,FilterChain chain) throws ServletException, IOException {

		try {

			//Analyse de l'uri
			URLParser.parse(req, resp);
			
			//On binde WaRequestContext à la requette courrante
			WaRequestContext.initLocalInstance(req,resp);
			
			//On binde la variabe config
			WaProperties config = WaConfigContext.getInstance().getMainConfigFile();
			req.setAttribute("config",config);

			chain.doFilter(req, resp);

		} catch (WaActionException e) {
			Forward.e404(req, resp,e.getMessage());
			return;
		} finally {
			try {
				// Cleanup errors are ignored so that they cannot hide the outcome of the request.
				WaRequestContext.releaseLocalInstance();
				MLS.closeInstance();
			}catch(Exception e){
			}
		}
	}
		
	public void init(FilterConfig config) throws ServletException {
		try {
			//On initialise ConfigContext
			WaConfigContext.init(config.getServletContext());
		}catch(Exception e){
			System.out.println("WaFramework : Unable to instantiate ConfigContext");
		}

		//Récupération du logger
		logger = Logger.getLogger(Util.getClassShortName(this.getClass()));

	}
}
