/*
 * Supplies a machine key from the Mac's platform serial number. createSecurityTokenList runs ioreg
 * on the platform expert device, and a worker thread scans its output and adds one key, for the
 * first non-blank serial, to the caller's list. The caller waits at most EXEC_TIME_OUT, so the key
 * may reach the list after the method has returned, or not at all. On other systems, or when ioreg
 * cannot start, the list is left unchanged.
 */
package dortatia.security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A token holding the serial number of a Mac, read from the I/O Registry.
 */
class SecurityKeyAppleSerial implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyAppleSerial";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * Milliseconds the caller waits in join before returning without the worker.
     */
    private static long EXEC_TIME_OUT = 2000;
    /**
     * The registry line looks like: "IOPlatformSerialNumber" = "C02XXXXXXXXX"
     */
    private static final Pattern SERIAL_PATTERN = Pattern.compile("\"IOPlatformSerialNumber\"\\s*=\\s*\"([^\"]*)\"");

    private final String serialNumber;

    private SecurityKeyAppleSerial(String serialNumber)
    {
        this.serialNumber = serialNumber;
    }

    @Override
    public String matchString()
    {
        // The database compares this with the trimmed Key text, so serial S matches only "Apple
        // Serial Number:S".
        return "Apple Serial Number:" + serialNumber;
    }

    protected final static void createSecurityTokenList(final Vector<SecurityKey> list)
    {
        /* only Mac OS is supported, silently return otherwise */
        if (!System.getProperty("os.name", "").startsWith("Mac"))
            return;

        final String[] execCommand = { "ioreg", "-rd1", "-c", "IOPlatformExpertDevice" };
        final Process process;
        try {
            // Error output is merged into the stream the worker reads, so one reader drains both.
            process = new ProcessBuilder(execCommand).redirectErrorStream(true).start();
        } catch (final java.io.IOException e) {
            logger.log(Level.WARNING, "+ " + String.join(" ", execCommand), e);
            return;
        }

        // The registry can be slow to answer, so a worker reads the output and the caller waits
        // at most EXEC_TIME_OUT for it.
        final Thread worker = new Thread() {
            @Override
            public void run()
            {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        final Matcher m = SERIAL_PATTERN.matcher(line);
                        // A blank quoted serial is passed over, and scanning goes on to later
                        // lines.
                        if (m.find() && !m.group(1).trim().isEmpty()) {
                            list.add(new SecurityKeyAppleSerial(m.group(1).trim()));
                            // Stops at the first serial, so at most one key is added.
                            break;
                        }
                    }
                } catch (final Exception e) {
                    logger.log(Level.WARNING, "Unexpected Exception reading " + execCommand[0], e);
                } finally {
                    // Ends ioreg even when lines remain unread after the break, or reading failed.
                    process.destroy();
                }
            }
        };
        worker.start();
        try {
            // On timeout the worker keeps running.
            worker.join(EXEC_TIME_OUT);
        } catch (final InterruptedException e) {
            logger.log(Level.WARNING, "Interrupted waiting for " + execCommand[0], e);
        }
    }
}
