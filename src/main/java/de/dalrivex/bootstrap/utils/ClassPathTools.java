package de.dalrivex.bootstrap.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Utility tools to create classpath (lists) and in particular to create URL (list)s from classpath
 * strings and URLCLassLoader classpath urls from URLClassLoader objects.
 */
public final class ClassPathTools {

  /** Encoding for classpath files. */
  public static final String ENCODING = "ISO-8859-1";

  /** Prepended classpath system property. */
  public static final String CLASSPATH0 = System.getProperty("de.dalrivex.classpath.prepend");

  /** Appended classpath system property. */
  public static final String CLASSPATH1 = System.getProperty("de.dalrivex.classpath.append");

  /** The abas java home. */
  public static final String ABAS_JAVA_HOME = System.getProperty("de.dalrivex.java.home");


  /**
   * Gets the URL class path of a given URL class loader as a string of jar and class files
   * directories separated by the platform path separator.
   * 
   * @param classLoader the URL classloader.
   * 
   * @return the URL classpath as path separator separated String.
   */
  public static String getURLClassPath(URLClassLoader classLoader) {
    // Parent loaders come first, so the string lists entries in lookup order (parents before this
    // loader).
    URL[] urls = getClassPathURLs(classLoader);
    return urlsToClassPath(urls);
  }
  
  /**
   * Converts a list of URLs into a string of jar and class files directories separated by the
   * platform path separator.
   * 
   * @param urls the list of URLs.
   * 
   * @return the list of URLs as path separator separated String.
   */
  public static String urlsToClassPath(List<URL> urls) {
    // Null entries are skipped without leaving an empty element; a separator goes only between two
    // written paths, so an empty list yields "".
    StringBuilder s = new StringBuilder();
    for (URL url : urls) {
      if (url != null) {
        if (s.length() > 0) {
          s.append(File.pathSeparatorChar);
        }
        // Only the URL path is used; protocol, host and query are dropped, and percent-escapes
        // such as "%20" stay encoded.
        s.append(url.getPath());
      }
    }
    return s.toString();
  }
  
  /**
   * Converts an array of URLs into a string of jar and class files directories separated by the
   * platform path separator.
   * 
   * @param urls the array of URLs.
   * 
   * @return the array of URLs as path separator separated String.
   */
  public static String urlsToClassPath(URL[] urls) {
    // Same rules as the List overload: nulls skipped, separator only between entries, empty input
    // gives "".
    StringBuilder s = new StringBuilder();
    for (int i = 0; i < urls.length; i++) {
      if (urls[i] != null) {
        if (s.length() > 0) {
          s.append(File.pathSeparatorChar);
        }
        s.append(urls[i].getPath());
      }
    }
    return s.toString();
  }
  
  /**
   * Gets the URL class path of the given URL class loader.
   *
   * @param classLoader the URL classloader.
   * 
   * @return the classpath URLs of the given loader.
   */
  public static URL[] getClassPathURLs(URLClassLoader classLoader) {
    return getURLClassPath0(classLoader, new URL[0]);
  }

  /**
   * Converts a file to an URL by catching the exception...
   * 
   * @param file the file.
   *
   * @return the URL of the file. 
   */
  public static URL toURLNoException(File file) {
    try {
      // A null file maps to null instead of throwing, so callers can chain this with lookups that
      // may fail.
      return (file == null) ? null : file.toURI().toURL();
    } catch (MalformedURLException e) {
      return null;
    }
  }

  /**
   * Gets the URL of a file if this file exists and can be read.
   * 
   * @param fileName the file name.
   * 
   * @return the URL for the file name or null.
   */
  public static URL getURLForFile(String fileName) {
    File file = new File(fileName);
    if (file.exists() && file.canRead()) {
      try {
        // Canonicalising resolves "..", "." and symlinks, so the same jar reached by two paths
        // gives the same URL. Any failure yields null.
        return file.getCanonicalFile().toURI().toURL();
      } catch (Throwable e) {
      }
    }
    return null;
  }

  /**
   * Creates an array of absolute URLs for the given path separator separated relative or
   * absolute class paths.
   * <p>
   * System properties are substituted using
   * {@link Misc#replaceSystemProperties(String)}
   * </p>
   * @param classPath the classpath string.
   * 
   * @return the list of absolute urls with respect to the class paths.
   */
  public static URL[] getURLsFromClassPath(String classPath) {
    return getURLsFromClassPath(null, classPath);
  }
  
