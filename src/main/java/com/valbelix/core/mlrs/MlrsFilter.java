/*
 * Servlet filter that maps public URIs to internal ones using MLRS mappings, active only when the
 * main config property mlrs.isactive is "1". The path, minus the waRoot prefix, is looked up in
 * the MlrsUrlUtils cache and then in the MlrsUrl table inside a HibernateUtil transaction. A
 * current mapping (status 200) stores the internal URL in the "rewrittenUrl" request attribute and
 * continues the chain. An old mapping (301) redirects to the current public URL for the same
 * internal URL and discriminant. With no mapping, the path is treated as an internal URL and
 * redirected to its public form when one exists. The discriminant is set or computed through
 * MlrsRules, loaded by name at runtime.
 */
package com.valbelix.core.mlrs;

import com.activeidea.utils.StringTools;
import com.activeidea.utils.ws.AppMain;
import com.valbelix.core.hibernate.HibernateUtil;
import com.valbelix.core.tools.URLParser;
import com.valbelix.core.tools.WaConfigContext;
import com.valbelix.core.tools.WaProperties;
import com.valbelix.core.tools.WaRequestContext;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/** Rewrites or redirects urls using the MLRS mappings, with a discriminant on the uri */
public class MlrsFilter implements Filter {
	private Logger logger = null;
	private AppMain app = null;
	private WaProperties properties = null;

	/**
	 * A failure in WaConfigContext.init is only printed, so initialisation continues. Any failure
	 * while getting AppMain, the config or the logger is rethrown as ServletException.
	 */
	public void init(FilterConfig config) throws ServletException {
		try {
	      try {  		   	  
	        WaConfigContext.init(config.getServletContext());
	      } catch (Exception e) {
	        System.out.println("WaFramework : Unable to instantiate ConfigContext");
	      }			
			
			app = AppMain.getInstance(config.getServletContext());
			properties = WaConfigContext.getInstance().getMainConfigFile();
			this.logger = app.getLogger("MlrsFilter");
			this.logger.info("Filter MlrsFilter initialized.");
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException(e);
		}
	}

