/*
 * On Windows, runs two wmic queries through cmd.exe, one for the system product UUID and one for
 * the BIOS serial number, and turns the output into up to two keys. A worker thread parses the
 * output as pairs of header and value lines and adds each key to the caller's list as it goes.
 * Meanwhile createSecurityTokenList waits for the worker at most EXEC_TIME_OUT milliseconds. On
 * other systems nothing is added.
 */
package dortatia.security;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SecurityKeyWindowsUUID implements SecurityKey
{
    private static final String CLASS_NAME = "SecurityKeyWindowsUUID";
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    private static long EXEC_TIME_OUT = 2000;
    private String serialNumberString = null;

    protected SecurityKeyWindowsUUID(String serialNumberString) {
        this.serialNumberString = serialNumberString;
    }

    @Override
    public String matchString() {
        return this.serialNumberString;
    }

    protected final static void createSecurityTokenList(final Vector<SecurityKey> list) {
        /* At the start add Serial Number -- looking this up can be sporadicly slow
         * so start a background thread slurping in the input and sort it out later */

        String execCommand = null;

        /* only Windows is supported, silently return otherwise */
        if (!System.getProperty("os.name").startsWith("Windows"))
            return;

        Process process = null;
        try {
            // /C runs the command line and then exits, /Q turns echo off, and && runs the BIOS
            // query only if the UUID query succeeds.
            execCommand = "cmd.exe /Q /C wmic csproduct get uuid &&wmic bios get serialnumber";
            process = Runtime.getRuntime().exec(execCommand); // starts ASYNCS
        } catch (java.io.IOException e) {
            logger.log(Level.WARNING, "+ " + execCommand, e);
        }

        class ProcessIOThread extends Thread
        {
            private Process process = null;
            Vector<SecurityKey> list = null;
            Exception exception = null;

            ProcessIOThread(Process process, Vector<SecurityKey> list)
            {
              assert process != null;
              assert list != null;
              this.process = process;
              this.list = list;
            }

            public void run()
            {
              try {
                  /* Read in and decode results */
                  try (BufferedReader br = new SkipEmptyLineBufferedReader(new InputStreamReader(this.process.getInputStream()))) {
                    // The first line must equal "UUID" exactly. Any other header makes the worker
                    // return with no key, no exit-status check and no exception, though the
                    // finally block still destroys the process.
                    String line = br.readLine();
                    if (line == null || !line.equals("UUID"))
                      return;
                    // The line after the header is taken as the UUID value just as it was read.
                    this.list.add(new SecurityKeyWindowsUUID("Windows UUID:" + br.readLine()));
                    line = br.readLine();
                    // The serial number key needs a second exact "SerialNumber" header, so a
                    // missing BIOS section still leaves the UUID key in place.
                    if (line == null || !line.equals("SerialNumber"))
                      return;
                    this.list.add(new SecurityKeyWindowsUUID("Windows BIOS SerialNumber:" + br.readLine()));

                    /* wait for the process to complete */
                    if (this.process.waitFor() != 0)
                      throw new Exception("exec failed to complete");
                  }
              } catch (Exception e) {
                this.exception = e; // override exception
              } finally {
                this.process.destroy();
              }
            }
        }

        final ProcessIOThread worker = new ProcessIOThread(process, list);
        worker.start();
        try {
          // As with the serial number lookup, a worker slower than the timeout is not waited for
          // and may add its keys to the list after this method returns.
          worker.join(EXEC_TIME_OUT);
          if (worker.exception != null)
            throw worker.exception;
        } catch (Exception ex) {
          logger.log(Level.SEVERE, "Unexpected Exception on exec " + execCommand, ex);
        }
        finally {
          worker.interrupt();
        }
    }

    public static void main(String[] args)
    {
        final long start = System.currentTimeMillis();

        System.out.println(System.getProperty("os.name"));

        Vector<SecurityKey> list = new Vector<SecurityKey>();
        createSecurityTokenList(list);
        final long duration = System.currentTimeMillis() - start;
        System.out.printf("Duration = %d%n", duration);

        for (final SecurityKey sk : list) {
            System.out.printf("%s\n", sk.matchString());
        }
    }
}
