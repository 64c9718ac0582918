package uk.co.zentebex.karyotyper;

/**
 * An exception that can be thrown by the Karyotyper API
 */
public class KaryException extends Exception {
	/**
	 * Construct a new KaryException.
	 */
	public KaryException() {
		// getMessage returns null for this form.
		super();
	}
	
	/**
	 * Construct a new KaryException.
	 */	
	public KaryException (String message) {
		super(message);
	}	
	
}
