package outside;

import de.dalrivex.bootstrap.diag.DiagTrigger;

/**
 * A caller of DiagTrigger outside de.dalrivex.
 */
public final class OutsideCaller {

  private OutsideCaller() {}

  public static void diag() {
    DiagTrigger.throwDiag("from outside");
  }
}
