/*
 * Callback that edits, in place, the mutable environment map ProcessEnv builds.
 */
package de.dalrivex.bootstrap.lang;

import java.util.Map;

public interface ProcessEnvProvider {
   public void modifyEnv(Map<String,String> env);
}
