package uk.co.zentebex.classifier;

/** Exception thrown in classification process if there's a problem reading or writing files */

public class ClassifierIOException extends ClassifierException {
	/**
	 * Carries only a message; catching ClassifierException also catches this.
	 */
	public ClassifierIOException(String s) {
		super(s);
	}
}
