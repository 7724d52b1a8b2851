/*
 * A URLClassLoader with a settable name, plus static helpers that turn classpath files into URL
 * arrays. Each getter joins one of the relative file paths below with Misc.HOMEDIR or the current
 * directory and passes it to ClassPathTools.getURLsFromFile as ISO-8859-1. Subclasses concatenate
 * those arrays, and the addURLs overloads append further entries after construction.
 */
package de.dalrivex.bootstrap.loader;

import de.dalrivex.bootstrap.utils.ClassPathTools;
import de.dalrivex.bootstrap.utils.Misc;

import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandlerFactory;
import java.util.List;

public class AbasURLClassLoader extends URLClassLoader {

  /**
   * These are relative paths; the getters prefix them with Misc.HOMEDIR, except the custom mandant
   * file, which is resolved against the current directory.
   */
  protected static final String THIRD_PARTY_HOMEDIR_CLASSPATH_FILE = "java/thirdparty_homedir.classpath";
  protected static final String ABAS_HOMEDIR_CLASSPATH_FILE = "java/s3homedir.classpath";
  protected static final String CUSTOM_HOMEDIR_CLASSPATH_FILE = "java/homedir.classpath";
  protected static final String CUSTOM_ALL_MANDANTDIR_CLASSPATH_FILE = "java/allmandant.classpath";
  protected static final String ANT_HOMEDIR_CLASSPATH_FILE = "java/s3ant.classpath";
  protected static final String ABAS_MANDANTDIR_CLASSPATH_FILE = "java/s3mandant.classpath";
  protected static final String CUSTOM_MANDANTDIR_CLASSPATH_FILE = "java/mandant.classpath";

  private String name;

  public AbasURLClassLoader(String basePath, String classPathFile, ClassLoader parent) {

    // The classpath file path also becomes this loader's name.
    this(classPathFile, ClassPathTools.getURLsFromFile(basePath, classPathFile, ClassPathTools.ENCODING), parent);
  }

  public AbasURLClassLoader(String name, URL[] urls, ClassLoader parent, URLStreamHandlerFactory factory) {
    super(urls, parent, factory);
    setName(name);
  }

  public AbasURLClassLoader(String name, URL[] urls, ClassLoader parent) {
    super(urls, parent);
    setName(name);
  }

  public AbasURLClassLoader(String name, URL[] urls) {
    super(urls);
    setName(name);
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Appends the entries written in the classpath file, read as ISO-8859-1 without a base path.
   */
  public void addURLsFromFile(String classpathFile) {
    addURLs(ClassPathTools.getURLsFromFile(null, classpathFile, ClassPathTools.ENCODING));
  }

  /**
   * Null arrays and null elements are skipped. Each URL is appended after the existing ones, so it
   * is searched last.
   */
  public void addURLs(URL[] urls) {
    if (urls != null) {
      for (int i = 0; i < urls.length; i++) {
        if (urls[i] != null) {
          addURL(urls[i]);
        }
      }
    }
  }

  public void addURLs(List<URL> urls) {
    if (urls != null) {
      for (URL url : urls) {
        if (url != null) {
          addURL(url);
        }
      }
    }
  }

  public static URL[] getS3HomedirURLs() {
    String cp = Misc.HOMEDIR + "/" + ABAS_HOMEDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(Misc.HOMEDIR, cp, ClassPathTools.ENCODING);
  }

  public static URL[] getThirdPartyHomedirURLs() {
    String cp = Misc.HOMEDIR + "/" + THIRD_PARTY_HOMEDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(Misc.HOMEDIR, cp, ClassPathTools.ENCODING);
  }

  public static URL[] getAntHomedirURLs() {
    String cp = Misc.HOMEDIR + "/" + ANT_HOMEDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(Misc.HOMEDIR, cp, ClassPathTools.ENCODING);
  }

  /**
   * The file is read under Misc.HOMEDIR, but null is passed as the base path, unlike the homedir
   * getters.
   */
  public static URL[] getS3MandantURLs() {
    String cp = Misc.HOMEDIR + "/" + ABAS_MANDANTDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(null, cp, ClassPathTools.ENCODING);
  }

  public static URL[] getCustomAllMandantURLs() {
    String cp = Misc.HOMEDIR + "/" + CUSTOM_ALL_MANDANTDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(null, cp, ClassPathTools.ENCODING);
  }

  public static URL[] getCustomHomedirURLs() {
    String cp = Misc.HOMEDIR + "/" + CUSTOM_HOMEDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(Misc.HOMEDIR, cp, ClassPathTools.ENCODING);
  }

  /**
   * Resolved against the working directory rather than Misc.HOMEDIR, with a null base path.
   */
  public static URL[] getCustomMandantURLs() {
    String cp = "./" + CUSTOM_MANDANTDIR_CLASSPATH_FILE;
    return ClassPathTools.getURLsFromFile(null, cp, ClassPathTools.ENCODING);
  }
}
