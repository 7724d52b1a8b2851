/*
 * Base for logging setups: it stores an optional LogContext, and the no-argument setContextValues
 * forwards it to the subclass implementation.
 */
package de.dalrivex.bootstrap.log;

public abstract class LogConfigurator {
  /** The context providing information for the log configuration, may be {@code null}. */
  protected final LogContext context;

  public LogConfigurator() {
    this(null);
  }

  public LogConfigurator(LogContext context) {
    this.context = context;
  }

  public final void setContextValues() {
    setContextValues(context);
  }

  public abstract void configure();

  public abstract void setContextValues(LogContext context);

}
