/*
 * Sends System.out to a log file in the user's home directory (under Library/Logs on Mac OS X) and
 * hands out java.util.logging loggers that write to that same file. The first call to
 * create(String) moves any existing file to a ".1" name, creates a new file and redirects
 * System.out into it. Every later call returns the file chosen on that first call. getLogger calls
 * create on demand, then shares one FileHandler among named loggers and caches them in a map.
 */
package uk.co.zentebex.util.logging;

public class Log {
    private static final java.io.PrintStream 	DefaultSystemOut = System.out;
    private static java.io.File				logFile = null;
    private static boolean					createdLogFile = false;
    private static final String				kMacOSXOSNamePropString = "Mac OS X";
    private static final String				kMacOSXLogDir = "Library/Logs";
    private static final String                OS                    = System.getProperty("os.name");
    
    private Log() {}

 
    /**
     * Uses user.home, with Library/Logs appended only when os.name is exactly "Mac OS X"; for
     * example, a home of /Users/a becomes /Users/a/Library/Logs.
     */
    public static java.lang.String getLogDir() { 
        java.lang.String logdir = System.getProperty ("user.home");
        if (logdir != null && OS.equals(kMacOSXOSNamePropString)) {
            logdir += java.io.File.separator + kMacOSXLogDir;
        }
        assert(logdir.length() >= 1);
        if (logdir.length() == 0) {
            logger.warning("bad log directory");
            return null;
        } else {
            return logdir;
        }
    }

    /**
     * Resolves the name against getLogDir(); a null or empty name logs a warning and gives null.
     */
    public static java.io.File getLogFile (java.lang.String logFilename) {
        assert logFilename != null && !"".equals(logFilename);
        if (logFilename != null && !"".equals(logFilename)) {
            java.io.File outfile = new java.io.File(getLogDir (), logFilename);
            return outfile;
        }
        else {
            logger.warning("log.create() called with null or an empty string");
            return null;
        }
    }
    
    public static java.io.File create (java.lang.String logFilename) {
    	//Only outputs to file on first call to log.create()
    	if (createdLogFile) return logFile;
    	
    	// The flag is set before any file work, so a failed first attempt is not retried: later
    	// calls return the cached logFile, even when it is null.
    	createdLogFile = true;
    	logFile = getLogFile (logFilename);
    	// For a name of "app.log", an existing app.log is moved to app.log.1 so the new run starts
    	// with an empty file.
    	if (logFile.exists()) {
    	    String logdir = getLogDir ();
 
	    java.io.File previousLogFile = new java.io.File(logdir, logFilename + ".1");
    	    if (previousLogFile.exists()) {
    		// When app.log.1 cannot be deleted, app.log.0 to app.log.2 are deleted, then a file
    		// with the ".1" name is renamed to the first of ".0", ".1", ".2" that accepts the
    		// rename.
    		if (!previousLogFile.delete ()) {
		    //Couldn't delete the old file number 1 (probably locked)
		    //    so clear the numbered files 0 to 2 and move it
		    //    to the first number that is free
		    for (int i=0; i<3; ++i) { // Delete any files allready there
    			java.io.File tempfile = new java.io.File(logdir, logFilename + "." + i);
    			if (tempfile.exists()) {
    			    tempfile.delete ();
    			}
		    }
		    for (int i=0; i<3; ++i) { // Rename
    			java.io.File tempfile = new java.io.File(logdir, logFilename + "." + i);
    			java.io.File fileRename = new java.io.File(logdir, previousLogFile.getName());
    			if (fileRename.renameTo(tempfile)) {
    			    break;
    			}
		    }
		}
	    }
	    java.io.File	renameFile = new java.io.File(logdir, logFile.getName());
    	    // The rename result is not checked; if the move fails, app.log still exists and
    	    // create(File) will not redirect System.out.
    	    renameFile.renameTo(previousLogFile); // Move the current log to file number 1
    	}
    	try {
    	    create (logFile);
    	}
    	catch (LoggerCreationException lce) {
    		// A null logFile makes getLogger fall back to anonymous loggers.
    		logFile = null;
    	}
    	return  logFile;
    }
    
    /**
     * System.out is replaced only when createNewFile() actually creates the file; an existing file
     * is returned without any redirect. An IOException is printed to System.err and rethrown as
     * LoggerCreationException.
     */
    public static java.io.File create (java.io.File outfile) throws LoggerCreationException {
        try {
            if (outfile.createNewFile()) {
                java.io.OutputStream outStream = new java.io.FileOutputStream(outfile, true);
                if (outStream != null) {
                    java.io.PrintStream printStream = new java.io.PrintStream(outStream);
                    System.setOut (printStream);
                }
            }
            return outfile;
        } catch (java.io.IOException ex) {
        	java.lang.System.err.println("failed to create System.out stream file " + ex);
            throw new uk.co.zentebex.util.logging.LoggerCreationException();
        }
    }

    /**
     * Used only for Log's own warnings, so those do not depend on the log file.
     */
    private static final java.util.logging.Logger logger = java.util.logging.Logger.getAnonymousLogger();

    /**
     * One logger per name, each wired to the shared handler exactly once.
     */
    static private java.util.HashMap<String,java.util.logging.Logger> loggers =
		    new java.util.HashMap<String,java.util.logging.Logger>();
    private static java.util.logging.Handler handler = null;
    
    public static java.util.logging.Logger getLogger (java.lang.String loggerName) {
    	return getLogger(loggerName, "SmartType.log");
    }
    
    
    public static java.util.logging.Logger getLogger (java.lang.String loggerName, java.lang.String appLogFileName) {
	// Because create(String) returns the cached null after a first failure, each call after that
	// gives a new anonymous logger.
	if (logFile == null) { // test in this wasteful way avoids the created returned null from a second try
	    logFile = create(appLogFileName);
	    if (logFile == null) {
		return java.util.logging.Logger.getAnonymousLogger();
	    }
	}

    	java.util.logging.Logger logger = loggers.get(loggerName);
    	
    	try {
    	    // A single appending FileHandler on logFile is opened the first time it is needed and
    	    // shared by every named logger.
    	    if (handler == null) {
    		handler = new java.util.logging.FileHandler(logFile.getPath(), true);

    		java.util.logging.Formatter formatter = new java.util.logging.SimpleFormatter();
    		handler.setFormatter(formatter);
    	    }
    	    
    	    if (logger == null) {
    		logger = java.util.logging.Logger.getLogger(loggerName);
    		
    		loggers.put(loggerName, logger);
    		// Stops records from also going to the parent's console handler, so they appear only
    		// in the file.
    		logger.setUseParentHandlers(false);
    		logger.addHandler(handler);
    	    }
    	} catch (java.io.IOException ioe) {
	    // On failure, the logger already cached for this name is returned, or an anonymous
	    // logger if there is none.
	    if (logger == null) {
		java.lang.System.err.println ("Error while creating logger");
		logger = java.util.logging.Logger.getAnonymousLogger();
	    }
	    else logger.warning("Error while creating logger");
            java.lang.System.err.println ("Logger is " + logger);
        }
    	return logger;
    }
}
