package uk.co.zentebex.classifier;

/** Exception thrown in classification process if a file/directory is not found */

public class ClassifierFNFException extends ClassifierException {
	/**
	 * Carries only a message; catching ClassifierException also catches this.
	 */
	public ClassifierFNFException(String s) {
		super(s);
	}
}
