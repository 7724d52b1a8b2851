package de.dalrivex.bootstrap.utils;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Utility methods for home dir, abashomedir and mandant dir property manipulation.
 */
public final class Misc {

  
    private Misc() {}
    
  /** Flag for detecting if we are run in a mandant. */
  public static final boolean IS_IN_MANDANT = isInMandant();
  
  /** The erp version property. */
  public static final String ERP_VERSION_PROPERTY = "de.dalrivex.version";

  /** The erp version. */
  public static final String ERP_VERSION = System.getProperty(ERP_VERSION_PROPERTY);
  
  /** The abas home directory property name. */
  public static final String HOMEDIR_PROPERTY = "de.dalrivex.homedir";

  /** The abas home directory. */
  public static final String HOMEDIR = System.getProperty(HOMEDIR_PROPERTY);

  /** The abas mandant directory property name. */
  public static final String MANDANTDIR_PROPERTY = "de.dalrivex.mandantdir";

  /** The mandant directory. */
  public static final String MANDANTDIR = System.getProperty(MANDANTDIR_PROPERTY);

  /** The delimiter used in substVars to tag the beginning of a string that has to be dereferenced */
  private static final String DELIM_START = "${";

  /** The delimiter used in substVars to tag the end of a string that has to be dereferenced */
  private static final String DELIM_STOP = "}";

