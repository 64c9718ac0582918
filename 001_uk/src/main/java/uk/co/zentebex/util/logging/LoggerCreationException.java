/*
 * Checked exception that Log.create(File) throws when creating the log file fails with an
 * IOException.
 */
package uk.co.zentebex.util.logging;

@SuppressWarnings("serial")
public class LoggerCreationException extends java.lang.Exception {

}
