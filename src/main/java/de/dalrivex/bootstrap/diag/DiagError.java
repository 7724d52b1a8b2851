package de.dalrivex.bootstrap.diag;

/**
 * Fehler, der ein sichtbare Diag erzeugen wird.
 */
public class DiagError extends Error {

	private static final long serialVersionUID = 1L;
	
	protected static final int DEFAULT_ERROR_NUMBER = -77777;
	
	private int errorNumber = DEFAULT_ERROR_NUMBER;

	/**
	 * Der Konstruktor ist geschützt, da dieser Fehler nur von
	 * <code>DiagTrigger.void throwDiag(...)</code> verwendet werden darf.
	 * 
	 * @param errorNumber	Fehlernummer
	 * @param message		Fehlermeldung
	 * @param cause			Ursache (Throwable)
	 */
	protected DiagError(int errorNumber, String message, Throwable cause) {
		super(message, cause);
		this.errorNumber = errorNumber;
	}
	
	/**
	 * @return	Fehlernummer
	 */
	protected int getErrorNumber() {
		return errorNumber;
	}
}
