/*
 * Checks that throwDiag writes its report to SYS.FEHL in the working directory and a
 * byte-identical copy to sysflog under the home directory, and hands the thrown DiagError to each
 * registered action. It also checks that a caller from the package outside is refused with no side
 * effect at all. The home property and the one collecting action are set once per class. Each test
 * first clears the collected errors and deletes both files, so a report left by one test can't
 * satisfy or break the next.
 */
package de.dalrivex.bootstrap.diag;

import static de.dalrivex.bootstrap.TestSupport.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.dalrivex.bootstrap.utils.JVMTools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import outside.OutsideCaller;

/**
 * Runs in target/test-cwd, the working directory that the pom gives the tests, where SYS.FEHL is
 * written; the home directory is set before DiagTrigger is loaded.
 */
public class DiagTriggerTest {

  @ClassRule
  public static TemporaryFolder home = new TemporaryFolder();

  /**
   * Filled by the action registered in setUpClass; static because that action outlives every test
   * instance.
   */
  private static final List<DiagError> diags = new ArrayList<DiagError>();

  /** Dumped into the report. */
  public static class Dumped {
    public String answer = "42";
  }

  @BeforeClass
  public static void setUpClass() {
    // Must come before the first use of DiagTrigger, which reads the home directory when it loads.
    System.setProperty("de.dalrivex.homedir", home.getRoot().getPath());
    DiagTrigger.addDiagAction(new DiagAction() {
      public void diag(DiagError diagError) {
        diags.add(diagError);
      }
    });
  }

  @Before
  public void setUp() {
    diags.clear();
    new File("SYS.FEHL").delete();
    new File(home.getRoot(), "sysflog").delete();
  }

  @Test
  public void diagWritesReportAndCallsActions() throws Exception {
    try {
      // The number becomes the "Fehlernummer 4711" line, and the Dumped instance produces the
      // member dump with its answer=42 field.
      DiagTrigger.throwDiag(4711, "kaputt", new Object[] {new Dumped()});
      fail();
    } catch (DiagError e) {
      assertEquals(1, diags.size());
      assertSame(e, diags.get(0));
    }
    String report = read(new File("SYS.FEHL"));
    assertTrue(report, report.contains(" # java # " + JVMTools.getPID() + " # "));
    assertTrue(report, report.contains(getClass().getName() + ".diagWritesReportAndCallsActions(DiagTriggerTest.java:"));
    assertTrue(report, report.contains(") - kaputt\nFehlernummer 4711\n"));
    assertTrue(report, report.contains("--- S: Dump members (" + Dumped.class.getName()));
    assertTrue(report, report.contains("\nanswer=42\n"));
    // The home copy must match the working-directory report exactly.
    assertEquals(report, read(new File(home.getRoot(), "sysflog")));
  }

  @Test
  public void callerOutsideIsRefused() throws Exception {
    try {
      OutsideCaller.diag();
      fail();
    } catch (RuntimeException e) {
      assertEquals("Invalid caller!", e.getMessage());
    }
    // The refusal happens before any action runs and before either file is written.
    assertTrue(diags.isEmpty());
    assertFalse(new File("SYS.FEHL").exists());
    assertFalse(new File(home.getRoot(), "sysflog").exists());
  }
}
