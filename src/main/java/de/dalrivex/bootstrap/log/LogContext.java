/*
 * Source of identity values that Log4jConfigurator copies into the MDC; a null return is recorded
 * as "n.a.".
 */
package de.dalrivex.bootstrap.log;

public interface LogContext {

  /**
   * @return the log user login
   */
  String getUserLogin();

  /**
   * @return the log user
   */
  String getUserCode();

  /**
   * @return the id of the triggering caller (parent process)
   */
  String getCallerID();

  /**
   * @return the PID of the client process
   */
  String getPID();
}
