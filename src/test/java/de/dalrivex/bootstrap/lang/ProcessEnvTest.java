/*
 * Checks that ProcessEnv lets a ProcessEnvProvider edit the environment map it returns: the
 * provider adds BOOTSTRAP_TEST, drops PATH and leaves other variables such as HOME untouched. The
 * provider is chosen through a system property whose key is the interface's class name.
 */
package de.dalrivex.bootstrap.lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The provider is named before ProcessEnv is loaded, in this test class's own JVM.
 */
public class ProcessEnvTest {

  public static class Provider implements ProcessEnvProvider {
    public void modifyEnv(Map<String, String> env) {
      env.put("BOOTSTRAP_TEST", "ja");
      env.remove("PATH");
    }
  }

  @BeforeClass
  public static void setUpClass() {
    // Has to be set before ProcessEnv loads, so it is done once per class rather than per test.
    System.setProperty(ProcessEnvProvider.class.getName(), Provider.class.getName());
  }

  @Test
  public void providerEditsTheEnvironment() {
    Map<String, String> env = ProcessEnv.getEnv();
    assertEquals("ja", env.get("BOOTSTRAP_TEST"));
    assertFalse(env.containsKey("PATH"));
    assertEquals(System.getenv("HOME"), env.get("HOME"));
    String[] array = ProcessEnv.getEnvArray();
    // The array holds one "key=value" string per map entry.
    assertEquals(env.size(), array.length);
    assertTrue(Arrays.asList(array).contains("BOOTSTRAP_TEST=ja"));
  }
}
