package uk.co.zentebex.karyotyper;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

import uk.co.zentebex.util.StringUtils;

/*------------------------------------------------------------------------------
 -
 -
 -                               KError class
 -
 -
 *-------------------------------------------------------------------------------
 */


/**
 * Error reporting
 * Maps an error key to a translated message and shows it to the user
 *
 */
public class KError {
	
	private static final String CLASS_NAME = KError.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    
    static ResourceBundle sErrorBundle;
    static String sErrorTitle;
    static String sUnexpectedError;

    /**
     * Must run before any report. Messages and the dialog title come from the bundle loaded here.
     */
    public static void Init(Locale locale) {
        sErrorBundle = ResourceBundle.getBundle("Strings", locale);
        sErrorTitle = sErrorBundle.getString("title.error");
    }	

    /**
     * All out of memory situations come through here.
     * @param err
     */
    public static void report(OutOfMemoryError err) {
    	err.printStackTrace();
    	KError.report("outOfMemory");
    	
    }
    
	/* Look up the translated message for "error.<message>" (falling back to the
	 * message itself), append the exception text and format it with the given
	 * MessageFormat arguments before showing it.
	 */
	public static void report(String message, Object[] args, Throwable e, boolean isUnexpected)
    {
		logger.log(Level.SEVERE, "Error: " + message, e);
		
        /* get the error string */
        String reportMessage;
        // When the "error." key is missing, the raw message text is shown instead.
        String key = "error." + message;
        try {
        	reportMessage = sErrorBundle.getString(key);
        } catch (Exception ex) {
        	reportMessage = message;
        }
        
        // Out of memory text is never appended.
        if (e != null && !(e instanceof OutOfMemoryError)) {
        	if (e.getMessage() != null){
        		reportMessage += " [" + quoteIfFormatted(e.getMessage(), args) + "]";
        	} else {
        		reportMessage += " [" + quoteIfFormatted(String.valueOf(e), args) + "]";
        	}
        }
        // Renamed before args are formatted in, so argument text is never rewritten.
        reportMessage = StringUtils.replaceOccurance(reportMessage, "WOOLZ", "BahLib", -1, true);
        reportMessage = StringUtils.replaceOccurance(reportMessage, "WLZ", "Bah", -1, true);
        
        if (args != null) {
        	// Runs after the exception text has been appended; that text is quoted so braces or
        	// single quotes in it are not read as MessageFormat syntax.
        	reportMessage = MessageFormat.format(reportMessage, args);
		}

        if (isUnexpected) {
	        String unexpectedErrorPreamble = sErrorBundle.getString("error.unexpectedErrorPreamble");
	        if (unexpectedErrorPreamble != null) {
	        	reportMessage = unexpectedErrorPreamble + ": \n" + reportMessage;
	        }
        }
        
        // Wrapped to 80 columns for the dialog.
        String formatMessage = StringUtils.formatString(reportMessage, 80);
        JOptionPane.showMessageDialog(null , formatMessage , sErrorTitle , JOptionPane.ERROR_MESSAGE);
    }
	
	public static void report(String message)
	{
		report(message, null, null, false);
	}

	private static String quoteIfFormatted(String text, Object[] args) {
		if (args == null || text.length() == 0) {
			return text;
		}
		return "'" + text.replace("'", "''") + "'";
	}
	
	public static void report(String message, Throwable ex)
	{
		report(message, null, ex, false);
	}
	
	public static void reportUnexpected(String message, Throwable ex)
	{
		report(message, null, ex, true);
	}
	
	@SuppressWarnings("all")
	public static void report(String message, String[] args)
	{
		report(message, (Object[])args, null, false);
	}
	
	public static void reportV(String message, Object ... args)
	{
		report(message, args, null, false);
	}

	/**
	 * Looks up the key exactly as given, with no "error." prefix. A missing key returns the key
	 * itself.
	 */
	public static String getErrorString(String err) {
		  String reportMessage;
	        try {
	        	reportMessage = sErrorBundle.getString(err);
	        } catch (Exception ex) {
	        	reportMessage = err;
	        }
	      
		return reportMessage;
	}

	@Deprecated
	public static String unexpectedError() {
		// Returns the error dialog title.
		return sErrorTitle;
	}
}
