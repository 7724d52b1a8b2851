/*
 * Supplies LogContext values straight from process environment variables; each getter returns null
 * when its variable is unset.
 */
package de.dalrivex.bootstrap.log;

public class EnvLogContext implements LogContext {

  @Override
  public String getCallerID() {
    return System.getenv("AUFRUFERNR");
  }

  @Override
  public String getPID() {
    return System.getenv("PPID");
  }

  @Override
  public String getUserCode() {
    return System.getenv("AUZEICHEN");
  }

  @Override
  public String getUserLogin() {
    return System.getenv("LOGNAME");
  }

}
