/*
 * Builds the top-level class loader from a fixed, ordered list of classpath sources: CLASSPATH0,
 * the tools JAR if found, home-directory classpath files, mandant files when in a mandant, the
 * current directory, custom files, then CLASSPATH1. A URLClassLoader searches its URLs in order,
 * so when two sources contain the same class, the earlier source wins.
 */
package de.dalrivex.bootstrap.loader;

import de.dalrivex.bootstrap.utils.ClassPathTools;
import de.dalrivex.bootstrap.utils.Misc;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"checkstyle:DesignForExtension", "checkstyle:HideUtilityClassConstructor"})
public final class AbasSystemClassLoader extends AbasURLClassLoader {

  /**
   * Instantiates the {@code AbasSystemClassLoader}.
   *
   * @param parent the parent classloader
   */
  public AbasSystemClassLoader(ClassLoader parent) {
    // The URL list is gathered once here, when the loader is constructed.
    this("AbasSystemClassLoader", AbasSystemClassLoader.getBaseSystemURLs(), parent);
  }

  public AbasSystemClassLoader(String name, URL[] urls, ClassLoader parent) {
    super(name, urls, parent);
  }

  private static URL[] getBaseSystemURLs() {
    List<URL> urlList = new ArrayList<URL>(50);


    // The CLASSPATH0 entries come first and therefore take precedence over everything read from
    // the classpath files.
    ClassPathTools.addAllURLsToList(ClassPathTools.getURLsFromClassPath(ClassPathTools.CLASSPATH0), urlList);

    URL javaTools = ClassPathTools.getToolsJAR();
    if (javaTools != null) {
      urlList.add(javaTools);
    }
    ClassPathTools.addAllURLsToList(getThirdPartyHomedirURLs(), urlList);

    ClassPathTools.addAllURLsToList(getAntHomedirURLs(), urlList);

    ClassPathTools.addAllURLsToList(getS3HomedirURLs(), urlList);

    // The S3 mandant entries are read only inside a mandant and are placed before the current
    // directory, while the custom mandant entries follow it.
    if (Misc.IS_IN_MANDANT) {
      ClassPathTools.addAllURLsToList(getS3MandantURLs(), urlList);
    }

    // the order of the entries defines the lookup order of the class loader
    urlList.addAll(ClassPathTools.getURLs(null, "."));

    if (Misc.IS_IN_MANDANT) {
      ClassPathTools.addAllURLsToList(getCustomMandantURLs(), urlList);
      ClassPathTools.addAllURLsToList(getCustomAllMandantURLs(), urlList);
    }

    ClassPathTools.addAllURLsToList(getCustomHomedirURLs(), urlList);

    ClassPathTools.addAllURLsToList(ClassPathTools.getURLsFromClassPath(ClassPathTools.CLASSPATH1), urlList);

    // The initial capacity of 50 is only a sizing hint; the list grows as needed.
    return urlList.toArray(new URL[urlList.size()]);
  }
}
