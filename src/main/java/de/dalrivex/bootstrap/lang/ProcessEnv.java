/*
 * Builds the environment for child processes by copying the JVM's environment into a mutable map
 * and letting an optional provider edit it in place; the result can be flattened into KEY=VALUE
 * strings. The provider class is named by a system property whose key is the provider interface's
 * fully qualified name, and it is loaded and instantiated anew on every call.
 */
package de.dalrivex.bootstrap.lang;

import java.util.HashMap;
import java.util.Map;

public final class ProcessEnv {
   /**
    * Static final, so the property is read once at class initialization and setting it later has
    * no effect.
    */
   private final static String envProvider = System.getProperty(ProcessEnvProvider.class.getName());

   /**
    * Entries come out in HashMap iteration order, so their order is unspecified.
    */
   public static String[] getEnvArray(){
      Map<String, String> env = getEnv();
      String[] s = new String[env.size()];
      int i = 0;
      for(Map.Entry<String,String> e: env.entrySet()){
         s[i] = e.getKey() + "=" + e.getValue();
         i++;
      }
      return s;
   }
   
   public static Map<String, String> getEnv(){
      // System.getenv() is unmodifiable, so the provider works on a copy
      Map<String, String> env = new HashMap<String, String>(System.getenv());
      modifyEnv(env);
      return env;
   }
   
   public static void modifyEnv(Map<String, String> env){
      ProcessEnvProvider p = getProcessEnvProvider();
      if (p == null){
         return;
      }
      p.modifyEnv(env);
   }
   
   /**
    * Returns null when no provider property is set; the thread's context class loader is
    * preferred, and load or instantiation failures are rethrown unchecked.
    */
   private static ProcessEnvProvider getProcessEnvProvider() {
      if (envProvider == null){
         return null;
      }
      try {
         Class<?> clazz = null;
         ClassLoader cl = Thread.currentThread().getContextClassLoader();
         if (cl != null){
            clazz = Class.forName(envProvider, true, cl);
         } else {
            clazz = Class.forName(envProvider);
         }
         return (ProcessEnvProvider)clazz.newInstance();
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e.getMessage(), e);
      } catch (InstantiationException e) {
         throw new RuntimeException(e.getMessage(), e);
      } catch (IllegalAccessException e) {
         throw new RuntimeException(e.getMessage(), e);
      }
      
   }
}
