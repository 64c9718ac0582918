package uk.co.zentebex.karyotyper.state;

/**
 * Simple exception for the case of failing to load the KaryXMLDOM from a file
 */
public class DOMException
	extends Exception
{

	public DOMException() {
		super();
	}

	/**
	 * Carries the message of whatever failure stopped the stream constructor.
	 */
	public DOMException(String desc) {
		super(desc);
	}
}
