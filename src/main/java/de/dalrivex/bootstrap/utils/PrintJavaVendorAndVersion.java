/*
 * Prints the JVM's vendor, version and specification version to standard output, one name=value
 * line each.
 */
package de.dalrivex.bootstrap.utils;

import java.io.PrintStream;

public class PrintJavaVendorAndVersion {

	public static void main(String[] args) {
		printSystemProperty(System.out, "java.vendor");
		printSystemProperty(System.out, "java.version");
		printSystemProperty(System.out, "java.specification.version");
	}

	private static void printSystemProperty(PrintStream ps, String name) {
		// An unset property prints as name=null, because string concatenation turns null into that
		// text.
		ps.println(name + "=" + System.getProperty(name));
	}

}