  /**
   * Retrieves hostname.
   * 
   * @return hostname
   */
  public static String getMyHostName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      e.printStackTrace(System.err);
    }
    return null;
  }

  /**
   * Substitutes system properties in a string.
   * 
   * @param value the string value.
   * 
   * @return the value with replaced system properties.
   */
  public static String replaceSystemProperties(String value) {
    return replaceProperties(value, true, System.getProperties());
  }
  
  /**
   * Substitutes system properties in a properties.
   * <p>
   * <i>Returns: </i>- <code>Properties</code> input properties with substituded values
   * 
   * </p>
   * 
   * @param p input properties whith to substitue system properties
   * 
   * @return Properties input properties (p) with replaced values.
   */
  public static Properties replaceSystemProperties(Properties p) {
    // Two rounds let a value refer to a key whose own value is only substituted in the first pass;
    // chains deeper than two may remain partly unresolved.
    Properties s = System.getProperties();
    // round 1
    for (Map.Entry<Object, Object> e : p.entrySet()) {
      if (e.getKey() != null && e.getValue() != null && e.getValue() instanceof String) {
        // The key is passed as currentKey so a value referring to its own key is rejected as a
        // cycle.
        p.put(e.getKey(), substVars((String) e.getValue(), (String) e.getKey(), true, null, p, s));
      }
    }
    // round 2
    for (Map.Entry<Object, Object> e : p.entrySet()) {
      if (e.getKey() != null && e.getValue() != null && e.getValue() instanceof String) {
        p.put(e.getKey(), substVars((String) e.getValue(), (String) e.getKey(), true, null, p, s));
      }
    }
    return p;
  }
  
  /**
   * Equivalent to {@link #replaceSystemProperties(String)}, but allows the function to be applied
   * on other properties also. Properties must be passed in the order of precedence: the first
   * property where the property-definition is found in will win with regards to replacing a property
   * key.
   * 
   * @param value the input string value where properties shall be replaced.
   * @param useEnvPrefix {@code true} allows the use of an environment property prefixed with "env.". 
   *          Its value will then be taken from {@link System#getenv(String)}. {@code false} prohibits this option.
   * @param properties the properties to replace.
   *
   * @return the value with replaced properties
   * 
   * @see #replaceSystemProperties(String)
   */
  public static String replaceProperties(String value, boolean useEnvPrefix, Properties...properties) {
    return substVars(value, null, useEnvPrefix, null, properties);
  }
  
  /**
   * Recursively deletes a directory/file.
   * 
   * @param directory the directory to delete.
   */
  public static boolean deleteDirectory(File directory) {
    // A path that does not exist counts as deleted.
    boolean result = !directory.exists();
    int i = 1;
    // Up to three attempts with 200 ms pauses, for files that are briefly held open by other
    // processes.
    while(!result && i <= 3) {
      if(i > 1) {
        try {
          if(!directory.exists()) {
            return true;
          }
          Thread.sleep(200);
          if(!directory.exists()) {
            return true;
          }
        } catch(InterruptedException ex) {
          // Restore the interrupted status
          Thread.currentThread().interrupt();
          return result;
        }
      }
      result = deleteDirectory0(directory);
      i++;
    }
    return result;
  }
  
  /**
   * Deletion errors of children are ignored; the result depends only on whether the top directory
   * was deleted. A plain file returns false.
   */
  private static boolean deleteDirectory0(File directory) {
    if (directory.isDirectory()) {
      File[] files = directory.listFiles();
      if (files != null) {
        for (int i = 0; i < files.length; i++) {
          if (files[i].isDirectory()) {
            deleteDirectory0(files[i]);
          } else if (files[i].isFile()) {
            files[i].delete();
          }
        }
      }
      return directory.delete();
    }
    return false;
  }

  /**
   * Perform substitution on the property value.
   * 
   * @param value The property value to be substituted.
   * @param currentKey The property key corresponding to the property value.
   * @param useEnvPrefix {@code true} allows the use of an environment property prefixed with "env.". 
   *          Its value will then be taken from {@link System#getenv(String)}. {@code false} prohibits this option.
   * @param cycleMap Map of variable references used to detect nested cycles.
   * @param properties Lists of property dictionaries to be consulted for
   *        value substitution.
   * 
   * @return The substituted value.
   * @throws IllegalArgumentException If there was a malformed property.
   */
  private static String substVars(String value, String currentKey, boolean useEnvPrefix, Map<String, String> cycleMap, Properties... properties) throws IllegalArgumentException {
    // value is null or doesn't contain sufficient information for substitution
    if (value == null || value.length() < 4) {
      // The shortest substitutable value "${x}" has four characters, so shorter strings are
      // returned unchanged.
      return value;
    }
    
    // cycleMap is used to keep track of cycles
    if (cycleMap == null) {
        cycleMap = new HashMap<String, String>();
    }

    if (currentKey != null) {
        cycleMap.put(currentKey, currentKey);
    }
    
    // Find the innermost "${" before the first "}"
    int stopDelim = value.indexOf(DELIM_STOP);
    int startDelim = value.indexOf(DELIM_START);
    while (stopDelim >= 0) {
        // The loop moves startDelim to the last "${" before the first "}", so nested references
        // resolve inner first: "${a${b}}" replaces "${b}" first.
        int idx = value.indexOf(DELIM_START, startDelim + DELIM_START.length());
        if (idx < 0 || idx > stopDelim) {
            break;
        } else if (idx < stopDelim) {
            startDelim = idx;
        }
    }
    
    if (stopDelim >= 0) {
      // A "}" with no preceding "${" is an error, but a "${" without any "}" leaves the value
      // unchanged.
      if (startDelim < 0 || startDelim > stopDelim) {
          throw new IllegalArgumentException("stop delimiter with no start delimiter: " + value);
      } else {
        String variable = value.substring(startDelim + DELIM_START.length(), stopDelim);
        // inspect cycle map for cycles
        if (cycleMap.get(variable) != null) {
          // A reference to the key being resolved is rejected instead of recursing endlessly.
          throw new IllegalArgumentException("recursive variable reference: " + variable);
        }
    
        String substValue = null;
        // first look at the environment if property name starts with env prefix 
        if (variable.startsWith("env.") && useEnvPrefix) {
          // Environment lookup happens only with the "env." prefix and when allowed; a missing
          // variable yields the string "null".
          substValue = System.getenv(variable.substring(4));
        } else if (variable.length() > 0) {
          if (properties != null) {
            for(int i = 0; i < properties.length && substValue == null; i++) {
              substValue = properties[i].getProperty(variable);
            }
          }
          if (substValue == null) {
            // An unknown property becomes an empty string instead of staying as "${name}".
            substValue = System.getProperty(variable, "");
          }
        } else {
          // special case for property key "" (two curly brackets...): "${}" stays as it is, and
          // only the rest after it is substituted, as substituting it again would never end.
          return value.substring(0, stopDelim + DELIM_STOP.length()) + substVars(value.substring(stopDelim + DELIM_STOP.length()), currentKey, useEnvPrefix, cycleMap, properties);
        }
        // remove cycle
        cycleMap.remove(variable);
    
        // create and recursively process substituted value
        value = value.substring(0, startDelim) + substValue + value.substring(stopDelim + DELIM_STOP.length(), value.length());
        // The recursion handles the next reference, including references introduced by the
        // substituted value itself.
        value = substVars(value, currentKey, useEnvPrefix, cycleMap, properties);
      }
    }
    return value;
      
  }
  
  private static boolean isInMandant() {
    try {
      // The check is relative to the working directory at class initialisation, so a later
      // directory change does not alter IS_IN_MANDANT.
      File db = new File("abasbase");
      return db.exists() && db.isDirectory();
    } catch (Throwable e) {
      return false;
    }  
  
  }
}
