package uk.co.zentebex.karyotyper.state;

/**
 *	Exception raised when a value cannot be read from the karyotype XML document.
 */

public class ReadXMLException extends Exception
{
	/**
	 * The message names the attribute or element that could not be read.
	 */
	public ReadXMLException(String s) { super(s); }
}
