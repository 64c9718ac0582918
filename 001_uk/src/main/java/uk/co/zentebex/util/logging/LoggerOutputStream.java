package uk.co.zentebex.util.logging;

/**
 * Bridges the gap between the Logger API and printing to a stream.
 *
 * Each line written (ended by a newline) is logged as one record
 * at the chosen level.
 */
public class LoggerOutputStream extends java.io.OutputStream {
	private java.util.logging.Logger logger;
	private StringBuilder buffer=new StringBuilder();
	private java.io.ByteArrayOutputStream bytes=new java.io.ByteArrayOutputStream();
	private java.util.logging.Level level;

	public LoggerOutputStream(java.util.logging.Logger logger, 
			java.util.logging.Level level) {
		this.logger=logger;
		this.level=level;
	}
	public LoggerOutputStream(java.util.logging.Logger logger) {
		this (logger, java.util.logging.Level.INFO);
	} // FINE, FINER, FINEST to choose others
	@Override
	public void write(int c) throws java.io.IOException {
		// Only '\n' ends a record, so '\r' stays in the text. A final line without a newline is
		// never logged.
		if(c=='\n') {
			buffer.append(bytes.toString());
			bytes.reset();
			logger.log(new java.util.logging.LogRecord(level, buffer.toString()));
			buffer=new StringBuilder();
		} else bytes.write(c);
	}
}
