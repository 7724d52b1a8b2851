package de.dalrivex.example;

import de.dalrivex.bootstrap.diag.DiagTrigger;
import de.dalrivex.bootstrap.log.EnvLogContext;
import de.dalrivex.bootstrap.log.Log4jConfigurator;

import org.apache.log4j.Logger;

/**
 * Example of the bootstrap library, started through the Starter (see the README): configures
 * logging, logs its arguments and ends in a diag report.
 */
public class Hello {

  /** Listed in the diag report's member dump. */
  public String[] arguments;

  public static void main(String[] args) {
    new Log4jConfigurator(new EnvLogContext()).configure();
    Logger log = Logger.getLogger(Hello.class);
    for (String arg : args) {
      log.info("argument: " + arg);
    }
    Hello hello = new Hello();
    hello.arguments = args;
    DiagTrigger.throwDiag("example ends in a diag", hello);
  }
}
