package uk.co.zentebex.classifier;

/** Exception thrown in classification process */

public class ClassifTrainException extends ClassifierException {
	/**
	 * Training-stage subclass of ClassifierException, so catching the base also handles it.
	 */
	public ClassifTrainException() {
		super();
	}
	public ClassifTrainException(String desc) {
		super(desc);
	}
}
