package com.valbelix.core.hibernate;

import com.valbelix.core.exception.WaFatalHibernateException;
import com.valbelix.core.tools.WaConfigContext;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;

/** Class qui gere la connexion aux bases
 */
public class HibernateUtil {
  private static Logger log = Logger.getLogger(HibernateUtil.class);
  private static Configuration configuration;
  private static SessionFactory sessionFactory;

  /**
   * One Session and one Transaction per thread. Each stays bound to its thread until closeSession
   * or commit/rollback unbinds it, which matters on pooled request threads.
   */
  private static final ThreadLocal threadSession = new ThreadLocal();
  private static final ThreadLocal threadTransaction = new ThreadLocal();
  
  // Create the initial SessionFactory from the default configuration files
  static {
    // Runs once when the class loads. Any failure becomes ExceptionInInitializerError, after which
    // this class cannot be used (later uses get NoClassDefFoundError).
    try {
      log.debug("Loading Hibernate properties from the hibernate.cfg.xml file found in the classpath");
      configuration = new Configuration().configure();
      log.debug("Hibernate property hibernate.connection.url="+configuration.getProperty("hibernate.connection.url"));
      log.debug("Hibernate property hibernate.connection.datasource="+configuration.getProperty("hibernate.connection.datasource"));
      log.debug("Hibernate property hibernate.connection.driver_class="+configuration.getProperty("hibernate.connection.driver_class"));
      
      // Looking for external configuration file
      Properties localConfig = WaConfigContext.getInstance().getConfigFile("hibernate");
      if ( localConfig!=null && localConfig.size()>0 ){
    	  log.debug("Adding Hibernate properties from the hibernate.cfg file");
          // The external properties are added after hibernate.cfg.xml, so a key present in both
          // takes the external value.
          configuration.addProperties( localConfig );
          log.debug("Hibernate property hibernate.connection.url="+configuration.getProperty("hibernate.connection.url"));
          log.debug("Hibernate property hibernate.connection.datasource="+configuration.getProperty("hibernate.connection.datasource"));
          log.debug("Hibernate property hibernate.connection.driver_class="+configuration.getProperty("hibernate.connection.driver_class"));
      }      
      
      sessionFactory = configuration.buildSessionFactory();
    } catch (Throwable ex) {
      log.error("Building SesssionFactory failed.", ex);
      throw new ExceptionInInitializerError(ex);
    }
  }
  public static Configuration getConfiguration() {
    return configuration;
  }
  public static SessionFactory getSessionFactory() {
    return sessionFactory;
  }
  /**
   * Rebuild the SessionFactory with the static Configuration.
   *
   * @throws WaFatalHibernateException
   */
  public static void rebuildSessionFactory() throws WaFatalHibernateException {
    // Locked on the class so concurrent rebuilds replace the factory one at a time. If building
    // fails, the old factory stays in place and the failure is wrapped.
    synchronized (HibernateUtil.class) {
      try {
        SessionFactory old = sessionFactory;
        sessionFactory = getConfiguration().buildSessionFactory();
        // the replaced factory releases its connections and caches
        old.close();
      } catch (Exception ex) {
        throw new WaFatalHibernateException(ex);
      }
    }
  }
  /**
   * Retrieves the current Session local to the thread.
   * <p/>
   * If no Session is open, opens a new Session for the running thread.
   *
   * @return Session
   * @throws WaFatalHibernateException
   */
  public static Session getSession() throws WaFatalHibernateException {
    return getSession(true);
  }
  /**
   * Retrieves the current Session local to the thread.
   * <p/>
   * If no Session is open, opens a new Session for the running thread,
   * in case the parameter <code>create</code> is set to <code>True</code>.
   *
   * @param create a boolean flag: set to <code>False</code>indicating
   *                          that this method should not open
   *                          a new session in case the current one is null.
   * @return Session
   * @throws WaFatalHibernateException
   */
  public static Session getSession(boolean create) throws WaFatalHibernateException {
    // A bound Session that is closed or disconnected counts as absent. With create false it is
    // returned as is, which may be null or closed.
    Session s = (Session) threadSession.get();
    if ((s == null || !s.isOpen() || !s.isConnected()) && create) {
			// Up to three attempts, and the whole factory is rebuilt after each failure. The last
			// failure becomes the cause of the thrown exception. A failing rebuild ends the
			// retries at once with its own exception.
			int REQUEST_RETRY = 3;
			HibernateException cause = null;
			for (int i = 0; i < REQUEST_RETRY; i++) {
				try {
					log.debug("(Re-)Opening new Session for this thread");
					s = getSessionFactory().openSession(new WaHibernateInterceptor());					
					threadSession.set(s);
					return s;
				} catch (HibernateException ex) {
					cause = ex;
					rebuildSessionFactory();
				}
			}
			throw new WaFatalHibernateException(cause);
    }
    return s;
  }
  /**
   * Closes the Session local to the thread.
   *
   * @throws WaFatalHibernateException
*/
  public static void closeSession() throws WaFatalHibernateException {
    try {
      Session s = (Session) threadSession.get();
	  // Unbound before flushing, so even if flush or close fails the next getSession opens a new
	  // Session. Those failures are only logged, never thrown.
	  threadSession.set(null);
      if (s != null && s.isOpen()) {
        try {
          log.debug("Flushing Session of this thread");
          s.flush();
          log.debug("Closing Session of this thread");
          s.close();
        } catch (Exception e) {log.debug("Error closing session",e);}
      }
    } catch (HibernateException ex) {
      throw new WaFatalHibernateException(ex);
    }
  }
  /**
   * Starts a new database transaction in the running thread.
   * <p/>
   * Only starts a new database transaction if none is currently in progress.
   *
   * @throws WaFatalHibernateException
 */
  public static void beginTransaction()  throws WaFatalHibernateException {
    // Re-entrant: while a transaction is bound, a further call starts nothing. Nested begin/commit
    // pairs therefore share one transaction, and the first commit ends it.
    Transaction tx = (Transaction) threadTransaction.get();
    try{
      if (tx == null) {
        log.debug("Starting new database transaction in this thread");
        tx = getSession().beginTransaction();
        threadTransaction.set(tx);
      }
    }catch(HibernateException ex){
      throw new WaFatalHibernateException(ex);
    }
  }
  /**
   * Commits the database transaction of the running thread.
   *
   * @throws WaFatalHibernateException
*/
  public static void commitTransaction()  throws WaFatalHibernateException {
    Transaction tx = (Transaction) threadTransaction.get();
    try {
      // A transaction already committed or rolled back through its Transaction object is just
      // unbound.
      if ( tx != null && !tx.wasCommitted()&& !tx.wasRolledBack() ){
        log.debug("Committing database transaction of this thread");
        tx.commit();
      }
      threadTransaction.set(null);      
    } catch (HibernateException ex) {
      // The transaction is still bound here, so it is rolled back before the commit failure is
      // rethrown. A failure inside rollbackTransaction replaces the original exception.
      rollbackTransaction();
      throw new WaFatalHibernateException(ex);
    }
  }
  /**
   * Rolls back the database transaction of the running thread.
   *
   */
  public static void rollbackTransaction() throws WaFatalHibernateException {    
    Transaction tx = (Transaction) threadTransaction.get();
    try {
      // Unbound first, so even a failing rollback leaves the thread free to begin a new
      // transaction.
      threadTransaction.set(null);
      if (tx != null && !tx.wasCommitted()&& !tx.wasRolledBack()) {
          log.debug("Trying to rollback database transaction of this thread");
          try {
              // Flush failures are only logged and do not prevent the rollback.
              getSession(false).flush();
          } catch (HibernateException e) {
              log.debug("Error during flush", e);
          }
        tx.rollback();
      }      
    } catch (HibernateException ex) {
      throw new WaFatalHibernateException(ex);
    } 
  }
  /**
   * To be used in case of read-only page / form use of hibernate
   *
   */
  public static void evictList(Session hSession, List list) {
	// Null session or list does nothing. clear() then detaches every entity in the Session, not
	// only those in the list.
	if(hSession != null && list != null){
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			hSession.evict(iterator.next());
		}
		hSession.clear();
	}
  }
  /**
   * To be used in case of read-only page / form use of hibernate
   *
   */
  public static void setReadOnlyList(Session hSession, List list) {
	// Null session or list does nothing. Unlike evictList, the entities stay attached to the
	// Session.
	if(hSession != null && list != null){
		Iterator iterator = list.iterator();
		while(iterator.hasNext()){
			hSession.setReadOnly(iterator.next(), true);
		}
	}
  }  
}