  /**
   * Creates an array of absolute URLs for the given path separator separated relative or absolute
   * class paths with respect to the base directory.
   * <p>
   * System properties are substituted using
   * {@link Misc#replaceSystemProperties(String)}
   * </p>
   * @param baseDir the base directory.
   * @param classPath the classpath string.
   * 
   * @return the list of absolute urls with respect to the class paths.
   */
  public static URL[] getURLsFromClassPath(String baseDir, String classPath) {
    if (classPath == null || classPath.length() == 0) {
      return new URL[0];
    }
    // The array overload never returns null: empty or null input gives an empty array.
    List<URL> urlList = new ArrayList<URL>(20);
    getURLsFromClassPath(baseDir, classPath, urlList);
    return urlList.toArray(new URL[urlList.size()]);
  }
  
  /**
   * Adds the URLs of all entries of a path separator separated class path to the given collection.
   * 
   * @param baseDir the base directory.
   * @param classPath the classpath string.
   * @param urlList the collection to add the urls to.
   */
  public static void getURLsFromClassPath(String baseDir, String classPath, Collection<URL> urlList) {
    if (classPath == null || classPath.length() == 0) {
      return;
    }
    // Consecutive separators and a leading separator create no entry because a segment is only
    // flushed when non-empty; "a.jar::b.jar" yields two entries.
    char[] c = classPath.toCharArray();
    StringBuilder r = new StringBuilder();
    for (int i = 0; i < c.length; i++) {
      if (c[i] == File.pathSeparatorChar) {
        if (r.length() > 0) {
          urlList.addAll(getURLs(baseDir, r.toString()));
          r = new StringBuilder();
        }
      } else {
        r.append(c[i]);
      }
    }
    // The last segment is flushed unconditionally; an empty trailing segment after a final
    // separator goes through getURLs, which resolves it to no URL.
    urlList.addAll(getURLs(baseDir, r.toString()));
  }

  /**
   * Gets a list of URLs for a file system path and declarations that include wildcards.
   * 
   * @param baseDir the base directory (used if the file system operation is performed
   *        with relative paths).
   * @param fragment the possible path wildcard.
   * @return the list of URLs matching the path given by the fragment.
   */
  public static List<URL> getURLs(String baseDir, String fragment) {
    return getURLs(baseDir, fragment, true);
  }

