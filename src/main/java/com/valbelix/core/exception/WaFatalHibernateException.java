package com.valbelix.core.exception;

/**

   This exception is to be thrown every time an exception occurs
   in data access which can lead the application to stand stil or
   have a wrong behaviour (i.e. : constraint violation, ...)
   
   Exemple : 
   QueryException
   IllegalStateException
   TransientObjectException
   NonUniquObjectException
   ...

*/
public class WaFatalHibernateException extends Exception {

  /**
   * HibernateUtil wraps HibernateException and other failures in this checked type, so its callers
   * must catch or declare it.
   */
  public WaFatalHibernateException() {
  }
  public WaFatalHibernateException(String message) {
    super(message);
  }
  public WaFatalHibernateException(Throwable cause) {
    super(cause);
  }

}
