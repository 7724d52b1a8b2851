/*
 * Callback registered with DiagTrigger.addDiagAction and run with each DiagError before it is
 * thrown.
 */
package de.dalrivex.bootstrap.diag;

public interface DiagAction {
	/**
	 * Anything thrown here is caught and ignored, and later actions still run.
	 */
	public void diag(DiagError diagError);
}
