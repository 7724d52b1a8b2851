/*
 * Prints the system class loader's classpath, parent loaders' entries first, joined by the path
 * separator, with no trailing newline.
 */
package de.dalrivex.bootstrap.utils;

import java.net.URLClassLoader;

public class PrintClassPath {

  public static void main(String[] args) {
    ClassLoader sys = ClassLoader.getSystemClassLoader();
    // If the system loader is not a URLClassLoader, nothing is printed.
    if (sys instanceof URLClassLoader) {
      System.out.print(ClassPathTools.getURLClassPath((URLClassLoader) sys));
    }
  }
}
