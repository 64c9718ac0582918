/*
 * Checked exception that has no message, cause or fields of its own.
 */
package uk.co.zentebex.karyotyper;

public class InvalidFileTypeException extends Exception{

}