  /**
   * Gets the URL of a declaration in the context of a specific base dir.
   * 
   * @param basedir the base directory.
   * @param fragment the declaration.
   * @param replaceSystemProperties flag for whether system properties should be
   *        replaced.
   * @return the URL of the declaration.
   */
  private static URL getURL(String basedir, String fragment, boolean replaceSystemProperties) {
    File file = getFile(basedir, fragment, replaceSystemProperties);
    if (file != null) {
      try {
        URL url = file.toURI().toURL();
        // Missing entries that are not archives get a trailing slash so URLClassLoader treats them
        // as directories; e.g. "classes" becomes ".../classes/". A File holds no trailing slash, so
        // it is added to the URL.
        String name = file.getName().toLowerCase();
        if (!file.exists() && !name.endsWith(".jar") && !name.endsWith(".zip")) {
          url = new URL(url + "/");
        }
        return url;
      } catch (IOException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * Gets the URL(s) of a declaration in the context of a specific base dir.
   * 
   * @param basedir the base directory.
   * @param fragment the declaration, either directly referencing an URL or
   *        indirectly a sub-list of files...
   * @param replaceSystemProperties flag for whether system properties should be
   *        replaced.
   * @return the list of URLs of the declaration.
   */
  private static List<URL> getURLs(String basedir, String fragment, boolean replaceSystemProperties) {
    return getWildcardFileUrlList(basedir, fragment, replaceSystemProperties);
  }

  /**
   * Gets the file of a declaration in the context of a specific base dir.
   * 
   * @param basedir the base directory.
   * @param fragment the declaration.
   * @param replaceSystemProperties flag for whether system properties should be
   *        replaced.
   * @return the file of the declaration.
   */
  private static File getFile(String basedir, String fragment, boolean replaceSystemProperties) {
    // Property substitution happens before the path is split, so a property value holding an
    // absolute path makes the fragment absolute.
    String s = replaceSystemProperties == true ? Misc.replaceSystemProperties(fragment) : fragment;
    if (s != null && s.length() > 0) {
      // Backslashes become forward slashes so Windows-style entries resolve on every platform.
      s = s.replace('\\', '/');
      File file = new File(s);
      // A relative path is resolved against basedir only when basedir is given; otherwise it stays
      // relative to the process working directory.
      if (file.isAbsolute() == false && basedir != null && basedir.length() > 0) {
        s = basedir + "/" + s;
        file = new File(s);
      }
      // Existing entries are returned only when readable; an existing but unreadable entry is
      // dropped (null).
      if (file.exists()) {
        if (file.canRead()) {
          try {
            return file.getCanonicalFile();
          } catch (IOException e) {
            return null;
          }
        }
        return null;
      } else {
        // A missing entry is still returned so it stays on the classpath and can appear later. Its
        // path is made absolute here.
        if (file.isAbsolute()) {
          if (s.length() > 0 && s.charAt(0) != '/') {
            s = "/" + s;
          }
        } else {
          String basedir_return = basedir;
          try {
            if (basedir == null || basedir.length() == 0) {
              // With no basedir the working directory is used. If canonicalisation fails,
              // basedir_return keeps the raw basedir, possibly null, giving "null/...".
              basedir_return = new File(".").getCanonicalPath();
            } else {
              basedir_return = new File(basedir).getCanonicalPath();
            }
          } catch (IOException e) {
          }
          // The unsubstituted fragment is appended here, not s, so a "${...}" reference in a
          // missing relative entry stays literal.
          s = basedir_return + "/" + fragment;
        }
        return new File(s);
      }
    }
    return null;
  }

  /**
   * Gets the array of URL(s) found in a file of a given encoding using a given base dir.
   * 
   * @param basedir the base dir.
   * @param classpathFile the class path file to read the urls from.
   * @param encoding the encoding of the classpath file.
   * 
   * @return the URL array.
   */
  public static URL[] getURLsFromFile(String basedir, String classpathFile, String encoding) {
    List<URL> urlList = new ArrayList<URL>();
    // read_files is shared across all nested includes of one top-level call and serves as the
    // cycle guard.
    List<File> read_files = new ArrayList<File>();
    addURLsFromFile(urlList, read_files, basedir, classpathFile, encoding);
    return urlList.toArray(new URL[urlList.size()]);
  }

  /**
   * Reads a classpath file line by line and adds the resulting URLs to the list. Supports the
   * commands "#!include" (with an optional ";basedir=" option) and "#!basedir", lines prefixed
   * with "classpath:" and comment lines starting with '#'.
   * 
   * @param urlList the list to add the urls to.
   * @param read_files the files already read, used to detect include cycles.
   * @param basedir the base dir.
   * @param classpathFile the class path file to read the urls from.
   * @param encoding the encoding of the classpath file.
   */
  public static void addURLsFromFile(List<URL> urlList, List<File> read_files, String basedir, String classpathFile, String encoding) {
    FileInputStream in = null;
    try {
      File file = new File(classpathFile);
      // Files are compared by their canonical form, so "a/x.cp", "./a/x.cp" and "b/../a/x.cp"
      // count as the same file and stop a cycle between them.
      File canonicalFile = file.getCanonicalFile();
      if (read_files.contains(canonicalFile)) {
        throw new Error("Cycle in includes detected: " + file.getAbsolutePath() + " already read!");
      }
      // The file is recorded before the existence check, so a missing include still counts as
      // read.
      read_files.add(canonicalFile);
      if (file.exists() && file.canRead() && file.isFile()) {
        in = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding));
        String fragment = null;
        // myBaseDir is per file: "#!basedir" changes it only for the following lines of this file,
        // not for includes.
        String myBaseDir = basedir;
        while ((fragment = reader.readLine()) != null) {
          fragment = fragment.trim();
          if (fragment.length() == 0) {
            continue;
          }
          if (fragment.startsWith("#!")) {
            String frag = fragment.toLowerCase();
            if (frag.startsWith("#!include")) {
              // 9 is the length of "#!include"; the rest is the include path plus optional
              // options.
              String include = fragment.substring(9).trim();
              if (include.length() > 0) {
                // Included files inherit the caller's basedir unless ";basedir=" overrides it, not
                // a "#!basedir" set earlier in this file.
                String childBaseDir = basedir;
                int oIdx = include.indexOf(';');
                if (oIdx != -1) {
                  String options = include.substring(oIdx + 1).trim();
                  include = include.substring(0, oIdx);
                  int vIdx = options.indexOf('=');
                  if (vIdx != -1) {
                    String oName = options.substring(0, vIdx).trim();
                    // Only one option is parsed; text after "=" is taken whole, so "basedir=x;y=z"
                    // yields "x;y=z".
                    String oValue = options.substring(vIdx + 1);
                    if ("basedir".equals(oName)) {
                      childBaseDir = Misc.replaceSystemProperties(oValue);
                      childBaseDir = childBaseDir.replace('\\', '/');
                    }
                  }
                }
                include = Misc.replaceSystemProperties(include).trim();
                include = include.replace('\\', '/');
                File includeFile = new File(include);
                if (!includeFile.isAbsolute()) {
                  // Relative include paths are resolved against the directory of the including
                  // file, not the basedir; for a bare file name that is the working directory.
                  addURLsFromFile(urlList, read_files, childBaseDir, new File(file.getParentFile(), include).getPath(), encoding);
                } else {
                  addURLsFromFile(urlList, read_files, childBaseDir, include, encoding);
                }
              }
            } else if (frag.startsWith("#!basedir")) {
              // 9 is the length of "#!basedir". Unlike ";basedir=", backslashes are not normalised
              // here.
              myBaseDir = Misc.replaceSystemProperties(fragment.substring(9)).trim();
            }
            // Any other "#!" line is ignored silently, like a comment.
            continue;
          }
          if (fragment.charAt(0) == '#') {
            // ignore comments...
          } else if (fragment.startsWith("classpath:")) {
            // 10 is the length of "classpath:"; the rest is split on the platform path separator.
            fragment = Misc.replaceSystemProperties(fragment.substring(10)).trim();
            getURLsFromClassPath(myBaseDir, fragment, urlList);
          } else {
            // Substitution is done here with replace=false downstream, so the value is not
            // substituted twice.
            urlList.addAll(getWildcardFileUrlList(myBaseDir, Misc.replaceSystemProperties(fragment), false));
          }
        }
        reader.close();
      }
    } catch (IOException e) {
      // IO failures become an Error, so callers catching only Exception will not intercept them.
      throw new Error("Error loading bootstrap classpath: " + e.getMessage(), e);
    } finally {
      // An exception from a nested include or a failed read would otherwise leave the file open.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
        }
      }
    }
  }
    
  /**
   * Gets the URLs for a declaration; a declaration ending in "/*.jar" yields all jar files of
   * that directory.
   */
  private static final List<URL> getWildcardFileUrlList(String basedir, String declaration, boolean replace) {
    String s = replace == true ? Misc.replaceSystemProperties(declaration) : declaration;
    if (s.endsWith("/*.jar")) {
      final List<URL> urls = new ArrayList<URL>();
      File dir = getFile(basedir, s.substring(0, s.length() - 6), false);
      // getFile gives no file for an empty directory part or an unreadable directory.
      if (dir != null && dir.isDirectory() && dir.canRead()) {
        // The filter collects URLs as a side effect; the returned array is ignored. Jar order
        // follows listFiles and is not guaranteed.
        dir.listFiles( new FileFilter() {
          @Override
          public boolean accept(File pathname) {
            // The suffix test is case-sensitive, so "X.JAR" is not picked up.
            if (pathname.isFile() && pathname.getName().endsWith(".jar")) {
              try {
                urls.add(pathname.toURI().toURL());
              } catch (IOException e) {
              }
              return true;
            }
            return false;
          }
        });
      }
      return urls;
    } else {
      URL url = getURL(basedir, s, false);
      if (url != null) {
        return Collections.singletonList(url);
      }
      return Collections.emptyList();
    }
  }
    
  /**
   * Adds all non-null elements of an array of urls to a list.
   * 
   * @param urls the url array.
   * @param list the list to add the urls to.
   */
  public static void addAllURLsToList(URL[] urls, Collection<URL> list) {
    if (urls != null) {
      for (int i = 0; i < urls.length; i++) {
        if (urls[i] != null) {
          list.add(urls[i]);
        }
      }
    }
  }
  
  /**
   * Gets the URL of "tools.jar" below the abas java home ("lib" or "../lib").
   * 
   * @return the URL of tools.jar or null if it was not found.
   */
  public static URL getToolsJAR() {
    URL url = null;
    if (ABAS_JAVA_HOME != null && ABAS_JAVA_HOME.length() > 0) {
      // The JDK layout puts tools.jar in lib/ of the JDK; when the home points at its jre
      // subdirectory the "../lib" fallback finds it.
      url =  getURLForFile(ABAS_JAVA_HOME + "/lib/tools.jar");
      if (url == null) {
        url = getURLForFile(ABAS_JAVA_HOME + "/../lib/tools.jar");
      }
    }
    return url;
  }

  
  /**
   * Collects the URLs of the class loader and its URL class loader parents, parents first.
   * 
   * @param classLoader the URL classloader.
   * @param urls the URLs collected so far.
   * 
   * @return the URL array of the class path.
   */
  private static URL[] getURLClassPath0(URLClassLoader classLoader, URL[] urls) {
    // Recursion stops at the first parent that is not a URLClassLoader; its URLs and those of its
    // ancestors are not included.
    if (classLoader.getParent() != null && classLoader.getParent() instanceof URLClassLoader) {
      urls = getURLClassPath0((URLClassLoader) classLoader.getParent(), urls);
    }
    URL[] myURLs = classLoader.getURLs();
    
    // When nothing was collected from parents the loader's own array is returned directly instead
    // of being copied.
    if (urls.length > 0) {
      URL[] newURLs = new URL[urls.length + myURLs.length];
      System.arraycopy(urls, 0, newURLs, 0, urls.length);
      System.arraycopy(myURLs, 0, newURLs, urls.length, myURLs.length);
      return newURLs;
    } else {
      return myURLs;
    }
  }
}
