package uk.co.zentebex.classifier;

/** Exception thrown in classification process */

public class ClassifierException extends Exception {
	/**
	 * Base of this package's checked exceptions, so one catch covers all subclasses.
	 */
	public ClassifierException() {
		super();
	}
	public ClassifierException(String s) {
		super(s);
	}
}