	public void destroy() {
	}

	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws ServletException, IOException {
		// The flag is read from the config on every request rather than from the properties field.
		String isMLRSactive = WaConfigContext.getInstance().getMainConfigFile().getProperty("mlrs.isactive");
		if (!"1".equals(isMLRSactive)) {
			chain.doFilter(req, resp);
		}
		else {
            boolean rewrite = false;
            boolean redirectold = false;
			String uri = ((HttpServletRequest) req).getRequestURI();
			// "_reloadmlrs" anywhere in the path or the query string empties the mapping cache
			// before this request is resolved.
			if (uri.contains("_reloadmlrs") || StringTools.nullFree(((HttpServletRequest) req).getQueryString()).contains("_reloadmlrs")) {
				try {
					this.logger.info("====== Clearing MLRS...");
					MlrsUrlUtils.getInstance().clearHashtable();
					this.logger.info("====== MLRS cleared");
				} catch (Exception e) {
					this.logger.error("Error clearing MLRS: ",e);
				}
			}
			// For example, with waRoot "/site", "/site/fr/page" becomes "/fr/page", which is the
			// key used for both the cache and the database.
			if ( uri.startsWith(app.getwaRoot()) ) {
			    uri = uri.substring(app.getwaRoot().length());
			}			
				this.logger.info("====== In MlrsFilter: "+uri);
			try {
				HttpServletResponse response = (HttpServletResponse) resp;				
				
				String urlRewrited = null;
				String uriStatus = null;
				// As used here, the cached entry holds the internal URL at [0], the status at [1]
				// and the discriminant at [2].
				String[] urlTbl = MlrsUrlUtils.getInstance().getUrlInternalInfo(uri);
				if(urlTbl != null) {
					urlRewrited = urlTbl[0];
					this.logger.info("== Got "+urlRewrited+" from "+uri);
					uriStatus = urlTbl[1];
                    // The status defaults to 0 when unparsable, so neither rewrite nor redirect is
                    // set.
                    if(StringTools.toInt(urlTbl[1], 0) == 200) {
                        rewrite = true;
                    }
                    else if(StringTools.toInt(urlTbl[1], 0) == 301) {
                        redirectold = true;
                    }					
					
					// Client-specific MLRS rules
					Class rulesClass = Class.forName("com.valbelix.core.mlrs.MlrsRules");
					Object rules = rulesClass.getConstructor().newInstance();
					Method method = rulesClass.getMethod("setDiscriminant", String.class, HttpServletRequest.class);
					// The cached discriminant is handed to MlrsRules together with the request, so
					// the rules can act on the request before the rewrite happens.
					method.invoke(rules, urlTbl[2], req);
					
				}
                // A cache miss or an empty cached internal URL falls back to the database.
                if (urlRewrited == null || urlRewrited.length() <= 0) 
                {
                    this.logger.info("== URI not found in hashtable, load it from DB : "+uri);
					Session hSession = null;			
					try {
						HibernateUtil.beginTransaction();
						hSession = HibernateUtil.getSession();
						MlrsUrl mu = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.urlExternal=:urlext and mu.isCurrenturl=1").setString("urlext", uri).setMaxResults(1).uniqueResult();
						if(mu != null) {
							urlRewrited = mu.getUrlInternal();
							uriStatus = "200";
                            rewrite = true;
						}
						else {
							// No current mapping exists, so look for an old one (isCurrenturl=0)
							// to redirect from.
							mu = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.urlExternal=:urlext and mu.isCurrenturl=0").setString("urlext", uri).setMaxResults(1).uniqueResult();
                            if (mu != null) // old redirect path
                            {
                            	// The current public URL for the old mapping is looked up under
                            	// the key "internal|discriminant". On a miss the database is
                            	// queried and the result cached.
                            	String newurlRewrited = MlrsUrlUtils.getInstance().getUrlExternalFromInternal(mu.getUrlInternal()+"|"+mu.getDiscriminant());
                                if (newurlRewrited == null) {
                                    MlrsUrl muFromDb = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.isCurrenturl =true and mu.urlExternal is not null and mu.urlInternal = :urlint and mu.discriminant = :discriminant").setString("urlint", mu.getUrlInternal()).setString("discriminant", mu.getDiscriminant()).setMaxResults(1).uniqueResult();
                                    if(muFromDb != null) {
                                    	newurlRewrited = muFromDb.getUrlExternal();
                                    	MlrsUrlUtils.getInstance().putUrlExternal(mu.getUrlInternal(), mu.getDiscriminant(), muFromDb.getUrlExternal());
                                    }
                                }
                                
                                // When no current public URL exists, the old mapping's internal
                                // URL is served directly with status 200 instead of redirecting.
                                if (newurlRewrited != null) 
                                {
                                    urlRewrited = newurlRewrited;
                                    uriStatus = "301";
                                    redirectold = true;
                                }
                                else {
                                    urlRewrited = mu.getUrlInternal();
                                    uriStatus = "200";
                                    rewrite = true;
                                }                                
                            }
						}
						if (urlRewrited != null && urlRewrited.length() > 0) {
							// Client-specific MLRS rules
							if(mu != null && rewrite){
								Class rulesClass = Class.forName("com.valbelix.core.mlrs.MlrsRules");
								Object rules = rulesClass.getConstructor().newInstance();
								Method method = rulesClass.getMethod("setDiscriminant", String.class, HttpServletRequest.class);
								method.invoke(rules, mu.getDiscriminant(), req);
							}
							this.logger.info("== Save URI in Hashtable: "+uri+" -> "+urlRewrited + " Status=" + uriStatus);						
							// The result is cached under the public URI, together with its status
							// and discriminant, so later requests skip the database.
							MlrsUrlUtils.putUrlInternal(uri, urlRewrited, uriStatus, mu!=null?mu.getDiscriminant():"");
						}
						else {
							this.logger.info("== URI not found in DB: "+uri);
                            // The 404 case is not cached. urlRewrited becomes the URI itself with
                            // both flags false, which sends the request into the
                            // internal-to-public redirect branch below.
                            urlRewrited = uri;
                            uriStatus = "404";
						}					
						HibernateUtil.commitTransaction();		        
					} 
					catch (Exception e) {
						// On any database error the transaction is rolled back. urlRewrited may
						// then still be null, in which case the request goes straight down the
						// chain.
						HibernateUtil.rollbackTransaction();
						this.logger.error("error during UrlRewriting doFilter with connection "+uri,e);
					}
				}
                if ( urlRewrited != null && urlRewrited.length() > 0)
                {
    				if (rewrite && urlRewrited != null && urlRewrited.length() > 0) 
                    {
    					this.logger.debug("== Size Hashtable UrlInternal : " + MlrsUrlUtils.getInstance().sizeTblUrlInternal() + " status : " + uriStatus);
                        this.logger.info("== DO: rewrite url "+uri+" to "+urlRewrited);
						// Downstream code reads this attribute to serve the internal page, while
						// the browser keeps the public URL.
						req.setAttribute("rewrittenUrl", urlRewrited);
					}
					else 
                    {
                        if (redirectold && urlRewrited != null && urlRewrited.length() > 0) 
                        {
                            // A trailing "?" is removed before the request's query string is
                            // appended. For example, "/new-page?" with query "a=1" gives
                            // "/new-page?a=1".
                            if (urlRewrited.endsWith("?")) {
                                urlRewrited = urlRewrited.substring(0, urlRewrited.length()-1);
                            }
                            response.setStatus(301);
                            // Add existing CGI param if no params in rewrited url
                            String extParams = ((HttpServletRequest)req).getQueryString();
                            if (extParams != null)
                            {
                                urlRewrited += "?" + extParams;
                            }
                            // Now load the new url
                            response.addHeader("location",app.getwaRoot()+urlRewrited);
                            this.logger.info("== DO : redirect old url " + uri + " to new one " + urlRewrited);
                            // The response now carries a 301 and a location header under waRoot,
                            // so the chain is not called.
                            return;
                        }
						// The request is parsed and the WaRequestContext initialised before
						// MlrsRules computes the discriminant for this URI.
						URLParser.parse((HttpServletRequest)req, (HttpServletResponse)resp);
						WaRequestContext.initLocalInstance((HttpServletRequest)req, (HttpServletResponse)resp);							
						
						// Client-specific MLRS rules
						String discriminant = null;
						Class rulesClass = Class.forName("com.valbelix.core.mlrs.MlrsRules");
						Object rules = rulesClass.getConstructor().newInstance();
						Method method = rulesClass.getMethod("getDiscriminant", String.class);
						discriminant = (String)method.invoke(rules, new Object[] {uri});
						// This is a reverse lookup that checks whether the path is an internal URL
						// that has a current public form, using the key "uri|discriminant".
						String uriExternal = MlrsUrlUtils.getInstance().getUrlExternalFromInternal(uri+"|"+discriminant);
						if (uriExternal == null) {
							Session hSession = null;
							MlrsUrl muFromDb = null;
							try {
								HibernateUtil.beginTransaction();
								hSession = HibernateUtil.getSession();
								muFromDb = (MlrsUrl) hSession.createQuery("select mu from MlrsUrl mu where mu.isCurrenturl =true and mu.urlExternal is not null and mu.urlInternal = :urlint and mu.discriminant = :discriminant").setString("urlint", uri).setString("discriminant", discriminant).setMaxResults(1).uniqueResult();
								HibernateUtil.commitTransaction();
							}
							catch (Exception e) {
								HibernateUtil.rollbackTransaction();
								this.logger.info("error", e);
							}
							// A database hit is cached so the next reverse lookup for this
							// internal URL and discriminant is answered from memory.
							if(muFromDb != null) {
								uriExternal = muFromDb.getUrlExternal();
								MlrsUrlUtils.getInstance().putUrlExternal(muFromDb.getUrlInternal(), muFromDb.getDiscriminant(), muFromDb.getUrlExternal());
							}
						}
						
						this.logger.info("== uriExternal : "+uriExternal);
						// When no public form exists, the request falls through unchanged to the
						// next filter.
						if (uriExternal != null) {
							
							if ( uriExternal.endsWith("?")){
								uriExternal = uriExternal.substring(0, uriExternal.length()-1);
							}
							// Go to the url
							response.setStatus(301);
							// Add existing CGI param if no params in rewrited url
							String extParams = ((HttpServletRequest)req).getQueryString();
							if (extParams!=null){
								uriExternal += "?"+extParams;
							}
							// Now load the new url
							response.addHeader("location",app.getwaRoot()+uriExternal);					
							
							this.logger.info("== DO : redirect "+uri+" to "+app.getwaRoot()+uriExternal);
							return;
						}
					}
				}
			}
			catch (Exception e){
				// Any failure is logged and the request still continues down the chain. An
				// attribute or status set before the failure stays in place.
				this.logger.error("error during UrlRewriting doFilter "+uri, e);
			}
			this.logger.info("== Go to next filter");
			chain.doFilter(req, resp);
		}
	}
}
